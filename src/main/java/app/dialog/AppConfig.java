package app.dialog;

/**
 * Build flags of the brand the app is built for.
 */
public class AppConfig {
    /** The Appex variant: AppexMainActivity instead of MainActivity. */
    public static boolean isAppex = false;
    /** Server texts in English whatever the device's locale. */
    public static boolean forceEnglish = false;
    /** US date format in the log. */
    public static boolean isUs = false;
    /** The standard brand, as opposed to a customer's own one. */
    public static boolean isStandardBrand = true;
}
