package app.util;

import android.widget.TextView;

import app.diagnosis.Logger;

/**
 * Small string helpers shared by the logging call sites.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newBuilder(String text) {
        return builder(text);
    }

    public static StringBuilder startBuilder(String text) {
        return builder(text);
    }

    public static StringBuilder startMessage(String text) {
        return builder(text);
    }

    /**
     * Logs the exception's message followed by the data that could not be handled.
     */
    public static void logException(Throwable e, StringBuilder sb, String data) {
        Logger.error(sb.append(e.getMessage()).append(' ').append(data).toString());
    }

    public static void logDetail(Throwable e, StringBuilder sb, String data) {
        logException(e, sb, data);
    }

    public static String join(String a, String b) {
        return a + b;
    }

    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    public static String pad(String prefix, int n) {
        return prefix + n;
    }

    /**
     * The text of an input field, untrimmed: the fields hold passwords too.
     */
    public static String getText(TextView view) {
        return view.getText().toString();
    }

    public static String getInputText(TextView view) {
        return getText(view);
    }
}
