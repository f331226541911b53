/*
 * Builds an injector that copies a module's HTTP client builder into a geocode API factory. The
 * module must be given to the builder before build(), which otherwise throws
 * IllegalStateException; after that, inject can be called on any number of factories.
 */
package app.components;

import app.geocode.GeocodeApiFactory;
import app.geocode.YandexApiInjector;
import app.modules.YandexApiModule;

/**
 * Puts together what the geocoder client needs: given the Yandex module, it hands the module's
 * HTTP client to the factory it injects.
 */
public final class DaggerComponentBuilder {

    private final YandexApiModule yandexApiModule;

    private DaggerComponentBuilder(YandexApiModule yandexApiModule) {
        this.yandexApiModule = yandexApiModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(GeocodeApiFactory factory) {
        // The module is asked again on every call, so each factory gets whatever provideHttpClient
        // returns at that moment.
        YandexApiInjector.setHttpClient(factory, yandexApiModule.provideHttpClient());
    }

    public static final class Builder {

        private YandexApiModule yandexApiModule;

        private Builder() {
        }

        public Builder yandexApiModule(YandexApiModule module) {
            this.yandexApiModule = module;
            return this;
        }

        public DaggerComponentBuilder build() {
            // Without this check, a missing module would only show up later as a
            // NullPointerException inside inject.
            if (yandexApiModule == null) {
                throw new IllegalStateException("yandexApiModule must be set");
            }
            return new DaggerComponentBuilder(yandexApiModule);
        }
    }
}
