/*
 * Data holder for one named argument, its numeric id, its hint strings and an inclusive flag.
 */
package com.vallenia.models;

import java.util.ArrayList;

class Argument {
    public ArrayList<String> argumentHints;
    public long argumentId;
    public String argumentName;
    public boolean hintsArgInclusive;
}
