/*
 * Accessor contract for a stored message: the user's email, the text, the sender as a string and a
 * timestamp in a long, each with a getter and setter.
 */
package io.realm;

public interface ValleniaMessageRealmProxyInterface {
    public String realmGet$userEmail();
    public void realmSet$userEmail(String value);
    public String realmGet$text();
    public void realmSet$text(String value);
    public String realmGet$sender();
    public void realmSet$sender(String value);
    public long realmGet$timestampMs();
    public void realmSet$timestampMs(long value);
}
