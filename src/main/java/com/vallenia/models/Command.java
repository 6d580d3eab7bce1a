/*
 * Command with a fixed verb and an argument list that starts empty; commandId is not set here and
 * stays 0.
 */
package com.vallenia.models;

import java.util.ArrayList;

public class Command {
    public long commandId;
    public final String commandVerb;
    public final String argument = "";
    public final ArrayList<Argument> commandArguments;

    public Command(String commandVerb) {
        this.commandVerb = commandVerb;
        commandArguments = new ArrayList<Argument>();
    }
}
