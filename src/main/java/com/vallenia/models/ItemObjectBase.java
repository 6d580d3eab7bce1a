package com.vallenia.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallenia.util.ValleniaLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/* Base model class for a user connection object. */
public abstract class ItemObjectBase {
    /**
     * COMMAND_DELIMITER is public so other classes can use it; nothing in this class reads it.
     */
    public static final String COMMAND_DELIMITER = "#!#";

    /**
     * These keys set the JSON field names for both the JSON constructor and generateJson. Renaming
     * one changes what is read and what is written.
     */
    private static final String ID = "id";
    private static final String CUSTOM_OBJECT_NAME = "customObjectName";
    private static final String OBJECT_SOURCE_ID = "objectSourceId";
    private static final String ENABLED = "enabled";
    private static final String OBJECT_VERSION_ID = "objectVersionId";
    private static final String USER_ID = "userId";
    private static final String USER_CONNECTION_ID = "userConnectionId";
    private static final String IMAGE_REFERENCE_ID = "imageReferenceId";
    private static final String IMAGE_LOCATION = "imageLocation";
    private static final String IMAGE_SHORT_NAME = "imageShortName";
    private static final String COMMANDS = "commands";

    public long id;
    public String customObjectName;
    String objectSourceId;
    boolean enabled;
    long objectVersionId;
    long userId;
    long userConnectionId;
    long imageReferenceId;
    String imageLocation;
    public String imageShortName;
    public ArrayList<String> commands;
    public transient boolean isSelected = false; // tracks whether the user has selected this item; not serialized
    public String connectionDisplayName;
    public String objectCategoryTypeDisplayName;
    public Group group;
    long userObjectId;
    public String state;

    /**
     * String fields start empty and commands starts as an empty list, so callers can use them
     * without null checks. The other strings and group stay null, and numbers stay 0.
     */
    protected ItemObjectBase() {
        customObjectName = "";
        objectSourceId = "";
        imageLocation = "";
        imageShortName = "";
        state = "";
        commands = new ArrayList<>();
    }

    /* Copy constructor */
    protected ItemObjectBase(ItemObjectBase itemObject) {
        // Uses the same field-by-field copy as Copy, so the copy shares the source's commands
        // list.
        this.Copy(itemObject);
    }

    /**
     * Fields are read in the order below. A missing or mistyped key between the id and the
     * commands leaves only its own field at "", 0 or false. A bad id or commands value throws and
     * is logged; after a bad id every later field keeps Java defaults (0, false, null).
     */
    protected ItemObjectBase(JSONObject jsonObj) {

        try {
            id = jsonObj.getInt(ID);
            customObjectName = jsonObj.optString(CUSTOM_OBJECT_NAME);
            objectSourceId = jsonObj.optString(OBJECT_SOURCE_ID);
            enabled = jsonObj.optBoolean(ENABLED);
            objectVersionId = jsonObj.optInt(OBJECT_VERSION_ID);
            userId = jsonObj.optInt(USER_ID);
            userConnectionId = jsonObj.optInt(USER_CONNECTION_ID);
            imageReferenceId = jsonObj.optInt(IMAGE_REFERENCE_ID);
            imageLocation = jsonObj.optString(IMAGE_LOCATION);
            imageShortName = jsonObj.optString(IMAGE_SHORT_NAME);
            // the state is optional
            state = jsonObj.has("state") ? jsonObj.getString("state") : "";

            // Set before parsing, so when commands is the only missing key the item has an empty
            // list rather than null.
            this.commands = new ArrayList<>();
            Gson converter = new Gson();
            Type collectionType = new TypeToken<List<String>>() {
            }.getType();
            // Gson parses the text of the commands value. For a List target Gson builds an
            // ArrayList, and the assignment relies on that.
            this.commands = converter.fromJson(jsonObj.getString(COMMANDS), collectionType);

        } catch (JSONException e) {
            ValleniaLog.e("Error parsing item:", e);
        }
    }

    /**
     * Only the id, name, source, enabled flag and the version, user and connection ids are
     * written. The image fields, commands and state are left out.
     */
    public JSONObject generateJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(ID, id);
        jsonObject.put(CUSTOM_OBJECT_NAME, customObjectName);
        jsonObject.put(OBJECT_SOURCE_ID, objectSourceId);
        jsonObject.put(ENABLED, enabled);
        jsonObject.put(OBJECT_VERSION_ID, objectVersionId);
        jsonObject.put(USER_ID, userId);
        jsonObject.put(USER_CONNECTION_ID, userConnectionId);



        return jsonObject;
    }

    /**
     * isSelected, group, both display names and userObjectId are not copied and keep their
     * defaults. The strings and the commands list are shared by reference, so changing this
     * commands list also changes the source's.
     */
    private void Copy(ItemObjectBase item) {
        this.id = item.id;
        this.customObjectName = item.customObjectName;
        this.objectSourceId = item.objectSourceId;
        this.enabled = item.enabled;
        this.objectVersionId = item.objectVersionId;
        this.customObjectName = item.customObjectName;
        this.userId = item.userId;
        this.userConnectionId = item.userConnectionId;
        this.imageReferenceId = item.imageReferenceId;
        this.imageLocation = item.imageLocation;
        this.imageShortName = item.imageShortName;
        this.commands = item.commands;
        this.state = item.state;
    }
}
