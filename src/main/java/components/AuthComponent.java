/*
 * Builds a sign-in component from one module and injects the sign-in activity in this order:
 * builder(), authModule(...), build(), inject(activity).
 */
package components;

import com.zenrenix.taxophone.ui.auth.AuthActivity;

import modules.AuthModule;

/**
 * Hand-written component for the sign-in screen: fills the activity's presenter and view from its
 * module.
 */
public final class AuthComponent {
    private final AuthModule module;

    private AuthComponent(AuthModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The component keeps the module, so each inject asks it again for both objects.
     */
    public void inject(AuthActivity activity) {
        activity.presenter = module.providePresenter();
        activity.view = module.provideView();
    }

    public static final class Builder {
        private AuthModule module;

        private Builder() {
        }

        public Builder authModule(AuthModule module) {
            if (module == null) {
                throw new NullPointerException("authModule");
            }
            this.module = module;
            return this;
        }

        public AuthComponent build() {
            // Reached only when authModule() was never called, because that setter throws on null.
            if (module == null) {
                throw new IllegalStateException(AuthModule.class.getCanonicalName() + " must be set");
            }
            return new AuthComponent(module);
        }
    }
}
