/*
 * Holds one message as a Realm object with four private fields, reached only through the
 * realmGet$/realmSet$ accessors. createUploadMessage turns the stored text into a new
 * ValleniaUploadMessage, adding the device listener id and location from Vallenia's static fields.
 * toString formats all four fields.
 */
package com.vallenia.models;

import com.vallenia.application.Vallenia;
import com.vallenia.util.ValleniaUploadMessage;

import io.realm.ValleniaMessageRealmProxyInterface;
import io.realm.RealmObject;

import java.util.UUID;

public class ValleniaMessage extends RealmObject implements ValleniaMessageRealmProxyInterface {
    /**
     * Key names that match the four fields.
     */
    public static final String USER_EMAIL = "userEmail";
    public static final String TIMESTAMP_MS = "timestampMs";
    public static final String SENDER = "sender";
    public static final String TEXT = "text";

    /**
     * Possible labels for the sender field; nothing in this class checks that sender holds one of
     * them.
     */
    public static final String USER_SENDER = "user";
    public static final String VALLENIA_SENDER = "vallenia";
    public static final String ERROR_SENDER = "error";
    public static final String SYSTEM_SENDER = "system";

    private String userEmail;
    private long timestampMs;
    private String sender;
    private String text;

    /**
     * Each call gets a new random requestId, so two uploads of the same message are separate
     * requests. The text is trimmed, and the listener id and location are taken from Vallenia's
     * static fields at call time. If text is null, trim throws NullPointerException.
     */
    public ValleniaUploadMessage createUploadMessage() {
        ValleniaUploadMessage uploadMessage = new ValleniaUploadMessage();
        String uploadText = realmGet$text();
        uploadMessage.text = uploadText.trim();
        // Vallenia.deviceListener must be set before this call, or reading its id throws
        // NullPointerException.
        uploadMessage.listenerId = String.valueOf(Vallenia.deviceListener.id);
        uploadMessage.requestId = UUID.randomUUID().toString();
        uploadMessage.latitude = Vallenia.deviceLatitude;
        uploadMessage.longitude = Vallenia.deviceLongitude;
        return uploadMessage;
    }

    @Override
    public String realmGet$userEmail() {
        return userEmail;
    }

    @Override
    public void realmSet$userEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    @Override
    public long realmGet$timestampMs() {
        return timestampMs;
    }

    @Override
    public void realmSet$timestampMs(long timestampMs) {
        this.timestampMs = timestampMs;
    }

    @Override
    public String realmGet$sender() {
        return sender;
    }

    @Override
    public void realmSet$sender(String sender) {
        this.sender = sender;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public void realmSet$text(String text) {
        this.text = text;
    }

    @Override
    public String toString () {
        // Example with no email set: userEmail[null]_timestampMs[1000]_sender[user]_text[hi].
        return "userEmail[" + realmGet$userEmail() +"]" +
                "_timestampMs[" + realmGet$timestampMs() + "]" +
                "_sender[" + realmGet$sender() + "]" +
                "_text[" + realmGet$text() + "]";
    }
}
