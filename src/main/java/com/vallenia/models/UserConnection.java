/*
 * Holds one user connection as a Realm object. It is built either from a server JSON object or
 * empty by the no-arg constructor, and generateJson turns it back into JSON. Both constructors
 * first set the optional fields to the IGNORE markers, and generateJson compares against those
 * markers to decide which optional keys to write. The class's own code reads and writes fields
 * only through the realmGet$/realmSet$ accessors. connectionUserName, connectionDisplayName and
 * localIconPath are stored but never written out by generateJson.
 */
package com.vallenia.models;

import android.text.TextUtils;

import io.realm.RealmObject;
import io.realm.UserConnectionRealmProxyInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConnection extends RealmObject implements UserConnectionRealmProxyInterface {

    /* Constants */
    public static final String ID = "id";
    /**
     * The JSON keys: the parsing constructor reads all of them, and generateJson writes all but
     * USER_NAME and DISPLAY_NAME.
     */
    private static final String USER_ID = "userId";
    private static final String CONN_VERSION_ID = "connVersionId";
    private static final String USER_LOCATION_ID = "userLocationId";
    private static final String PARENT_ID = "parentId";
    private static final String CUSTOM_CONNECTION_NAME = "customConnectionName";
    private static final String ENABLED = "enabled";
    private static final String SECURED = "secured";
    private static final String CATEGORY_TYPE_NAME = "categoryTypeName";
    private static final String IMAGE_LOCATION = "imageLocation";
    private static final String IMAGE_SHORT_NAME = "imageShortName";
    private static final String USER_NAME = "connectionUserName";
    private static final String DISPLAY_NAME = "connectionDisplayName";
    private static final String SYNCABLE = "synchronizable";

    // values that generateJson leaves out
    private static final int IGNORE_FOR_UPLOAD = Integer.MIN_VALUE;
    /**
     * generateJson tests parentId with TextUtils.isEmpty, so both this marker and null keep the
     * parentId key out of the output.
     */
    private static final String IGNORE_STRING_FOR_UPLOAD = "";

    private int userId;
    public int id;
    /**
     * Holds either a server value or IGNORE_FOR_UPLOAD, so a real value of Integer.MIN_VALUE can
     * never be uploaded, because generateJson treats it as absent.
     */
    private int connVersionId;
    private int userLocationId;
    public boolean synchronizable;
    public boolean enabled;
    private String categoryTypeName;
    /**
     * A String here; generateJson omits it whenever it is null or empty.
     */
    private String parentId;
    public String customConnectionName;
    public String imageLocation;
    /**
     * Never read from or written to JSON; both constructors set it to the empty marker, and only a
     * setter call changes it.
     */
    public String localIconPath;
    private String imageShortName;
    private String connectionUserName;
    private String connectionDisplayName;
    private boolean secured;

    /**
     * The markers are set before parsing, so an optional id that is absent or JSON null stays at
     * the marker and generateJson omits it. localIconPath is never read from JSON and stays empty.
     * A missing or mistyped required key throws, so no half-read connection is built.
     */
    public UserConnection(JSONObject jsonObj) throws JSONException {
        realmSet$connVersionId(IGNORE_FOR_UPLOAD);
        realmSet$userLocationId(IGNORE_FOR_UPLOAD);
        realmSet$parentId(IGNORE_STRING_FOR_UPLOAD);
        realmSet$connectionUserName(IGNORE_STRING_FOR_UPLOAD);
        realmSet$connectionDisplayName(IGNORE_STRING_FOR_UPLOAD);
        realmSet$localIconPath(IGNORE_STRING_FOR_UPLOAD);
        try {
            // The required keys use get* and throw JSONException when missing, while the optional
            // ones are guarded by isNull, which is true both for an absent key and for a JSON
            // null.
            realmSet$id(jsonObj.getInt(ID));
            realmSet$userId(jsonObj.getInt(USER_ID));
            // Example: for {"connVersionId": null} the field stays Integer.MIN_VALUE and
            // generateJson writes no connVersionId; for {"connVersionId": 7} the value 7 is stored
            // and written back as 7.
            if (!jsonObj.isNull(CONN_VERSION_ID))
                realmSet$connVersionId(jsonObj.getInt(CONN_VERSION_ID));
            if (!jsonObj.isNull(USER_LOCATION_ID))
                realmSet$userLocationId(jsonObj.getInt(USER_LOCATION_ID));
            if (!jsonObj.isNull(PARENT_ID))
                realmSet$parentId(jsonObj.getString(PARENT_ID));
            realmSet$customConnectionName(jsonObj.getString(CUSTOM_CONNECTION_NAME));
            realmSet$enabled(jsonObj.getBoolean(ENABLED));
            realmSet$secured(jsonObj.getBoolean(SECURED));
            realmSet$synchronizable(jsonObj.getBoolean(SYNCABLE));
            realmSet$categoryTypeName(jsonObj.getString(CATEGORY_TYPE_NAME));
            realmSet$imageLocation(jsonObj.getString(IMAGE_LOCATION));
            realmSet$imageShortName(jsonObj.getString(IMAGE_SHORT_NAME));
            // Both names are required on input, even though generateJson leaves them out.
            realmSet$connectionUserName(jsonObj.getString(USER_NAME));
            realmSet$connectionDisplayName(jsonObj.getString(DISPLAY_NAME));

        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * The markers are set first, but the two optional ints are then overwritten with -1. A default
     * object therefore makes generateJson write connVersionId -1 and userLocationId -1, while
     * parentId stays at the empty marker and is left out. customConnectionName, categoryTypeName,
     * imageLocation and imageShortName stay null.
     */
    public UserConnection(){
        realmSet$connVersionId(IGNORE_FOR_UPLOAD);
        realmSet$userLocationId(IGNORE_FOR_UPLOAD);
        realmSet$parentId(IGNORE_STRING_FOR_UPLOAD);
        realmSet$connectionUserName(IGNORE_STRING_FOR_UPLOAD);
        realmSet$connectionDisplayName(IGNORE_STRING_FOR_UPLOAD);
        realmSet$localIconPath(IGNORE_STRING_FOR_UPLOAD);
        realmSet$id(-1);
        realmSet$userId(-1);
        realmSet$connVersionId(-1);
        realmSet$userLocationId(-1);
        realmSet$enabled(false);
        realmSet$secured(false);
        realmSet$synchronizable(false);
    }

    /**
     * Builds a new JSONObject on each call; if a put throws, the exception is caught and the
     * object built so far is returned.
     */
    public JSONObject generateJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ID, realmGet$id());
            json.put(USER_ID, realmGet$userId());

            // Example: a connVersionId of 12 is written as 12; at Integer.MIN_VALUE the key is
            // omitted.
            if(realmGet$connVersionId()!= IGNORE_FOR_UPLOAD)
                json.put(CONN_VERSION_ID, realmGet$connVersionId());

            if(realmGet$userLocationId()!= IGNORE_FOR_UPLOAD)
                json.put(USER_LOCATION_ID, realmGet$userLocationId());

            // parentId is written only when it is neither null nor empty.
            if(!TextUtils.isEmpty(realmGet$parentId()))
                json.put(PARENT_ID, realmGet$parentId());
            // A null string here, as after the no-arg constructor, leaves its key out, because put
            // with a null value removes the key.
            json.put(CUSTOM_CONNECTION_NAME, realmGet$customConnectionName());
            json.put(ENABLED, realmGet$enabled());
            json.put(SECURED, realmGet$secured());
            json.put(SYNCABLE, realmGet$synchronizable());
            json.put(CATEGORY_TYPE_NAME, realmGet$categoryTypeName());
            json.put(IMAGE_LOCATION, realmGet$imageLocation());
            json.put(IMAGE_SHORT_NAME, realmGet$imageShortName());
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public String toString(){
        // Shows only two fields, e.g. UserConnection: customConnectionName[Hall]
        // categoryTypeName[lights].
        return "UserConnection: customConnectionName[" + realmGet$customConnectionName() + "] categoryTypeName[" + realmGet$categoryTypeName() + "]";
    }

    /* Getters and Setters */
    @Override
    public int realmGet$id(){
        // The accessors read and write the plain fields directly, without checks or conversion.
        return id;
    }
    @Override
    public void realmSet$id(int id){
        this.id = id;
    }
    @Override
    public int realmGet$userId(){
        return userId;
    }
    @Override
    public void realmSet$userId(int userId){
        this.userId = userId;
    }
    @Override
    public int realmGet$connVersionId(){
        return connVersionId;
    }
    @Override
    public void realmSet$connVersionId(int connVersionId){
        this.connVersionId = connVersionId;
    }
    @Override
    public int realmGet$userLocationId(){
        return userLocationId;
    }
    @Override
    public void realmSet$userLocationId(int userLocationId){
        this.userLocationId = userLocationId;
    }
    @Override
    public boolean realmGet$synchronizable(){
        return synchronizable;
    }
    @Override
    public void realmSet$synchronizable(boolean synchronizable){
        this.synchronizable = synchronizable;
    }
    @Override
    public boolean realmGet$enabled(){
        return enabled;
    }
    @Override
    public void realmSet$enabled(boolean enabled){
        this.enabled = enabled;
    }
    @Override
    public String realmGet$categoryTypeName(){
        return categoryTypeName;
    }
    @Override
    public void realmSet$categoryTypeName(String categoryTypeName){
        this.categoryTypeName = categoryTypeName;
    }
    @Override
    public String realmGet$parentId(){
        return parentId;
    }
    @Override
    public void realmSet$parentId(String parentId){
        this.parentId = parentId;
    }
    @Override
    public String realmGet$customConnectionName(){
        return customConnectionName;
    }

    @Override
    public void realmSet$customConnectionName (String customConnectionName) {
        this.customConnectionName = customConnectionName;
    }

    @Override
    public String realmGet$imageLocation(){
        return imageLocation;
    }

    @Override
    public void realmSet$imageLocation (String imageLocation) {
        this.imageLocation = imageLocation;
    }

    @Override
    public String realmGet$imageShortName(){
        return imageShortName;
    }

    @Override
    public void realmSet$imageShortName (String imageShortName) {
        this.imageShortName = imageShortName;
    }

    @Override
    public String realmGet$connectionUserName(){
        return connectionUserName;
    }

    @Override
    public void realmSet$connectionUserName (String connectionUserName) {
        this.connectionUserName = connectionUserName;
    }

    @Override
    public String realmGet$connectionDisplayName(){
        return connectionDisplayName;
    }

    @Override
    public void realmSet$connectionDisplayName (String connectionDisplayName) {
        this.connectionDisplayName = connectionDisplayName;
    }

    @Override
    public boolean realmGet$secured(){
        return secured;
    }

    @Override
    public void realmSet$secured (boolean secured) {
        this.secured = secured;
    }

    @Override
    public String realmGet$localIconPath() {
        return localIconPath;
    }

    @Override
    public void realmSet$localIconPath(String localIconPath) {
        this.localIconPath = localIconPath;
    }


}
