package app.modules;

import app.network.BaseHttpClientProvider;
import okhttp3.OkHttpClient;

/**
 * Provides the HTTP client of the Yandex geocoder from the provider it is given.
 */
public class YandexApiModule {

    private final BaseHttpClientProvider httpClientProvider;

    public YandexApiModule(BaseHttpClientProvider httpClientProvider) {
        this.httpClientProvider = httpClientProvider;
    }

    public OkHttpClient.Builder provideHttpClient() {
        return httpClientProvider.createHttpClient();
    }
}
