/*
 * Builds a Retrofit service for the geocoding API on demand. The constructor runs dependency
 * injection with a module built around YandexHttpClientProvider, and the httpClient field is
 * package-private so YandexApiInjector can set it. getHttpClient then combines that builder, a
 * base URL from app string resources and a Gson converter.
 */
package app.geocode;

import app.modules.YandexApiModule;

import okhttp3.OkHttpClient;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.yandex.YandexApiService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.components.DaggerComponentBuilder;

public class GeocodeApiFactory {

    /**
     * Stays null until injection sets it, and getHttpClient returns null while it is null.
     */
    OkHttpClient.Builder httpClient;

    public GeocodeApiFactory() {
        injectDependencies();
    }

    private String getGeocodeUrl() {
        return TaxophoneApplication.instance().getString(R.string.geocode_maps_yandex_url);
    }

    private void injectDependencies() {
        DaggerComponentBuilder.builder()
                .yandexApiModule(new YandexApiModule(new YandexHttpClientProvider()))
                .build()
                .inject(this);
    }

    public YandexApiService getHttpClient() {
        if (httpClient != null) {
            // A new Retrofit instance, a new OkHttpClient from build() and a new service proxy are
            // made on every call, with none of them reused.
            return new Retrofit.Builder()
                    .baseUrl(getGeocodeUrl())
                    .client(httpClient.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(YandexApiService.class);
        }
        return null;
    }
}
