/*
 * Wraps one CurrentOrdersModule and, on inject, sets the activity's presenter and view fields from
 * that module's providers. The builder must be given a non-null module before build, or build
 * fails.
 */
package di;

import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

import modules.CurrentOrdersModule;

/**
 * Hand-written component for the current orders screen: fills the activity's presenter and view
 * from its module.
 */
public final class CurrentOrdersInjector {
    private final CurrentOrdersModule module;

    private CurrentOrdersInjector(CurrentOrdersModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Calls both providers again on each inject and keeps nothing itself, so the activity gets
     * whatever the module returns at that moment.
     */
    public void inject(CurrentOrdersActivity activity) {
        activity.presenter = module.providePresenter();
        activity.view = module.provideView();
    }

    public static final class Builder {
        private CurrentOrdersModule module;

        private Builder() {
        }

        public Builder currentOrdersModule(CurrentOrdersModule module) {
            if (module == null) {
                throw new NullPointerException("currentOrdersModule");
            }
            this.module = module;
            return this;
        }

        /**
         * Fails here when the module setter was never called.
         */
        public CurrentOrdersInjector build() {
            if (module == null) {
                throw new IllegalStateException(CurrentOrdersModule.class.getCanonicalName() + " must be set");
            }
            return new CurrentOrdersInjector(module);
        }
    }
}
