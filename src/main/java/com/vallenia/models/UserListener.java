/*
 * Holds one listener registration as a Realm-persisted model, filled either from a server JSON
 * object or with placeholder defaults. The JSON constructor reads each of five keys in its own try
 * block and logs any failure under the "-VALLENIA-" tag, so one bad key does not stop the others
 * from loading.
 */
package com.vallenia.models;

import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListener extends RealmObject {


    private static final String ID = "id";
    private static final String CUSTOM_LISTENER_NAME = "customListenerName";
    /**
     * Public, unlike the other keys, so code outside the class can refer to the token by the same
     * key.
     */
    public static final String TOKEN = "token";
    private static final String ENABLED = "enabled";
    private static final String LISTENER_ID = "listenerId";

    private int id;
    private String customListenerName;
    private String token;
    private boolean enabled;
    private int listenerId;

    /**
     * Does not run the no-argument defaults. A key that fails to decode therefore leaves Java's
     * defaults of 0, null or false rather than -1 or the empty string.
     */
    public UserListener(JSONObject jsonObj) {
        try {
            this.id = jsonObj.getInt(ID);
        } catch (JSONException jsonExcept) {
            android.util.Log.e("-VALLENIA-", "exception thrown decoding UserListener id", jsonExcept);
        }
        try {
            this.customListenerName = jsonObj.getString(CUSTOM_LISTENER_NAME);
        } catch (JSONException jsonExcept) {
            android.util.Log.e("-VALLENIA-", "exception thrown decoding UserListener customListenerName", jsonExcept);
        }
        try {
            this.token = jsonObj.getString(TOKEN);
        } catch (JSONException jsonExcept) {
            android.util.Log.e("-VALLENIA-", "exception thrown decoding UserListener token", jsonExcept);
        }
        try {
            this.enabled = jsonObj.getBoolean(ENABLED);
        } catch (JSONException jsonExcept) {
            android.util.Log.e("-VALLENIA-", "exception thrown decoding UserListener enabled", jsonExcept);
        }
        try {
            this.listenerId = jsonObj.getInt(LISTENER_ID);
        } catch(JSONException jsonExcept) {
            android.util.Log.e("-VALLENIA-", "exception thrown decoding UserListener listenerId", jsonExcept);
        }
    }

    /**
     * Realm requires a public no-argument constructor. Here both ids start at -1 and both strings
     * start empty.
     */
    public UserListener() {
        super();
        this.id = -1;
        this.customListenerName = "";
        this.token = "";
        this.enabled = false;
        this.listenerId = -1;
    }
}
