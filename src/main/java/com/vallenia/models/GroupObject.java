/*
 * Plain group record for JSON exchange, built either from an id and user id with an empty name, or
 * from a JSON object whose three keys must all be present. generateJson writes those keys back
 * with the stored id, and a deletion flag stays in memory only.
 */
package com.vallenia.models;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupObject {
    private long mId;
    private String mName;
    private long mUserId;
    private boolean mToBeDeleted;

    public static final String ID = "id";
    private static final String USER_ID = "userId";
    public static final String GROUP_NAME = "groupName";

    public GroupObject(long id, long userId) {
        mId = id;
        mName = "";
        mUserId = userId;
    }

    /**
     * Throws on the first missing key, so no partly filled object is returned.
     */
    public GroupObject(JSONObject json) throws JSONException {
        mId = json.getLong(ID);
        mName = json.getString(GROUP_NAME);
        mUserId = json.getLong(USER_ID);
    }

    public void setToBeDeleted(boolean tbd) {
        mToBeDeleted = tbd;
    }

    public boolean toBeDeleted() {
        return mToBeDeleted;
    }

    /**
     * True only for a positive id; for example, 12 gives true while 0 or -1 gives false.
     */
    public boolean isValleniaGroup() {
        return (mId > 0) ? true : false;
    }

    public long getGroupId() {
        return mId;
    }

    public void setGroupId(long id) {
        mId = id;
    }

    public void setGroupName(String name) {
        mName = name;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getName() {
        return mName;
    }

    public JSONObject generateJson() throws JSONException {
        JSONObject groupItemJson = new JSONObject();
        groupItemJson.put(ID, mId);
        groupItemJson.put(GROUP_NAME, mName);
        groupItemJson.put(USER_ID, mUserId);
        return groupItemJson;
    }
}
