/*
 * Builds an agreement component from one module and injects the agreement activity. The call order
 * is builder(), agreementModule(...), build(), then inject(activity).
 */
package components;

import com.zenrenix.taxophone.ui.agreement.AgreementActivity;

import modules.AgreementModule;

/**
 * Hand-written component for the agreement screen: fills the activity's presenter and view from its
 * module.
 */
public final class AgreementComponent {
    private final AgreementModule module;

    private AgreementComponent(AgreementModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(AgreementActivity activity) {
        // Both fields are assigned from the module on each inject, so calling it again replaces
        // whatever presenter and view the activity held.
        activity.presenter = module.providePresenter();
        activity.view = module.provideView();
    }

    public static final class Builder {
        private AgreementModule module;

        private Builder() {
        }

        public Builder agreementModule(AgreementModule module) {
            // Fails here at once rather than later at build(), so a null module never gets stored.
            if (module == null) {
                throw new NullPointerException("agreementModule");
            }
            this.module = module;
            return this;
        }

        public AgreementComponent build() {
            if (module == null) {
                throw new IllegalStateException(AgreementModule.class.getCanonicalName() + " must be set");
            }
            return new AgreementComponent(module);
        }
    }
}
