/*
 * Holds one connection object record that Realm stores, built from a JSON object. The no-arg
 * constructor sets the four int fields to -1 and enabled to false; the JSON constructor starts
 * from those values and overwrites each field whose key parses. Fields are reached only through
 * the realmGet$/realmSet$ pairs, each a direct read or write of one field.
 */
package com.vallenia.models;

import io.realm.ConnectionObjectRealmProxyInterface;
import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionObject extends RealmObject implements ConnectionObjectRealmProxyInterface {
    /**
     * Holds -1 until a parsed value or a setter replaces it.
     */
    private int id;
    private boolean enabled;
    private int objectVersionId, userId, userConnectionId;
    /**
     * Neither string gets a default, so both stay null when their keys are missing or unreadable.
     */
    private String customObjectName, objectSourceId;
    private static final String ID = "id";
    private static final String CUSTOM_OBJECT_NAME = "customObjectName";
    private static final String ENABLED = "enabled";
    private static final String OBJECT_VERSION_ID = "objectVersionId";
    private static final String OBJECT_SOURCE_ID = "objectSourceId";
    private static final String USER_ID = "userId";
    private static final String USER_CONNECTION_ID = "userConnectionId";

    /**
     * Strings are left uninitialized here, unlike in Connection, so callers can see null names.
     */
    public ConnectionObject() {
        realmSet$id(-1);
        realmSet$enabled(false);
        realmSet$objectVersionId(-1);
        realmSet$userId(-1);
        realmSet$userConnectionId(-1);
    }

    /**
     * The no-arg constructor runs first, so a missing key leaves its default: -1 for ids, false,
     * null for strings. Each key has its own try, so one bad key does not stop the rest.
     */
    public ConnectionObject(JSONObject jsonObj) {
        this();
        try {
            // getInt also throws on a value that cannot be read as a number, so id then keeps -1.
            realmSet$id(jsonObj.getInt(ID));
        } catch(JSONException e) {

        }
        try {
            realmSet$customObjectName(jsonObj.getString(CUSTOM_OBJECT_NAME));
        } catch(JSONException e) {

        }
        try {
            realmSet$objectSourceId(jsonObj.getString(OBJECT_SOURCE_ID));
        } catch(JSONException e) {

        }
        try {
            // A value other than a boolean or the text true/false throws, leaving enabled false.
            realmSet$enabled(jsonObj.getBoolean(ENABLED));
        } catch(JSONException e) {

        }
        try {
            // The three ids below follow the same pattern, and a failure leaves only its own field
            // at -1.
            realmSet$objectVersionId(jsonObj.getInt(OBJECT_VERSION_ID));
        } catch(JSONException e) {

        }
        try {
            realmSet$userId(jsonObj.getInt(USER_ID));
        } catch(JSONException e) {

        }
        try {
            realmSet$userConnectionId(jsonObj.getInt(USER_CONNECTION_ID));
        } catch(JSONException e) {

        }
    }

    /**
     * None of these accessors validates, so a -1 or null set through them looks the same as a
     * failed parse.
     */
    @Override
    public String realmGet$customObjectName() {
        return customObjectName;
    }

    @Override
    public boolean realmGet$enabled() {
        return enabled;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$objectSourceId() {
        return objectSourceId;
    }

    @Override
    public int realmGet$objectVersionId() {
        return objectVersionId;
    }

    @Override
    public int realmGet$userConnectionId() {
        return userConnectionId;
    }

    @Override
    public int realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$customObjectName(String customObjectName) {
        this.customObjectName = customObjectName;
    }

    @Override
    public void realmSet$enabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$objectSourceId(String objectSourceId) {
        this.objectSourceId = objectSourceId;
    }

    @Override
    public void realmSet$objectVersionId(int objectVersionId) {
        this.objectVersionId = objectVersionId;
    }

    @Override
    public void realmSet$userConnectionId(int userConnectionId) {
        this.userConnectionId = userConnectionId;
    }

    @Override
    public void realmSet$userId(int userId) {
        this.userId = userId;
    }
}
