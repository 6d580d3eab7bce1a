/*
 * Wraps the Vallenia REST API for the app's screens: a public request method builds a body if
 * needed, gets a call from a fresh ValleniaRestInterface proxy over one shared Retrofit instance,
 * enqueues it, and turns the outcome into a callback on ValleniaResponseListener, or on
 * ValleniaResponseListenerForItem for item commands. Login, token refresh, sign-up and the two
 * email requests go out without a token; the other calls carry a bearer string built from the
 * access token that ValleniaPreferences holds at the moment of the call. Each endpoint decides
 * success by its own status codes (200, 204, or either). The listener then gets a method label
 * with the raw body text, a fixed text, an id or null, or else an error message with a Throwable.
 * Success bodies are passed on unparsed and no token is stored here, so refreshToken only hands
 * the server's reply to its listener. sendValleniaCommandForItem reads the public
 * currentUserConnectionObj field, so the caller must set that field first.
 */
package com.vallenia.networking;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vallenia.Fragments.Connections.MakeConnectionFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Command;
import com.vallenia.models.CommandRequest;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.models.ValleniaMessage;
import com.vallenia.models.UserConnectionObject;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.ValleniaPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Manager class for communicating Vallenia.
 */
public class ValleniaCommunicator {

    /**
     * Listener for handling responses from the Vallenia web server.
     */
    public interface ValleniaResponseListener {
        /**
         * The method argument is a label chosen in this class ("GET", "POST", "PUT" or "DELETE")
         * and is not read from the request; updateFavorite and updateGroup, for example, report
         * "GET" after sending a body. responseContents is the raw body where the code reads one.
         * Elsewhere it is fixed confirmation text, an empty string, an id as decimal text, or
         * null, which syncConnection and deleteConnectionForUser pass on a 204. Calls from
         * Retrofit callbacks arrive on Retrofit's callback executor, which on Android is the main
         * thread.
         */
        void handleValleniaStringResponse(String method, String responseContents);
        /**
         * message is fixed text, a string resource, or the "message" field of a JSON error body.
         * error is Retrofit's transport Throwable, a caught JSON or IO exception, or a new
         * Exception whose text often carries the status, such as "Status code: [404]". When
         * building a request throws, several methods call this synchronously from their catch
         * block on the caller's own thread, before the request method has returned.
         */
        void handleValleniaError(String message, Throwable error);
    }

    /**
     * Listener for handling responses from the Vallenia web server.
     */
    public interface ValleniaResponseListenerForItem {
        /**
         * Same contract as ValleniaResponseListener, plus the item the command was sent for. That
         * item is read from currentUserConnectionObj when the request is built.
         */
        void handleValleniaStringResponseForItem(String method, String responseContents, ItemObjectBase item);
        /**
         * item is the item the command was built from.
         */
        void handleValleniaErrorForItem(String message, Throwable error, ItemObjectBase item);
    }

    /**
     * Joined directly to the stored token by getAccessTokenWithPrefix, so this trailing space is
     * the only separator: a stored token abc123 becomes "Bearer abc123".
     */
    private static final String ACCESS_TOKEN_PREFIX = "Bearer ";
    /**
     * Sent as the client credentials, together with the user's name and password, by authenticate;
     * refreshToken does not pass either of them.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Passed as the first, grant-type argument: this value by authenticate with the username and
     * password, and FENVAREX_REFRESH_GRANT_TYPE by refreshToken with the stored refresh token.
     */
    private static final String FENVAREX_AUTH_GRANT_TYPE = "password";
    private static final String FENVAREX_REFRESH_GRANT_TYPE = "refresh_token";

    /**
     * Built once in the constructor and final, so every request made through this object shares
     * its OkHttp client and that client's connection pool; getRestInterface makes a new service
     * proxy from it for each request.
     */
    private final Retrofit mRetrofit;
    /**
     * Kept for the object's lifetime and used to open ValleniaPreferences on demand and to look up
     * the login failure string; whatever Context is passed in stays reachable as long as this
     * communicator is.
     */
    private final Context mContext;

    /**
     * Shared mutable state read by sendValleniaCommandForItem when it builds the request. It has
     * no synchronization; it is read on the calling thread.
     */
    public ItemObjectBase currentUserConnectionObj;

    /**
     * Builds the Retrofit stack without any network traffic. Retrofit's builder rejects a base URL
     * whose path does not end in "/", so if Vallenia.VALLENIA_API_URL has a path, that path must
     * end with a slash or construction throws IllegalArgumentException before any request can be
     * made.
     */
    public ValleniaCommunicator(final Context context) {
        //create log interceptor for http interface (Vallenia server)
        mContext = context;
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        //build the retrofit interface for the Vallenia server on top of okhttp
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Retrofit places its built-in converters ahead of the factories added here, so the
        // ResponseBody results and RequestBody arguments used throughout pass through unchanged.
        // These two factories matter only for other types, such as the CommandRequest that
        // sendValleniaCommandForItem sends. Among the added factories the order counts: Retrofit
        // asks them in the order they were added, and the first that can handle a type wins.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(Vallenia.VALLENIA_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(new GsonStringConverterFactory())
                .client(httpClientBuilder.build())
                .build();
    }

