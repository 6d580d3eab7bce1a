/*
 * Adds to the shared item fields a fallback for a missing id, a JSON form and a field-by-field
 * copy from another instance. generateJson writes seven identity and ownership fields and leaves
 * out the three image fields, which copy does carry over.
 */
package com.vallenia.models;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConnectionObject extends ItemObjectBase {


    public UserConnectionObject() {
    }

    public UserConnectionObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    /**
     * An id of 0 or below is replaced by userObjectId. Null image strings become empty, so later
     * string use needs no null check.
     */
    public void initID() {
        if (this.id < 1) {
            this.id = userObjectId;
        }
        if (this.imageShortName == null) this.imageShortName = "";
        if (this.imageLocation == null) this.imageLocation = "";
    }

    @Override
    public JSONObject generateJson() throws JSONException {

        JSONObject ret = new JSONObject();
        ret.put("id", this.id);
        ret.put("customObjectName", this.customObjectName);
        ret.put("objectSourceId", this.objectSourceId);
        ret.put("enabled", this.enabled);
        ret.put("objectVersionId", this.objectVersionId);
        ret.put("userId", this.userId);
        ret.put("userConnectionId", this.userConnectionId);

        return ret;
    }

    public void copy(UserConnectionObject uco) {
        this.id = uco.id;
        this.customObjectName = uco.customObjectName;
        this.objectSourceId = uco.objectSourceId;
        this.enabled = uco.enabled;
        this.objectVersionId = uco.objectVersionId;
        this.customObjectName = uco.customObjectName;
        this.userId = uco.userId;
        this.userConnectionId = uco.userConnectionId;
        this.imageReferenceId = uco.imageReferenceId;
        this.imageLocation = uco.imageLocation;
        this.imageShortName = uco.imageShortName;
    }

}
