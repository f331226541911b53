/*
 * Creates, through its Builder, an injector over one FamilyModule whose inject passes the module's
 * presenter and view to FamilyActivityInjector's static setters for the activity. build needs the
 * module to be set, and each inject call asks the provide methods again.
 */
package y9;

import com.zenrenix.taxophone.ui.family.FamilyActivity;

import aa.FamilyModule;
import app.family.FamilyActivityInjector;

/**
 * Hand-written component for the family screen: fills the activity's presenter and view from its
 * module.
 */
public final class FamilyComponent {
    private final FamilyModule module;

    private FamilyComponent(FamilyModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(FamilyActivity activity) {
        FamilyActivityInjector.injectFamilyPresenter(activity, module.providePresenter());
        // The view that provideView returns is set through injectFamilyRouter.
        FamilyActivityInjector.injectFamilyRouter(activity, module.provideView());
    }

    public static final class Builder {
        private FamilyModule module;

        private Builder() {
        }

        public Builder injectModule(FamilyModule module) {
            // A null module fails at once, with the message familyModule.
            if (module == null) {
                throw new NullPointerException("familyModule");
            }
            this.module = module;
            return this;
        }

        public FamilyComponent build() {
            // Calling build before the module is set fails, with the module's class name in the
            // message.
            if (module == null) {
                throw new IllegalStateException(FamilyModule.class.getCanonicalName() + " must be set");
            }
            return new FamilyComponent(module);
        }
    }
}
