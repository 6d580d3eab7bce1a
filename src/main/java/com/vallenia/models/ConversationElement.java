/*
 * Realm-stored conversation entry with an int id, a speaker value, the spoken text and a long
 * timestamp; with no constructor, new instances start at 0, 0, null and 0 until the realmSet$
 * methods fill them.
 */
package com.vallenia.models;

import io.realm.ConversationElementRealmProxyInterface;
import io.realm.RealmObject;

public class ConversationElement extends RealmObject implements ConversationElementRealmProxyInterface {

    public int element_id;
    public int speaker;
    public String speech;
    public long timestamp_ms;

    /**
     * Each accessor reads or writes its public field directly, so writing the field and calling
     * the setter have the same effect.
     */
    @Override
    public int realmGet$element_id() {
        return element_id;
    }

    @Override
    public int realmGet$speaker() {
        return speaker;
    }

    @Override
    public String realmGet$speech() {
        return speech;
    }

    @Override
    public long realmGet$timestamp_ms() {
        return timestamp_ms;
    }

    @Override
    public void realmSet$element_id(int element_id) {
        this.element_id = element_id;
    }

    @Override
    public void realmSet$speaker(int speaker) {
        this.speaker = speaker;
    }

    @Override
    public void realmSet$speech(String speech) {
        this.speech = speech;
    }

    @Override
    public void realmSet$timestamp_ms(long timestamp_ms) {
        this.timestamp_ms = timestamp_ms;
    }
}
