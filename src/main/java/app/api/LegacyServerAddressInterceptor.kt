/*
 * OkHttp interceptor that rewrites the host and port of each request before passing it on. With
 * isDemoMode set, it targets the demo server resources, falling back to the service ones.
 * Otherwise it targets the client_service resources and keeps the request's own port when no
 * client port is configured. getApiUrl builds the HTTPS base URL from the same choice, so
 * isDemoMode should be set before either is used.
 */
package app.api

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Interceptor
import okhttp3.Response

class LegacyServerAddressInterceptor : Interceptor {
    private fun resolveServerAddress(): String {
        val strDemoServerAddress = TaxophoneApplication.Companion.getContext().getString(R.string.demo_server_address)
        @Suppress("MoveVariableDeclarationIntoWhen")
        val serverAddress = when {
            // An empty demo_server_address resource selects service_address instead.
            strDemoServerAddress.isNotEmpty() -> strDemoServerAddress
            else -> {
                val legacyAddress = TaxophoneApplication.Companion.getContext().getString(R.string.service_address)
                legacyAddress
            }
        }
        return serverAddress
    }

    private fun resolveServerPort(): Int {
        try {
            val strDemoServerPort = TaxophoneApplication.Companion.getContext().getString(R.string.demo_server_port)
            @Suppress("MoveVariableDeclarationIntoWhen")
            val serverPort = when {
                strDemoServerPort.isNotEmpty() -> strDemoServerPort.trim().toInt()
                else -> {
                    val legacyPort = TaxophoneApplication.Companion.getContext().getString(R.string.service_port)
                    legacyPort.trim().toInt()
                }
            }
            return serverPort
        } catch (e: NumberFormatException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return 0
    }

    private fun getClientServiceAddress(): String {
        val address = TaxophoneApplication.Companion.getContext().getString(R.string.client_service_address)
        return address
    }

    private fun getClientServicePort(): Int {
        var port = 0
        try {
            val strPort = TaxophoneApplication.Companion.getContext().getString(R.string.client_service_port)
            // A blank or non-numeric client_service_port leaves port at 0, which callers treat as
            // no configured port.
            if (strPort.trim().isNotEmpty()) {
                port = strPort.trim().toInt()
            }
        } catch (e: NumberFormatException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return port
    }

    var isDemoMode = false

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        val tag = request.tag()
        request = if (isDemoMode) {
            val serverAddress = resolveServerAddress()
            val serverPort = resolveServerPort()
            val url = request.url.newBuilder().host(serverAddress).port(serverPort).build()
            // The tag != request test covers tag() returning the request itself, so the rebuilt
            // request never carries the old request as its tag.
            request.newBuilder().tag(if (tag != request) tag else null).url(url).build()
        } else {
            val address = getClientServiceAddress()
            val port = getClientServicePort()
            // For example, a client port of 0 keeps the URL's own port, which is 443 for an https
            // URL with no explicit port.
            val url = request.url.newBuilder().host(address).port(if (port > 0) port else request.url.port).build()
            request.newBuilder().tag(if (tag != request) tag else null).url(url).build()
        }

        return chain.proceed(request)
    }

    fun getApiUrl(): String {
        val version = TaxophoneApplication.Companion.getContext().getString(R.string.api_version)
        val address: String = if (!isDemoMode) {
           getClientServiceAddress()
        } else {
           resolveServerAddress()
        }
        val port = if (!isDemoMode) {
            // Unlike intercept, which falls back to the request's port, the URL here defaults to
            // 443 when no client port is set.
            getClientServicePort().let { if (it > 0) it else 443 }
        } else {
            resolveServerPort()
        }
        return String.format(API_URL_FORMAT, address, port, version)
    }

    companion object {
        /**
         * Arguments are host, port and api_version, giving an https base URL that ends in
         * /taxi_caller_api/<version>/.
         */
        private const val API_URL_FORMAT = "https://%1\$s:%2\$s/taxi_caller_api/%3\$s/"
    }
}
