/*
 * Wraps one PinCodeModule for the PIN screen: the builder takes the module, build checks that it
 * was set, and inject copies the module's presenter and view into the activity's fields.
 */
package di;

import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity;

import modules.PinCodeModule;

/**
 * Hand-written component for the PIN screen: fills the activity's presenter and view from its
 * module.
 */
public final class DaggerPinCodeComponent {
    private final PinCodeModule module;

    private DaggerPinCodeComponent(PinCodeModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Consults the module each time this runs; the component holds no presenter or view of its
     * own.
     */
    public void inject(PinCodeActivity activity) {
        activity.presenter = module.providePresenter();
        activity.view = module.provideView();
    }

    public static final class Builder {
        private PinCodeModule module;

        private Builder() {
        }

        /**
         * Rejects null right away; calling this twice keeps the last module.
         */
        public Builder pinCodeModule(PinCodeModule module) {
            if (module == null) {
                throw new NullPointerException("pinCodeModule");
            }
            this.module = module;
            return this;
        }

        public DaggerPinCodeComponent build() {
            if (module == null) {
                throw new IllegalStateException(PinCodeModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerPinCodeComponent(module);
        }
    }
}
