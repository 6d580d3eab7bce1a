package com.vallenia.util;

import com.google.gson.annotations.SerializedName;

/**
 * This object represents the format for the data that is
 * needed to upload a message to Vallenia's API back-end.
 *
 */

public class ValleniaUploadMessage {

    public static final String DEFAULT_LISTENER_ID = "100";

    private static final String JSON_REQUEST_ID = "requestId";

    private static final String JSON_REQUEST_TEXT = "requestText";

    @SerializedName("requestId")
    public String requestId;

    @SerializedName("requestText")
    public String text;

    private static final String JSON_LISTENER_ID = "userListenerId";

    @SerializedName("userListenerId")
    public String listenerId;

    private final static String LAT = "currentLocationLatitude";
    private final static String LONG = "currentLocationLongitude";

    @SerializedName(LAT)
    public double latitude;

    @SerializedName(LONG)
    public double longitude;

}
