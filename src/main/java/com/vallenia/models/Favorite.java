package com.vallenia.models;

/**
 * Gson target for one entry of the favorites list; field names match the JSON keys id,
 * favoriteName and userId.
 */
public class Favorite {
    public long id;
    public String favoriteName;
    public long userId;
}
