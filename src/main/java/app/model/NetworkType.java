package app.model;

/**
 * Enumeration of all supported network types.
 */
public enum  NetworkType {

    WIFI("wifi"),
    MOBILE("mobile"),
    UNKNOWN("unknown"),
    NONE("none");

    /**
     * Lower-case name of the network type, e.g. WIFI carries "wifi".
     */
    public String value;

    NetworkType(String typeName) {
        value = typeName;
    }
}
