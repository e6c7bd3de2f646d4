/*
 * Stand-in for the store's purchase record (see IabHelper): the item bought and the payload the
 * app handed to the purchase flow.
 */
package com.selletor.billing;

public class Purchase {

    private String sku;
    private String developerPayload;

    /**
     * Fields are taken directly, while the real one parses purchase JSON and a signature.
     */
    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
