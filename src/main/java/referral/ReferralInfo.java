package referral;

import android.text.TextUtils;

/**
 * The referral link the app was opened with: its code and when it was opened (ms since the epoch).
 */
public class ReferralInfo {
    private final String code;
    private final long time;

    public ReferralInfo(String code, long time) {
        this.code = code;
        this.time = time;
    }

    public String getCode() {
        return code;
    }

    /** A link with a code whose opening time is known. */
    public boolean isValid() {
        return !TextUtils.isEmpty(code) && time > 0L;
    }
}
