/*
 * Handles in-app billing for a single premium item. initialize creates the helper, starts setup
 * and, once setup succeeds, queries the inventory to pick up an earlier purchase. launchPurchase
 * starts the buy flow, and its result has to be passed back through handleActivityResult from the
 * activity. Both paths accept a purchase only when its developer payload matches the stored one,
 * record premium in the AdManager store and report to an optional PurchaseListener. initialize
 * must run before any other call, because it creates the helper and the store.
 */
package com.selletor.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.selletor.utils.AdManager;
import com.selletor.utils.DebugLog;
import com.selletor.utils.Notifier;

public class BillingManager {

    private Activity activity;

    private IabHelper helper;

    private String publicKey;

    /**
     * The product id looked up in the inventory and requested by the purchase flow.
     */
    static final String ITEM_SKU_UPGRADE = "premium";

    /**
     * Request code given to the purchase flow; the helper uses it to recognise the matching result
     * in handleActivityResult.
     */
    private static final int RC_REQUEST = 10111;

    /**
     * Sent with every purchase and compared with the payload the purchase returns; verifyPurchase
     * accepts only an exact match.
     */
    private String payload = "MANSETA_PAYLOAD_STRING";

    private PurchaseListener purchaseListener;

    private AdManager premiumStore;

    /**
     * Leaves the helper and the store null until initialize runs.
     */
    public BillingManager(Activity context) {
        activity = context;
        this.publicKey = "";
    }

    private void markPremium() {
        premiumStore.setPremium(true);
    }

    // Callback for when the inventory query is finished
    IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {

        // Runs after setup succeeds. It returns silently when the helper is gone or the query
        // failed, so the listener hears nothing in those cases. Otherwise a verified premium
        // purchase sets the flag. The listener is then told whatever premiumStore.isPremium
        // reports, not only whether this query found a purchase.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog.log("BillGates", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            DebugLog.log("BillGates", "Query inventory was successful.");

            Purchase premiumPurchase = inventory.getPurchase(ITEM_SKU_UPGRADE);

            if ((premiumPurchase != null) && verifyPurchase(premiumPurchase))
                premiumStore.setPremium(true);

            DebugLog.log("isPremium", String.valueOf(premiumStore.isPremium()));

            if (premiumStore.isPremium()) {
                markPremium();
                if (purchaseListener == null)
                    DebugLog.log("BillGates", "Purchase listener is not set");
                else
                    purchaseListener.onPremiumChecked(true, result.getMessage());
            } else {
                if (purchaseListener == null)
                    DebugLog.log("BillGates", "Purchase listener is not set");
                else
                    purchaseListener.onPremiumChecked(false, result.getMessage());
            }

            DebugLog.log("BillGates", "User has " + (premiumStore.isPremium() ? "REMOVED ADS" : "NOT REMOVED ADS"));
            DebugLog.log("BillGates", "Initial inventory query finished; enabling main UI.");
        }
    };

    IabHelper.PurchaseFinishedListener purchaseFinishedListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DebugLog.log("BillGates", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (helper == null)
                return;

            // Check if buying is OK?
            if (result.isFailure()) {
                showMessage("Error purchasing: " + result);
                if (purchaseListener != null)
                    purchaseListener.onPurchaseResult(false, result.getMessage());
                else
                    DebugLog.log("BillGates", "Purchase listener is not set");
                return;
            }

            // Matching the purchase request
            if (!verifyPurchase(purchase)) {
                showMessage("Error purchasing. Authenticity verification failed.");
                if (purchaseListener != null)
                    purchaseListener.onPurchaseResult(false, "Payload not matching");
                else
                    DebugLog.log("BillGates", "Purchase listener is not set");
                return;
            }

            DebugLog.log("BillGates", "Purchase successful.");

            // Only the premium SKU marks the user as premium and notifies the listener; a verified
            // purchase of any other SKU produces no callback.
            if (purchase.getSku().equals(ITEM_SKU_UPGRADE)) {
                // if it is the premium remove ads
                Toast.makeText(activity, "Congratulations...!!! You have successfully upgraded to premium.", Toast.LENGTH_LONG).show();
                markPremium();

                if (purchaseListener != null)
                    purchaseListener.onPurchaseResult(true, result.getMessage());
                else
                    DebugLog.log("BillGates", "Purchase listener is not set");
            }
        }
    };

    /**
     * Posted to the UI thread because the purchase flow starts an activity. Any exception thrown
     * while launching, for example while another flow is still running, appears as a short toast.
     */
    public void launchPurchase() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    helper.launchPurchaseFlow(activity, ITEM_SKU_UPGRADE, RC_REQUEST, purchaseFinishedListener, payload);
                } catch (Exception e) {
                    Toast.makeText(activity, "Purchase flow in progress. Restart the app", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    void showMessage(String message) {
        Notifier.show(activity, "Purchase cancelled");
    }

    /**
     * Returns true when the helper consumed the result or no helper exists, and false when the
     * calling activity should handle the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BillGates", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (helper == null)
            return true;

        // Pass on the activity result to the helper for handling
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        } else {
            DebugLog.log("BillGates", "onActivityResult handled by IABUtil.");
            return true;
        }
    }

    /**
     * A null payload on the purchase gives false, because equals is called on the stored payload.
     */
    boolean verifyPurchase(Purchase p) {
        String payload = p.getDeveloperPayload();
        return this.payload.equals(payload);
    }

    /**
     * Setup is asynchronous, and the inventory query is chained inside the setup callback so it
     * runs only after setup succeeds.
     */
    public void initialize(String publicKey) {
        Log.d("BillGates", "Creating IAB helper.");
        this.publicKey = publicKey;

        helper = new IabHelper(activity, publicKey);
        premiumStore = new AdManager(activity);

        helper.enableDebugLogging(false);

        DebugLog.log("BillGates", "Starting setup.");
        helper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                DebugLog.log("BillGates", "Setup finished.");

                // check if In App billing is working or not.
                if (!result.isSuccess())
                    return;
                // had we been disposed of in the meantime? if so, quit
                if (helper == null)
                    return;

                DebugLog.log("BillGates", "Setup successful. Querying inventory.");
                try {
                    // Results go to inventoryListener. If an IabException is thrown here, it is
                    // printed and the premium check never reports.
                    helper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
