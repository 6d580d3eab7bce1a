/*
 * Accessor contract for a user object record: an int id, a custom name and a commands string, each
 * with its own getter and setter.
 */
package io.realm;

public interface UserObjectRealmProxyInterface {
    public int realmGet$userObjectId();
    public void realmSet$userObjectId(int value);
    public String realmGet$customObjectName();
    public void realmSet$customObjectName(String value);
    public String realmGet$commands();
    public void realmSet$commands(String value);
}
