/*
 * Reset outcomes, each named by a camel-case string value.
 */
package app.model;

public enum ResetResultType {

    RESET_SUCCESS("resetSuccess"),
    SMS_lIMIT("smsLimit");

    public String value;

    private ResetResultType(String value) {
        this.value = value;
    }
}
