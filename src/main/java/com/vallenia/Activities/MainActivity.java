/*
 * MainActivity hosts one fragment container and shows one BaseFragment at a time, exposing header,
 * back, menu and info controls that fragments call. onCreate publishes the activity in
 * Vallenia.mainActivity, binds views, adds the retained main fragment, and starts background
 * fetches (connections, listener catalogs, time zones) whose results land in static Vallenia
 * fields. It also copies bundled image assets into app storage once. A launch URI arriving through
 * onResume or onNewIntent has its query parameters wrapped in JSON and posted to the server, and a
 * COMMAND_SUCCESS reply switches to the connections screen. updateGroupsList sends one request per
 * group and shows the groups list once one entry per group has been collected.
 */
package com.vallenia.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallenia.Fragments.BaseFragment;
import com.vallenia.Fragments.Connections.ConnectionsFragment;
import com.vallenia.Fragments.Groups.GroupsFragment;
import com.vallenia.Fragments.Items.ItemsListFragment;
import com.vallenia.Fragments.Items.SubModels.ItemGroup;
import com.vallenia.Fragments.Items.SubModels.ItemIrrigation;
import com.vallenia.Fragments.Items.SubModels.ItemSmartBulb;
import com.vallenia.Fragments.Listeners.ListenersFragment;
import com.vallenia.Fragments.MainFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.models.Connection;
import com.vallenia.models.Group;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.models.Listener;
import com.vallenia.models.UserConnectionObject;
import com.vallenia.models.kTimeZone;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaErrorReporter;
import com.vallenia.util.ValleniaLog;
import com.vallenia.util.ValleniaPreferences;
import com.vallenia.util.UIUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is itself the LocationListener, so `this` is what requestLocationUpdates registers
 * and what removeUpdates later unregisters.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {

    private TextView tvValleniaTitle;
    private ImageView imgValleniaTitle;
    /**
     * Holds the snackbar shown while the auth callback is being posted; both the error and the
     * success callback dismiss it.
     */
    private Snackbar  sbLoading;
    /**
     * Extra key under which handleCompletedMakeConnection puts the server's reply JSON on the
     * result intent.
     */
    private static final String AUTH_CALLBACK_JSON = "auth_callback_json";

    /**
     * Key for the query-parameter object in the upload JSON; its value is stored as a JSON string,
     * not a nested object.
     */
    private static final String AUTH_CONTENT = "content";
    /**
     * Intent extra read in onResume as a fallback connection id when neither Vallenia nor the
     * preferences supplied one.
     */
    private static final String CONNECTION_ID = "connection_id";

    /**
     * The upload JSON always carries the string "200" under statusCode, whatever the URI
     * contained.
     */
    private static final String STATUS_CODE = "statusCode";
    /**
     * Key read from the server reply; only the value COMMAND_SUCCESS leads to
     * handleCompletedMakeConnection.
     */
    private static final String RESPONSE_TYPE = "responseType";
    private static final String COMMAND_SUCCESS = "COMMAND_SUCCESS";
    private static final String HTTP_SUCCESS_STATUS = "200";
    public static final int RESULT_IN_TRANSIT = 4000;
    public static final String URL= "url";

    private LocationManager locationManager;
    /**
     * Request code passed with the location permission request in checkForPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 384;

    public View footer;
    /**
     * Rebuilt by updateGroupsList and filled asynchronously by the per-group callbacks;
     * checkConvertionCompleted compares its size with the number of user groups to decide when
     * every reply is in.
     */
    public ArrayList<ItemObjectBase> objectsListWithState;
    /**
     * Created and added once, then only hidden and shown by showFragment, never removed, so it
     * keeps its state across navigation.
     */
    private Fragment frgMain;
    /**
     * The fragment currently on screen; onBackPressed delegates to it first, and showFragment uses
     * it to choose between hiding and removing.
     */
    private BaseFragment selectedFragment;


    private View btnBack;
    private View btnMenu;

    private View btnInfo;

    /**
     * Alpha values on the 0 to 255 scale: 255 is fully opaque and 128 is about half.
     */
    public static final int FULLY_OPAQUE = 255;
    public static final int HALF_OPAQUE = 128;

    /**
     * Must run after setContentView, because it looks up views in activity_main; the header and
     * button setters below dereference these fields. The info button starts hidden until a
     * fragment calls setInfoData(true, ...).
     */
    private void uiBinding() {



        footer = findViewById(R.id.mainView);

        tvValleniaTitle = (TextView) findViewById(R.id.tvValleniaTitle);
        imgValleniaTitle = (ImageView) findViewById(R.id.imgValleniaTitle);
        // Tapping the logo image opens the navigation dialog.
        imgValleniaTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNavigationMenu();
            }
        });




        btnBack = findViewById(R.id.btnBack);
        btnMenu = findViewById(R.id.btnMenu);
        btnInfo = findViewById(R.id.btnInfo);
        btnInfo.setVisibility(View.GONE);

    }



    /**
     * Builds a new dialog on each call; each navigation button switches fragments first and then
     * dismisses the dialog.
     */
    private void showNavigationMenu(){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.template_menu);
        // The animation style is set on the window attributes before show(), so it applies to this
        // dialog's appearance.
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        final Button btnItems = (Button) dialog.findViewById(R.id.btnItems);
        final Button btnConnections = (Button) dialog.findViewById(R.id.btnConnections);
        final Button btnGroups = (Button) dialog.findViewById(R.id.btnGroups);
        final Button btnFavorites = (Button) dialog.findViewById(R.id.btnFavorites);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showItems(view);
                dialog.dismiss();
            }
        });

        btnGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGroups(view);
                dialog.dismiss();
            }
        });

        btnConnections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConnections(view);
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Shows the text passed through setInfoData in a one-off untitled dialog that only has a close
     * button.
     */
    private void showInfoBox(final String information){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.info_box);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        TextView tvInformation = (TextView) dialog.findViewById(R.id.tvInformation);
        tvInformation.setText(information);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * The order matters. The static activity reference and the bound views must exist before the
     * fragments and the async loaders can call back into this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The static reference is how handleCompletedMakeConnection, and possibly other classes,
        // reach this activity.
        Vallenia.mainActivity = this;

        Fabric.with(this, new Crashlytics());

        setupLocationServices();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar's own title is hidden because the header is drawn by tvValleniaTitle or
        // imgValleniaTitle instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);





        uiBinding();


        createFragmentsInstances();


        // These calls are asynchronous; onCreate does not wait, and each result is written to a
        // static Vallenia field when its response arrives.
        Vallenia.retrieveUserConnectionsFromVallenia(MainActivity.this);

        loadConnectionsList();
        loadAllListeners();
        loadTimeZones();

        // FOR COPYING IMAGES
        if (Vallenia.ASSETS_PATH == "") {
            // With no assets path set, images go into the app's internal files directory.
            Vallenia.ASSETS_PATH = getFilesDir().getPath();

        }

        File imagesDir = new File(Vallenia.ASSETS_PATH);
        // mkdirs creates any missing parent directories and does nothing if the directory already
        // exists.
        imagesDir.mkdirs();

        copyImages();


    }



    /**
     * Copies the bundled "images" asset tree only while the preferences report that the assets
     * have not been copied.
     */
    private void copyImages() {
        ValleniaPreferences prefs = new ValleniaPreferences(this);

        if (!prefs.isAssetsCopied()) {
            copyAssetFolder(getAssets(), "images", Vallenia.ASSETS_PATH);

        }
    }

    /**
     * Recursively mirrors an asset folder. A name containing a dot is treated as a file and
     * anything else as a subfolder. For example, images holding a.png and icons/ copies
     * images/a.png to toPath/a.png and recurses into images/icons. The result is true only if
     * every copy succeeded. Any exception at this level returns false.
     */
    private static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {

        try {
            String[] files = assetManager.list(fromAssetPath);
            new File(toPath).mkdirs();
            boolean res = true;
            for (String file : files)
                if (file.contains("."))
                {
                    // `&=` does not short-circuit, so one failed file still lets the remaining
                    // files be copied while the overall result turns false.
                    res &= copyAsset(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);
                } else {
                    res &= copyAssetFolder(assetManager,
                        fromAssetPath + "/" + file,
                        toPath + "/" + file);
                }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            InputStream in = assetManager.open(fromAssetPath);
            // createNewFile returns false when the file exists, and the FileOutputStream then
            // truncates it, so an existing copy is overwritten.
            new File(toPath).createNewFile();
            OutputStream out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the bytes actually read. A
     * 2500-byte asset, for instance, is written as 1024 + 1024 + 452. It leaves closing both
     * streams to the caller.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Lets a fragment register itself as current, which changes how showFragment removes it and
     * who handles back presses.
     */
    public void setSelectedFragment(BaseFragment frg){
        selectedFragment = frg;
    }


    @Override
    public void onBackPressed() {

        // A true result from the fragment means it consumed the back press; otherwise the user is
        // asked to confirm exiting.
        if (selectedFragment != null && selectedFragment.onBackPressed()) {

        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Exit");
            alertDialogBuilder.setMessage("You are about to exit the application, you want to continue?");
            alertDialogBuilder.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Cleanup runs before finishAffinity, which finishes this activity together
                    // with the activities below it in the task that share its affinity.
                    Vallenia.doCleanupForExit();
                    finishAffinity();
                }
            });

            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }


    private void setupLocationServices(){
    }

    // check for permissions
    private void checkForPermissions(){
        // Returns only when both fine and coarse location are granted. Otherwise it requests both,
        // but only when the system says no rationale should be shown, so in the rationale case
        // nothing is requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        } else {


            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }


    /**
     * With empty criteria and enabledOnly=false, the best provider may be a disabled one; it is
     * used only for the last known fix. Continuous updates always come from the GPS provider, and
     * either location permission is enough to proceed.
     */
    private void startGettingLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        String provider = locationManager.getBestProvider(criteria, false);

        if (( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                || (ActivityCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )) {

            // The cached fix may be null. When it is present, it is fed through onLocationChanged
            // right away so coordinates are available before the first update.
            Location location = locationManager.getLastKnownLocation(provider);

            // 10 seconds, 10 meter
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,10000,10,this);

            if (location != null) {
                System.out.println("Provider " + provider + " has been selected.");
                onLocationChanged(location);
            } else {
                Log.d("LOCATION", "NOT AVAILABLE");
            }
        }
    }

    /**
     * locationManager is only assigned in startGettingLocation, so the null check covers the case
     * where updates were never requested.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                || (ActivityCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED  )) {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }
    }



    /**
     * Publishes the coordinates in static Vallenia fields for other code to read.
     */
    @Override
    public void onLocationChanged(Location location) {

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        Vallenia.deviceLatitude = lat;
        Vallenia.deviceLongitude = lng;
        Log.d("LOCATION", "Lat: "+ lat + "Long: " + lng);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Each provider enable or disable event is reported to the user in a short toast.
     */
    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Enabled new provider " + provider,
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, "Disabled provider " + provider,
                Toast.LENGTH_SHORT).show();

    }

    /**
     * Wrapping the base context before the activity uses it means views inflated later pick up the
     * calligraphy font handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }





    /**
     * The public (View) signature matches a layout onClick handler; the view argument is not read
     * here.
     */
    public void showMenu(View v){



        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Creates a fresh listeners fragment on every call.
     */
    public void showMore(View v){
        Fragment frg = new ListenersFragment();
        showFragment(frg);
    }

    /**
     * Reuses the retained main fragment rather than creating one, then asks it to update the
     * header, since a re-shown fragment is not recreated.
     */
    public void showConversation(View v){
        showFragment(frgMain);
        ((BaseFragment)frgMain).updateHeader();
    }

    public void showConnections(View v){
        Fragment frgConnection = new ConnectionsFragment();
        showFragment(frgConnection);
    }

    /**
     * Round-trips Vallenia.userItems through Gson into a JSONArray for generateItemListWithStates.
     * If parsing fails, the error is logged and the fragment is still shown without objectsList
     * set.
     */
    private void showItems(View v){
        Fragment frg = new ItemsListFragment();
        try {
            ((ItemsListFragment) frg).objectsList = Vallenia.generateItemListWithStates(new JSONArray(new Gson().toJson(Vallenia.userItems)));
        } catch (JSONException e) {
            ValleniaLog.e("Error parsing the user items", e);
        }
        showFragment(frg);
    }

    public void showGroups(View v){
        Fragment frg = new GroupsFragment();
        showFragment(frg);
    }

    /**
     * Setting selectedFragment to the main fragment makes the first showFragment call hide it
     * rather than remove it.
     */
    private void createFragmentsInstances(){
        frgMain = new MainFragment();

        FragmentManager fm = getFragmentManager();
        fm.beginTransaction()
                .add(R.id.fragment_container, frgMain)
                .show(frgMain)
                .commit();

        selectedFragment = (BaseFragment) frgMain;
    }


    /**
     * setTextHeader and setValleniaHeader switch between a text title and the logo, keeping
     * exactly one of them visible.
     */
    public void setTextHeader(String title){
        tvValleniaTitle.setText(title);
        tvValleniaTitle.setVisibility(View.VISIBLE);
        imgValleniaTitle.setVisibility(View.GONE);

    }

    public void setValleniaHeader(){
        tvValleniaTitle.setVisibility(View.GONE);
        imgValleniaTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Back and menu buttons are mutually exclusive. useBack is unboxed, so it must not be null.
     * When it is false, btnBack keeps its previous listener but is hidden.
     */
    public void setBackAction(Boolean useBack, View.OnClickListener ocl){
        if (useBack){
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setOnClickListener(ocl);
            btnMenu.setVisibility(View.GONE);
        } else {
            btnBack.setVisibility(View.GONE);
            btnMenu.setVisibility(View.VISIBLE);
        }
    }

    public void hideBack(){
        btnBack.setVisibility(View.GONE);
    }


    public void hideMenu(){
        btnMenu.setVisibility(View.GONE);
    }

    /**
     * When shown, the click listener captures this information string; hiding the button also
     * clears the listener.
     */
    public void setInfoData(boolean show, final String information){
        if ( show ){
            btnInfo.setVisibility(View.VISIBLE);
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoBox(information);
                }
            });
        } else {
            btnInfo.setVisibility(View.GONE);
            btnInfo.setOnClickListener(null);
        }
    }


    /**
     * Takes the current fragment off screen and puts frg on. The main fragment is only hidden; any
     * other current fragment is removed via getBaseParentFragment, so its base parent is what gets
     * removed. For example, main→connections hides main and adds connections, and groups→main
     * removes groups and re-shows main. commitAllowingStateLoss avoids an exception after state is
     * saved, at the cost of possibly losing that change.
     */
    private void showFragment(Fragment frg){

        FragmentManager fm = getFragmentManager();

        if (selectedFragment == frgMain) {
            fm.beginTransaction()
                    .hide(selectedFragment)
                    .commitAllowingStateLoss();
        } else {
            fm.beginTransaction()
                    .remove(selectedFragment.getBaseParentFragment())
                    .commitAllowingStateLoss();
        }
        if (frg == frgMain){
            fm.beginTransaction()
                    .show(frg)
                    .commitAllowingStateLoss();
        } else {
            fm.beginTransaction()
                    .add(R.id.fragment_container, frg)
                    .show(frg)
                    .commitAllowingStateLoss();
        }

        // frg must be a BaseFragment, or this cast throws ClassCastException.
        selectedFragment = (BaseFragment) frg;
    }




    /**
     * Handles a launch URI only when no connection is in transit. Setting mInTransit afterwards
     * stops later resumes with the same intent from posting again.
     */
    @Override
    public void onResume(){
        super.onResume();

        ValleniaPreferences prefs = new ValleniaPreferences(this);

        // perhaps we've been pause and resume and were 'in transit'? -- check!
        if ( !Vallenia.mInTransit ) {
            /**
             * if NOT in transit, then we may have been triggered by being 'launched'
             * call method to check for URL
             */
            Intent launcher = this.getIntent();

            ValleniaLog.d("MakeConnectionActivity.onResume> performing onResume");

            // A negative id means none is known yet, so the id saved in the preferences is used
            // instead.
            if (Vallenia.mConnectionId < 0) {
                Vallenia.mConnectionId = prefs.getConnectionIDForMakeConnection();
                ValleniaLog.d("MakeConnectionActivity.onResume> retrieved connection ID from Preferences: [" + Vallenia.mConnectionId + "]");
            }

            ValleniaLog.d("MakeConnectionActivity.onResume> checking for URL");

            // getData is non-null only when the intent carries a URI, such as the auth callback.
            Uri launcherUrl = launcher.getData();

            if (launcherUrl != null) {

                ValleniaLog.d("MakeConnectionActivity.onResume: we were LAUNCHED!!! launcher URI: [" + launcherUrl.getScheme() + "://" + launcherUrl.getHost() + "]");
                ValleniaLog.d("MakeConnectionActivity.onResume: URI LAUNCHED ACTIVITY HASH[" + this.hashCode() + "]");

                if (Vallenia.mConnectionId < 0) {
                    // The -200 default keeps the id negative when the extra is absent.
                    Vallenia.mConnectionId = launcher.getIntExtra(CONNECTION_ID, -200);
                }
                ValleniaLog.d("MakeConnectionActivity.onResume: to handleAuthCallbackSchemeLaunch, connection ID [" + Vallenia.mConnectionId + "]");

                handleAuthCallbackSchemeLaunch(launcherUrl);

                Vallenia.mInTransit = true;
            }
        } else {
            ValleniaLog.d("MakeConnectionActivity.onResume> connection is in transit, so nothing to do here");
        }
    }



    /**
     * Handles a URI delivered to the already running instance. Unlike onResume, it ignores
     * mInTransit and the CONNECTION_ID extra. Since setIntent is not called, getIntent() in
     * onResume still returns the original intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        ValleniaLog.d("MakeConnectionActivity.onNewIntent> performing ON_NEW_INTENT");

        Uri launcherUrl = intent.getData();


        if (Vallenia.mConnectionId < 0) {
            ValleniaPreferences prefs = new ValleniaPreferences(this);
            Vallenia.mConnectionId = prefs.getConnectionIDForMakeConnection();
            ValleniaLog.d("MakeConnectionActivity.onNewIntent> retrieved connection ID from Preferences: [" + Vallenia.mConnectionId + "]");
        }


        if (launcherUrl != null) {

            ValleniaLog.d("MakeConnectionActivity.onNewIntent: we were LAUNCHED!!! launcher URI: [" + launcherUrl.getScheme() + "://" + launcherUrl.getHost() + "]");
            ValleniaLog.d("MakeConnectionActivity.onNewIntent: URI LAUNCHED ACTIVITY HASH[" + this.hashCode() + "]");

            ValleniaLog.d("MakeConnectionActivity.onNewIntent: to handleAuthCallbackSchemeLaunch, connection ID [" + Vallenia.mConnectionId + "]");

            handleAuthCallbackSchemeLaunch(launcherUrl);

            Vallenia.mInTransit = true;
        }
    }







    /**
     * Collects the URI's query parameters and posts them as {statusCode:"200", content:"<params as
     * JSON string>"}. For example, ?code=abc&state=x gives content
     * "{\"code\":\"abc\",\"state\":\"x\"}", with key order not guaranteed because a HashMap is
     * used. A repeated parameter name keeps only its first value. A URI without parameters is just
     * logged.
     */
    public void handleAuthCallbackSchemeLaunch(Uri connectionResponse) {
        /* extract all the query parameters we received back into a hashmap */
        String paramName, paramValue;

        HashMap<String, String> queryParams = new HashMap<>();

        for ( String queryName : connectionResponse.getQueryParameterNames() ) {
            paramName  = queryName;
            paramValue = connectionResponse.getQueryParameter(queryName);
            queryParams.put(paramName, paramValue);
        }

        /**
         * build the JSON with the query params loaded as content
         * and postContent with the status such that our
         * handleSuccessfulAuthCallback can pick up the
         *  JSON from our server and handle
         */
        if ( queryParams.size() > 0 ) {

            JSONObject   uploadJson = new JSONObject();
            JSONObject   innerJson  = new JSONObject();

            try {
                uploadJson.put(STATUS_CODE, HTTP_SUCCESS_STATUS);
                for (Map.Entry<String, String> queryParamEntry : queryParams.entrySet()) {
                    innerJson.put(queryParamEntry.getKey(), queryParamEntry.getValue());
                }

                String innerJsonString = innerJson.toString();
                uploadJson.put(AUTH_CONTENT, innerJsonString);
            } catch (JSONException jsonExcept) {
                /* can be ignored */
            }

            ValleniaCommunicator comm = new ValleniaCommunicator(this);

            // The snackbar must be assigned before the request starts, because both callbacks
            // dismiss it.
            sbLoading = UIUtils.showLoadingSnackbar(this, null, "Setting up your new connection");

            ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
                @Override
                public void handleValleniaError(String respCode, Throwable error) {

                    sbLoading.dismiss();
                    ValleniaLog.e("postConnectionAuthCallback exception thrown", error);
                    if (error instanceof SocketTimeoutException) {
                        ValleniaErrorReporter.showNetworkTimeoutToast(MainActivity.this);
                    } else {
                        ValleniaErrorReporter.showServerErrorMessageToast(MainActivity.this, respCode);
                    }
                }

                @Override
                public void handleValleniaStringResponse(String reqCode, String response) {
                    sbLoading.dismiss();

                    // Only a POST reply is forwarded for parsing; the snackbar is dismissed either
                    // way.
                    if (reqCode.equals("POST")) {
                        /**
                         * check responseType all to see if we got what we expected
                         * if so, then we can call:
                         * handleCompletedMakeConnection()
                         */
                        ValleniaLog.d("successful postConnectionAuthCallback");

                        handleSuccessfulAuthCallback(response);
                    }
                }
            };

            ValleniaLog.d("launching postConnectionAuthCallback with our JSON loaded from URL scheming");

            String uploadJsonString = uploadJson.toString();

            ValleniaLog.d("Uploading JSON as String");
            ValleniaLog.d("Upload json as string, length [" + uploadJsonString.length() + "]");

            ValleniaLog.d("MakeConnectionActivity.handleAuthCallbackSchemeLaunch: mConnectionId[" + Vallenia.mConnectionId + "]");

            comm.postConnectionAuthCallback(listener, (int) Vallenia.mConnectionId, uploadJsonString);

        } else {
            ValleniaLog.e("INVALID URL RETURNED");
            ValleniaLog.e("EXPECTED: [vallenia://oauth-callback?param1=XXXXX&param2=YYYYY]");
            ValleniaLog.e("RECEIVED: [" + connectionResponse.toString() + "]");
        }
    }


    /**
     * Parses on the UI thread because the success path switches fragments. A reply without
     * responseType makes getString throw, and that is only logged.
     */
    private void handleSuccessfulAuthCallback(final String jsonValue) {

        ValleniaLog.d("MakeConnectionActivity:handleSuccessfulAuthCallback: response JSON[" + jsonValue + "]");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // check whether we have an errorMessage or a response...
                    JSONObject jsonResults     = new JSONObject(jsonValue);
                    String     valleniaRespType   = jsonResults.getString(RESPONSE_TYPE);

                    if (valleniaRespType.equals(COMMAND_SUCCESS)) {
                        handleCompletedMakeConnection(jsonValue);
                    } else {
                        /**
                         * unknown valleniaRespType, bail.
                         */
                        ValleniaLog.d("responseType[" + valleniaRespType + "]");
                    }
                } catch (JSONException jsonExcept) {
                    ValleniaLog.e("error parsing JSON ", jsonExcept);
                }
            }
        });
    }

    /**
     * Stores the reply under AUTH_CALLBACK_JSON in a RESULT_OK result intent, marks adding the
     * connection as done in the preferences, and then shows the connections screen through the
     * static activity reference.
     */
    private void handleCompletedMakeConnection(String jsonValue) {

        ValleniaLog.d("MakeConnectionActivity.handleCompletedMakeConnection> successful callback, clearing transit, finishing");

        Intent dataIntent = new Intent();
        dataIntent.putExtra(AUTH_CALLBACK_JSON, jsonValue);
        ValleniaLog.d("MakeConnectionActivity.handleCompletedMakeConnection> setting result to RESULT_OK and JSON data into intent");

        setResult(RESULT_OK, dataIntent);
        ValleniaLog.d("MakeConnectionActivity.handleCompletedMakeConnection> calling finish");

        ValleniaPreferences prefs = new ValleniaPreferences(this);
        prefs.setDoneAddingConnection();
        Vallenia.mainActivity.showConnections(null);
    }



    /**
     * Loads the full listener catalog and picks base listeners by substring of their name. The
     * checks run in the order SMS, Slack, Alexa, so a name matching two of them only fills the
     * first slot, and a later match overwrites an earlier one. Errors are ignored.
     */
    private void loadAllListeners() {

        ValleniaCommunicator comm = new ValleniaCommunicator(this);

        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {

            @Override
            public void handleValleniaError(String respCode, Throwable error) {

            }

            @Override
            public void handleValleniaStringResponse(String requestType, String responseString) {

                if (requestType.equals("GET")) {

                    Gson gson = new Gson();
                    Type listenerList = new TypeToken<List<Listener>>(){}.getType();

                    Vallenia.listenersList = gson.fromJson(responseString, listenerList);

                    for (Listener l: Vallenia.listenersList)
                    {
                        if (l.name != null)
                        {
                            if (l.name.contains("Vallenia for SMS"))
                            {
                                Vallenia.baseListenerSMS = l;
                            } else if (l.name.contains("Slack"))
                            {
                                Vallenia.baseListenerSlack = l;
                            } else if (l.name.contains("Alexa"))
                            {
                                Vallenia.baseListenerAlexa = l;
                            }
                        }
                    }
                }
            }
        };
        comm.getAllListeners(listener);
    }

    /**
     * Loads the user's own listeners, sorts them case-insensitively by custom name, refills the
     * four listener slots by name substring, and then asks the main fragment to reload. The
     * comparator returns 0 whenever either name is null, so those entries are treated as equal to
     * everything.
     */
    public void loadUserListener() {

        ValleniaCommunicator comm = new ValleniaCommunicator(this);

        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {

            @Override
            public void handleValleniaError(String respCode, Throwable error) {
                if (error instanceof SocketTimeoutException){
                    ValleniaErrorReporter.showNetworkTimeoutToast(MainActivity.this);
                }
                Log.e("-VALLENIA-", respCode, error);
            }

            @Override
            public void handleValleniaStringResponse(String requestType, String responseString) {

                if (requestType.equals("GET")) {

                    Gson gson = new Gson();
                    Type listenerList = new TypeToken<List<Listener>>(){}.getType();

                    Vallenia.userListenersList = gson.fromJson(responseString, listenerList);

                    Collections.sort(Vallenia.userListenersList, new Comparator<Listener>() {
                        @Override
                        public int compare(final Listener object1, final Listener object2) {
                            if (object1.customListenerName != null && object2.customListenerName != null){
                                return object1.customListenerName.toUpperCase().compareTo(object2.customListenerName.toUpperCase());
                            } else return 0;
                        }
                    });



                    // clear all the cloud connections
                    Vallenia.listenerSMS = null;
                    // The slots are cleared before reassignment, so a listener the user no longer
                    // has does not survive from an earlier load.
                    Vallenia.listenerSlack = null;
                    Vallenia.listenerWatch = null;
                    Vallenia.listenerAlexa = null;

                    for (Listener l: Vallenia.userListenersList)
                    {
                        if (l.customListenerName == null)
                        {
                            continue;
                        }
                        if (l.customListenerName.contains("Vallenia for SMS+"))
                        {
                            Vallenia.listenerSMS = l;
                        } else if (l.customListenerName.contains("Slack"))
                        {
                            Vallenia.listenerSlack = l;
                        } else if (l.customListenerName.contains("ANDROIDWEAR") || l.customListenerName.contains("APPLEWATCH"))
                        {
                            Vallenia.listenerWatch = l;
                        } else if (l.customListenerName.contains("Alexa"))
                        {
                            Vallenia.listenerAlexa = l;
                        }
                    }

                    ((MainFragment)frgMain).reloadListeners();
                }
            }
        };
        comm.getAllListenersForUser(listener);
    }

    /**
     * Stores all connections sorted case-insensitively by display name. Any exception, including a
     * null display name during sorting, is logged and leaves Vallenia.connectionList unchanged.
     * Request errors are ignored.
     */
    private void loadConnectionsList(){

        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String valleniaRespType, Throwable t) {
            }

            @Override
            public void handleValleniaStringResponse(String reqCode, String stringResponse) {

                try {
                    Gson gson = new Gson();
                    Type connectionList = new TypeToken<List<Connection>>(){}.getType();
                    ArrayList<Connection> objects = gson.fromJson(stringResponse, connectionList);

                    Collections.sort(objects, new Comparator<Connection>() {
                        @Override
                        public int compare(final Connection s1, final Connection s2) {
                            return s1.realmGet$displayName().toLowerCase().compareToIgnoreCase(s2.realmGet$displayName().toLowerCase());
                        }
                    });
                    Vallenia.connectionList = objects;
                } catch (Exception jsonExcept) {
                    ValleniaLog.e("exception parsing addConnections JSON", jsonExcept);
                }
            }
        };

        ValleniaCommunicator comm = new ValleniaCommunicator(this);
        comm.getAllConnections(listener);
    }

    /**
     * Stores the time zone list as parsed; parse failures are logged and request errors are
     * ignored.
     */
    private void loadTimeZones(){

        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String valleniaRespType, Throwable t) {
            }

            @Override
            public void handleValleniaStringResponse(String reqCode, String stringResponse) {

                try {
                    Gson gson = new Gson();
                    Type tzList = new TypeToken<List<kTimeZone>>(){}.getType();
                    Vallenia.timeZonesList = gson.fromJson(stringResponse, tzList);

                } catch (Exception jsonExcept) {
                    ValleniaLog.e("exception parsing addConnections JSON", jsonExcept);
                }
            }
        };

        ValleniaCommunicator comm = new ValleniaCommunicator(this);
        comm.getTimeZones(listener);
    }

    /**
     * Starts one request per group. Each reply, success or error, adds exactly one entry, so the
     * list is shown when the entry count reaches the group count; with 3 groups, the third reply
     * triggers it. With no groups, the check runs once immediately and shows an empty list.
     */
    public void updateGroupsList() {

        ValleniaCommunicator valleniaCommunicator = new ValleniaCommunicator(this);
        objectsListWithState = new ArrayList<ItemObjectBase>();
        if (Vallenia.userGroups.size() == 0){
            checkConvertionCompleted();
        }
        for (final Group group : Vallenia.userGroups) {

            ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener(){
                @Override
                public void handleValleniaError(String valleniaRespType, Throwable t) {
                    // A failed request still contributes a placeholder entry, so the count can
                    // reach the group total.
                    ItemObjectBase itemObjectBase = new ItemGroup();
                    itemObjectBase.imageShortName = "offline";
                    itemObjectBase.state = "empty group";
                    itemObjectBase.customObjectName = group.realmGet$groupName();
                    itemObjectBase.group = group;
                    objectsListWithState.add(itemObjectBase);
                    checkConvertionCompleted();
                }

                @Override
                public void handleValleniaStringResponse(String reqCode, String stringResponse) {

                    Gson gson = new Gson();
                    Type objectList = new TypeToken<List<UserConnectionObject>>(){}.getType();

                    ArrayList<UserConnectionObject> objects = gson.fromJson(stringResponse, objectList);

                    // The group's first object decides its representative item type through
                    // mapItem. Bulbs default to brightness 100, white and off; plugs and switches
                    // to off; sprinklers to 20 minutes with state left untouched; anything else to
                    // offline. The casts need mapItem to return the matching subclass for those
                    // names.
                    if (objects.size() > 0){
                        String itemImageShortName = objects.get(0).imageShortName;
                        ItemObjectBase itemObjectBase = Vallenia.mapItem(objects.get(0).imageShortName);
                        itemObjectBase.imageShortName = itemImageShortName;
                        if (itemImageShortName.contains("smartbulb")){
                            ((ItemSmartBulb)itemObjectBase).brightness = 100;
                            ((ItemSmartBulb)itemObjectBase).color = "white";
                            itemObjectBase.state = "off";
                        } else if (itemImageShortName.contains("smartplug")){
                            itemObjectBase.state = "off";
                        } else if (itemImageShortName.contains("smartswitch")){
                            itemObjectBase.state = "off";
                        } else if (itemImageShortName.contains("sprinkler")){
                            ((ItemIrrigation)itemObjectBase).minutes = 20;
                        } else {
                            itemObjectBase.state = "offline";
                        }
                        itemObjectBase.customObjectName = group.realmGet$groupName();
                        itemObjectBase.group = group;
                        objectsListWithState.add(itemObjectBase);
                    } else {
                        // A group with no objects is shown as an "empty group" placeholder.
                        ItemObjectBase itemObjectBase = new ItemGroup();
                        itemObjectBase.imageShortName = "offline";
                        itemObjectBase.customObjectName = group.realmGet$groupName();
                        itemObjectBase.group = group;
                        itemObjectBase.state = "empty group";
                        objectsListWithState.add(itemObjectBase);
                    }
                    checkConvertionCompleted();
                }
            };



            valleniaCommunicator.getGroupObjects(group.realmGet$id(), listener);
        }
    }

    /**
     * Synchronized so that replies arriving together run this check and the fragment switch one at
     * a time. objectsList and objectsListWithState both receive the same list instance.
     */
    synchronized private void checkConvertionCompleted(){
        if (objectsListWithState.size() == Vallenia.userGroups.size()){
            Fragment frgItemsList = new ItemsListFragment();
            // set state variables
            ((ItemsListFragment)frgItemsList).headerText = "SC Groups";
            ((ItemsListFragment)frgItemsList).objectsListWithState = objectsListWithState;
            ((ItemsListFragment)frgItemsList).objectsList = objectsListWithState;
            ((ItemsListFragment)frgItemsList).showingGroups = true;

            showFragment(frgItemsList);
        }
    }

}
