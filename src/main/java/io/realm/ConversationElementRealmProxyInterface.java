/*
 * Accessor contract for one conversation element: an int id, the speech text, an int speaker value
 * and a timestamp held as a long.
 */
package io.realm;

public interface ConversationElementRealmProxyInterface {
    public int realmGet$element_id();
    public void realmSet$element_id(int value);
    public String realmGet$speech();
    public void realmSet$speech(String value);
    public int realmGet$speaker();
    public void realmSet$speaker(int value);
    public long realmGet$timestamp_ms();
    public void realmSet$timestamp_ms(long value);
}
