/*
 * Accessor contract for a connection record, with a realmGet$ and realmSet$ pair per field
 * covering names, an authentication URL, image reference, short name and location, category type
 * id and names, and company image details.
 */
package io.realm;

public interface ConnectionRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public boolean realmGet$enabled();
    public void realmSet$enabled(boolean value);
    public String realmGet$displayName();
    public void realmSet$displayName(String value);
    public String realmGet$authenticationUrl();
    public void realmSet$authenticationUrl(String value);
    public int realmGet$imageReferenceId();
    public void realmSet$imageReferenceId(int value);
    public String realmGet$imageShortName();
    public void realmSet$imageShortName(String value);
    public String realmGet$imageLocation();
    public void realmSet$imageLocation(String value);
    public String realmGet$verbose();
    public void realmSet$verbose(String value);
    public int realmGet$categoryTypeId();
    public void realmSet$categoryTypeId(int value);
    public String realmGet$categoryTypeName();
    public void realmSet$categoryTypeName(String value);
    public String realmGet$categoryTypeDisplayName();
    public void realmSet$categoryTypeDisplayName(String value);
    /**
     * companyImageReferenceId is a String, unlike the int imageReferenceId above.
     */
    public String realmGet$companyImageReferenceId();
    public void realmSet$companyImageReferenceId(String value);
    public String realmGet$companyImageShortName();
    public void realmSet$companyImageShortName(String value);
    /**
     * isEnabled is a separate boolean field from enabled, each with its own pair.
     */
    public boolean realmGet$isEnabled();
    public void realmSet$isEnabled(boolean value);
}
