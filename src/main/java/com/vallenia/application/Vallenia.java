/*
 * Holds app-wide state as static fields: the API base URL, the current user, the main activity,
 * several listener slots, latitude and longitude values, and shared lists of connections,
 * listeners, items, groups, favorites and time zones that screens read and replace. Its helpers
 * close the default Realm on exit and fetch the user's connections into userConnectionList sorted
 * by name. They also build a device ID from the user and the hardware. Item JSON or an image short
 * name is turned into the matching ItemObjectBase subclass, picked by substring checks on that
 * name.
 */
package com.vallenia.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallenia.Activities.MainActivity;
import com.vallenia.Fragments.Items.SubModels.ItemAutomotive;
import com.vallenia.Fragments.Items.SubModels.ItemGarage;
import com.vallenia.Fragments.Items.SubModels.ItemGroup;
import com.vallenia.Fragments.Items.SubModels.ItemIrrigation;
import com.vallenia.Fragments.Items.SubModels.ItemLock;
import com.vallenia.Fragments.Items.SubModels.ItemNetatmo;
import com.vallenia.Fragments.Items.SubModels.ItemSmartBulb;
import com.vallenia.Fragments.Items.SubModels.ItemSmoke;
import com.vallenia.Fragments.Items.SubModels.ItemThermSmart;
import com.vallenia.models.Connection;
import com.vallenia.models.Favorite;
import com.vallenia.models.Group;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.models.Listener;
import com.vallenia.models.User;
import com.vallenia.models.UserConnection;
import com.vallenia.models.UserConnectionObject;
import com.vallenia.models.kTimeZone;
import com.vallenia.networking.ValleniaCommunicator;
import com.vallenia.util.ValleniaLog;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides static values, data, and functions for use in the Vallenia app.
 */
public class Vallenia {
    /**
     * The base URL can be overridden at startup with the JVM system property vallenia.api.url;
     * without it the built-in default is used.
     */
    public static final String VALLENIA_API_URL = System.getProperty("vallenia.api.url", "https://api.voicehome.example");
    public static final String IMAGES_URL = "https://s3.amazonaws.com/example-images";
    
    //region Permission Constants
    public static final String PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
    //endregion

    public static boolean mInTransit = false;
    public static long    mConnectionId = -500;

    public static User currentUser;

    public static Listener listenerAlexa;
    public static Listener listenerGHome;
    public static Listener listenerSlack;
    public static Listener listenerSMS;
    public static Listener listenerWatch;
    public static Listener deviceListener;

    public static Listener baseListenerAlexa;
    public static Listener baseListenerGHome;
    public static Listener baseListenerSlack;
    public static Listener baseListenerSMS;

    public static double deviceLatitude = 0;
    public static double deviceLongitude = 0;

    public static kTimeZone currentTimeZone;

    public static ArrayList<Connection>         connectionList = new ArrayList<Connection>();

    public static ArrayList<Listener>           listenersList = new ArrayList<Listener>();

    /**
     * ListenersFragment starts from this list, but a server load there replaces its own field
     * rather than this list, so this list is not refreshed by that load.
     */
    public static ArrayList<Listener>           userListenersList = new ArrayList<Listener>();

    public static ArrayList<UserConnection>     userConnectionList = new ArrayList<UserConnection>();

    public static ArrayList<UserConnectionObject> userItems = new ArrayList<UserConnectionObject>();

    public static ArrayList<Group>              userGroups = new ArrayList<Group>();

    public static ArrayList<Favorite>           userFavorites = new ArrayList<Favorite>();

    public static ArrayList<kTimeZone> timeZonesList = new ArrayList<kTimeZone>();

    public static int                           currentTimeZoneIndex = 0;

    public static MainActivity              mainActivity;

    public static String                    ASSETS_PATH = "";

    public static String sharedGroupName = "";
    public static String sharedFavoriteName = "";

