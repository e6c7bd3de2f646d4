/*
 * Stand-in for the store's billing result (see IabHelper): a response code and its message.
 */
package com.selletor.billing;

public class IabResult {

    private int response;
    private String message;

    /**
     * The message is kept as given, while the real one appends the response description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }
}
