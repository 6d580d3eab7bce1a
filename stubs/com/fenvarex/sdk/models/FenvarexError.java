// Stand-in for the Fenvarex sign-in SDK's com.fenvarex.sdk.models.FenvarexError: the SDK is not served.
package com.fenvarex.sdk.models;

/**
 * A failed Fenvarex call: a short message and optional detail.
 */
public class FenvarexError {
    private final String message;
    private final String moreInfo;

    /**
     * The detail is the cause's text, or null without a cause.
     */
    public FenvarexError(String message, Throwable cause) {
        this.message = message;
        this.moreInfo = cause == null ? null : cause.toString();
    }

    public String message() {
        return message;
    }

    public String moreInfo() {
        return moreInfo;
    }
}
