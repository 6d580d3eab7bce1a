package com.vallenia.Fragments.Connections;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.vallenia.Fragments.BaseFragment;
import com.vallenia.Fragments.WebViewFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Connection;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaErrorReporter;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.ValleniaPreferences;
import com.vallenia.util.UIUtils;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one connection: it fetches the connection's auth URL, enables the connect button once
 * that URL is known, and opens the URL in a WebViewFragment dialog.
 */
public class MakeConnectionFragment extends BaseFragment {

    public static final long SONOS_ID = 1068;
    public static final long FOOBOT_ID = 1064;
    public static final long LIFX_ID = 1026;
    public static final long RACHIO_ID = 1032;
    public static final long HUE_ID = 1024;
    public static final long MAKER_ID = 1053;
    /**
     * Background alpha runs from 0 to 255. 255 is fully drawn and 128 is about half, which this
     * screen uses for a disabled connect button.
     */
    private static final int FULLY_OPAQUE = 255;
    private static final String AUTH_CALLBACK_JSON = "auth_callback_json";
    private static final int HALF_OPAQUE = 128;
    public static final int RESULT_IN_TRANSIT = 4000;
    public static final String CONNECTION_ID = "connection_id";
    public static final String STATUS_CODE = "statusCode";
    public static final String AUTH_CONTENT = "content";
    public static final String HTTP_SUCCESS_STATUS = "200";
    private static final String COMMAND_SUCCESS = "COMMAND_SUCCESS";
    private static final String URL = "url";
    private static final String RESPONSE_TYPE = "responseType";
    /**
     * Static, so a value written by one instance is seen by every later instance.
     * handleConnectClick overwrites it from the lookup response.
     */
    private static String HUE_DEVICE = "0123456789abcdef";
    private String mConnectionAuthUrl;
    private Button mConnectButton;
    public  Connection connection;

    public MakeConnectionFragment() {
    }

    /**
     * Clears the done-adding flag before leaving, so backing out is not recorded as a finished
     * connection. Returns true so the back press is consumed.
     */
    public boolean onBackPressed() {
        ValleniaPreferences prefs = new ValleniaPreferences(getActivity());
        prefs.clearDoneAddingConnection();
        goBack();
        return true;
    }

