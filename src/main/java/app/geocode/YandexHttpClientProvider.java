/*
 * Supplies the OkHttp builder for geocoding requests, with retry on connection failure turned on
 * and a connect timeout read from an app integer resource and applied as milliseconds.
 */
package app.geocode;

import okhttp3.OkHttpClient;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.network.BaseHttpClientProvider;

import java.util.concurrent.TimeUnit;

public class YandexHttpClientProvider extends BaseHttpClientProvider {

    @Override
    protected int getConnectTimeout() {
        return TaxophoneApplication.instance()
                .getResources()
                .getInteger(R.integer.yandex_connection_timeout);
    }

    public OkHttpClient.Builder createHttpClient() {
        // Returns the builder without building it, so the caller can add settings before build().
        return new OkHttpClient.Builder().connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS).retryOnConnectionFailure(true);
    }
}
