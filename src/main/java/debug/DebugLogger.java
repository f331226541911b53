package debug;

import android.util.Log;

import retrofit2.Response;

/**
 * Writes the details of a server exchange to the device log under the tag "TaxophoneDebug": the
 * request, the HTTP status and the answer, or the failure. Used where a check of the server is
 * to be reported.
 */
public final class DebugLogger {
    private static final String TAG = "TaxophoneDebug";
    private static final DebugLogger INSTANCE = new DebugLogger();

    private DebugLogger() {
    }

    public static DebugLogger getInstance() {
        return INSTANCE;
    }

    public void logResponse(Response<?> response) {
        if (response == null) {
            Log.d(TAG, "no response");
            return;
        }
        final okhttp3.Response raw = response.raw();
        Log.d(TAG, raw.request().method() + " " + raw.request().url() + " -> " + response.code()
                + " " + response.message() + (response.isSuccessful() ? ": " + response.body() : ""));
    }

    public void logError(Throwable error) {
        Log.d(TAG, "request failed: " + error, error);
    }
}