    public void updateHeader()
    {
        Vallenia.mainActivity.setTextHeader("MAKE A CONNECTION");
        // The header back arrow only calls goBack and leaves the done-adding preference untouched,
        // unlike onBackPressed.
        Vallenia.mainActivity.setBackAction(true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

    }

    public void CustomBackAction()
    {
        updateHeader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_make_connection, container, false);
        updateHeader();

        // The auth URL request starts before mConnectButton is assigned below. Its callbacks reach
        // the button through setupConnectionButton, which posts to the UI thread.
        getConnectionAuthUrl();
        // Title, icon and subtitle are filled only when the public connection field was set before
        // the view is created. Otherwise the layout's own text and image stay.
        setupDisplayForConnectionId(Vallenia.mConnectionId);

        mConnectButton = (Button) myView.findViewById(R.id.make_connection_connect);
        // With a null transformation method, the label shows exactly as written instead of the
        // button's default all-caps form.
        mConnectButton.setTransformationMethod(null);
        // The button starts disabled at half alpha. setupConnectionButton is the only place here
        // that enables it.
        mConnectButton.setEnabled(false);
        mConnectButton.getBackground().setAlpha(HALF_OPAQUE);
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleConnectClick(view);
            }
        });

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Parse the auth callback json and complete the connection when the response type is COMMAND_SUCCESS
     *
     * @param jsonValue           raw json result containing url and responseType
     */
    private void handleSuccessfulAuthCallback(final String jsonValue) {
        ValleniaLog.d("MakeConnectionActivity:handleSuccessfulAuthCallback: response JSON[" + jsonValue + "]");
        // Parsing runs on the UI thread because a success goes on to set the activity result and
        // change fragments. A missing responseType key throws JSONException, which is only logged,
        // and any type other than COMMAND_SUCCESS is only logged.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // convert json and store
                    JSONObject jObj = new JSONObject(jsonValue);
                    String responseType = jObj.getString(RESPONSE_TYPE);
                    if (responseType.equals(COMMAND_SUCCESS)) {
                        handleCompletedMakeConnection(jsonValue);
                    } else {
                        ValleniaLog.d("responseType[" + responseType + "]");
                    }
                } catch (JSONException jsonExcept) {
                    ValleniaLog.e("error parsing JSON ", jsonExcept);
                }
            }
        });
    }

    /**
     * handle the actual work of a successful connection - return our results to the activity as RESULT_OK
     * state with the auth JSON, mark the connection as added in preferences, and go back to the connections.
     *
     * @param jsonValue raw json result containing url and responseType
     */
    private void handleCompletedMakeConnection(String jsonValue) {
        ValleniaLog.d("MakeConnectionActivity.handleCompletedMakeConnection> successful callback, clearing transit, finishing");
        // setup result so in the onActivityResult of the calling handler we can know when the request was sent
        Intent dataIntent = new Intent();
        // The raw callback JSON travels back to the caller under AUTH_CALLBACK_JSON together with
        // RESULT_OK.
        dataIntent.putExtra(AUTH_CALLBACK_JSON, jsonValue);
        ValleniaLog.d("MakeConnectionActivity.handleCompletedMakeConnection> setting result to RESULT_OK and JSON data into intent");
        getActivity().setResult(Activity.RESULT_OK, dataIntent);
        ValleniaLog.d("MakeConnectionActivity.handleCompletedMakeConnection> calling finish");
        ValleniaPreferences prefs = new ValleniaPreferences(getActivity());
        // The done-adding flag is set before leaving, the opposite of onBackPressed, and then the
        // connections list is shown.
        prefs.setDoneAddingConnection();
        goBack();
        Vallenia.mainActivity.showConnections(null);
    }

    /**
     * setup the entire view - icon, Vallenia controls, and the verbose text
     *
     * @param connectionId database id for the connection
     */
    private void setupDisplayForConnectionId(final long connectionId) {
        if (connection != null) {
            // setup title - display name
            TextView letValleniaControlTextView = (TextView) myView.findViewById(R.id.make_connection_let_vallenia_control);
            letValleniaControlTextView.setText(connection.realmGet$displayName());

            // setup icon for the connection
            ImageView iView = (ImageView) myView.findViewById(R.id.make_connection_icon);
            UIUtils.setImageLogo(iView,connection.realmGet$imageLocation());

            // setup verbose statement
            TextView verbose = (TextView) myView.findViewById(R.id.make_connection_subtitle);
            verbose.setText(connection.realmGet$verbose());
            }
    }

    // ============================== retrieve data from the server ====================================

    private Snackbar sb;
    private Snackbar sbLoading;

    /**
     * issue a REST call to Vallenia core to retrieve the auth url for the connection. Without a connection auth URL
     * we cannot make a connection.
     */
    private void getConnectionAuthUrl() {
        sb = UIUtils.showLoadingSnackbar(getActivity(),null,"Retrieving Connection Info");
        // launch a REST call to get connection details
        if (Vallenia.mConnectionId > 0) {
            ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());

            ValleniaCommunicator.ValleniaResponseListener authUrlListener = new ValleniaCommunicator.ValleniaResponseListener() {
                @Override
                public void handleValleniaError(String message, Throwable error) {
                    sb.dismiss();
                    ValleniaLog.e(message, error);
                    // Once the user has left and the fragment is detached, there is nothing to show.
                    if (getActivity() == null) {
                        return;
                    }
                    // A timeout only shows a toast. mConnectionAuthUrl keeps its value and the
                    // button keeps its state. Any other error clears the URL, which disables the
                    // button.
                    if (error instanceof SocketTimeoutException) {
                        ValleniaErrorReporter.showNetworkTimeoutToast(getActivity());
                    }
                    else {
                        mConnectionAuthUrl = null;
                        setupConnectionButton();
                        UIUtils.showErrorSnackbar(getActivity(), null, "Sorry! Authentication URL is not available.");
                    }
                }

                @Override
                public void handleValleniaStringResponse(String type, String value) {
                    try {
                        sb.dismiss();
                        // If the body is not JSON or has no "url" key, getString throws before
                        // setupConnectionButton runs, and the error path reports it.
                        JSONObject authUrlJson = new JSONObject(value);
                        mConnectionAuthUrl = authUrlJson.getString(URL);
                        ValleniaLog.d("Connection Auth URL [" + mConnectionAuthUrl + "]");
                        setupConnectionButton();
                    } catch (JSONException e) {
                        handleValleniaError("Unable to read the authentication URL", e);
                    }
                }
            };
            ValleniaLog.d("MakeConnectionActivity.getConnectionAuthUrl: launching getConnectionAuthUrl for [" + Vallenia.mConnectionId + "]");
            comm.getConnectionAuthUrl(authUrlListener, (int)Vallenia.mConnectionId);
        } else {
            ValleniaLog.e("MakeConnectionActivity.getConnectionAuthUrl: we were told to get an auth URL for a -1 connection id - maybe lost in rebuild of activity?");
        }
    }

    /**
     * finalize the logic for if the connection button should be enabled - we need a connectionAuthUrl to commit
     */
    private void setupConnectionButton() {
        // Once the user has left and the fragment is detached, there is no button to set up.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // once we have retrieved the connection authUrl we can enable the connect button
                boolean enableButton = (!TextUtils.isEmpty(mConnectionAuthUrl) ? true : false);
                mConnectButton.setEnabled(enableButton);
                mConnectButton.getBackground().setAlpha((enableButton) ? FULLY_OPAQUE : HALF_OPAQUE);
            }
        });
    }

    /**
     * post an API key for the connection to Vallenia core.
     *
     * @param connectionId  db id for the connection
     * @param connectionApiKey the API key for the connection
     */
    private void runConnectionApiKeyValidation(long connectionId, String connectionApiKey) {
        ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
        comm.postConnectionApiKey(connectionId,connectionApiKey,new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable error) {

                // On failure the screen stays open with an error snackbar. Only a success calls
                // goBack.
                UIUtils.showErrorSnackbar(getActivity(),null,"Error Adding Connection");
            }

            @Override
            public void handleValleniaStringResponse(String type, String value) {

                UIUtils.showSuccessSnackbar(getActivity(),null,"The vallenia platform has successfully made a new connection and has cataloged the Items associated with your connection.  \n\nYou can select the new connection and edit the new Items");
                goBack();
            }
        });

    }

    /// ============================== button handlers ============================
    private void handleConnectClick(View view) {

        // The button is enabled only with a non-empty URL, so the field is non-null here. The
        // token is appended with '&' because the flag itself is already a query parameter, and
        // only once, as the field keeps it for the next tap.
        if(mConnectionAuthUrl.contains("requiresaccesstoken=true") && !mConnectionAuthUrl.contains("&accesstoken=")) {
            ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
            mConnectionAuthUrl += "&accesstoken=" + comm.getAccessToken();
        }
        else if(mConnectionAuthUrl.contains("requiresaccesstoken=hue"))
        {
            new BasicNetwork(new HurlStack());
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.start();
            String url = "https://www.meethue.com/api/nupnp";

// Request a string response from the provided URL.
            StringRequest bridgeLookupRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    ValleniaLog.d(response);
                    // This keeps characters 8 through 23 of the body. substring(8) drops the first
                    // 8 characters, and substring(0,16) keeps the next 16. A body shorter than 24
                    // characters throws StringIndexOutOfBoundsException.
                    String afterPrefix = response.substring(8);
                    ValleniaLog.d(afterPrefix);
                    String deviceId = afterPrefix.substring(0,16);
                    ValleniaLog.d(deviceId);
                    HUE_DEVICE = deviceId;
                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }){
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Field", "Value");
                    return params;
                }
            };

// Add the request to the RequestQueue.
            queue.add(bridgeLookupRequest);

            // This replaces the server-supplied URL entirely. deviceid takes whatever HUE_DEVICE
            // holds when this line runs.
            mConnectionAuthUrl = "https://api.meethue.com/oauth2/auth?clientid=YOUR_HUE_CLIENT_ID&appid=YOUR_HUE_APP_ID&deviceid="+HUE_DEVICE+"&state=scauth&response_type=code";
        }

        // WebViewFragment's url field is set before show, and the dialog is added under the tag
        // "dialog".
        FragmentTransaction ft = getFragmentManager().beginTransaction();
         WebViewFragment newFragment = new WebViewFragment();
        newFragment.url = mConnectionAuthUrl;
         // Create and show the dialog.
         newFragment.show(ft, "dialog");
    }
}
