/*
 * Accessor contract for a group record with a long id, a group name and a long user id.
 */
package io.realm;

public interface GroupRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$groupName();
    public void realmSet$groupName(String value);
    public long realmGet$userId();
    public void realmSet$userId(long value);
}
