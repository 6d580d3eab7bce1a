/*
 * Accessor contract for a connection object record, with a realmGet$ getter and realmSet$ setter
 * for each of seven fields: four int ids, the object source id and custom name strings, and an
 * enabled flag.
 */
package io.realm;

public interface ConnectionObjectRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$userConnectionId();
    public void realmSet$userConnectionId(int value);
    public int realmGet$objectVersionId();
    public void realmSet$objectVersionId(int value);
    public String realmGet$objectSourceId();
    public void realmSet$objectSourceId(String value);
    public int realmGet$userId();
    public void realmSet$userId(int value);
    public String realmGet$customObjectName();
    public void realmSet$customObjectName(String value);
    public boolean realmGet$enabled();
    public void realmSet$enabled(boolean value);
}
