/*
 * Accessor contract for a user's listener record: an int id and listener id, a custom listener
 * name, an enabled flag and a token string, each with a getter and setter.
 */
package io.realm;

public interface UserListenerRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$listenerId();
    public void realmSet$listenerId(int value);
    public String realmGet$customListenerName();
    public void realmSet$customListenerName(String value);
    public boolean realmGet$enabled();
    public void realmSet$enabled(boolean value);
    public String realmGet$token();
    public void realmSet$token(String value);
}
