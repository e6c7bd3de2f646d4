/*
 * Tests of the ad-removal purchase in MainActivity and BillingManager, run against a billing
 * helper whose store has sold nothing and refuses every purchase flow. Each test starts
 * MainActivity through the MainActivityTest helpers. It then drives a purchase either by clicking
 * the remove-ads control or by calling BillingManager's purchase listener directly. Afterwards it
 * idles the main looper so that posted callbacks and toasts run before the assertions. Premium
 * state is read back through a new AdManager on the application context, so it has to outlive the
 * activity that set it. The last test checks SkuDetails parsing on its own.
 */
package com.selletor.billing;

import android.content.Context;
import android.view.View;

import com.selletor.MainActivity;
import com.selletor.utils.AdManager;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import selletor.devicestorageinfo.R;

import static com.selletor.MainActivityTest.addMarket;
import static com.selletor.MainActivityTest.giveDeviceFigures;
import static com.selletor.MainActivityTest.page;
import static com.selletor.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /**
     * Each AdManager built on this application context reads the premium state that the activity
     * under test stored.
     */
    private Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each start() sees the device figures that MainActivityTest
        // sets up.
        giveDeviceFigures();
    }

    // The store that would hand in a purchase can't be had here: the test hands it to BillingManager.
    private static void purchase(MainActivity activity, String payload) throws Exception {
        // The field is private to MainActivity, so reflection is the only way to reach the
        // instance that the activity wired up.
        Field field = MainActivity.class.getDeclaredField("billingManager");
        field.setAccessible(true);
        BillingManager billingManager = (BillingManager) field.get(activity);
        // Response 0 is the OK code, so the result always counts as a success and the payload
        // alone decides whether the purchase is accepted.
        billingManager.purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("premium", payload));
        // Without this, the posted callbacks, toasts and view updates would not have run by the
        // time the test asserts.
        ShadowLooper.idleMainLooper();
    }

    // The last page made holds the listener that MainActivity calls.
    private static View lastPage(MainActivity activity) {
        return page(activity, 1);
    }

    @Test
    public void removeAdsAnswersUnpaid() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, lastPage(activity).findViewById(R.id.viewAdIndicator).getVisibility());
        // The click reaches the helper's purchase flow, which posts a failure with a null
        // purchase; idling the looper delivers it and produces the cancellation toast.
        activity.findViewById(R.id.tvRemoveAds).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(new AdManager(context).isPremium());
        assertEquals(View.VISIBLE, lastPage(activity).findViewById(R.id.viewAdIndicator).getVisibility());
    }

    @Test
    public void verifiedPurchaseMakesThePremiumThatStays() throws Exception {
        MainActivity activity = start();
        // This payload is the one BillingManager accepts, as the refused-payload test below shows
        // by contrast.
        purchase(activity, "MANSETA_PAYLOAD_STRING");
        assertTrue(new AdManager(context).isPremium());
        assertEquals(View.GONE, lastPage(activity).findViewById(R.id.viewAdIndicator).getVisibility());

        addMarket();
        // The helper's inventory never holds a purchase, so the hidden indicator in this second
        // activity can only come from the premium stored by the first one.
        MainActivity again = start();
        assertEquals(View.GONE, again.findViewById(R.id.container).findViewById(R.id.viewAdIndicator).getVisibility());
        assertEquals(View.GONE, lastPage(again).findViewById(R.id.viewOtherApps).getVisibility());
    }

    @Test
    public void purchaseWithAnotherPayloadIsRefused() throws Exception {
        MainActivity activity = start();
        // The result is still a success, so only the payload mismatch leads to the refusal and the
        // toast.
        purchase(activity, "another payload");
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(new AdManager(context).isPremium());
        assertEquals(View.VISIBLE, lastPage(activity).findViewById(R.id.viewAdIndicator).getVisibility());
    }

    @Test
    public void skuDetailsReadsTheProductId() throws Exception {
        SkuDetails details = new SkuDetails("inapp", "{\"productId\":\"premium\",\"price\":\"$1\"}");
        assertEquals("premium", details.getProductId());
        // toString prefixes the raw JSON exactly as it was given.
        assertEquals("SkuDetails:{\"productId\":\"premium\",\"price\":\"$1\"}", details.toString());
        try {
            new SkuDetails("inapp", "not json");
            // Reached only if the constructor accepted the bad JSON, which fails the test.
            throw new AssertionError("no JSONException");
        } catch (JSONException expected) {
        }
    }
}
