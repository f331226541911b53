/*
 * Builds a guide component from one module and injects the guide activity. The call order is
 * builder(), guidePresenterModule(...), build(), then inject(activity).
 */
package components;

import com.zenrenix.taxophone.ui.guides.GuidesActivity;

import modules.GuidePresenterModule;

/**
 * Hand-written component for the guide screen: fills the activity's presenter and view from its
 * module.
 */
public final class DaggerGuidesComponent {
    private final GuidePresenterModule module;

    private DaggerGuidesComponent(GuidePresenterModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each call asks the kept module again and assigns both fields, overwriting any presenter and
     * view the activity already had.
     */
    public void inject(GuidesActivity activity) {
        activity.presenter = module.providePresenter();
        activity.view = module.provideView();
    }

    public static final class Builder {
        private GuidePresenterModule module;

        private Builder() {
        }

        public Builder guidePresenterModule(GuidePresenterModule module) {
            // Refused at once, so build() only fails when the setter was skipped altogether.
            if (module == null) {
                throw new NullPointerException("guidePresenterModule");
            }
            this.module = module;
            return this;
        }

        public DaggerGuidesComponent build() {
            if (module == null) {
                throw new IllegalStateException(GuidePresenterModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerGuidesComponent(module);
        }
    }
}