    /**
     * Releases resources held by the app before exiting.
     */
    public static void doCleanupForExit() {
        // Close the default Realm instance if it is still open
        Realm realm = Realm.getDefaultInstance();
        if( !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Fetches the user's connections from the server and stores them sorted by custom connection name.
     *
     * @param c Context used for the server request.
     */
    public static void retrieveUserConnectionsFromVallenia(Context c) {
        ValleniaCommunicator comm = new ValleniaCommunicator(c);
        ValleniaCommunicator.ValleniaResponseListener listener = new ValleniaCommunicator.ValleniaResponseListener() {
            @Override
            public void handleValleniaError(String message, Throwable error) {
                // Errors are only logged, and userConnectionList keeps its previous contents.
                ValleniaLog.e(message, error);
            }

            @Override
            public void handleValleniaStringResponse(String type, String value) {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<UserConnection>>(){}.getType();
                // The whole list is replaced with a new object whatever the response type, so code
                // still holding the old list reference does not see the update.
                userConnectionList = gson.fromJson(value, listType);

                Collections.sort(userConnectionList, new Comparator<UserConnection>() {
                    @Override
                    public int compare(UserConnection o1, UserConnection o2) {
                        // Both names are lowercased, so 'garage Door' and 'Garage door' compare
                        // equal and keep their relative order, since Collections.sort is stable.
                        return o1.realmGet$customConnectionName().toLowerCase().compareTo(o2.realmGet$customConnectionName().toLowerCase());
                    }
                });
            }
        };

        comm.getAllConnectionsForUser(listener);
    }

    /**
     * Produces the text representation of the Device ID used to uniquely tag the user's mobile device in Vallenia.
     *
     * @param c Activity context used to retrieve the hardware device ID of the user's mobile device.
     *
     * @return The immediate textual representation of the user's mobile device ID in Vallenia.
     */
    @SuppressLint("HardwareIds")
    public static String getUserDeviceID(Context c) {
        // Requires currentUser to be set. The result has the form '<full name> <manufacturer>
        // <model>-<Android ID>', so it changes if the user's full name changes.
        return currentUser.getFullName() + " " + Build.MANUFACTURER + " " + Build.MODEL + "-" +
                                          Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Produces a list of ItemObjectBase (Any Vallenia object in the application) from a JSONArray of user
     * connection objects (types) server returned.
     *
     * @param userItems A JSONArray of type UserConnection, which is any device in Vallenia (Vallenia connected device.) The JSONArray to map into a list of any subclass of ItemObjectBase (any Vallenia item object in the app.)
     *
     * @return  An ArrayList of subclasses of ItemObjectBase (any Vallenia item object in the app.) populated with relevant values from the parameters 'userItems' array.
     */
    public static ArrayList<ItemObjectBase> generateItemListWithStates(JSONArray userItems) {
        ArrayList itemsList;
        try {
            itemsList = new ArrayList<>();
            // Each element must be a JSON object with an imageShortName string. getString throws
            // JSONException when that key is missing, which sends control to the catch block.
            for (int iNdx = 0; iNdx < userItems.length(); iNdx++) {
                JSONObject userConnectionItemJson = userItems.getJSONObject(iNdx);
                ItemObjectBase uci;
                String itemImageShortName = userConnectionItemJson.getString("imageShortName");

                // The checks are ordered, the first substring match wins, and contains is
                // case-sensitive. For example, 'smartbulb_garage' becomes an ItemSmartBulb, while
                // 'Garage' with a capital G falls through to the default UserConnectionObject.
                // Smart plugs and switches get the same plain UserConnectionObject type as
                // unmatched names.
                if (itemImageShortName.contains("smartbulb")) {
                    uci = new ItemSmartBulb(userConnectionItemJson);
                    itemsList.add(uci);
                }else if (itemImageShortName.contains("smartplug") || itemImageShortName.contains("smartswitch")) {
                    uci = new UserConnectionObject(userConnectionItemJson);
                    itemsList.add(uci);
                }else if (itemImageShortName.contains("garage")) {
                    uci = new ItemGarage(userConnectionItemJson);
                    itemsList.add(uci);
                } else if (itemImageShortName.contains("smartlock")) {
                    uci = new ItemLock(userConnectionItemJson);
                    itemsList.add(uci);
                }else if (itemImageShortName.contains("Untitled-30") || itemImageShortName.contains("car.png")) {
                    uci = new ItemAutomotive(userConnectionItemJson);
                    itemsList.add(uci);
                }else if (itemImageShortName.contains("weatherObject")) {
                    // Weather objects get their own subclass here, while mapItem gives the same
                    // name a plain UserConnectionObject.
                    uci = new ItemNetatmo(userConnectionItemJson);
                    itemsList.add(uci);
                }else if (itemImageShortName.contains("thermsmart")) {
                    uci = new ItemThermSmart(userConnectionItemJson);
                    itemsList.add(uci);
                }else if (itemImageShortName.contains("smoke")) {
                    uci = new ItemSmoke(userConnectionItemJson);
                    itemsList.add(uci);
                } else if (itemImageShortName.contains("sprinkler")) {
                    uci = new ItemIrrigation(userConnectionItemJson);
                    itemsList.add(uci);
                }else {
                    uci = new UserConnectionObject(userConnectionItemJson);
                    itemsList.add(uci);
                }
            }

            // Online items before offline ones, then by name
            Collections.sort(itemsList, new Comparator<ItemObjectBase>() {
                @Override
                public int compare(ItemObjectBase o1, ItemObjectBase o2) {
                    if (o1.state != null && o2.state != null) {
                        if (o1.state.equalsIgnoreCase(o2.state)) {
                            return o1.customObjectName.toUpperCase().compareTo(o2.customObjectName.toUpperCase());
                        }
                        if (!o1.state.equalsIgnoreCase("offline") && o2.state.equalsIgnoreCase("offline")) {
                            return -1;
                        }
                        if (o1.state.equalsIgnoreCase("offline") && !o2.state.equalsIgnoreCase("offline")) {
                            return 1;
                        }
                    }
                    return o1.customObjectName.toUpperCase().compareTo(o2.customObjectName.toUpperCase());
                }
            });

        } catch (JSONException jsonExcept) {

            // One bad element discards the whole result, including items already parsed, and an
            // empty list is returned instead of null.
            ValleniaLog.e("Error parsing JSON downloaded user connection objects", jsonExcept);

            itemsList = new ArrayList<>();
        }
        return itemsList;
    }

    /**
     * Returns an empty instance of the type matching the image short name, without reading any
     * JSON. It uses the same ordered, case-sensitive substring checks as
     * generateItemListWithStates.
     */
    public static ItemObjectBase mapItem(String itemImageShortName) {
        ItemObjectBase uci;
        if (itemImageShortName.contains("smartbulb")) {
            uci = new ItemSmartBulb();
        } else if (itemImageShortName.contains("smartplug") || itemImageShortName.contains("smartswitch")) {
            uci = new UserConnectionObject();
        } else if (itemImageShortName.contains("garage")) {
            uci = new ItemGarage();
        } else if (itemImageShortName.contains("smartlock")) {
            uci = new ItemLock();
        }else if (itemImageShortName.contains("Untitled-30") || itemImageShortName.contains("car.png")) {
            uci = new ItemAutomotive();
        }else if (itemImageShortName.contains("weatherObject")) {
            uci = new UserConnectionObject();
        }else if (itemImageShortName.contains("thermsmart")) {
            uci = new ItemThermSmart();
        }else if (itemImageShortName.contains("smoke")) {
            uci = new ItemSmoke();
        } else if (itemImageShortName.contains("sprinkler")) {
            uci = new ItemIrrigation();
        }else {
            // Unlike generateItemListWithStates, a name matching none of the checks yields an
            // ItemGroup, not a UserConnectionObject.
            uci = new ItemGroup();
        }

        return uci;
    }
}
