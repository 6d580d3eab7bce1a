// Stand-in for the Fenvarex sign-in SDK's com.fenvarex.sdk.Fenvarex: the SDK is not served, so this
// makes the same calls over plain HTTP against the configured baseUrl.
package com.fenvarex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvarex.sdk.models.FenvarexError;
import com.fenvarex.sdk.models.RegisterParams;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each call POSTs JSON on a background thread; a 2xx reply is a success, anything else a failure
 * whose message comes from the body's "message" field. Callbacks run on the main Looper.
 */
public class Fenvarex {
    private static String sBaseUrl;

    public static void init(Context context, FenvarexConfiguration configuration) {
        String url = configuration.baseUrl;
        sBaseUrl = url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static void register(RegisterParams params, FenvarexCallback<Void> callback) {
        JSONObject body = new JSONObject();
        put(body, "firstName", params.firstName);
        put(body, "surname", params.surname);
        put(body, "email", params.email);
        put(body, "password", params.password);
        post("/api/users", body, callback);
    }

    public static void resetPassword(String email, FenvarexCallback<Void> callback) {
        post("/api/users/forgotpassword", put(new JSONObject(), "email", email), callback);
    }

    public static void resendVerificationEmail(String email, FenvarexCallback<Void> callback) {
        post("/api/users/resendverificationemail", put(new JSONObject(), "email", email), callback);
    }

    private static JSONObject put(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (Exception ignored) {
            // only thrown for a null key
        }
        return json;
    }

    private static void post(final String path, final JSONObject body, final FenvarexCallback<Void> callback) {
        final String baseUrl = sBaseUrl;
        new Thread(new Runnable() {
            public void run() {
                FenvarexError error;
                if (baseUrl == null) {
                    error = new FenvarexError("Fenvarex is not initialized", (String) null);
                } else {
                    error = send(baseUrl + path, body);
                }
                final FenvarexError result = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (result == null) callback.onSuccess(null);
                        else callback.onFailure(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null on a 2xx reply, otherwise the error to report.
     */
    private static FenvarexError send(String url, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) return null;
            String raw = read(conn.getErrorStream());
            String message = "Request failed (HTTP " + code + ")";
            String moreInfo = raw;
            try {
                JSONObject json = new JSONObject(raw);
                message = json.optString("message", message);
                moreInfo = json.optString("moreInfo", raw);
            } catch (Exception notJson) {
                // keep the status text and the raw body
            }
            return new FenvarexError(message, moreInfo);
        } catch (Exception e) {
            return new FenvarexError(e.getMessage() != null ? e.getMessage() : "Network error", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }
}
