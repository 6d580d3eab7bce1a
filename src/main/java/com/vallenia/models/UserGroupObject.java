/*
 * Reads one user group record from a JSON object and renders it as labelled text. Each key is read
 * in its own try block, so a missing or unconvertible key leaves that field at its default while
 * the rest still load. The constructor therefore never throws JSONException.
 */
package com.vallenia.models;

import org.json.JSONException;
import org.json.JSONObject;

class UserGroupObject {

    private static final String ID = "id";
    private static final String CUSTOM_OBJECT_NAME = "customObjectName";
    private static final String OBJECT_SOURCE_ID = "objectSourceId";
    private static final String ENABLED = "enabled";
    private static final String OBJECT_VERSION_ID = "objectVersionId";
    private static final String USER_ID = "userId";
    private static final String USER_CONNECTION_ID = "userConnectionId";

    /**
     * Fields not found in the JSON keep these defaults: 0 for the numbers, false for enabled and
     * the empty string for the two strings.
     */
    private long id;
    private String customObjectName = "";
    private String objectSourceId = "";
    private boolean enabled;
    private long objectVersionId;
    private long userId;
    private long userConnectionId;

    /**
     * Caught exceptions are dropped without logging, so a record that failed to read looks the
     * same as one holding the default values.
     */
    public UserGroupObject(JSONObject ugoJson) {
        try {
            this.id = ugoJson.getLong(ID);
        } catch (JSONException jsonEx) {

        }
        try {
            this.customObjectName = ugoJson.getString(CUSTOM_OBJECT_NAME);
        } catch (JSONException jsonEx) {

        }
        try {
            this.objectSourceId = ugoJson.getString(OBJECT_SOURCE_ID);
        } catch (JSONException jsonEx) {

        }
        try {
            this.enabled = ugoJson.getBoolean(ENABLED);
        } catch (JSONException jsonEx) {

        }
        try {
            this.objectVersionId = ugoJson.getLong(OBJECT_VERSION_ID);
        } catch (JSONException jsonEx) {

        }
        try {
            this.userId = ugoJson.getLong(USER_ID);
        } catch (JSONException jsonEx) {

        }
        try {
            this.userConnectionId = ugoJson.getLong(USER_CONNECTION_ID);
        } catch (JSONException jsonEx) {

        }
    }

    @Override
    public String toString() {
        // Uses the JSON key constants as labels. For example, id 5 named Lamp gives "id[5]
        // customObjectName[Lamp] objectSourceId[] ..." and so on through userConnectionId.
        return ID + "[" + this.id +
                "] " + CUSTOM_OBJECT_NAME + "[" + this.customObjectName + "] " +
                OBJECT_SOURCE_ID + "[" + this.objectSourceId + "] " +
                ENABLED + "[" + this.enabled + "] " +
                OBJECT_VERSION_ID + "[" + this.objectVersionId + "] " +
                USER_ID + "[" + this.userId + "] " +
                USER_CONNECTION_ID + "[" + this.userConnectionId + "]";
    }

}
