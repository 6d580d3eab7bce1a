/*
 * Holds one connection record that Realm stores, filled from a JSON object by a fixed set of keys.
 * The no-arg constructor sets every int field to -1 and every string to "", and the JSON
 * constructor runs it first, then copies keys in order until one fails. The authentication URL
 * arrives separately, from a response string passed to initializeAuthenticationUrlFromJson. All
 * reads and writes go through the realmGet$/realmSet$ accessors, which map one-to-one onto the
 * fields, and the display helpers and toString read through them too.
 */
package com.vallenia.models;

import com.vallenia.util.ValleniaLog;

import io.realm.ConnectionRealmProxyInterface;
import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends RealmObject implements ConnectionRealmProxyInterface {
    public int id;
    private String name;
    /**
     * displayName is read from the connectionDisplayName key rather than a key named after the
     * field, and it feeds getUppercaseDisplayName and toString.
     */
    public String displayName, verbose;
    /**
     * Distinct from isEnabled below: only realmSet$enabled writes it, and toString reports
     * isEnabled rather than this field.
     */
    public boolean enabled;
    /**
     * JSON keys, listed in the same order initializeFromJson parses them; URL is read only from
     * the authentication response string.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DISPLAY_NAME = "connectionDisplayName";
    private static final String VERBOSE = "verbose";
    private static final String CATEGORY_TYPE_ID = "categoryTypeId";
    private static final String IMAGE_REFERENCE_ID = "imageReferenceId";
    private static final String IMAGE_LOCATION = "imageLocation";
    private static final String IMAGE_SHORT_NAME = "imageShortName";
    private static final String COMPANY_IMAGE_REFERENCE_ID = "companyImageReferenceId";
    private static final String COMPANY_IMAGE_SHORT_NAME = "companyImageShortName";
    private static final String CATEGORY_TYPE_NAME = "categoryTypeName";
    private static final String CATEGORY_TYPE_DISPLAY_NAME = "categoryTypeDisplayName";
    private static final String URL = "url";

    private int categoryTypeId, imageReferenceId;
    public String imageLocation;
    private String imageShortName, companyImageReferenceId, companyImageShortName, categoryTypeName;
    public String categoryTypeDisplayName;
    /**
     * Not among the keys initializeFromJson reads; it stays "" until
     * initializeAuthenticationUrlFromJson parses a url value.
     */
    private String authenticationUrl;
    /**
     * Starts at the Java default false, and this is the flag that toString prints.
     */
    private boolean isEnabled;

    /**
     * Gives every string a non-null start, so a partly parsed object shows "" rather than null,
     * and the uppercase helpers then return "" instead of UNKNOWN.
     */
    public Connection() {
        realmSet$id(-1);
        realmSet$name("");
        realmSet$displayName("");
        realmSet$verbose("");
        realmSet$categoryTypeId(-1);
        realmSet$imageReferenceId(-1);
        realmSet$imageLocation("");
        realmSet$imageShortName("");
        realmSet$companyImageReferenceId("");
        realmSet$companyImageShortName("");
        realmSet$categoryTypeName("");
        realmSet$categoryTypeDisplayName("");
        realmSet$authenticationUrl("");
    }

    /**
     * Starts from the defaults set by this(), so any key after a failing one keeps its default
     * value.
     */
    public Connection(JSONObject jsonObj) {
        this();
        initializeFromJson(jsonObj);
    }

    /**
     * Reads the keys one after another inside a single try, so the first missing or mistyped key
     * ends the parse. For example, if imageLocation is absent, id through imageReferenceId hold
     * parsed values, while imageLocation and every later field keep "" from the constructor.
     */
    private void initializeFromJson(JSONObject jsonConn) {
        try {
            realmSet$id(jsonConn.getInt(ID));
            realmSet$name(jsonConn.getString(NAME));
            realmSet$displayName(jsonConn.getString(DISPLAY_NAME));
            realmSet$verbose(jsonConn.getString(VERBOSE));
            realmSet$categoryTypeId(jsonConn.getInt(CATEGORY_TYPE_ID));
            realmSet$imageReferenceId(jsonConn.getInt(IMAGE_REFERENCE_ID));
            realmSet$imageLocation(jsonConn.getString(IMAGE_LOCATION));
            realmSet$imageShortName(jsonConn.getString(IMAGE_SHORT_NAME));
            realmSet$companyImageReferenceId(jsonConn.getString(COMPANY_IMAGE_REFERENCE_ID));
            realmSet$companyImageShortName(jsonConn.getString(COMPANY_IMAGE_SHORT_NAME));
            realmSet$categoryTypeName(jsonConn.getString(CATEGORY_TYPE_NAME));
            realmSet$categoryTypeDisplayName(jsonConn.getString(CATEGORY_TYPE_DISPLAY_NAME));
        } catch (JSONException e) {
            // no recourse here; fields parsed so far are kept, and isEnabled stays false
            return;
        }
        // Runs only after a full parse, so a broken connection is not marked enabled. The
        // separate enabled field is never set here.
        realmSet$isEnabled(true);
    }

    /**
     * Parses a separate response body whose url key holds the address; on bad JSON or a missing
     * key it logs and leaves the previous value, which is "" after construction.
     */
    public void initializeAuthenticationUrlFromJson(String authUrlJsonResponse) {
        try {
            JSONObject jsonObject = new JSONObject(authUrlJsonResponse);
            realmSet$authenticationUrl(jsonObject.getString(URL));
        } catch(JSONException jsonExcept) {
            ValleniaLog.e("Error attempting to decode JSON:", jsonExcept);
            // The brackets make an empty response visible in the log as "Received: []".
            ValleniaLog.e("Received: [" + authUrlJsonResponse + "]");
        }
    }

    /**
     * Falls back to UNKNOWN only when the name is null; an empty name, the constructor default,
     * yields an empty string.
     */
    public String getUppercaseDisplayName() {
        return realmGet$displayName() != null ? realmGet$displayName().toUpperCase() : "UNKNOWN";
    }

    /**
     * Same rule as getUppercaseDisplayName, applied to the category display name.
     */
    public String getUppercaseCategoryDisplayName() {
        return realmGet$categoryTypeDisplayName() != null ? realmGet$categoryTypeDisplayName().toUpperCase() : "UNKNOWN";
    }

    @Override
    public String toString() {
        // Prints a subset of fields for logging; a fresh object gives "Connection: id[-1]
        // connectionDisplayName[] imageShortName[] categoryTypeDisplayName[] isEnabled[false]".
        StringBuilder outString = new StringBuilder();
        outString.append("Connection: ");
        outString.append("id["); outString.append(realmGet$id()); outString.append("] ");
        outString.append("connectionDisplayName["); outString.append(realmGet$displayName()); outString.append("] ");
        outString.append("imageShortName["); outString.append(realmGet$imageShortName()); outString.append("] ");
        outString.append("categoryTypeDisplayName["); outString.append(realmGet$categoryTypeDisplayName()); outString.append("] ");
        outString.append("isEnabled["); outString.append(realmGet$isEnabled()); outString.append("]");
        return outString.toString();
    }

    /**
     * Accessors for the Realm proxy interface: each pair reads or writes exactly the field of the
     * same name with no checks, so values set through them skip the defaults and JSON rules above.
     */
    @Override
    public String realmGet$authenticationUrl() {
        return authenticationUrl;
    }

    @Override
    public String realmGet$categoryTypeDisplayName() {
        return categoryTypeDisplayName;
    }

    @Override
    public int realmGet$categoryTypeId() {
        return categoryTypeId;
    }

    @Override
    public String realmGet$categoryTypeName() {
        return categoryTypeName;
    }

    @Override
    public String realmGet$companyImageReferenceId() {
        return companyImageReferenceId;
    }

    @Override
    public String realmGet$companyImageShortName() {
        return companyImageShortName;
    }

    @Override
    public String realmGet$displayName() {
        return displayName;
    }

    @Override
    public boolean realmGet$enabled() {
        return enabled;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$imageLocation() {
        return imageLocation;
    }

    @Override
    public int realmGet$imageReferenceId() {
        return imageReferenceId;
    }

    @Override
    public String realmGet$imageShortName() {
        return imageShortName;
    }

    /**
     * Returns the flag that a complete JSON parse sets, not the separate enabled field.
     */
    @Override
    public boolean realmGet$isEnabled() {
        return isEnabled;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$verbose() {
        return verbose;
    }

    @Override
    public void realmSet$authenticationUrl(String authenticationUrl) {
        this.authenticationUrl = authenticationUrl;
    }

    @Override
    public void realmSet$categoryTypeDisplayName(String categoryTypeDisplayName) {
        this.categoryTypeDisplayName = categoryTypeDisplayName;
    }

    @Override
    public void realmSet$categoryTypeId(int categoryTypeId) {
        this.categoryTypeId = categoryTypeId;
    }

    @Override
    public void realmSet$categoryTypeName(String categoryTypeName) {
        this.categoryTypeName = categoryTypeName;
    }

    @Override
    public void realmSet$companyImageReferenceId(String companyImageReferenceId) {
        this.companyImageReferenceId = companyImageReferenceId;
    }

    @Override
    public void realmSet$companyImageShortName(String companyImageShortName) {
        this.companyImageShortName = companyImageShortName;
    }

    @Override
    public void realmSet$displayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void realmSet$enabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$imageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }

    @Override
    public void realmSet$imageReferenceId(int imageReferenceId) {
        this.imageReferenceId = imageReferenceId;
    }

    @Override
    public void realmSet$imageShortName(String imageShortName) {
        this.imageShortName = imageShortName;
    }

    @Override
    public void realmSet$isEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$verbose(String verbose) {
        this.verbose = verbose;
    }
}
