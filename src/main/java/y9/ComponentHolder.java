/*
 * Creates, through its Builder, an injector over one ActivityModule whose inject writes the
 * module's presenter and view into the orders history activity's fields. build needs the module to
 * be set, and each inject call asks the provide methods again.
 */
package y9;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

import aa.ActivityModule;

/**
 * Hand-written component for the orders history screen: fills the activity's presenter and view
 * from its module.
 */
public final class ComponentHolder {
    private final ActivityModule module;

    private ComponentHolder(ActivityModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(OrdersHistoryActivity activity) {
        activity.presenter = module.providePresenter();
        activity.view = module.provideView();
    }

    public static final class Builder {
        private ActivityModule module;

        private Builder() {
        }

        public Builder activityModule(ActivityModule module) {
            // A null module fails at once, with the setter's name as the message.
            if (module == null) {
                throw new NullPointerException("activityModule");
            }
            this.module = module;
            return this;
        }

        public ComponentHolder build() {
            // Calling build before the module is set fails, with the module's class name in the
            // message.
            if (module == null) {
                throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
            }
            return new ComponentHolder(module);
        }
    }
}
