/*
 * Holds a Realm object that pairs a user email with a message text, each field read and written
 * through its realmGet$/realmSet$ accessor. The three public constants give key strings, and
 * USER_EMAIL and USER_MESSAGE match the two fields by name.
 */
package com.vallenia.models;

import io.realm.ValleniaUserMessageFrequencyRealmProxyInterface;
import io.realm.RealmObject;

public class ValleniaUserMessageFrequency extends RealmObject implements ValleniaUserMessageFrequencyRealmProxyInterface {
    public static final String USAGE_COUNT = "usageCount";
    public static final String USER_EMAIL = "userEmail";
    public static final String USER_MESSAGE = "userMessage";

    public String userEmail;
    public String userMessage;

    @Override
    public String realmGet$userEmail() {
        return userEmail;
    }

    @Override
    public String realmGet$userMessage() {
        return userMessage;
    }

    @Override
    public void realmSet$userEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    @Override
    public void realmSet$userMessage(String userMessage) {
        this.userMessage = userMessage;
    }
}
