/*
 * Reads one connection item from a JSON object into private fields, then reads its commands array
 * into a string list. Each key is read in its own try block, and a failure is logged with the
 * key's name. One bad key therefore leaves only that field at its Java default, and the remaining
 * keys are still read. parseCommands runs last, and only when getJSONArray found an array.
 */
package com.vallenia.models;

import com.vallenia.util.ValleniaLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Model class to represent the UserConnectionItem. */
class UserConnectionItem {
    private static final String ID = "id";
    private static final String USER_ID = "userId";
    private static final String CUSTOM_OBJECT_NAME = "customObjectName";
    private static final String USER_CONNECTION_ID = "userConnectionId";
    private static final String OBJECT_VERSION_ID = "objectVersionId";
    private static final String OBJECT_SOURCE_ID = "objectSourceId";
    private static final String ENABLED = "enabled";
    private static final String COMMANDS = "commands";
    private static final String IMAGE_REFERENCE_ID = "imageReferenceId";
    private static final String IMAGE_LOCATION = "imageLocation";
    private static final String IMAGE_SHORT_NAME = "imageShortName";

    private long mId;
    private String mCustomObjectName;
    private String mObjectSourceId;
    private boolean mEnabled;
    private long mObjectVersionId;
    private long mUserId;
    private long mUserConnectionId;
    private long mImageReferenceId;
    private String mImageLocation;
    private String mImageShortName;
    private ArrayList<String> mCommands;
    /**
     * state, color and brightness are public and not read from JSON here, so after construction
     * they are null, null and 0.
     */
    public String state;
    public String color;
    public int brightness;

    /**
     * Example: {"id": 9, "commands": ["on", "off"]} gives mId 9 and mCommands [on, off]; every
     * other key logs an error and its field stays 0, false or null.
     */
    public UserConnectionItem(JSONObject aObject){
        try {
            // Ids are read as long, so values beyond the int range, such as 3000000000, fit.
            mId = aObject.getLong(ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting id from JSON for UserConnectionItem", e);
        }
        try {
            mCustomObjectName = aObject.getString(CUSTOM_OBJECT_NAME);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting customObjectName from JSON for UserConnectionItem", e);
        }
        try {
            mObjectSourceId = aObject.getString(OBJECT_SOURCE_ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting objectSourceId from JSON for UserConnectionItem", e);
        }
        try {
            mEnabled = aObject.getBoolean(ENABLED);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting enabled from JSON for UserConnectionItem", e);
        }
        try {
            mObjectVersionId = aObject.getLong(OBJECT_VERSION_ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting objectVersionId from JSON for UserConnectionItem", e);
        }
        try {
            mUserId = aObject.getLong(USER_ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting userId from JSON for UserConnectionItem", e);
        }
        try {
            mUserConnectionId = aObject.getLong(USER_CONNECTION_ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting userConnectionId from JSON for UserConnectionItem", e);
        }
        try {
            mImageReferenceId = aObject.getLong(IMAGE_REFERENCE_ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting imageReferenceId from JSON for UserConnectionItem", e);
        }
        try {
            mImageLocation = aObject.getString(IMAGE_LOCATION);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting imageLocation from JSON for UserConnectionItem", e);
        }
        try {
            mImageShortName = aObject.getString(IMAGE_SHORT_NAME);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting imageShortName from JSON for UserConnectionItem", e);
        }
        try {
            // If the key is missing or is not an array, getJSONArray throws before parseCommands
            // runs, and mCommands stays null rather than empty.
            JSONArray commands = aObject.getJSONArray(COMMANDS);
            parseCommands(commands);
        } catch (JSONException e) {
            ValleniaLog.e("Error extracting commands from JSON for UserConnectionItem", e);
        }

    }

    /**
     * Replaces mCommands with a fresh list and copies the elements in array order; an exception
     * from getString propagates to the constructor's catch.
     */
    private void parseCommands(JSONArray commands) throws JSONException {
        // The list is assigned before the loop, so a failure at element i leaves the first i
        // commands in place; an empty array gives an empty list.
        mCommands = new ArrayList<String>();
        for (int i = 0; i < commands.length(); i++) {
            mCommands.add(commands.getString(i));
        }
    }
}
