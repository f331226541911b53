/*
 * Creates, through its Builder, an injector over one BalanceDetailModule whose inject writes the
 * module's presenter and view into the activity's fields. build needs the module to be set, and
 * each inject call asks the module's provide methods again.
 */
package y9;

import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

import aa.BalanceDetailModule;

/**
 * Hand-written component for the balance detail screen: fills the activity's presenter and view
 * from its module.
 */
public final class BalanceDetailInjector {
    private final BalanceDetailModule module;

    private BalanceDetailInjector(BalanceDetailModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(BalanceDetailActivity activity) {
        activity.presenter = module.providePresenter();
        activity.view = module.provideView();
    }

    public static final class Builder {
        private BalanceDetailModule module;

        private Builder() {
        }

        public Builder balanceDetailModule(BalanceDetailModule module) {
            // A null module fails at once, with the setter's name as the message.
            if (module == null) {
                throw new NullPointerException("balanceDetailModule");
            }
            this.module = module;
            return this;
        }

        public BalanceDetailInjector build() {
            // Calling build before the module is set fails, with the module's class name in the
            // message.
            if (module == null) {
                throw new IllegalStateException(BalanceDetailModule.class.getCanonicalName() + " must be set");
            }
            return new BalanceDetailInjector(module);
        }
    }
}
