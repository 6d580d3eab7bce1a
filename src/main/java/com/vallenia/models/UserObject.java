/*
 * Stores one user object as a Realm model with its id, its name and a list of commands flattened
 * into a single string. The JSON constructor reads the name before the commands array so that the
 * join step can log it. getCommands splits that string back into a trimmed, sorted list.
 */
package com.vallenia.models;

import com.vallenia.util.ValleniaLog;

import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserObject extends RealmObject {

    private static final String CUSTOM_OBJECT_NAME = "customObjectName";
    private static final String COMMANDS = "commands";
    private static final String USER_OBJECT_ID = "userObjectId";

    private int userObjectId;
    private String customObjectName;
    private String commands;

    public UserObject() {

    }

    /**
     * Each key is read in its own try block. A missing commands array leaves commands null.
     */
    public UserObject(JSONObject jsonObject) {
        try {
            this.userObjectId = jsonObject.getInt(USER_OBJECT_ID);
        }
        catch(JSONException e) {

        }
        try {
            this.customObjectName = jsonObject.getString(CUSTOM_OBJECT_NAME);
        }
        catch(JSONException e) {

        }
        try {
            JSONArray commandArray = jsonObject.getJSONArray(COMMANDS);
            generateCommandString(commandArray);
        }
        catch(JSONException e) {

        }

    }

    // joins the commands into one string separated by "#!#"
    private void generateCommandString(JSONArray commandArray) {
        // For ["on","off"] the loop yields "on#!#off", because the separator goes only between
        // items. An element that fails to read ends the loop, which keeps the items already
        // joined.
        StringBuilder buffy = new StringBuilder();
        try {
            for (int index = 0;index < commandArray.length();index++) {
                String commandString = commandArray.getString(index);
                if (buffy.length() > 0) {
                    buffy.append("#!#");
                }
                buffy.append(commandString);
            }
        } catch (JSONException e) {
        }
        this.commands = buffy.toString();
        ValleniaLog.d("UserConnectionObject.generateCommandString: command string for [" + this.customObjectName + "] has [" + commandArray.length() + "] elements: [" + this.commands + "] ");
    }

    /**
     * Sorting discards server order: "on #!# off" gives ["off", "on"]. An empty string still
     * yields one empty entry, and commands must be non-null here or split throws.
     */
    public ArrayList<String> getCommands() {
        ArrayList<String> commandArray = new ArrayList<>();
        String[] commandPieces = this.commands.split("#!#");
        for (String aCommand : commandPieces) {
            commandArray.add(aCommand.trim());
        }
        Collections.sort(commandArray);
        return commandArray;
    }

}
