/*
 * Builds an add-card component from one module and injects the add-card activity: call builder(),
 * addCardModule(...), build(), then inject(activity).
 */
package components;

import com.zenrenix.taxophone.ui.add_card.AddCardActivity;

import modules.AddCardModule;

/**
 * Hand-written component for the add-card screen: fills the activity's presenter and view from its
 * module.
 */
public final class AddCardComponent {
    private final AddCardModule module;

    /**
     * Private, so build() is the only way in, and its check means the module here is never null.
     */
    private AddCardComponent(AddCardModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Calls the module again on every call and overwrites both activity fields.
     */
    public void inject(AddCardActivity activity) {
        activity.presenter = module.providePresenter();
        activity.view = module.provideView();
    }

    public static final class Builder {
        private AddCardModule module;

        private Builder() {
        }

        public Builder addCardModule(AddCardModule module) {
            if (module == null) {
                throw new NullPointerException("addCardModule");
            }
            this.module = module;
            return this;
        }

        public AddCardComponent build() {
            // Reached only when addCardModule() was never called, because that setter already
            // refuses null.
            if (module == null) {
                throw new IllegalStateException(AddCardModule.class.getCanonicalName() + " must be set");
            }
            return new AddCardComponent(module);
        }
    }
}
