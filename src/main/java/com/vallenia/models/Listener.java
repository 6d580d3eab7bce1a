/*
 * A plain holder for a listener's public fields: nothing here parses or checks them, and toString
 * is the only method with logic.
 */
package com.vallenia.models;

/* Model class to represent a listener. */
public class Listener {

    public int id;
    public String name;
    public String verbose;
    public String listenerName;
    public String displayName;
    public String uniqueName;
    public boolean initialized;
    public String imageLocation;
    public int imageReferenceId;
    public String imageShortName;
    public String url;
    public String customListenerName;
    public boolean enabled;

    @Override
    public String toString() {
        // Labels displayName as connectionDisplayName and puts no separators between parts, e.g.
        // id:[3]name[Lamp]connectionDisplayName[null]imageShortName[null].
        return "id:[" + id + "]" +
                "name[" + name + "]" +
                "connectionDisplayName[" + displayName + "]" +
                "imageShortName[" + imageShortName + "]";
    }
}
