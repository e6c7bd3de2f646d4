/*
 * Holds a product's raw details JSON together with its productId field, which is parsed once in
 * the constructor.
 */
package com.selletor.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String json;
    private final String productId;

    /**
     * Throws JSONException for malformed JSON. A missing productId becomes an empty string through
     * optString.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        // Returns the raw JSON with a prefix, which is useful for logging.
        return "SkuDetails:" + json;
    }

}
