// Stand-in for the Fenvarex sign-in SDK's com.fenvarex.sdk.FenvarexCallback: the SDK is not served.
package com.fenvarex.sdk;

import com.fenvarex.sdk.models.FenvarexError;

/**
 * Result of a Fenvarex call.
 */
public interface FenvarexCallback<T> {
    void onSuccess(T result);

    void onFailure(FenvarexError error);
}
