/*
 * Holds one group member object parsed from JSON, including its image details and a list of
 * command strings. The constructor tries every key separately, logs each failure and leaves that
 * field at its Java default (0, false or null), so a partial object is still built. generateJson
 * writes the same keys back, equals compares items by id alone, and a deletion flag is kept in
 * memory only.
 */
package com.vallenia.models;

import com.vallenia.util.ValleniaLog;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GroupMemberItem {
    private long mId;
    private String mCustomObjectName;
    private String mObjectSourceId;
    private boolean mEnabled;
    private long mUserId;
    private long mObjectVersionId;
    private long mUserConnectionId;

    private String mImageLocation;
    private String mImageShortName;
    private long mImageReferenceId;
    /**
     * Stays null when the commands key is missing or not an array; generateJson handles that case.
     */
    private Vector<String> mCommands;

    /**
     * Never read from or written to JSON; only its setter and getter touch it.
     */
    private boolean mToBeDeleted;

    private static final String ID = "id";
    private static final String CUSTOM_OBJECT_NAME = "customObjectName";
    private static final String ENABLED = "enabled";
    private static final String OBJECT_VERSION_ID = "objectVersionId";
    private static final String OBJECT_SOURCE_ID = "objectSourceId";
    private static final String USER_ID = "userId";
    private static final String USER_CONNECTION_ID = "userConnectionId";
    private static final String IMAGE_LOCATION = "imageLocation";
    private static final String IMAGE_SHORT_NAME = "imageShortName";
    private static final String IMAGE_REFERENCE_ID = "imageReferenceId";
    private static final String COMMANDS = "commands";

    /**
     * No defaults are assigned before parsing, so a missing id leaves mId at 0 and a missing name
     * leaves mCustomObjectName null.
     */
    public GroupMemberItem(JSONObject json) {
        try {
            mId = json.getLong(ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error parsing userObjectId:", e);
        }

        try {
            mCustomObjectName = json.getString(CUSTOM_OBJECT_NAME);
        } catch (JSONException e) {
            ValleniaLog.e("Error parsing customObjectName:", e);
        }

        try {
            mObjectSourceId = json.getString(OBJECT_SOURCE_ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error parsing objectSourceId:", e);
        }

        try {
            // On failure mEnabled stays false, the Java default.
            mEnabled = json.getBoolean(ENABLED);
        } catch (JSONException e) {
            ValleniaLog.e("Error parsing enabled:", e);
        }

        try {
            mUserId = json.getLong(USER_ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error parsing userId:", e);
        }

        try {
            mObjectVersionId = json.getLong(OBJECT_VERSION_ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error parsing objectVersionId:", e);
        }

        try {
            mUserConnectionId = json.getLong(USER_CONNECTION_ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error parsing userConnectionId:", e);
        }

        try {
            mImageLocation = json.getString(IMAGE_LOCATION);
        }  catch (JSONException e) {
            ValleniaLog.e("Error parsing objectSourceId:", e);
        }

        try {
            mImageShortName = json.getString(IMAGE_SHORT_NAME);
        }  catch (JSONException e) {
            ValleniaLog.e("Error parsing objectSourceId:", e);
        }

        try {
            mImageReferenceId = json.getLong(IMAGE_REFERENCE_ID);
        } catch (JSONException e) {
            ValleniaLog.e("Error parsing mImageReferenceId:", e);
        }

        // The vector is created only after the array is found, so a missing key leaves mCommands
        // null rather than empty.
        try {
            JSONArray jsonArray = json.getJSONArray(COMMANDS);
            mCommands = new Vector<String>();
            // If reading an element throws, the loop stops there and the commands read so far are
            // kept; a failure on the third entry keeps the first two.
            for (int i = 0; i < jsonArray.length(); i++) {
                mCommands.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            ValleniaLog.e("Error parsing commands:", e);
        }
    }

    /**
     * Items match when their ids match, whatever their other fields; two items whose ids both
     * failed to parse compare equal at 0.
     */
    public boolean equals(GroupMemberItem g) {
        return mId == g.mId;
    }

    public void setTobeDeleted(boolean toBeDeleted) {
        mToBeDeleted = toBeDeleted;
    }

    public boolean isToBeDeleted() {
        return mToBeDeleted;
    }

    public String getImageShortName() {
        return mImageShortName;
    }

    public String getCustomObjectName() {
        return mCustomObjectName;
    }

    public long getUserConnectionId() {
        return mUserConnectionId;
    }

    public long getId() {
        return mId;
    }

    /**
     * Writes back every key the constructor reads, keeping command order. Without a parsed
     * commands array the commands are written as an empty array.
     */
    public JSONObject generateJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Numeric and boolean fields that failed to parse go out as 0 or false, so the output does
        // not show whether the input had those keys.
        json.put(ID, mId);
        json.put(CUSTOM_OBJECT_NAME, mCustomObjectName);
        json.put(OBJECT_SOURCE_ID, mObjectSourceId);
        json.put(ENABLED, mEnabled);
        json.put(USER_ID, mUserId);
        json.put(OBJECT_VERSION_ID, mObjectVersionId);
        json.put(USER_CONNECTION_ID, mUserConnectionId);
        json.put(IMAGE_SHORT_NAME, mImageShortName);
        json.put(IMAGE_LOCATION, mImageLocation);
        json.put(IMAGE_REFERENCE_ID, mImageReferenceId);
        JSONArray commandList = new JSONArray();
        for (int i = 0; mCommands != null && i < mCommands.size(); i++) {
            commandList.put(mCommands.get(i));
        }
        json.put(COMMANDS, commandList);
        return json;
    }
}
