/*
 * Callbacks for a premium check and a purchase, each with a flag and a message.
 */
package com.selletor.billing;

public interface PurchaseListener {

    void onPremiumChecked(boolean isPremium, String message);

    void onPurchaseResult(boolean isSuccess, String message);
}
