/*
 * Wraps one PrivacyPolicyModule and, on inject, passes the activity and the module's provided
 * objects to PrivacyPolicyBinder instead of assigning fields directly. The builder requires a
 * non-null module before build.
 */
package di;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

import modules.PrivacyPolicyModule;
import privacy_policy.PrivacyPolicyBinder;

/**
 * Hand-written component for the privacy policy screen: fills the activity's presenter and view
 * from its module.
 */
public final class DaggerPrivacyPolicyComponent {
    private final PrivacyPolicyModule module;

    private DaggerPrivacyPolicyComponent(PrivacyPolicyModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(PrivacyPolicyActivity activity) {
        // Each inject calls the module's providers again and hands their results straight to the
        // binder; nothing is kept here.
        PrivacyPolicyBinder.injectModel(activity, module.providePresenter());
        PrivacyPolicyBinder.injectPresenter(activity, module.provideView());
    }

    public static final class Builder {
        private PrivacyPolicyModule module;

        private Builder() {
        }

        public Builder privacyPolicyModule(PrivacyPolicyModule module) {
            if (module == null) {
                throw new NullPointerException("privacyPolicyModule");
            }
            this.module = module;
            return this;
        }

        /**
         * A module that was never set ends here with an exception naming the module class.
         */
        public DaggerPrivacyPolicyComponent build() {
            if (module == null) {
                throw new IllegalStateException(PrivacyPolicyModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerPrivacyPolicyComponent(module);
        }
    }
}