    /**
     * Authenticates a user with Vallenia.
     * @param username the user's email address
     * @param password the user's password
     * @param listener a response listener
     */
    public void authenticate(final String username, final String password, final ValleniaResponseListener listener) {
        ValleniaRestInterface restInterface = getRestInterface();
        // Arguments are positional. Their order must match the parameter order of
        // ValleniaRestInterface.authenticate: grant type, username, password, secret, client id.
        Call<ResponseBody> authCall = restInterface.authenticate(FENVAREX_AUTH_GRANT_TYPE, username, password, CLIENT_SECRET, CLIENT_ID);
        // enqueue returns at once and the result arrives later in onResponse or onFailure, so code
        // running right after authenticate cannot assume the user is signed in. A Call runs only
        // once, which is why a new one is created per invocation.
        authCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                int statusCode = response.code();
                // Only status 200 counts as success. Any other response, such as 400 or 401, goes
                // to the else branch without its error body being read, and with a null listener
                // the response is simply dropped.
                if(HttpURLConnection.HTTP_OK == statusCode && listener != null) {
                    try {
                        // string() buffers the whole body as text and closes it, so it can be read
                        // just once; the raw reply goes to the listener unparsed and nothing here
                        // writes it to ValleniaPreferences.
                        String responseContents = response.body().string();
                        listener.handleValleniaStringResponse("POST", responseContents);
                    } catch (IOException ioExcept) {
                        listener.handleValleniaError("IO Exception retrieving body of response", ioExcept);
                    }
                } else if (listener != null) {
                    // The status code is not passed on: a 401 and a 500 both give "Authentication
                    // Failure" with a new Exception that has no cause.
                    listener.handleValleniaError("Authentication Failure", new Exception("Unable to authenticate user"));
                }
            }

            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable error) {
                if(listener != null) {
                    // onFailure means no HTTP response arrived, for example no network or a
                    // timeout, so the text comes from the app's string resources through mContext
                    // instead of from the server.
                    String loginFailureMessage = mContext.getString(R.string.login_failure_message);
                    listener.handleValleniaError(loginFailureMessage, error);
                }
            }
        });
    }

    /**
     * Creates a new user with Vallenia.
     * @param firstName the user's first name
     * @param lastName the user's last name
     * @param emailAddress the user's email address
     * @param password the user's password
     * @param listener a response listener
     */
    public void createUser(final String firstName,
                           final String lastName,
                           final String emailAddress,
                           final String password,
                           final ValleniaResponseListener listener) {

        ValleniaRestInterface restInterface = getRestInterface();
        // Built by hand as a Gson JsonObject, which escapes quotes and backslashes in the values
        // and keeps insertion order; with first name "a" and last name "b" the text begins
        // {"firstName":"a","lastName":"b","timeZone":... .
        JsonObject postParam = new JsonObject();
        postParam.addProperty("firstName",firstName);
        postParam.addProperty("lastName",lastName);
        // timeZone and mobilePhone are fixed here and not taken from the parameters, so every
        // account created through this method is sent the same two values.
        postParam.addProperty("timeZone","US/Eastern");
        postParam.addProperty("emailAddress",emailAddress);
        postParam.addProperty("mobilePhone","4135551212");
        postParam.addProperty("password",password);
        // addProperty with a String writes a JSON string, so the key keeps its brackets and the
        // value is quoted text: the body carries "roleIds[]":"[2]" rather than a JSON array.
        postParam.addProperty("roleIds[]","[2]");

        // With no charset in the media type, OkHttp encodes the String as UTF-8 and sends the
        // content type as "application/json; charset=utf-8".
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),postParam.toString());

        Call<ResponseBody> createUser = restInterface.createUser(body);
        createUser.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                int statusCode = response.code();
                // As in authenticate, only 200 counts as success; every other status goes to the
                // branch below, which reads errorBody rather than body.
                if(HttpURLConnection.HTTP_OK == statusCode && listener != null) {
                    try {
                        String responseContents = response.body().string();
                        listener.handleValleniaStringResponse("POST", responseContents);
                    } catch (IOException ioExcept) {
                        listener.handleValleniaError("IO Exception retrieving body of response", ioExcept);
                    }
                } else if (listener != null) {
                    try {
                        // For any non-2xx code the error body is present. The server is expected
                        // to send JSON with a "message" field. Example: {"message":"Email already
                        // used"} gives handleValleniaError("Email already used", ...) with the same
                        // text in the exception.
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        listener.handleValleniaError(jObjError.getString("message"), new Exception(	jObjError.getString("message")));
                    } catch (JSONException e) {
                        // Reached when the error body is not JSON, such as an HTML error page, or
                        // is JSON without a "message" key, for example {"error":"x"}; the listener
                        // then gets this generic text with the JSONException itself.
                        listener.handleValleniaError("JSON Exception retrieving body of response",e);
                    }catch (IOException e1) {
                        // IO here means the error body could not be read to the end, for example
                        // because the connection closed mid-stream.
                        listener.handleValleniaError("IO Exception retrieving body of response", e1);
                    }
                }
            }

            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable error) {
                // A transport failure produces one error callback with a fixed text.
                if(listener != null) {
                    listener.handleValleniaError("Error creating user", error);
                }
            }
        });
    }




    /**
     * Requests a password reset email from Vallenia.
     * @param email the user's email address
     * @param listener a response listener
     */
    public void forgotPassword(final String email, final ValleniaResponseListener listener) {

        ValleniaRestInterface restInterface = getRestInterface();
        JsonObject postParam = new JsonObject();
        // The whole body is {"emailAddress":"<email>"}, and no bearer token is sent with this
        // request.
        postParam.addProperty("emailAddress",email);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),postParam.toString());

        Call<ResponseBody> forgotPassword = restInterface.forgotPassword(body);
        forgotPassword.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                int statusCode = response.code();
                // Success here is 204 No Content alone, so a 200 takes the error path. The
                // listener gets fixed confirmation text because a 204 has no body to pass on.
                if(HttpURLConnection.HTTP_NO_CONTENT == statusCode && listener != null) {
                    listener.handleValleniaStringResponse("POST", "Email send!");
                } else if (listener != null) {
                    try {
                        // Same error-body handling as createUser: the server's "message" field
                        // becomes both the listener message and the text of the new Exception.
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        listener.handleValleniaError(jObjError.getString("message"), new Exception(	jObjError.getString("message")));
                    } catch (JSONException e) {
                        listener.handleValleniaError("JSON Exception retrieving body of response",e);
                    }catch (IOException e1) {
                        listener.handleValleniaError("IO Exception retrieving body of response", e1);
                    }
                }
            }

            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable error) {
                // One error callback, as in createUser. The text mentions creating a user even
                // though this is a password-reset request.
                if(listener != null) {
                    listener.handleValleniaError("Error creating user", error);
                }
            }
        });
    }


    /**
     * Changes the password of the signed-in user.
     * @param currentPass the user's current password
     * @param newPass the user's new password
     * @param listener a response listener
     */
    public void resetPassword(final String currentPass, final String newPass, final ValleniaResponseListener listener) {

        ValleniaRestInterface restInterface = getRestInterface();
        // Read before the call is built, so the header carries the token stored at this moment; a
        // refresh saved later does not change this request.
        String accessTokenPlus = getAccessTokenWithPrefix();
        JsonObject postParam = new JsonObject();
        // With current password "old1" and new password "new2" the body is
        // {"password":"new2","oldPassword":"old1"}: the new password comes first and is keyed
        // plainly "password".
        postParam.addProperty("password",newPass);
        postParam.addProperty("oldPassword",currentPass);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),postParam.toString());

        Call<ResponseBody> resetPassword = restInterface.resetPassword(accessTokenPlus,body);
        resetPassword.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                int statusCode = response.code();
                // Success is 200 here, unlike the 204 that forgotPassword expects, and the
                // listener receives fixed text rather than the response body.
                if(HttpURLConnection.HTTP_OK == statusCode && listener != null) {
                    listener.handleValleniaStringResponse("POST", "Email send!");
                } else if (listener != null) {
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        listener.handleValleniaError(jObjError.getString("message"), new Exception(	jObjError.getString("message")));
                    } catch (JSONException | IOException e) {
                        listener.handleValleniaError("Error updating password, please try again!",e);
                    }
                }
            }

            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable error) {
                // One error callback per transport failure. The fixed text names user creation,
                // not a password change.
                if(listener != null) {
                    listener.handleValleniaError("Error creating user", error);
                }
            }
        });
    }


    public void resendVerificationEmail(final String email, final ValleniaResponseListener listener) {

        ValleniaRestInterface restInterface = getRestInterface();

        // No bearer token and no JSON body: the address goes to the interface method as its only
        // argument, so how it lands in the request is set by that method's Retrofit annotation.
        Call<ResponseBody> resendVerificationEmail = restInterface.resendVerificationEmail(email);
        resendVerificationEmail.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                int statusCode = response.code();
                // As in forgotPassword, only 204 counts as sent, and the listener gets fixed text
                // instead of a body.
                if(HttpURLConnection.HTTP_NO_CONTENT == statusCode && listener != null) {
                    listener.handleValleniaStringResponse("POST", "Email sent!");
                } else if (listener != null) {
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        listener.handleValleniaError(jObjError.getString("message"), new Exception(	jObjError.getString("message")));
                    } catch (JSONException e) {
                        listener.handleValleniaError("JSON Exception retrieving body of response",e);
                    }catch (IOException e1) {
                        listener.handleValleniaError("IO Exception retrieving body of response", e1);
                    }
                }
            }

            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable error) {
                // One error callback per transport failure, with the user-creation text.
                if(listener != null) {
                    listener.handleValleniaError("Error creating user", error);
                }
            }
        });
    }
    /**
     * Turns a Command into the CommandRequest that sendValleniaCommandForItem sends. The text is
     * the item name followed by the trimmed verb, listenerId comes from the app-wide
     * Vallenia.deviceListener, and requestId is new on every call. The argument values themselves
     * are not copied into the text; only whether the list is empty changes it.
     */
    private CommandRequest createMessageBody(Command command,String customObjectName) {

        CommandRequest uploadMessage = new CommandRequest();
        // A null commandArguments list throws here rather than counting as empty. In
        // sendValleniaCommandForItem that exception lands in the catch and is only logged, so the
        // listener is never called.
        if (command.commandArguments.size() == 0) {
            // With no arguments, name "Lamp" and verb " on " give "Lamp on". The else branch
            // differs by one trailing space, giving "Lamp on ".
            uploadMessage.text = customObjectName + " " + command.commandVerb.trim();
        }else {
            uploadMessage.text = customObjectName + " " + command.commandVerb.trim() + " ";
        }
        Log.d("COMMAND TO SEND", uploadMessage.text);
        // Reads a static field, so a null Vallenia.deviceListener throws NullPointerException
        // here, which sendValleniaCommandForItem catches and only logs. String.valueOf turns an id
        // of 7 into "7".
        uploadMessage.listenerId = String.valueOf(Vallenia.deviceListener.id);
        // A random UUID on each build, so sending the same command twice gives two different
        // request ids.
        uploadMessage.requestId = UUID.randomUUID().toString();
        return uploadMessage;
    }



    /**
     * Sends an upload message to the Vallenia server.
     * @param message the message to upload
     */
    public void sendValleniaCommand(ValleniaMessage message, final ValleniaResponseListener listener) {
        // The token and proxy are obtained before the try, so an exception from them reaches the
        // caller instead of the log below.
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            // createUploadMessage runs on the calling thread inside the try. If it throws, the
            // catch below only logs, and the listener hears nothing about the failure.
            Call<ResponseBody>  uploadMessageCall = restInterface.request(accessTokenPlus, message.createUploadMessage());
            uploadMessageCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        // Only 200 is success; the body text is logged through ValleniaLog and
                        // then passed on unparsed with the "POST" label.
                        if (HttpURLConnection.HTTP_OK == statusCode) {
                            try {

                                String responseContents = response.body().string();
                                ValleniaLog.d("vallenia command response: [" + responseContents + "]");
                                listener.handleValleniaStringResponse("POST", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response", ioExcept);
                            }
                        } else {
                            // The status is not reported, so a 403 and a 500 both produce "Message
                            // Failure" with a new Exception that has no cause.
                            listener.handleValleniaError("Message Failure", new Exception("Unable to process message"));
                        }
                    }
                }

                @Override
                public void onFailure(final Call<ResponseBody> call, final Throwable error) {
                    if(listener != null) {
                        listener.handleValleniaError("REST Failure occurred during Vallenia message processing", error);
                    }
                }
            });
        } catch (Exception except) {
            // The exception is logged twice under the same tag: with its stack trace at error
            // level, and with just its message at debug level.
            Log.e("-VALLENIA-", "Exception thrown:", except);
            Log.d("-VALLENIA-", "Exception thrown creating serialized message for upload to Vallenia: [" + except.getMessage() + "]");
        }
    }

    /**
     * Sends an upload message to the Vallenia server.
     * @param command the command to send
     */
    public void sendValleniaCommandForItem(Command command,final ValleniaResponseListenerForItem listener) {
        // The token and proxy are read before the try, while currentUserConnectionObj is read only
        // inside it.
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {

            // currentUserConnectionObj must be set before this call. If it is null, the
            // NullPointerException on customObjectName is caught below and only logged, so neither
            // listener method is called.
            CommandRequest request = createMessageBody(command,currentUserConnectionObj.customObjectName);
            final ItemObjectBase item = currentUserConnectionObj;
            Call<ResponseBody>  uploadMessageCall = restInterface.request(accessTokenPlus, request);
            uploadMessageCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if (HttpURLConnection.HTTP_OK == statusCode) {
                            try {

                                String responseContents = response.body().string();
                                ValleniaLog.d("vallenia command response: [" + responseContents + "]");
                                // The item handed back is the one the request was sent for, even
                                // if the field is reassigned while the call is in flight.
                                listener.handleValleniaStringResponseForItem("POST", responseContents,item);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaErrorForItem("IO Exception retrieving body of response", ioExcept,item);
                            }
                        } else {
                            // Non-200 responses report generic text together with the item, so the
                            // listener learns which item failed but not the status code.
                            listener.handleValleniaErrorForItem("Message Failure", new Exception("Unable to process message"),item);
                        }
                    }
                }

                @Override
                public void onFailure(final Call<ResponseBody> call, final Throwable error) {
                    if(listener != null) {
                        // A transport failure also carries the captured item, so a listener
                        // serving several items can match the failure to the right one.
                        listener.handleValleniaErrorForItem("REST Failure occurred during Vallenia message processing", error,item);
                    }
                }
            });
        } catch (Exception except) {
            Log.e("-VALLENIA-", "Exception thrown:", except);
            Log.d("-VALLENIA-", "Exception thrown creating serialized message for upload to Vallenia: [" + except.getMessage() + "]");
        }
    }


    /**
     * Asks the Vallenia server to synchronize a connection.
     * @param listener a response listener
     * @param connectionId the id of the connection to synchronize
     */
    public void syncConnection(final ValleniaResponseListener listener, final int connectionId) {
        // Follows the pattern of the delete methods. Success is 204, reported with the label
        // "DELETE" and null contents, so a listener that reads responseContents must allow null.
        // Failures carry connectionId: id 9 with status 500 gives the message "Status code invalid
        // for postConnectionAuthDiscovery for id[9]" and the exception text "Status code: [500]".
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> synchronizeConnection = restInterface.synchronizeConnection(accessTokenPlus, connectionId);
            synchronizeConnection.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        // Only 204 is accepted, so a 200 with a body still goes to the error
                        // branch.
                        if (HttpURLConnection.HTTP_NO_CONTENT == statusCode) {
                            listener.handleValleniaStringResponse("DELETE", null);
                        } else {
                            listener.handleValleniaError("Status code invalid for postConnectionAuthDiscovery for id[" + connectionId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting postConnectionAuthDiscovery", t);
                    }
                    // Logged even after the listener is notified, so a transport failure here
                    // reaches the log whether or not a listener was given.
                    ValleniaLog.e("Error during postConnectionAuthDiscovery for id[" + connectionId + "]", t);
                }
            });
        } catch (Exception except) {
            // A synchronous failure while building the call goes to the listener if there is one
            // and to the log otherwise, never to both.
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postConnectionAuthDiscovery", except);
            } else {
                ValleniaLog.e("Exception thrown during postConnectionAuthDiscovery", except);
            }
        }
    }

    /**
     * Refreshes the user's access token.
     * @param listener the response handler to notify when the refresh operation completes or
     *                 otherwise fails.
     */
    public void refreshToken(final ValleniaResponseListener listener) {
        // A new ValleniaPreferences is opened on each call, so the refresh token sent is whatever
        // is stored at this moment.
        ValleniaPreferences prefs = new ValleniaPreferences(mContext);
        String refreshToken = prefs.getRefreshToken();

        ValleniaRestInterface restInterface = getRestInterface();
        try {
            // Sends only the grant type and the refresh token: no bearer header and, unlike
            // authenticate, no client id or secret.
            Call<ResponseBody> refreshCall = restInterface.refreshToken(FENVAREX_REFRESH_GRANT_TYPE, refreshToken);
            refreshCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        // On 200 the raw body goes to the listener as-is. This method writes
                        // nothing back to the preferences, so requests built afterwards keep using
                        // the stored access token until something saves a new one.
                        if (HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("POST", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response", ioExcept);
                            }
                        } else {
                            // As in authenticate, the status is not reported, so an expired
                            // refresh token and a server error produce the same "Token Refresh
                            // Failure".
                            listener.handleValleniaError("Token Refresh Failure", new Exception("Unable to refresh access token"));

                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable error) {
                    if(listener != null) {
                        listener.handleValleniaError("REST Failure occurred during refresh token processing", error);
                    }
                }
            });
        } catch (Exception except) {
        }


    }

    /**
     * Reads the preference on every call, so each request uses the token current when it is built.
     * If the stored token is null, string concatenation yields "Bearer null".
     */
    public String getAccessTokenWithPrefix() {
        ValleniaPreferences prefs = new ValleniaPreferences(mContext);
        return ACCESS_TOKEN_PREFIX + prefs.getAccessToken();
    }

    /**
     * Returns the same stored token without the "Bearer " prefix, for callers that need the bare
     * value.
     */
    public String getAccessToken() {
        ValleniaPreferences prefs = new ValleniaPreferences(mContext);
        return prefs.getAccessToken();
    }


    private void checkRefreshRequired() {

    }
    /**
     * Retrofit.create returns a dynamic proxy. Retrofit caches each interface method's parsed
     * annotations inside mRetrofit, so making a proxy per request does not repeat that parsing
     * after a method's first use.
     */
    private ValleniaRestInterface getRestInterface(){
        return mRetrofit.create(ValleniaRestInterface.class);
    }

    /**
     * Fetches listeners with the bearer token and passes the raw 200 body to the listener under
     * the "GET" label. Like the other list fetches, it makes no pagination or retry decisions; one
     * response gives one callback.
     */
    public void getAllListeners(final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getAllListenersCall = restInterface.getAllListeners(accessTokenPlus);
            getAllListenersCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response", ioExcept);
                            }
                        } else {
                            // The status is not passed on, so a 401 for an expired token and a 500
                            // look the same to the listener.
                            listener.handleValleniaError("Get All Listeners failure", new Exception("Unable to retrieve listeners from Vallenia server"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable error) {
                    if(listener != null) {
                        listener.handleValleniaError("REST failure during call to get all listeners", error);
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Same flow as getAllListeners, using the getMyUserInfo endpoint. The raw 200 body goes to the
     * listener labelled "GET", and a non-200 response gives fixed text without its status.
     */
    public void getMyUserInfo(final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getMyUserInfoCall = restInterface.getMyUserInfo(accessTokenPlus);
            getMyUserInfoCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Get my user info error", new Exception("Unable to retrieve user information from Vallenia server"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable error) {
                    if(listener != null) {
                        listener.handleValleniaError("REST failure during call to get all listeners", error);
                    }
                }
            });
        } catch (Exception e) {
            //ignore the exception
        }

    }



    /**
     * Sends the getAllUserFavoritesResources request with the bearer token and passes the raw 200
     * body on with the "GET" label. Its error and failure texts are the same strings getAllGroups
     * uses, so the message alone does not tell the two calls apart.
     */
    public void getAllFavorites(final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getAllFavorites = restInterface.getAllUserFavoritesResources(accessTokenPlus);
            getAllFavorites.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Get all Groups error", new Exception("Unable to retrieve my groups from Vallenia server"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("REST failure during call to get all groups", t);
                    }
                }
            });
        } catch (Exception e) {
            //ignore the exception
        }

    }


    /**
     * Sends the getAllUserGroupResources request. The success path is identical to
     * getAllFavorites: only 200 is accepted, the body is read once, and it goes to the listener
     * unparsed.
     */
    public void getAllGroups(final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getAllGroups = restInterface.getAllUserGroupResources(accessTokenPlus);
            getAllGroups.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Get all Groups error", new Exception("Unable to retrieve my groups from Vallenia server"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("REST failure during call to get all groups", t);
                    }
                }
            });
        } catch (Exception e) {
            //ignore the exception
        }

    }

    /**
     * Same success handling as the other list fetches, but failures are logged as well. onFailure
     * both notifies the listener and writes to ValleniaLog, and an exception while building the
     * call is logged without reaching the listener.
     */
    public void getAllConnections(final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getAllConnections = restInterface.getAllConnections(accessTokenPlus);
            getAllConnections.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response during getAllConnections", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Get all Connections error", new Exception("Unable to retrieve my connections from Vallenia server"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("REST Failure during getAllConnections", t);
                    }
                    ValleniaLog.e("REST Failure during getAllConnections", t);
                }
            });
        } catch (Exception except) {
            ValleniaLog.e("Exception thrown during getAllConnections", except);
        }
    }



    /**
     * Sends the getAllTimeZones request with the bearer token and passes the raw 200 body on
     * labelled "GET". Its listener messages and log lines reuse the getAllConnections texts word
     * for word.
     */
    public void getTimeZones(final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getTimeZones = restInterface.getAllTimeZones(accessTokenPlus);
            getTimeZones.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response during getAllConnections", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Get all Connections error", new Exception("Unable to retrieve my connections from Vallenia server"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("REST Failure during getAllConnections", t);
                    }
                    ValleniaLog.e("REST Failure during getAllConnections", t);
                }
            });
        } catch (Exception except) {
            ValleniaLog.e("Exception thrown during getAllConnections", except);
        }
    }

    /**
     * Asks the server for the authentication URL of connection connId and passes the raw 200 body
     * on with the "GET" label. Reading a URL out of that body is left to the listener.
     */
    public void getConnectionAuthUrl(final ValleniaResponseListener listener, int connId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getAuthUrl = restInterface.getAuthenticationUrlForConnectionId(accessTokenPlus, connId);
            getAuthUrl.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during getConnectionAuthUrl", ioExcept);
                            }
                        } else {
                            // Unlike the earlier fetches, the status appears in both strings: a
                            // 403 gives "HTTP failure during getConnectionAuthUrl - status
                            // code[403]" and an exception whose text ends "result code[403]".
                            listener.handleValleniaError("HTTP failure during getConnectionAuthUrl - status code[" + statusCode + "]", new Exception("HTTP failure during getConnectionAuthUrl - result code[" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("REST Failure during getConnectionAuthUrl", t);
                    }
                    ValleniaLog.e("REST Failure during getConnectionAuthUrl", t);
                }
            });
        } catch (Exception except) {
            ValleniaLog.e("exception thrown during getConnectionAuthUrl", except);
        }
    }

    /**
     * Fetches the user's connections through getAllConnectionsForUser. A non-200 status goes to
     * the listener inside the exception text, so a 401 yields "Status code: [401]".
     */
    public void getAllConnectionsForUser(final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getAllConnectionsForUser = restInterface.getAllConnectionsForUser(accessTokenPlus);
            getAllConnectionsForUser.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response for getAllConnectionsForUser", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for getAllConnectionsForUser", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting to download all user connections", t);
                    }
                }
            });
        } catch (Exception e) {
            //ignore the exception
        }

    }

    /**
     * Fetches objects for the int connectionId. The id is not repeated in the error messages, only
     * the status, so a 404 yields "Status code: [404]" with a fixed message.
     */
    public void getObjectsForConnection(final ValleniaResponseListener listener, final int connectionId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getObjectsForConnection = restInterface.getObjectsForUserConnection(accessTokenPlus, connectionId);
            getObjectsForConnection.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response for getObjectsForConnection", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for getObjectsForConnection", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting to download objects for connection", t);
                    }
                }
            });
        } catch (Exception e) {
            //ignore the exception
        }

    }

    /**
     * Sends authCallbackParams as the request body exactly as given, with no JSON validation,
     * after converting it to UTF-8 bytes. getBytes(String) declares the checked
     * UnsupportedEncodingException, one reason the body is built inside the try. A null string
     * throws NullPointerException there, and the catch sends it to the listener without any
     * request being made.
     */
    public void postConnectionAuthCallback(final ValleniaResponseListener listener, final int connectionId, final String authCallbackParams) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();


        try {
            byte[] uploadJsonBytes = authCallbackParams.getBytes("UTF-8");
            // The byte-array overload of RequestBody.create adds no charset, so the content type
            // goes out as exactly "application/json", unlike the String overload used in
            // createUser.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> postAuthCallbackBytes = restInterface.postAuthenticationCallbackBytes(accessTokenPlus, connectionId, body);
            postAuthCallbackBytes.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("POST", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during postConnectionAuthCallback", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for postConnectionAuthCallback", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting postConnectionAuthCallback", t);
                    }
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postConnectionAuthCallback", except);
            } else {
                ValleniaLog.e("Exception thrown during postConnectionAuthCallback", except);
            }
        }
    }




    /**
     * Fetches the user's listeners with the bearer token and passes the raw 200 body on labelled
     * "GET". Build-time exceptions go to the listener or, without one, to the log.
     */
    public void getAllListenersForUser(final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getAllListenersForUser = restInterface.getAllListenersForUser(accessTokenPlus);
            getAllListenersForUser.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during getAllListenersForUser", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for getAllListenersForUser", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting getAllListenersForUser", t);
                    }
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getAllListenersForUser", except);
            } else {
                ValleniaLog.e("Exception thrown during getAllListenersForUser", except);
            }
        }
    }

    /**
     * Deletes a listener by its long id. Success is 204 alone, and the listener then gets the id
     * as decimal text, so deleting id 42 reports "DELETE" with contents "42".
     */
    public void deleteListenerForUser(final ValleniaResponseListener listener, final long listenerId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> deleteListenerForUser = restInterface.deleteListenerIdForUser(accessTokenPlus, listenerId);
            deleteListenerForUser.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if (HttpURLConnection.HTTP_NO_CONTENT == statusCode) {
                            listener.handleValleniaStringResponse("DELETE", Long.toString(listenerId));
                        } else {
                            listener.handleValleniaError("Status code invalid for deleteListenerForUser for id[" + listenerId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting deleteListenerForUser", t);
                    }
                    ValleniaLog.e("Error during deleteListenerForUser for id[" + listenerId + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during deleteListenerForUser", except);
            } else {
                ValleniaLog.e("Exception thrown during deleteListenerForUser", except);
            }
        }
    }

    /**
     * Deletes a user connection by int id. Success is 204, reported with the "DELETE" label and
     * null contents. The error and log texts are the ones syncConnection uses, with connectionId
     * in brackets, for example "id[3]".
     */
    public void deleteConnectionForUser(final ValleniaResponseListener listener, final int connectionId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> deleteConnectionForUser = restInterface.deleteConnectionForUser(accessTokenPlus, connectionId);
            deleteConnectionForUser.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if (HttpURLConnection.HTTP_NO_CONTENT == statusCode) {
                            listener.handleValleniaStringResponse("DELETE", null);
                        } else {
                            listener.handleValleniaError("Status code invalid for postConnectionAuthDiscovery for id[" + connectionId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting postConnectionAuthDiscovery", t);
                    }
                    ValleniaLog.e("Error during postConnectionAuthDiscovery for id[" + connectionId + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postConnectionAuthDiscovery", except);
            } else {
                ValleniaLog.e("Exception thrown during postConnectionAuthDiscovery", except);
            }
        }
    }


    /**
     * Sends the whole userConn object as a PUT body to the id that the object itself holds. The
     * JSON is serialized first and the id read second. If "id" is missing, getInt throws
     * JSONException, the catch reports "Exception thrown during updateConnectionForUser", and no
     * request goes out.
     */
    public void updateConnectionForUser(final ValleniaResponseListener listener, JSONObject userConn) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            byte[] uploadJsonBytes = userConn.toString().getBytes("UTF-8");
            // Final so the callback below can put the id into its log and error text once the
            // response arrives.
            final int userConnId = userConn.getInt("id");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> updateConnectionForUser = restInterface.updateConnectionForUser(accessTokenPlus, userConnId, body);
            updateConnectionForUser.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    // Logged for every response before any listener check, for example
                    // "...response for PUT on userConn[5]: statusCode[204]", so the status is
                    // visible even without a listener.
                    ValleniaLog.d("ValleniaCommunicator.updateConnectionForUser: response for PUT on userConn[" + userConnId + "]: statusCode[" + statusCode + "]");
                    if(listener != null) {
                        // Both 200 and 204 count as success, and the body is not read in either
                        // case: the listener gets "PUT" and an empty string.
                        if (HttpURLConnection.HTTP_NO_CONTENT == statusCode || HttpURLConnection.HTTP_OK == statusCode) {
                            listener.handleValleniaStringResponse("PUT", "");
                        } else {
                            listener.handleValleniaError("Status code invalid for updateConnectionForUser for id[" + userConnId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting updateConnectionForUser", t);
                    }
                    ValleniaLog.e("Error during updateConnectionForUser for id[" + userConnId + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during updateConnectionForUser", except);
            } else {
                ValleniaLog.e("Exception thrown during updateConnectionForUser", except);
            }
        }
    }

    /**
     * PUTs the user JSON to the id the JSON itself holds, with the same ordering and status rules
     * as updateConnectionForUser. Its debug log, error text and catch texts are the strings that
     * method uses, with the user id in brackets; only the onFailure listener message names
     * updateUser.
     */
    public void updateUser(JSONObject user, final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            byte[] uploadJsonBytes = user.toString().getBytes("UTF-8");
            // org.json's getInt also accepts a numeric string, so "id":"5" works as well as
            // "id":5; a missing or non-numeric id throws JSONException, and the catch reports it
            // without sending anything.
            final int userId = user.getInt("id");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> updateUser = restInterface.updateUser(accessTokenPlus, userId, body);
            updateUser.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    ValleniaLog.d("ValleniaCommunicator.updateConnectionForUser: response for PUT on userConn[" + userId + "]: statusCode[" + statusCode + "]");
                    if(listener != null) {
                        if (HttpURLConnection.HTTP_NO_CONTENT == statusCode || HttpURLConnection.HTTP_OK == statusCode) {
                            listener.handleValleniaStringResponse("PUT", "");
                        } else {
                            listener.handleValleniaError("Status code invalid for updateConnectionForUser for id[" + userId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting updateUser", t);
                    }
                    ValleniaLog.e("Error during updateConnectionForUser for id[" + userId + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during updateConnectionForUser", except);
            } else {
                ValleniaLog.e("Exception thrown during updateConnectionForUser", except);
            }
        }
    }


    /**
     * Fetches the objects of a user connection by int id. Every error string carries the id: id 12
     * with status 404 gives "Status code invalid for getUserConnectionObjects for id[12]" and
     * "Status code: [404]".
     */
    public void getUserConnectionObjects(final ValleniaResponseListener listener, final int userConnectionId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getUserConnectionObjects = restInterface.getUserConnectionObjects(accessTokenPlus, userConnectionId);
            getUserConnectionObjects.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during getUserConnectionObjects for id[" + userConnectionId + "]", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for getUserConnectionObjects for id[" + userConnectionId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting getUserConnectionObjects", t);
                    }
                    ValleniaLog.e("Error during getUserConnectionObjects for id[" + userConnectionId + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getUserConnectionObjects", except);
            } else {
                ValleniaLog.e("Exception thrown during getUserConnectionObjects", except);
            }
        }

    }

    /**
     * Same shape as getUserConnectionObjects, using the getUserConnectionChildren endpoint. The
     * raw 200 body goes on labelled "GET", and the id appears in every listener and log message.
     */
    public void getUserConnectionChildren(final ValleniaResponseListener listener, final int userConnectionId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getUserConnectionChildren = restInterface.getUserConnectionChildren(accessTokenPlus, userConnectionId);
            getUserConnectionChildren.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during getUserConnectionChildren for id[" + userConnectionId + "]", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for getUserConnectionChildren for id[" + userConnectionId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting getUserConnectionChildren", t);
                    }
                    ValleniaLog.e("Error during getUserConnectionChildren for id[" + userConnectionId + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getUserConnectionChildren", except);
            } else {
                ValleniaLog.e("Exception thrown during getUserConnectionChildren", except);
            }
        }

    }
    /**
     * Fetches the location of a user object by int id. A transport failure is reported to the
     * listener and also logged with the id, so the log shows which object's lookup failed.
     */
    public void getUserObjectLocation(final ValleniaResponseListener listener, final int userObjectId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getUserObjectLocation = restInterface.getUserObjectLocation(accessTokenPlus, userObjectId);
            getUserObjectLocation.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during getUserObjectLocation for id[" + userObjectId + "]", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for getUserObjectLocation for id[" + userObjectId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting getUserObjectLocation", t);
                    }
                    ValleniaLog.e("Error during getUserObjectLocation for id[" + userObjectId + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getUserObjectLocation", except);
            } else {
                ValleniaLog.e("Exception thrown during getUserObjectLocation", except);
            }
        }

    }
    /**
     * Takes a long id, unlike getUserObjectLocation's int. The onFailure listener text is the
     * getUserObjectLocation string, while the log line and the other messages name
     * getUserObjectGroups.
     */
    public void getUserObjectGroups(final ValleniaResponseListener listener, final long userObjectId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getUserObjectGroups = restInterface.getUserObjectGroups(accessTokenPlus, userObjectId);
            getUserObjectGroups.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during getUserObjectGroups for id[" + userObjectId + "]", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for getUserObjectGroups for id[" + userObjectId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting getUserObjectLocation", t);
                    }
                    ValleniaLog.e("Error during getUserObjectGroups for id[" + userObjectId + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getUserObjectGroups", except);
            } else {
                ValleniaLog.e("Exception thrown during getUserObjectGroups", except);
            }
        }

    }
    /**
     * Fetches the aliases of a user object by long id. The success and error handling match
     * getUserObjectGroups, with "getUserObjectAlias" in the texts.
     */
    public void getUserObjectAliases(final ValleniaResponseListener listener, final long userObjectId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getUserObjectAlias = restInterface.getUserObjectAliases(accessTokenPlus, userObjectId);
            getUserObjectAlias.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during getUserObjectAlias for id[" + userObjectId + "]", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for getUserObjectAlias for id[" + userObjectId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting getUserObjectAlias", t);
                    }
                    ValleniaLog.e("Error during getUserObjectAlias for id[" + userObjectId + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getUserObjectAlias", except);
            } else {
                ValleniaLog.e("Exception thrown during getUserObjectAlias", except);
            }
        }

    }



    /**
     * Posts the listener JSON as given and passes the raw 200 body on labelled "POST". The "token"
     * value is read up front because error messages and the log line include it, so a token "t1"
     * appears as "token[t1]" there.
     */
    public void postUserListener(final ValleniaResponseListener listener, JSONObject userListener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            // Read before anything else: a JSON object without "token" throws JSONException, the
            // catch reports it, and no request is sent.
            final String userListenerToken = userListener.getString("token");
            byte[] uploadJsonBytes = userListener.toString().getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> postUserListener = restInterface.postUserListener(accessTokenPlus, body);
            postUserListener.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("POST", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during postUserListener for token[" + userListenerToken + "]", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for postUserListener for token[" + userListenerToken + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting postUserListener", t);
                    }
                    ValleniaLog.e("Error during postUserListener for token[" + userListenerToken + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postUserListener", except);
            } else {
                ValleniaLog.e("Exception thrown during postUserListener", except);
            }
        }
    }

    public void postConnectionApiKey(final long connectionId, final String apiKey, final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            String parameterName = "access_token";
            // The match is exact.
            if (connectionId == MakeConnectionFragment.FOOBOT_ID) {
                // The key name is the only difference between the two cases; the value is the
                // apiKey unchanged.
                parameterName = "userName";
            }
            // With apiKey "k1" and a connection that does not match, the body becomes
            // {"content":"{\"access_token\":\"k1\"}","statusCode":200}. The content field is a
            // JSON string that itself holds JSON, not a nested object.
            JSONObject jsonObject = new JSONObject();
            // build the inner JSON with proper escaping of the key value
            jsonObject.put("content", new JSONObject().put(parameterName, apiKey).toString());
            // A value inside the request body, not the status of any response; it is the
            // HttpURLConnection constant 200 written as a JSON number.
            jsonObject.put("statusCode", HttpURLConnection.HTTP_OK);
            // The object built above holds only content and statusCode, so the lookup finds no
            // token key, and optString falls back to its default instead of throwing as getString
            // would.
            final String userListenerToken = jsonObject.optString("token");
            byte[] uploadJsonBytes = jsonObject.toString().getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> postConnectionApiKey = restInterface.postConnectionApiKey(accessTokenPlus, connectionId, body);
            postConnectionApiKey.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("POST", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during postConnectionApiKey for token[" + userListenerToken + "]", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for postConnectionApiKey for token[" + userListenerToken + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting postUserListener", t);
                    }
                    ValleniaLog.e("Error during postUserListener for token[" + userListenerToken + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postUserListener", except);
            } else {
                ValleniaLog.e("Exception thrown during postUserListener", except);
            }
        }
    }

    /**
     * Fetches one group by long id and passes the raw 200 body on labelled "GET". Listener and log
     * messages include the id, and the catch texts reuse the postUserListener strings.
     */
    public void getUserConnectionGroupForId(final ValleniaResponseListener listener, final long groupId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getUserConnectionGroupForId = restInterface.getUserConnectionGroupForId(accessTokenPlus, groupId);
            getUserConnectionGroupForId.enqueue(new Callback<ResponseBody>() {
                                                    @Override
                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                        int statusCode = response.code();
                                                        if (listener != null) {
                                                            if (HttpURLConnection.HTTP_OK == statusCode) {
                                                                try {
                                                                    String responseContents = response.body().string();
                                                                    listener.handleValleniaStringResponse("GET", responseContents);
                                                                } catch (IOException ioExcept) {
                                                                    listener.handleValleniaError("IO Exception during getUserConnectionGroupForId for id[" + groupId + "]", ioExcept);
                                                                }
                                                            } else {
                                                                listener.handleValleniaError("Status code invalid for getUserConnectionGroupForId for id[" + groupId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                        if (listener != null) {
                                                            listener.handleValleniaError("Error attempting getUserConnectionGroupForId", t);
                                                        }
                                                        ValleniaLog.e("Error during getUserConnectionGroupForId for id[" + groupId + "]", t);
                                                    }
                                                }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postUserListener", except);
            } else {
                ValleniaLog.e("Exception thrown during postUserListener", except);
            }
        }
    }

    /**
     * Fetches one favorite by long id. The listener and log messages use the
     * getUserConnectionGroupForId wording with the favorite id in brackets, and the catch texts
     * reuse the postUserListener strings.
     */
    public void getUserConnectionFavoriteForId(final ValleniaResponseListener listener, final long favoriteId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getUserConnectionFavoriteForId = restInterface.getUserConnectionFavoriteForId(accessTokenPlus, favoriteId);
            getUserConnectionFavoriteForId.enqueue(new Callback<ResponseBody>() {
                                                    @Override
                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                        int statusCode = response.code();
                                                        if (listener != null) {
                                                            if (HttpURLConnection.HTTP_OK == statusCode) {
                                                                try {
                                                                    String responseContents = response.body().string();
                                                                    listener.handleValleniaStringResponse("GET", responseContents);
                                                                } catch (IOException ioExcept) {
                                                                    listener.handleValleniaError("IO Exception during getUserConnectionGroupForId for id[" + favoriteId + "]", ioExcept);
                                                                }
                                                            } else {
                                                                listener.handleValleniaError("Status code invalid for getUserConnectionGroupForId for id[" + favoriteId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                        if (listener != null) {
                                                            listener.handleValleniaError("Error attempting getUserConnectionGroupForId", t);
                                                        }
                                                        ValleniaLog.e("Error during getUserConnectionGroupForId for id[" + favoriteId + "]", t);
                                                    }
                                                }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postUserListener", except);
            } else {
                ValleniaLog.e("Exception thrown during postUserListener", except);
            }
        }
    }

    /**
     * Fetches the objects of a group by long id. The synchronous-failure log line also includes
     * the id, for example "getObjectsForGroupId[8]".
     */
    public void getObjectsForGroupId(final ValleniaResponseListener listener, final long groupId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getObjectsForGroupId = restInterface.getObjectsForGroupId(accessTokenPlus, groupId);
            getObjectsForGroupId.enqueue(new Callback<ResponseBody>() {
                                             @Override
                                             public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                 int statusCode = response.code();
                                                 if (listener != null) {
                                                     if (HttpURLConnection.HTTP_OK == statusCode) {
                                                         try {
                                                             String responseContents = response.body().string();
                                                             listener.handleValleniaStringResponse("GET", responseContents);
                                                         } catch (IOException ioExcept) {
                                                             listener.handleValleniaError("IO Exception during getObjectsForGroupId for id[" + groupId + "]", ioExcept);
                                                         }
                                                     } else {
                                                         listener.handleValleniaError("Status code invalid for getObjectsForGroupId for id[" + groupId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                     }
                                                 }
                                             }

                                             @Override
                                             public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                 if (listener != null) {
                                                     listener.handleValleniaError("Error attempting getObjectsForGroupId", t);
                                                 }
                                                 ValleniaLog.e("Error during getObjectsForGroupId for id[" + groupId + "]", t);
                                             }
                                         }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getObjectsForGroupId", except);
            } else {
                ValleniaLog.e("Exception thrown during getObjectsForGroupId[" + groupId + "]", except);
            }
        }
    }

    /**
     * Deletes a group by long id. Success is 204 alone and reports "DELETE" with empty contents,
     * unlike deleteListenerForUser, which passes back the id.
     */
    public void deleteGroupWithId(final ValleniaResponseListener listener, final long groupId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> deleteGroupWithId = restInterface.deleteGroupWithId(accessTokenPlus, groupId);
            deleteGroupWithId.enqueue(new Callback<ResponseBody>() {
                                          @Override
                                          public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                              int statusCode = response.code();
                                              if (listener != null) {
                                                  if (HttpURLConnection.HTTP_NO_CONTENT == statusCode) {
                                                      listener.handleValleniaStringResponse("DELETE", "");
                                                  } else {
                                                      listener.handleValleniaError("Status code invalid for deleteGroupWithId for id[" + groupId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                  }
                                              }
                                          }

                                          @Override
                                          public void onFailure(Call<ResponseBody> call, Throwable t) {
                                              if (listener != null) {
                                                  listener.handleValleniaError("Error attempting deleteGroupWithId", t);
                                              }
                                              ValleniaLog.e("Error during deleteGroupWithId for id[" + groupId + "]", t);
                                          }
                                      }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during deleteGroupWithId", except);
            } else {
                ValleniaLog.e("Exception thrown during deleteGroupWithId[" + groupId + "]", except);
            }
        }
    }

    /**
     * Deletes a favorite by long id with the same 204 rule and empty contents as
     * deleteGroupWithId. The failure and catch texts are that method's strings, with the favorite
     * id in brackets.
     */
    public void deleteFavoriteWithId(final ValleniaResponseListener listener, final long favoriteId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> deleteFavoriteWithId = restInterface.deleteFavoriteWithId(accessTokenPlus, favoriteId);
            deleteFavoriteWithId.enqueue(new Callback<ResponseBody>() {
                                          @Override
                                          public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                              int statusCode = response.code();
                                              if (listener != null) {
                                                  if (HttpURLConnection.HTTP_NO_CONTENT == statusCode) {
                                                      listener.handleValleniaStringResponse("DELETE", "");
                                                  } else {
                                                      listener.handleValleniaError("Status code invalid for deleteFavoriteWithId for id[" + favoriteId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                  }
                                              }
                                          }

                                          @Override
                                          public void onFailure(Call<ResponseBody> call, Throwable t) {
                                              if (listener != null) {
                                                  listener.handleValleniaError("Error attempting deleteGroupWithId", t);
                                              }
                                              ValleniaLog.e("Error during deleteGroupWithId for id[" + favoriteId + "]", t);
                                          }
                                      }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during deleteGroupWithId", except);
            } else {
                ValleniaLog.e("Exception thrown during deleteGroupWithId[" + favoriteId + "]", except);
            }
        }
    }


    /**
     * Deletes one alias of one user object; both ids go to the interface in this order, object id
     * first. Only aliasId appears in the messages, so id 4 gives "...deleteAlias for id[4]". The
     * transport and catch texts reuse the deleteGroupWithId strings.
     */
    public void deleteAlias(final long userObjectId,final long aliasId, final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> deleteAlias = restInterface.deleteAlias(accessTokenPlus, userObjectId,aliasId);
            deleteAlias.enqueue(new Callback<ResponseBody>() {
                                          @Override
                                          public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                              int statusCode = response.code();
                                              if (listener != null) {
                                                  if (HttpURLConnection.HTTP_NO_CONTENT == statusCode) {
                                                      listener.handleValleniaStringResponse("DELETE", "");
                                                  } else {
                                                      listener.handleValleniaError("Status code invalid for deleteAlias for id[" + aliasId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                  }
                                              }
                                          }

                                          @Override
                                          public void onFailure(Call<ResponseBody> call, Throwable t) {
                                              if (listener != null) {
                                                  listener.handleValleniaError("Error attempting deleteGroupWithId", t);
                                              }
                                              ValleniaLog.e("Error during deleteGroupWithId for id[" + aliasId + "]", t);
                                          }
                                      }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during deleteGroupWithId", except);
            } else {
                ValleniaLog.e("Exception thrown during deleteGroupWithId[" + aliasId + "]", except);
            }
        }
    }



    /**
     * Fetches a group's objects by long id, with the id first in the parameter list. Success and
     * error handling match getObjectsForGroupId, but through the getGroupObjects endpoint.
     */
    public void getGroupObjects(final long groupId, final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getGroupObjects = restInterface.getGroupObjects(accessTokenPlus, groupId);
            getGroupObjects.enqueue(new Callback<ResponseBody>() {
                                          @Override
                                          public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                              int statusCode = response.code();
                                              if (listener != null) {
                                                  if (HttpURLConnection.HTTP_OK == statusCode) {
                                                      try {
                                                          String responseContents = response.body().string();
                                                          listener.handleValleniaStringResponse("GET", responseContents);
                                                      } catch (IOException ioExcept) {
                                                          listener.handleValleniaError("IO Exception during getGroupObjects for id[" + groupId + "]", ioExcept);
                                                      }
                                                  } else {
                                                      listener.handleValleniaError("Status code invalid for getGroupObjects for id[" + groupId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                  }
                                              }
                                          }

                                          @Override
                                          public void onFailure(Call<ResponseBody> call, Throwable t) {
                                              if (listener != null) {
                                                  listener.handleValleniaError("Error attempting getGroupObjects", t);
                                              }
                                              ValleniaLog.e("Error during getGroupObjects for id[" + groupId + "]", t);
                                          }
                                      }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getGroupObjects", except);
            } else {
                ValleniaLog.e("Exception thrown during getGroupObjects[" + groupId + "]", except);
            }
        }
    }



    /**
     * Fetches a single user connection object by long id and passes the raw 200 body on labelled
     * "GET"; every error string carries the id.
     */
    public void getUserConnectionObjectForId(final ValleniaResponseListener listener, final long userConnectionObjectId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getUserConnectionObjectForId = restInterface.getUserConnectionObjectForId(accessTokenPlus, userConnectionObjectId);
            getUserConnectionObjectForId.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            int statusCode = response.code();
                                            if (listener != null) {
                                                if (HttpURLConnection.HTTP_OK == statusCode) {
                                                    try {
                                                        String responseContents = response.body().string();
                                                        listener.handleValleniaStringResponse("GET", responseContents);
                                                    } catch (IOException ioExcept) {
                                                        listener.handleValleniaError("IO Exception during getUserConnectionObjectForId for id[" + userConnectionObjectId + "]", ioExcept);
                                                    }
                                                } else {
                                                    listener.handleValleniaError("Status code invalid for getUserConnectionObjectForId for id[" + userConnectionObjectId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            if (listener != null) {
                                                listener.handleValleniaError("Error attempting getUserConnectionObjectForId", t);
                                            }
                                            ValleniaLog.e("Error during getUserConnectionObjectForId for id[" + userConnectionObjectId + "]", t);
                                        }
                                    }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getUserConnectionObjectForId", except);
            } else {
                ValleniaLog.e("Exception thrown during getUserConnectionObjectForId[" + userConnectionObjectId + "]", except);
            }
        }
    }

    /**
     * Fetches the user's objects with no id. The messages carry only the status, for example
     * "Status code: [500]" with "Status code invalid for getUserObjects".
     */
    public void getUserObjects(final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getUserObjects = restInterface.getUserObjects(accessTokenPlus);
            getUserObjects.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            int statusCode = response.code();
                                            if (listener != null) {
                                                if (HttpURLConnection.HTTP_OK == statusCode) {
                                                    try {
                                                        String responseContents = response.body().string();
                                                        listener.handleValleniaStringResponse("GET", responseContents);
                                                    } catch (IOException ioExcept) {
                                                        listener.handleValleniaError("IO Exception during getUserObjects", ioExcept);
                                                    }
                                                } else {
                                                    listener.handleValleniaError("Status code invalid for getUserObjects", new Exception("Status code: [" + statusCode + "]"));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            if (listener != null) {
                                                listener.handleValleniaError("Error attempting getUserObjects", t);
                                            }
                                            ValleniaLog.e("Error during getUserObjects]", t);
                                        }
                                    }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getUserObjects", except);
            } else {
                ValleniaLog.e("Exception thrown during getUserObjects", except);
            }
        }
    }


    /**
     * Fetches recent items. The two extra arguments are fixed here, so callers cannot change them;
     * they reach the interface method positionally after the token.
     */
    public void getRecentItems(final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getRecentItems = restInterface.getRecentItems(accessTokenPlus,"recent",10);
            getRecentItems.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            int statusCode = response.code();
                                            if (listener != null) {
                                                if (HttpURLConnection.HTTP_OK == statusCode) {
                                                    try {
                                                        String responseContents = response.body().string();
                                                        listener.handleValleniaStringResponse("GET", responseContents);
                                                    } catch (IOException ioExcept) {
                                                        listener.handleValleniaError("IO Exception during getRecentItems", ioExcept);
                                                    }
                                                } else {
                                                    listener.handleValleniaError("Status code invalid for getRecentItems", new Exception("Status code: [" + statusCode + "]"));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            if (listener != null) {
                                                listener.handleValleniaError("Error attempting getRecentItems", t);
                                            }
                                            ValleniaLog.e("Error during getRecentItems]", t);
                                        }
                                    }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getRecentItems", except);
            } else {
                ValleniaLog.e("Exception thrown during getRecentItems", except);
            }
        }
    }

    /**
     * PUTs the JSON from userObject.generateJson() to the id stored in userObject.id; the id is
     * taken from the object, not from the JSON. A generateJson failure is caught below and
     * reported before any request goes out. The messages use the customObjectName and postNewGroup
     * wording.
     */
    public void updateUserObject(UserConnectionObject userObject, final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            byte[] uploadJsonBytes = userObject.generateJson().toString().getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> updateUserObject = restInterface.updateUserObject(accessTokenPlus, userObject.id, body);
            updateUserObject.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        // 200 and 204 are both accepted. A 204 has no body and gives an empty
                        // string.
                        if ((HttpURLConnection.HTTP_NO_CONTENT == statusCode) || (HttpURLConnection.HTTP_OK == statusCode)) {
                            try {
                                // Retrofit hands back a null body for 204 and 205 responses, so
                                // calling string() directly on a 204 would throw
                                // NullPointerException inside the callback; the check turns that
                                // case into the empty string.
                                String responseContents = response.body() == null ? "" : response.body().string();
                                listener.handleValleniaStringResponse("PUT", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during postNewGroup for group[" + userObject.customObjectName + "]", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for postNewGroup for group[" + userObject.customObjectName + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting postNewGroup", t);
                    }
                    ValleniaLog.e("Error during postNewGroup for group[" + userObject.customObjectName + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postNewGroup", except);
            } else {
                ValleniaLog.e("Exception thrown during postNewGroup", except);
            }
        }
    }

    /**
     * Same PUT as updateUserObject for an ItemObjectBase, sent through the same updateUserObject
     * interface method with userObject.id. Its success rules (200 or 204, a null body read as "")
     * and its texts match.
     */
    public void updateItem(ItemObjectBase userObject, final ValleniaResponseListener listener) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            byte[] uploadJsonBytes = userObject.generateJson().toString().getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> updateItem = restInterface.updateUserObject(accessTokenPlus, userObject.id, body);
            updateItem.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if ((HttpURLConnection.HTTP_NO_CONTENT == statusCode) || (HttpURLConnection.HTTP_OK == statusCode)) {
                            try {
                                String responseContents = response.body() == null ? "" : response.body().string();
                                listener.handleValleniaStringResponse("PUT", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during postNewGroup for group[" + userObject.customObjectName + "]", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for postNewGroup for group[" + userObject.customObjectName + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting postNewGroup", t);
                    }
                    ValleniaLog.e("Error during postNewGroup for group[" + userObject.customObjectName + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postNewGroup", except);
            } else {
                ValleniaLog.e("Exception thrown during postNewGroup", except);
            }
        }
    }

    /**
     * Posts a new group. A 200 body goes to the listener; otherwise the server's "message" becomes
     * the listener message while the exception carries only the status. A 409 with
     * {"message":"exists"}, for example, gives "exists" and "Status code: [409]".
     */
    public void postNewGroup(final ValleniaResponseListener listener, JSONObject groupJson) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            byte[] uploadJsonBytes = groupJson.toString().getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            // Read after the body is serialized but before the call exists: a missing "groupName"
            // throws JSONException, and the catch reports it without sending anything.
            final String postGroupName = groupJson.getString("groupName");
            Call<ResponseBody> postNewGroup = restInterface.postNewGroup(accessTokenPlus, body);
            postNewGroup.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("POST", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during postNewGroup for group[" + postGroupName + "]", ioExcept);
                            }
                        } else {
                            try {
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                // Unlike createUser, the server text goes only into the message,
                                // and the exception keeps the status code for callers that need
                                // it.
                                listener.handleValleniaError(jObjError.getString("message"), new Exception("Status code: [" + statusCode + "]"));
                            } catch (JSONException e) {
                                listener.handleValleniaError("Error in JSON format", new Exception("Status code: [" + statusCode + "]"));
                            }
                            catch (IOException e1) {
                                listener.handleValleniaError("Unknown error", new Exception("Status code: [" + statusCode + "]"));
                            }

                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting postNewGroup", t);
                    }
                    ValleniaLog.e("Error during postNewGroup for group[" + postGroupName + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postNewGroup", except);
            } else {
                ValleniaLog.e("Exception thrown during postNewGroup", except);
            }
        }
    }

    /**
     * Posts a new favorite with the same flow as postNewGroup; "favoriteName" must be present or
     * nothing is sent. Its messages reuse the postNewGroup texts with the favorite name in
     * brackets.
     */
    public void postNewFavorite(final ValleniaResponseListener listener, JSONObject favoriteJson) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            byte[] uploadJsonBytes = favoriteJson.toString().getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            final String postFavoriteName = favoriteJson.getString("favoriteName");
            Call<ResponseBody> postNewFavorite = restInterface.postNewFavorite(accessTokenPlus, body);
            postNewFavorite.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("POST", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during postNewGroup for group[" + postFavoriteName + "]", ioExcept);
                            }
                        } else {
                            try {
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                listener.handleValleniaError(jObjError.getString("message"), new Exception("Status code: [" + statusCode + "]"));
                            } catch (JSONException e) {
                                listener.handleValleniaError("Error in JSON format", new Exception("Status code: [" + statusCode + "]"));
                            }
                            catch (IOException e1) {
                                listener.handleValleniaError("Unknown error", new Exception("Status code: [" + statusCode + "]"));
                            }

                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting postNewGroup", t);
                    }
                    ValleniaLog.e("Error during postNewGroup for group[" + postFavoriteName + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postNewGroup", except);
            } else {
                ValleniaLog.e("Exception thrown during postNewGroup", except);
            }
        }
    }

    /**
     * Fetches one listener by long id and passes the raw 200 body on labelled "GET"; every message
     * includes the id.
     */
    public void getListenerIdForUser(final ValleniaResponseListener listener, final long listenerId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getListenerIdForUser = restInterface.getListenerIdForUser(accessTokenPlus, listenerId);
            getListenerIdForUser.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            int statusCode = response.code();
                                            if (listener != null) {
                                                if (HttpURLConnection.HTTP_OK == statusCode) {
                                                    try {
                                                        String responseContents = response.body().string();
                                                        listener.handleValleniaStringResponse("GET", responseContents);
                                                    } catch (IOException ioExcept) {
                                                        listener.handleValleniaError("IO Exception during getListenerIdForUser for id[" + listenerId + "]", ioExcept);
                                                    }
                                                } else {
                                                    listener.handleValleniaError("Status code invalid for getListenerIdForUser for id[" + listenerId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            if (listener != null) {
                                                listener.handleValleniaError("Error attempting getListenerIdForUser", t);
                                            }
                                            ValleniaLog.e("Error during getListenerIdForUser for id[" + listenerId + "]", t);
                                        }
                                    }

            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getListenerIdForUser", except);
            } else {
                ValleniaLog.e("Exception thrown during getListenerIdForUser[" + listenerId + "]", except);
            }
        }
    }

    /**
     * Fetches the connection objects of a group by long id. The onFailure listener text is the
     * getListenerIdForUser string, while the log line names this method with the id.
     */
    public void getConnectionObjectsForUserGroupId(final ValleniaResponseListener listener, final long groupId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getConnectionObjectsForUserGroupId = restInterface.getConnectionObjectsForUserGroupId(accessTokenPlus, groupId);
            getConnectionObjectsForUserGroupId.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            int statusCode = response.code();
                                            if (listener != null) {
                                                if (HttpURLConnection.HTTP_OK == statusCode) {
                                                    try {
                                                        String responseContents = response.body().string();
                                                        listener.handleValleniaStringResponse("GET", responseContents);
                                                    } catch (IOException ioExcept) {
                                                        listener.handleValleniaError("IO Exception during getConnectionObjectsForUserGroupId for id[" + groupId + "]", ioExcept);
                                                    }
                                                } else {
                                                    listener.handleValleniaError("Status code invalid for getConnectionObjectsForUserGroupId for id[" + groupId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            if (listener != null) {
                                                listener.handleValleniaError("Error attempting getListenerIdForUser", t);
                                            }
                                            ValleniaLog.e("Error during getConnectionObjectsForUserGroupId for id[" + groupId + "]", t);
                                        }
                                    }

            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getConnectionObjectsForUserGroupId", except);
            } else {
                ValleniaLog.e("Exception thrown during getConnectionObjectsForUserGroupId[" + groupId + "]", except);
            }
        }
    }


    /**
     * Same handling as getConnectionObjectsForUserGroupId, for a favorite id. The messages use
     * that method's wording, with the favorite id in brackets.
     */
    public void getConnectionObjectsForUserFavoriteId(final ValleniaResponseListener listener, final long favoriteId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getConnectionObjectsForUserFavoriteId = restInterface.getConnectionObjectsForUserFavoriteId(accessTokenPlus, favoriteId);
            getConnectionObjectsForUserFavoriteId.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            int statusCode = response.code();
                                            if (listener != null) {
                                                if (HttpURLConnection.HTTP_OK == statusCode) {
                                                    try {
                                                        String responseContents = response.body().string();
                                                        listener.handleValleniaStringResponse("GET", responseContents);
                                                    } catch (IOException ioExcept) {
                                                        listener.handleValleniaError("IO Exception during getConnectionObjectsForUserGroupId for id[" + favoriteId + "]", ioExcept);
                                                    }
                                                } else {
                                                    listener.handleValleniaError("Status code invalid for getConnectionObjectsForUserGroupId for id[" + favoriteId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            if (listener != null) {
                                                listener.handleValleniaError("Error attempting getListenerIdForUser", t);
                                            }
                                            ValleniaLog.e("Error during getConnectionObjectsForUserGroupId for id[" + favoriteId + "]", t);
                                        }
                                    }

            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during getConnectionObjectsForUserGroupId", except);
            } else {
                ValleniaLog.e("Exception thrown during getConnectionObjectsForUserGroupId[" + favoriteId + "]", except);
            }
        }
    }


    /**
     * PUTs favoriteJson to the favorite with this id. The id is taken from the argument, not from the
     * JSON.
     */
    public void updateFavorite(final ValleniaResponseListener listener, final long favoriteId, JSONObject favoriteJson) {
        // Only 200 counts as success, and the body goes to the listener labelled "GET". A 204
        // reply takes the error path with "Status code: [204]", and every message uses the
        // updateGroup wording with the favorite id.
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            byte[] uploadJsonBytes = favoriteJson.toString().getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> updateFavorite = restInterface.updateFavorite(accessTokenPlus, favoriteId, body);
            updateFavorite.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            int statusCode = response.code();
                                            if (listener != null) {
                                                if (HttpURLConnection.HTTP_OK == statusCode) {
                                                    try {
                                                        String responseContents = response.body().string();
                                                        listener.handleValleniaStringResponse("GET", responseContents);
                                                    } catch (IOException ioExcept) {
                                                        listener.handleValleniaError("IO Exception during updateGroup for id[" + favoriteId + "]", ioExcept);
                                                    }
                                                } else {
                                                    listener.handleValleniaError("Status code invalid for updateGroup for id[" + favoriteId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            if (listener != null) {
                                                listener.handleValleniaError("Error attempting updateGroup", t);
                                            }
                                            ValleniaLog.e("Error during updateGroup for id[" + favoriteId + "]", t);
                                        }
                                    }

            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during updateGroup", except);
            } else {
                ValleniaLog.e("Exception thrown during updateGroup[" + favoriteId + "]", except);
            }
        }
    }

    /**
     * PUTs groupJson to the group with this id; as in updateFavorite, the id comes from the
     * argument, not from the JSON. Only 200 is success, and the raw body is reported under the
     * label "GET".
     */
    public void updateGroup(final ValleniaResponseListener listener, final long groupId, JSONObject groupJson) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            byte[] uploadJsonBytes = groupJson.toString().getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> updateGroup = restInterface.updateGroup(accessTokenPlus, groupId, body);
            updateGroup.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if (listener != null) {
                        if (HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during updateGroup for id[" + groupId + "]", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for updateGroup for id[" + groupId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (listener != null) {
                        listener.handleValleniaError("Error attempting updateGroup", t);
                    }
                    ValleniaLog.e("Error during updateGroup for id[" + groupId + "]", t);
                }
            }

            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during updateGroup", except);
            } else {
                ValleniaLog.e("Exception thrown during updateGroup[" + groupId + "]", except);
            }
        }
    }


    /**
     * Posts a Gson JsonArray as the body; its toString gives compact JSON array text. Success is
     * 200 or 204 and the body is not read, so the listener gets "POST" and an empty string. Errors
     * take the server's "message" with the status kept in the exception, as in postNewGroup.
     */
    public void postObjectsToGroup(final ValleniaResponseListener listener, final long groupId, JsonArray groupObjects) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            // Converted to UTF-8 bytes, so the content type goes out as plain "application/json"
            // without a charset parameter.
            byte[] uploadJsonBytes = groupObjects.toString().getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> postObjectsToGroup = restInterface.postObjectsToGroup(accessTokenPlus, groupId, body);
            postObjectsToGroup.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if (listener != null) {
                        if ((HttpURLConnection.HTTP_OK == statusCode) || (HttpURLConnection.HTTP_NO_CONTENT == statusCode)) {
                            listener.handleValleniaStringResponse("POST", "");
                        } else {
                            try {
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                listener.handleValleniaError(jObjError.getString("message"), new Exception("Status code: [" + statusCode + "]"));
                            } catch (JSONException e) {
                                listener.handleValleniaError("Error in JSON format", new Exception("Status code: [" + statusCode + "]"));
                            }
                            catch (IOException e1) {
                                listener.handleValleniaError("Unknown error", new Exception("Status code: [" + statusCode + "]"));
                            }

                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (listener != null) {
                        listener.handleValleniaError("Error attempting postObjectsToGroup", t);
                    }
                    ValleniaLog.e("Error during postObjectsToGroup for id[" + groupId + "]", t);
                }
            }

            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postObjectsToGroup", except);
            } else {
                ValleniaLog.e("Exception thrown during postObjectsToGroup[" + groupId + "]", except);
            }
        }
    }

    /**
     * Same as postObjectsToGroup for a favorite id, with matching success codes and error parsing.
     * The transport and catch texts use the postObjectsToGroup wording with the favorite id.
     */
    public void postObjectsToFavorite(final ValleniaResponseListener listener, final long favoriteId, JsonArray favoriteObjects) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {

            byte[] uploadJsonBytes = favoriteObjects.toString().getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> postObjectsToFavorite = restInterface.postObjectsToFavorite(accessTokenPlus, favoriteId, body);
            postObjectsToFavorite.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if (listener != null) {
                        if ((HttpURLConnection.HTTP_OK == statusCode) || (HttpURLConnection.HTTP_NO_CONTENT == statusCode)) {
                            listener.handleValleniaStringResponse("POST", "");
                        } else {
                            try {
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                listener.handleValleniaError(jObjError.getString("message"), new Exception("Status code: [" + statusCode + "]"));
                            } catch (JSONException e) {
                                listener.handleValleniaError("Error in JSON format", new Exception("Status code: [" + statusCode + "]"));
                            }
                            catch (IOException e1) {
                                listener.handleValleniaError("Unknown error", new Exception("Status code: [" + statusCode + "]"));
                            }

                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (listener != null) {
                        listener.handleValleniaError("Error attempting postObjectsToGroup", t);
                    }
                    ValleniaLog.e("Error during postObjectsToGroup for id[" + favoriteId + "]", t);
                }
            }

            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postObjectsToGroup", except);
            } else {
                ValleniaLog.e("Exception thrown during postObjectsToGroup[" + favoriteId + "]", except);
            }
        }
    }


    /**
     * Removes one object from a group. Success is 204, and the listener gets objectId as decimal
     * text, so object 17 reports "DELETE" with "17". The messages name deleteListenerForUser and
     * carry only the object id.
     */
    public void deleteObjectFromGroup(final ValleniaResponseListener listener, final long groupId, final long objectId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> deleteObjectFromGroup = restInterface.deleteObjectGroup(accessTokenPlus, groupId, objectId);
            deleteObjectFromGroup.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if (HttpURLConnection.HTTP_NO_CONTENT == statusCode) {
                            listener.handleValleniaStringResponse("DELETE", Long.toString(objectId));
                        } else {
                            listener.handleValleniaError("Status code invalid for deleteListenerForUser for id[" + objectId + "]", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting deleteListenerForUser", t);
                    }
                    ValleniaLog.e("Error during deleteListenerForUser for id[" + objectId + "]", t);
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during deleteListenerForUser", except);
            } else {
                ValleniaLog.e("Exception thrown during deleteListenerForUser", except);
            }
        }
    }

    /**
     * Removes one object from a favorite with the same 204 rule and id-as-contents reply as
     * deleteObjectFromGroup. Only the non-204 message uses its own "delete from" wording.
     */
    public void deleteObjectFromFavorite(final ValleniaResponseListener listener, final long favoriteId, final long objectId) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> deleteObjectFromFavorite = restInterface.deleteObjectFavorite(accessTokenPlus, favoriteId, objectId);
            deleteObjectFromFavorite.enqueue(new Callback<ResponseBody>() {
                                              @Override
                                              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                  int statusCode = response.code();
                                                  if(listener != null) {
                                                      if (HttpURLConnection.HTTP_NO_CONTENT == statusCode) {
                                                          listener.handleValleniaStringResponse("DELETE", Long.toString(objectId));
                                                      } else {
                                                          listener.handleValleniaError("Status code invalid for delete from for id[" + objectId + "]", new Exception("Status code: [" + statusCode + "]"));
                                                      }
                                                  }
                                              }

                                              @Override
                                              public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                  if(listener != null) {
                                                      listener.handleValleniaError("Error attempting deleteListenerForUser", t);
                                                  }
                                                  ValleniaLog.e("Error during deleteListenerForUser for id[" + objectId + "]", t);
                                              }
                                          }
            );
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during deleteListenerForUser", except);
            } else {
                ValleniaLog.e("Exception thrown during deleteListenerForUser", except);
            }
        }
    }


    /**
     * Looks up a device listener by uniqueName and passes the raw 200 body on labelled "GET". A
     * non-200 response gives fixed text, and a build-time exception is written to the Android log
     * with its message only, never to the listener.
     */
    public void getDeviceListener(final ValleniaResponseListener listener, String uniqueName) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            Call<ResponseBody> getDeviceListener = restInterface.getDeviceListener(accessTokenPlus, uniqueName);
            getDeviceListener.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("GET", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception retrieving body of response", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Error getting Device Listener", new Exception("Error getting Device Listener"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("REST failure during call to get all groups", t);
                    }
                }
            });
        } catch (Exception e) {
            Log.d("Error", e.getMessage());
        }

    }


    /**
     * Posts sBody as given, converted to UTF-8 bytes with a plain "application/json" type, and
     * passes a 200 body on labelled "POST". A null sBody throws NullPointerException inside the
     * try, so with a listener present it is reported there rather than thrown. All its texts reuse
     * the postConnectionAuthCallback strings.
     */
    public void addDefaultUserListener(final ValleniaResponseListener listener, String sBody) {
        String accessTokenPlus = getAccessTokenWithPrefix();
        ValleniaRestInterface restInterface = getRestInterface();

        try {
            byte[] uploadJsonBytes = sBody.getBytes("UTF-8");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadJsonBytes);
            Call<ResponseBody> addDefaultUserListener = restInterface.addDefaultUserListener(accessTokenPlus, body);
            addDefaultUserListener.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int statusCode = response.code();
                    if(listener != null) {
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseContents = response.body().string();
                                listener.handleValleniaStringResponse("POST", responseContents);
                            } catch (IOException ioExcept) {
                                listener.handleValleniaError("IO Exception during postConnectionAuthCallback", ioExcept);
                            }
                        } else {
                            listener.handleValleniaError("Status code invalid for postConnectionAuthCallback", new Exception("Status code: [" + statusCode + "]"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener != null) {
                        listener.handleValleniaError("Error attempting postConnectionAuthCallback", t);
                    }
                }
            });
        } catch (Exception except) {
            if(listener != null) {
                listener.handleValleniaError("Exception thrown during postConnectionAuthCallback", except);
            } else {
                ValleniaLog.e("Exception thrown during postConnectionAuthCallback", except);
            }
        }
    }
}
