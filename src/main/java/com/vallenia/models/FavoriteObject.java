/*
 * Plain favorite record that round-trips through JSON: the JSON constructor reads id, favoriteName
 * and userId, and generateJson writes the same three keys back. A deletion flag is held in memory
 * only and is never serialized.
 */
package com.vallenia.models;

import org.json.JSONException;
import org.json.JSONObject;

class FavoriteObject {
    private long id;
    private String name;
    private long userId;

    private boolean mToBeDeleted;

    private static final String ID = "id";
    private static final String FAVORITE_NAME = "favoriteName";
    private static final String USER_ID = "userId";

    public FavoriteObject(long favoriteId, String favoriteName, long favUserId) {
        id = favoriteId;
        name = favoriteName;
        userId = favUserId;
    }

    /**
     * A missing or mistyped key throws out of the constructor, so no half-filled object is
     * returned.
     */
    public FavoriteObject(JSONObject json) throws JSONException {
        id = json.getLong(ID);
        name = json.getString(FAVORITE_NAME);
        userId = json.getLong(USER_ID);
    }

    public void setToBeDeleted(boolean tbd) {
        mToBeDeleted = tbd;
    }

    public boolean toBeDeleted() {
        return mToBeDeleted;
    }

    /**
     * True only for a positive id; for example, 5 gives true while 0 or -1 gives false.
     */
    public boolean isValleniaFavorite() {
        return (id > 0) ? true : false;
    }

    public long getFavoriteId() {
        return id;
    }

    public void setFavoriteId(long favoriteId) {
        id = favoriteId;
    }

    public void setFavoriteName(String fname) {
        name = fname;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public JSONObject generateJson() throws JSONException {
        JSONObject favoriteItemJson = new JSONObject();
        favoriteItemJson.put(ID, id);
        favoriteItemJson.put(FAVORITE_NAME, name);
        favoriteItemJson.put(USER_ID, userId);
        return favoriteItemJson;
    }
}
