package com.vallenia.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallenia.R;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaLog;
import com.fenvarex.sdk.Fenvarex;
import com.fenvarex.sdk.FenvarexCallback;
import com.fenvarex.sdk.FenvarexConfiguration;
import com.fenvarex.sdk.models.RegisterParams;
import com.fenvarex.sdk.models.FenvarexError;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FenvarexIntentService extends IntentService implements ValleniaCommunicator.ValleniaResponseListener {
    private static final String SERVICE_NAME = "FenvarexIntentService";
    private final FenvarexConfiguration mFenvarexConfig = new FenvarexConfiguration.Builder()
            .baseUrl(FENVAREX_BASE_URL)
            .build();
    private static boolean mFenvarexInitialized = false;

    // Fenvarex Intent Operations and Service Intent related keys
    public static final String OPERATION_LOGIN = "op_login";
    public static final String OPERATION_RESEND = "op_resend";
    public static final String OPERATION_FORGOT = "op_forgot";
    private static final String OPERATION_CREATE = "op_create";
    private static final String OPERATION_REFRESH = "op_refresh";
    public static final String OPERATION_KEY = "sis_operation";
    public static final String USERNAME_KEY = "sis_username";
    public static final String PASSWORD_KEY = "sis_password";
    private static final String EMAIL_KEY = "sis_email";
    private static final String FIRSTNAME_KEY = "sis_firstname";
    private static final String SURNAME_KEY = "sis_surname";

    // Fenvarex Broadcast Keys
    public static final String ACCESS_TOKEN_KEY = "access_token_key";
    public static final String REFRESH_TOKEN_KEY = "refresh_token_key";
    private static final String TOKEN_EXPIRATION_KEY = "token_expiration_key"; // in ms

    // Broadcast keys and intent filter
    public static final String FENVAREX_EXTRA_KEY = "fenvarex_extra_key";
    public static final String RESULT_MESSAGE_KEY = "result_message_key"; // name/message of any errors
    public static final String RESULT_DETAIL_KEY = "result_detail_key"; // details of any errors
    public static final String RESULT_SUCCESS = "success";
    public static final String BROADCAST_ACTION = "com.vallenia.FENVAREX_BROADCAST";

    public static final long MS_PER_SECOND = 1000; // convert seconds to ms by multiplying by this

    private static final String FENVAREX_BASE_URL = "https://auth.app.example:3000";
    private String mOperation;

    public FenvarexIntentService() {
        super(SERVICE_NAME);
    }

    public static Intent createFenvarexServiceIntent(Activity activity){
        Intent serviceIntent = new Intent(activity, FenvarexIntentService.class);
        serviceIntent.putExtra(FenvarexIntentService.OPERATION_KEY, FenvarexIntentService.OPERATION_LOGIN);
        return serviceIntent;
    }

    @Override
    public void onHandleIntent(Intent intent) {

        initializeFenvarex();

        mOperation = intent.getStringExtra(OPERATION_KEY);

        // handle the different operations that are possible to have
        // requested from this service, with each operation having a
        // corresponding private method to handle it.
        switch(mOperation){
        case OPERATION_LOGIN:
            handleLogin(intent);
            break;
        case OPERATION_CREATE:
            handleCreateFenvarexAccount(intent);
            break;
        case OPERATION_REFRESH:
            handleRefreshToken();
            break;
        case OPERATION_RESEND:
            handleResendVerification(intent);
            break;
        case OPERATION_FORGOT:
            handleForgotPassword(intent);
            break;
        default:
            Log.e(ValleniaLog.LOG_TAG, "Unknown Fenvarex Operation Request: [" + mOperation + "]");
            break;
        }
    }

    private void initializeFenvarex() {
        if(!mFenvarexInitialized) {
            try {
                Fenvarex.init(this, mFenvarexConfig);
                mFenvarexInitialized = true;
            } catch (IllegalStateException e) {
                Log.e(ValleniaLog.LOG_TAG, "Fenvarex Initialization FAILURE", e);
            }
        }
    }

    private void broadcastFenvarexSuccess(String operation)
    {
        broadcastFenvarexSuccess(operation, "");
    }

    private void broadcastFenvarexSuccess(String operation, String fenvarexExtra)
    {
        Intent resultIntent = new Intent(BROADCAST_ACTION).putExtra(RESULT_MESSAGE_KEY, RESULT_SUCCESS);
        resultIntent.putExtra(OPERATION_KEY, operation);
        if (!TextUtils.isEmpty(fenvarexExtra)) {
            resultIntent.putExtra(FenvarexIntentService.FENVAREX_EXTRA_KEY, fenvarexExtra);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    private void broadcastFenvarexSuccess(Bundle extras){
        Intent resultIntent = new Intent(BROADCAST_ACTION)
                .putExtra(FenvarexIntentService.RESULT_MESSAGE_KEY, FenvarexIntentService.RESULT_SUCCESS);
        resultIntent.putExtra(FenvarexIntentService.OPERATION_KEY, mOperation);
        if(extras!=null) {
            resultIntent.putExtra(FenvarexIntentService.ACCESS_TOKEN_KEY, extras.getString(FenvarexIntentService.ACCESS_TOKEN_KEY));
            resultIntent.putExtra(FenvarexIntentService.REFRESH_TOKEN_KEY, extras.getString(FenvarexIntentService.REFRESH_TOKEN_KEY));
            resultIntent.putExtra(FenvarexIntentService.TOKEN_EXPIRATION_KEY, extras.getLong(FenvarexIntentService.TOKEN_EXPIRATION_KEY));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    private void broadcastFenvarexFailure(String operation, FenvarexError error)
    {
        Intent resultIntent = new Intent(BROADCAST_ACTION).putExtra(RESULT_MESSAGE_KEY, error.message());
        resultIntent.putExtra(OPERATION_KEY, operation);
        resultIntent.putExtra(RESULT_DETAIL_KEY, error.moreInfo());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    private void broadcastFenvarexFailure(){
        Intent resultIntent = new Intent(BROADCAST_ACTION)
                .putExtra(RESULT_MESSAGE_KEY, "Invalid email address");
        resultIntent.putExtra(OPERATION_KEY, OPERATION_RESEND);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    private void handleLogin(Intent loginIntent)
    {
        final String username = loginIntent.getStringExtra(FenvarexIntentService.USERNAME_KEY);
        final String password = loginIntent.getStringExtra(FenvarexIntentService.PASSWORD_KEY);
        ValleniaCommunicator comm = new ValleniaCommunicator(this);
        comm.authenticate(username, password, this);
    }

    private void handleAccessTokenResponse(JSONObject response)
    {
        ValleniaLog.d("beginning handleAccessTokenResponse with a JSON response object");

        Bundle bndl = new Bundle();
        int expiresInSeconds = 0;
        String accessToken = "";
        String refreshToken = "";
        long expiration = 0;
        try {

            accessToken = response.getString("access_token");
            refreshToken = response.getString("refresh_token");
            if(response.has("expires_in")) {
                expiresInSeconds = response.getInt("expires_in");
            }
            else{
                expiresInSeconds = 86400; // default token expiration
            }

            // calendar to get the expiration for the token in ms
            Calendar now = Calendar.getInstance();
            now.add(Calendar.SECOND, expiresInSeconds);
            expiration = now.getTimeInMillis();

        } catch (JSONException e) {
            ValleniaLog.e("JSON Exception thrown during login", e);
            handleValleniaError("Authentication Failure", e);
            return;
        }

        bndl.putString(FenvarexIntentService.ACCESS_TOKEN_KEY, accessToken);
        bndl.putString(FenvarexIntentService.REFRESH_TOKEN_KEY, refreshToken);
        bndl.putLong(FenvarexIntentService.TOKEN_EXPIRATION_KEY, expiration);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ValleniaLog.d("expiration ["+sdf.format(new Date(expiration))+"]");

        broadcastFenvarexSuccess(bndl);
    }

    private void handleRefreshToken()
    {
        ValleniaCommunicator comm = new ValleniaCommunicator(this);
        comm.refreshToken(this);
    }
    private void handleResendVerification(Intent resendIntent)
    {
        final String email = resendIntent.getStringExtra(EMAIL_KEY);
        if (TextUtils.isEmpty(email)) {
            broadcastFenvarexFailure();
        } else {
            Fenvarex.resendVerificationEmail(email, new FenvarexCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    broadcastFenvarexSuccess(OPERATION_RESEND);
                }

                @Override
                public void onFailure(FenvarexError error) {
                    broadcastFenvarexFailure(OPERATION_RESEND, error);
                }
            });
        }
    }

    private void handleForgotPassword(Intent forgotIntent)
    {

        final String email = forgotIntent.getStringExtra(EMAIL_KEY);
        Fenvarex.resetPassword(email, new FenvarexCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                broadcastFenvarexSuccess(OPERATION_FORGOT, getString(R.string.fenvarex_forgot_password_success_response));
            }

            @Override
            public void onFailure(FenvarexError error) {
                broadcastFenvarexFailure(OPERATION_FORGOT, error);
            }
        });
    }

    private void handleCreateFenvarexAccount(Intent createIntent)
    {
        final String email = createIntent.getStringExtra(EMAIL_KEY);
        final String password = createIntent.getStringExtra(PASSWORD_KEY);
        final String surname = createIntent.getStringExtra(SURNAME_KEY);
        final String firstName = createIntent.getStringExtra(FIRSTNAME_KEY);

        RegisterParams params = new RegisterParams(firstName, surname, email, password);

        Fenvarex.register(params, new FenvarexCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                broadcastFenvarexSuccess(OPERATION_CREATE);
            }

            @Override
            public void onFailure(FenvarexError error) {
                broadcastFenvarexFailure(OPERATION_CREATE, error);
            }
        });
    }

    @Override
    public void handleValleniaError(String message, Throwable t) {
        broadcastFenvarexFailure(mOperation, new FenvarexError(message, t));
    }

    @Override
    public void handleValleniaStringResponse(String type, String response) {
        switch(type){
        case "POST":
            try {
                handleAccessTokenResponse(new JSONObject(response));
            } catch (JSONException e) {
                // a malformed response is a failure
                handleValleniaError("Authentication Failure", e);
            }
            break;
        default: // nothing to do
        }
    }
}
