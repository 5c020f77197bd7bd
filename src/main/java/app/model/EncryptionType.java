package app.model;

/**
 * Enumeration of all supported encryption types.
 */
public enum  EncryptionType {

    SHA256("sha256"),
    PLAIN("plain");

    /**
     * Lower-case name of the encryption scheme; PLAIN carries "plain".
     */
    public String value;

    EncryptionType(String typeName) {
        value = typeName;
    }

    public String getValue() {
        return value;
    }
}
