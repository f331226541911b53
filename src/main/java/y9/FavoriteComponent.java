/*
 * Creates, through its Builder, an injector over one FavoriteModule whose inject passes the
 * module's presenter and view to FavoriteActivityBinder's static setters for the activity. build
 * needs the module to be set, and each inject call asks the module's provide methods again.
 */
package y9;

import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;

import aa.FavoriteModule;
import favorite.FavoriteActivityBinder;

/**
 * Hand-written component for the favourite addresses screen: fills the activity's presenter and
 * view from its module.
 */
public final class FavoriteComponent {
    private final FavoriteModule module;

    private FavoriteComponent(FavoriteModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(FavoriteActivity activity) {
        FavoriteActivityBinder.setFavoritePresenter(activity, module.providePresenter());
        FavoriteActivityBinder.setFavoriteView(activity, module.provideView());
    }

    public static final class Builder {
        private FavoriteModule module;

        private Builder() {
        }

        public Builder injectModule(FavoriteModule module) {
            // A null module fails at once, with the message favoriteModule.
            if (module == null) {
                throw new NullPointerException("favoriteModule");
            }
            this.module = module;
            return this;
        }

        public FavoriteComponent build() {
            // Calling build before the module is set fails, with the module's class name in the
            // message.
            if (module == null) {
                throw new IllegalStateException(FavoriteModule.class.getCanonicalName() + " must be set");
            }
            return new FavoriteComponent(module);
        }
    }
}
