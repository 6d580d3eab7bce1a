package io.realm;

/**
 * Realm accessor pairs for the user fields. Each getter and setter share one type.
 */
public interface UserRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$fenvarexUserName();
    public void realmSet$fenvarexUserName(String value);
    public String realmGet$firstName();
    public void realmSet$firstName(String value);
    public String realmGet$lastName();
    public void realmSet$lastName(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$timeZone();
    public void realmSet$timeZone(String value);
}
