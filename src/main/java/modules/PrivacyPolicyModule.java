/*
 * Creates the privacy policy screen's presenter and view from the stored activity, making a new
 * object on each call. Both are returned as interfaces, which hides PrivacyPolicyPresenterImpl and
 * PrivacyPolicyLayout from callers.
 */
package modules;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenter;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl;

import privacy_policy.PrivacyPolicyLayout;
import privacy_policy.PrivacyPolicyView;

/**
 * Provides the privacy policy screen's presenter and view, both bound to the activity.
 */
public class PrivacyPolicyModule {
    private final PrivacyPolicyActivity activity;

    public PrivacyPolicyModule(PrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    public PrivacyPolicyPresenter providePresenter() {
        return new PrivacyPolicyPresenterImpl(activity);
    }

    /**
     * The view is the layout class, created anew on each call.
     */
    public PrivacyPolicyView provideView() {
        return new PrivacyPolicyLayout(activity);
    }
}
