/*
 * Message severity levels, each with a lowercase string name.
 */
package app.model;

public enum MessageLevel {

    SUCCESS("success"),
    ERROR("error"),
    WARNING("warning");

    public String value;

    private MessageLevel(String value) {
        this.value = value;
    }
}
