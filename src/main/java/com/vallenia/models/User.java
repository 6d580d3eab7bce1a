package com.vallenia.models;

import com.vallenia.util.ValleniaLog;

import io.realm.RealmObject;
import io.realm.UserRealmProxyInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends RealmObject implements UserRealmProxyInterface {
    public static final String ID = "id";
    public static final String FENVAREX_USERNAME = "fenvarexUserName";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    /**
     * In JSON the email is stored under emailAddress, not under the field name.
     */
    private static final String EMAIL = "emailAddress";
    private static final String TIME_ZONE = "timeZone";

    public int id;
    public String fenvarexUserName;
    public String firstName;
    public String lastName;
    public String timeZone;
    public String email;

    /**
     * this() runs first, so fields that are never reached keep the no-arg defaults: id -1 and
     * empty names and time zone. Reading stops at the first missing or mistyped key, except the
     * email address, which stays null when absent.
     */
    public User(JSONObject jsonObj) {
        this();
        try {
            realmSet$id(jsonObj.getInt(ID));
            realmSet$firstName(jsonObj.getString(FIRST_NAME));
            realmSet$email(jsonObj.optString(EMAIL, null));
            realmSet$lastName(jsonObj.getString(LAST_NAME));
            realmSet$timeZone(jsonObj.getString(TIME_ZONE));

        } catch (JSONException e) {
            ValleniaLog.e("Error parsing user:", e);
        }
    }

    /**
     * email and fenvarexUserName are left null.
     */
    public User(){
        realmSet$id(-1);
        realmSet$firstName("");
        realmSet$lastName("");
        realmSet$timeZone("");
    }

    @Override
    public int realmGet$id(){
        return id;
    }

    @Override
    public void realmSet$id(int id){
        this.id = id;
    }

    @Override
    public String realmGet$fenvarexUserName(){
        return fenvarexUserName;
    }

    @Override
    public void realmSet$fenvarexUserName(String fenvarexUserName){
        this.fenvarexUserName = fenvarexUserName;
    }

    @Override
    public String realmGet$firstName(){
        return firstName;
    }

    @Override
    public void realmSet$firstName(String firstName){
        this.firstName = firstName;
    }

    @Override
    public String realmGet$lastName(){
        return lastName;
    }

    @Override
    public void realmSet$lastName(String lastName){
        this.lastName = lastName;
    }

    /**
     * When both names are empty the result is a single space. A null part appears as the text
     * "null".
     */
    public String getFullName() {
        return realmGet$firstName() + " " + realmGet$lastName();
    }

    @Override
    public String realmGet$email(){
        return email;
    }

    @Override
    public void realmSet$email(String email){
        this.email = email;
    }

    @Override
    public String realmGet$timeZone(){
        return timeZone;
    }

    @Override
    public void realmSet$timeZone(String timeZone){
        this.timeZone = timeZone;
    }

    /**
     * fenvarexUserName is not written. A null value passed to put removes that key, so a null
     * email leaves emailAddress out.
     */
    public JSONObject toJson() throws JSONException{
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(ID, realmGet$id());
        jsonObj.put(FIRST_NAME, realmGet$firstName());
        jsonObj.put(EMAIL, realmGet$email());
        jsonObj.put(LAST_NAME, realmGet$lastName());
        jsonObj.put(TIME_ZONE, realmGet$timeZone());

        return jsonObj;
    }

}
