/*
 * Immutable pair of a response code and a message. isFailure counts every code except
 * BillingResponseCode.OK as a failure, including this helper's negative codes. toString shows the
 * code through getResponseDesc: new IabResult(-1003, "x") prints "IabResult: -1003 (Purchase
 * signature verification failed): x".
 */
package com.norlania.inapp.google.util;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * The result of a billing operation: a billing response code, or one of this helper's own negative
 * codes, with a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    /**
     * Only OK is a success, so USER_CANCELED, for example, also counts as a failure here.
     */
    public boolean isFailure() {
        return mResponse != BillingResponseCode.OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mResponse + " (" + getResponseDesc(mResponse) + "): " + mMessage;
    }

    /**
     * Returns a readable description of a billing response code or of one of this helper's codes.
     */
    public static String getResponseDesc(int code) {
        // The -100x labels differ from every library code above, which Java requires, since
        // duplicate case labels don't compile. Any other int never throws: 42, for example, falls
        // to default and gives "Unknown response code 42".
        switch (code) {
            case BillingResponseCode.SERVICE_TIMEOUT: return "Service timeout";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED: return "Feature not supported";
            case BillingResponseCode.SERVICE_DISCONNECTED: return "Service disconnected";
            case BillingResponseCode.OK: return "OK";
            case BillingResponseCode.USER_CANCELED: return "User canceled";
            case BillingResponseCode.SERVICE_UNAVAILABLE: return "Service unavailable";
            case BillingResponseCode.BILLING_UNAVAILABLE: return "Billing unavailable";
            case BillingResponseCode.ITEM_UNAVAILABLE: return "Item unavailable";
            case BillingResponseCode.DEVELOPER_ERROR: return "Developer error";
            case BillingResponseCode.ERROR: return "Error";
            case BillingResponseCode.ITEM_ALREADY_OWNED: return "Item already owned";
            case BillingResponseCode.ITEM_NOT_OWNED: return "Item not owned";
            case -1001: return "Remote exception during initialization";
            case -1002: return "Bad response received or other exception while refreshing inventory";
            case -1003: return "Purchase signature verification failed";
            case -1009: return "Subscriptions not available";
            default: return "Unknown response code " + code;
        }
    }
}
