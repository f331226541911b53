/*
 * Lets code outside GeocodeApiFactory write its package-private httpClient field.
 */
package app.geocode;

import okhttp3.OkHttpClient;

public abstract class YandexApiInjector {
    public static void setHttpClient(GeocodeApiFactory instance, OkHttpClient.Builder httpClient) {
        instance.httpClient = httpClient;
    }
}
