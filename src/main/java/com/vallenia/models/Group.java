/*
 * Realm-stored group with an id, a user id and a name, parsed from JSON with a fallback for each
 * key: -1 for a missing id or userId and "" for a missing name. generateJson writes the name and
 * userId back but always sends 0 as the id.
 */
package com.vallenia.models;

import io.realm.GroupRealmProxyInterface;
import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Group extends RealmObject implements GroupRealmProxyInterface {
    public long id;
    private long userId;
    private static final String ID = "id";
    private static final String USER_ID = "userId";
    public static final String GROUP_NAME = "groupName";
    public String groupName;

    /**
     * Leaves id and userId at 0 and groupName null, unlike the -1 and "" fallbacks of the JSON
     * constructor.
     */
    public Group() {

    }

    /**
     * Each key is tried on its own, so {"groupName":"Home"} yields id -1, userId -1 and the name
     * Home.
     */
    public Group(JSONObject jsonObj) {
        try {
            realmSet$id(jsonObj.getLong(ID));
        } catch (JSONException e) {
            realmSet$id(-1);
        }
        try {
            realmSet$userId(jsonObj.getLong(USER_ID));
        } catch (JSONException e) {
            realmSet$userId(-1);
        }
        try {
            realmSet$groupName(jsonObj.getString(GROUP_NAME));
        } catch (JSONException e) {
            realmSet$groupName("");
        }
    }

    public JSONObject generateJson() throws JSONException {
        JSONObject groupJson = new JSONObject();
        groupJson.put(GROUP_NAME, realmGet$groupName());
        // A constant 0 is written whatever the stored id is; a group parsed with id 42 still
        // serializes with id 0.
        groupJson.put(ID, 0);
        groupJson.put(USER_ID, realmGet$userId());
        return groupJson;
    }

    @Override
    public String toString() {
        // Lists all three fields; a group built from an empty JSON object prints "Group: id [-1]
        // userId[-1] groupName[]".
        StringBuilder outString = new StringBuilder();
        outString.append("Group: ");
        outString.append("id ["); outString.append(realmGet$id()); outString.append("] ");
        outString.append("userId["); outString.append(realmGet$userId()); outString.append("] ");
        outString.append("groupName["); outString.append(realmGet$groupName()); outString.append("]");

        return outString.toString();
    }

    @Override
    public String realmGet$groupName() {
        return groupName;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public long realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$groupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public void realmSet$userId(long userId) {
        this.userId = userId;
    }
}
