package logging;

import android.util.Log;

import java.util.List;

/**
 * The app's log. Messages are written to the device log under the simple name of the class they
 * come from, optionally with a topic ("MARKERS_ANIM", "Initial_load", ...). Errors and caught
 * exceptions are written at error level; exceptions are also reported to crash reporting.
 */
public class ErrorLogger {
    private static final String TAG = "Taxophone";
    private static final ErrorLogger INSTANCE = new ErrorLogger();

    private ErrorLogger() {
    }

    public static ErrorLogger getInstance() {
        return INSTANCE;
    }

    /** Logs a caught exception and reports it as non-fatal. */
    public void log(Throwable error) {
        if (error == null) {
            return;
        }
        Log.e(TAG, String.valueOf(error.getMessage()), error);
        ErrorReporter.getInstance().report(error);
    }

    public void log(Class<?> source, String message) {
        Log.d(tagOf(source), String.valueOf(message));
    }

    public void log(Class<?> source, String topic, String message) {
        Log.d(tagOf(source), topic + ": " + message);
    }

    public void logError(Class<?> source, String message) {
        Log.e(tagOf(source), String.valueOf(message));
    }

    public void logError(Class<?> source, String topic, String message) {
        Log.e(tagOf(source), topic + ": " + message);
    }

    /** One line per element, numbered from 0, for logging lists. */
    public String formatList(List<?> list) {
        if (list == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            builder.append('\n').append(i).append(": ").append(list.get(i));
        }
        return builder.toString();
    }

    private static String tagOf(Class<?> source) {
        return source != null ? source.getSimpleName() : TAG;
    }
}
