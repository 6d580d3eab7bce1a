/*
 * Reads a connection's fields from a JSON object one key at a time into private fields. Each key
 * sits in its own try with an empty catch, so a missing or mistyped key leaves only that field at
 * its Java default (0, false or null) and reading carries on with the next key.
 */
package com.vallenia.models;

import org.json.JSONException;
import org.json.JSONObject;

/* Model class to represent the UserConnectionDetail. */
class UserConnectionDetail {
    private static final String ID = "id";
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

    private int id;
    private int userId;
    private int connVersionId;
    private int userLocationId;
    /**
     * Read with getInt here, whereas UserConnection keeps parentId as a String.
     */
    private int parentId;
    private String customConnectionName;
    private boolean enabled;
    private boolean secured;
    private String categoryTypeName;
    private String imageLocation;
    private String imageShortName;

    /**
     * Example: {"id": 4, "enabled": true} gives id 4, enabled true, and every other field 0, false
     * or null; no exception reaches the caller.
     */
    public UserConnectionDetail(JSONObject jsonObj){
        try {
            id = jsonObj.getInt(ID);
        } catch (JSONException e) {
        }
        try {
            userId = jsonObj.getInt(USER_ID);
        } catch (JSONException e) {
        }
        try {
            connVersionId = jsonObj.getInt(CONN_VERSION_ID);
        } catch (JSONException e) {
        }
        try {
            userLocationId = jsonObj.getInt(USER_LOCATION_ID);
        } catch (JSONException e) {
        }
        try {
            // A JSON null or a non-numeric value makes getInt throw, so parentId stays 0.
            parentId = jsonObj.getInt(PARENT_ID);
        } catch (JSONException e) {
        }
        try {
            customConnectionName = jsonObj.getString(CUSTOM_CONNECTION_NAME);
        } catch (JSONException e) {
        }
        try {
            enabled = jsonObj.getBoolean(ENABLED);
        } catch (JSONException e) {
        }
        try {
            secured = jsonObj.getBoolean(SECURED);
        } catch (JSONException e) {
        }
        try {
            categoryTypeName = jsonObj.getString(CATEGORY_TYPE_NAME);
        } catch (JSONException e) {
        }
        try {
            imageLocation = jsonObj.getString(IMAGE_LOCATION);
        } catch (JSONException e) {
        }
        try {
            imageShortName = jsonObj.getString(IMAGE_SHORT_NAME);
        } catch (JSONException e) {
        }
    }
}
