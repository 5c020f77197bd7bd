/*
 * Login screen layouts numbered 1 to 4; fromValue maps a stored number back to its layout.
 */
package app.model;

public enum LoginUiStyle {

    CUSTOMER_UI(1),
    USERNAME_ONLY_UI(2),
    MIX_THIRD_PART_UI(3),
    MIX_USER_NAME_UI(4);

    public final Integer value;

    LoginUiStyle(Integer value) {
        this.value = value;
    }

    /**
     * Values outside 1 to 4, such as 7, yield CUSTOMER_UI; the switch unboxes its Integer
     * argument, so null throws NullPointerException.
     */
    public static LoginUiStyle fromValue(Integer value) {
        switch (value) {
            case 1:
                return CUSTOMER_UI;
            case 2:
                return USERNAME_ONLY_UI;
            case 3:
                return MIX_THIRD_PART_UI;
            case 4:
                return MIX_USER_NAME_UI;
            default:
                return CUSTOMER_UI;
        }
    }

    public Integer getValue() {
        return value;
    }
}
