/*
 * Accessor contract pairing a user email with a user message string.
 */
package io.realm;

public interface ValleniaUserMessageFrequencyRealmProxyInterface {
    public String realmGet$userEmail();
    public void realmSet$userEmail(String value);
    public String realmGet$userMessage();
    public void realmSet$userMessage(String value);
}
