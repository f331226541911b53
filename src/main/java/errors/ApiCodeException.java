package errors;

import java.io.IOException;

/**
 * A server answer whose code says the client's session or access is no longer valid (not
 * authorized, token expired, access blocked), as opposed to other failed requests.
 */
public class ApiCodeException extends IOException {
    /** The codes: 401 not authorized, 403 access blocked, 419 token expired. */
    private static final int[] API_ERROR_CODES = {401, 403, 419};

    public ApiCodeException() {
        super("api access error");
    }

    public static boolean isApiErrorCode(int code) {
        for (int apiCode : API_ERROR_CODES) {
            if (apiCode == code) {
                return true;
            }
        }
        return false;
    }
}
