/*
 * Stand-in for the store's inventory (see IabHelper): the user has bought nothing.
 */
package com.selletor.billing;

public class Inventory {

    public Purchase getPurchase(String sku) {
        // Always null here, while the real inventory returns the owned purchase.
        return null;
    }
}
