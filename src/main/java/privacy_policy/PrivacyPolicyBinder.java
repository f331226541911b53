/*
 * Static helpers that assign dependencies straight into the privacy policy activity's fields:
 * injectModel sets its presenter, and injectPresenter sets its view.
 */
package privacy_policy;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenter;

public abstract class PrivacyPolicyBinder {

    public static void injectModel(PrivacyPolicyActivity activity, PrivacyPolicyPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void injectPresenter(PrivacyPolicyActivity activity, PrivacyPolicyView view) {
        activity.view = view;
    }
}
