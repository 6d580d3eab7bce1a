/*
 * Accessor contract for a user's connection record, with a realmGet$/realmSet$ pair per field: int
 * ids for the record, user, connection version and user location, naming and display strings,
 * image location and short name, a local icon path, and secured, enabled and synchronizable flags.
 */
package io.realm;

public interface UserConnectionRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$userId();
    public void realmSet$userId(int value);
    public int realmGet$connVersionId();
    public void realmSet$connVersionId(int value);
    public String realmGet$customConnectionName();
    public void realmSet$customConnectionName(String value);
    public String realmGet$categoryTypeName();
    public void realmSet$categoryTypeName(String value);
    public String realmGet$connectionDisplayName();
    public void realmSet$connectionDisplayName(String value);
    public String realmGet$connectionUserName();
    public void realmSet$connectionUserName(String value);
    /**
     * parentId is held as a String while the other ids here are ints.
     */
    public String realmGet$parentId();
    public void realmSet$parentId(String value);
    public boolean realmGet$secured();
    public void realmSet$secured(boolean value);
    public String realmGet$imageLocation();
    public void realmSet$imageLocation(String value);
    public int realmGet$userLocationId();
    public void realmSet$userLocationId(int value);
    public String realmGet$imageShortName();
    public void realmSet$imageShortName(String value);
    public boolean realmGet$enabled();
    public void realmSet$enabled(boolean value);
    public boolean realmGet$synchronizable();
    public void realmSet$synchronizable(boolean value);
    public String realmGet$localIconPath();
    public void realmSet$localIconPath(String value);
}
