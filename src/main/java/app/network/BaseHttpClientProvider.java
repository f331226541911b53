package app.network;

import okhttp3.OkHttpClient;

/**
 * Makes the HTTP client of one outside service, with the connect timeout the service's subclass
 * gives.
 */
public abstract class BaseHttpClientProvider {

    /** The connect timeout in milliseconds. */
    protected abstract int getConnectTimeout();

    public abstract OkHttpClient.Builder createHttpClient();
}
