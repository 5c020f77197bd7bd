package app.util;

import app.diagnosis.Logger;

/**
 * Logs data that could not be handled.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    /**
     * Logs the exception's message followed by the data that could not be handled.
     */
    public static void logException(Throwable e, String data) {
        // A null message is logged as the text "null"; a null e throws here.
        Logger.error(e.getMessage() + " " + data);
    }
}
