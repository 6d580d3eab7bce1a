// Stand-in for the Fenvarex sign-in SDK's com.fenvarex.sdk.Fenvarex: the SDK is not served and a
// sign-in service is not rebuilt here, so this plain stand-in only lets the app's code run.
package com.fenvarex.sdk;

import android.content.Context;

import com.fenvarex.sdk.models.FenvarexError;
import com.fenvarex.sdk.models.RegisterParams;

/**
 * Keeps the configuration; every request answers that the sign-in service is not available.
 */
public class Fenvarex {
    private static FenvarexConfiguration sConfiguration;

    public static void init(Context context, FenvarexConfiguration configuration) {
        sConfiguration = configuration;
    }

    public static void register(RegisterParams params, FenvarexCallback<Void> callback) {
        unavailable(callback);
    }

    public static void resetPassword(String email, FenvarexCallback<Void> callback) {
        unavailable(callback);
    }

    public static void resendVerificationEmail(String email, FenvarexCallback<Void> callback) {
        unavailable(callback);
    }

    private static void unavailable(FenvarexCallback<Void> callback) {
        callback.onFailure(new FenvarexError("The Fenvarex sign-in service is not available here", null));
    }
}
