package app.geocode;

import cj.z_2;

public abstract class YandexApiInjector {
    /**
     * Writes the package-private field directly, which is why this class shares the factory's
     * package.
     */
    public static void setHttpClient(GeocodeApiFactory instance, z_2.a_2 httpClient) {
        instance.httpClient = httpClient;
    }
}
