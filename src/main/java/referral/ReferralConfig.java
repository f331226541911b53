package referral;

import android.text.TextUtils;

/**
 * The referral code the app should try to activate for the client: the one of the referral link
 * it was opened with.
 */
public class ReferralConfig {
    private final String code;

    public ReferralConfig(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** There is a code to activate. */
    public boolean isEnabled() {
        return !TextUtils.isEmpty(code);
    }
}
