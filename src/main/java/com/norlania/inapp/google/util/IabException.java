/*
 * Checked exception for a failed billing step. It turns the response code and message into an
 * IabResult, which the catcher reads through getResult().
 */
package com.norlania.inapp.google.util;

/**
 * Thrown when a billing operation fails; carries the IabResult of the failure.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        this(response, message, null);
    }

    public IabException(int response, String message, Exception cause) {
        super(message, cause);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
