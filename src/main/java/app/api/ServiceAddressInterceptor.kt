/*
 * OkHttp interceptor that picks a target host and port for each request by checking cases in a
 * fixed order. Demo mode, or an address lookup while the address server is enabled, goes to the
 * base class's parsed AddressSearch setting. Next, a custom-server setup sends everything to the
 * client or demo resources. Next, a path in the lazily built address list goes to the split
 * AddressSearch setting. Anything else passes through unchanged. The custom-server flag is
 * computed once per instance, on first use. getApiUrl builds the base HTTPS URL separately from
 * the interceptor's state.
 */
package app.api

import search.AddressSearch
import android.net.Uri
import city.CityRepository
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper
import okhttp3.Interceptor
import okhttp3.Response
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ServiceAddressInterceptor : BaseServerAddressInterceptor() {

    @get:JvmName("lazyAddressRequestPaths")
    private val addressRequestPaths: List<String> by lazy {
        ArrayList<String>().apply {
            add(TaxophoneApiParamsKeeper.getAddressesInRadiusRequest())
            add(TaxophoneApiParamsKeeper.getAddressesLikeRequest())
        }
    }

    private val customServerFlag: Boolean by lazy {
        val tm = TaxophoneApplication.Companion
        val appContext = tm.getContext()
        val clientHost = appContext.getString(R.string.client_service_address)
        val serviceHost = appContext.getString(R.string.service_address)
        // && binds tighter than ||, so this is true in demo mode, or when client_service_address
        // is non-empty and differs from service_address. The result is cached, so later demo-mode
        // changes do not alter it.
        CityRepository.getInstance().isDemoMode() || clientHost != serviceHost && clientHost.isNotEmpty()
    }

    private fun resolveDemoAddress(): String {
        val tm = TaxophoneApplication.Companion
        val appContext = tm.getContext()
        val strDemoServerAddress = appContext.getString(R.string.demo_server_address)
        @Suppress("MoveVariableDeclarationIntoWhen")
        val serverAddress = when {
            strDemoServerAddress.isNotEmpty() -> strDemoServerAddress
            else -> {
                val legacyAddress = appContext.getString(R.string.service_address)
                legacyAddress
            }
        }
        return serverAddress
    }

    private fun resolveClientAddress(): String {
        @Suppress("MoveVariableDeclarationIntoWhen")
        val clientAddress = when {
            isCustomServer() -> {
                @Suppress("LiftReturnOrAssignment")
                if (CityRepository.getInstance().isDemoMode()) {
                    resolveDemoAddress()
                } else {
                    val tm = TaxophoneApplication.Companion
                    val appContext = tm.getContext()
                    val serverAddress = appContext.getString(R.string.client_service_address)
                    serverAddress
                }
            }
            else -> {
                val tm = TaxophoneApplication.Companion
                val appContext = tm.getContext()
                val serviceHost = appContext.getString(R.string.service_address)
                serviceHost
            }
        }
        return clientAddress
    }

    private fun resolveClientPort(): Int {
        @Suppress("MoveVariableDeclarationIntoWhen")
        val clientPort = when {
            isCustomServer() -> {
                @Suppress("LiftReturnOrAssignment")
                if (CityRepository.getInstance().isDemoMode()) {
                    val tm = TaxophoneApplication.Companion
                    val appContext = tm.getContext()
                    val strDemoServerPort = appContext.getString(R.string.demo_server_port)
                    @Suppress("MoveVariableDeclarationIntoWhen")
                    val serverPort = when {
                        // Port resources here are parsed with toInt and no catch, so a non-numeric
                        // value throws NumberFormatException out of intercept.
                        strDemoServerPort.isNotEmpty() -> strDemoServerPort.trim().toInt()
                        else -> {
                            val legacyPort = appContext.getString(R.string.service_port)
                            legacyPort.trim().toInt()
                        }
                    }
                    serverPort
                } else {
                    val tm = TaxophoneApplication.Companion
                    val appContext = tm.getContext()
                    val strPort = appContext.getString(R.string.client_service_port)
                    val port = strPort.trim().toInt()
                    port
                }
            }
            else -> {
                val tm = TaxophoneApplication.Companion
                val appContext = tm.getContext()
                val strPort = appContext.getString(R.string.service_port)
                val port = strPort.trim().toInt()
                port
            }
        }
        return clientPort
    }

    private fun resolveCustomAddress(): String {
        // This is reached only after matchesRequestPath, which needs the address server enabled;
        // the !! requires the setting to be non-null then.
        val addresses = AddressSearch.getInstance().getAddressServer()!!

        // For example, abc:8080 splits into abc and 8080. A value with no colon gives one part and
        // falls back to the client host. With more than one colon, only the first two parts are
        // used.
        val parts = addresses.split(":".toRegex()).toTypedArray()
        @Suppress("MoveVariableDeclarationIntoWhen")
        val address = when (parts.size) {
            1 -> {
                val clientAddress = resolveClientAddress()
                clientAddress
            }
            else -> parts[0].trim()
        }
        return address
    }

    private fun resolveCustomPort(): Int {
        val addresses = AddressSearch.getInstance().getAddressServer()!!
        val parts = addresses.split(":".toRegex()).toTypedArray()
        @Suppress("MoveVariableDeclarationIntoWhen")
        val port = when (parts.size) {
            1 -> {
                val clientPort = resolveClientPort()
                clientPort
            }
            else -> {
                @Suppress("LiftReturnOrAssignment")
                if (parts[1].trim().isNotEmpty()) {
                    parts[1].trim().toInt()
                } else {
                    443
                }
            }
        }
        return port
    }

    private fun getAddressRequestPaths(): List<String> {
        return addressRequestPaths
    }

    /**
     * Returns an empty string for a null or empty list, so such a request is compared as an empty
     * path.
     */
    private fun getLastElement(list: List<String>?): String {
        if (list == null || list.isEmpty()) {
            return ""
        }
        return list[list.size - 1]
    }

    private fun isCustomServer(): Boolean {
        return customServerFlag
    }

    /**
     * Any parse failure is handed to recordException and treated as no path, so the request is not an
     * address request.
     */
    private fun getRequestPath(chain: Interceptor.Chain): String? {
        return try {
            val uri = Uri.parse(chain.request().url.toString())
            // Android's lastPathSegment gives the final non-empty segment, or null when the URL
            // has no path.
            uri?.lastPathSegment
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }

    /**
     * Compares the final segment with both request names read live, while matchesRequestPath uses
     * the cached list and OkHttp's segments.
     */
    private fun isAddressRequest(chain: Interceptor.Chain): Boolean {
        val path = getRequestPath(chain)
        return path != null && path.isNotEmpty() &&
                AddressSearch.getInstance().isAddressServerEnabled() &&
                (path == TaxophoneApiParamsKeeper.getAddressesInRadiusRequest() ||
                        path == TaxophoneApiParamsKeeper.getAddressesLikeRequest())
    }

    private fun matchesRequestPath(path: String): Boolean {
        return AddressSearch.getInstance().isAddressServerEnabled() && getAddressRequestPaths().contains(path)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        val tag = request.tag()
        // Order matters: because this branch is checked first, an address request in a
        // custom-server setup still goes to the address server.
        request = if (isDemoMode || isAddressRequest(chain)) {
            val serverAddress = resolveAddress()
            val serverPort = resolvePort()
            val url = request.url.newBuilder().host(serverAddress).port(serverPort).build()
            request.newBuilder().tag(if (tag != request) tag else null).url(url).build()
        } else if (isCustomServer()) {
            val address = resolveClientAddress()
            val port = resolveClientPort()
            val url = request.url.newBuilder().host(address).port(port).build()
            request.newBuilder().tag(if (tag != request) tag else null).url(url).build()
        } else if (matchesRequestPath(getLastElement(request.url.pathSegments))) {
            val address = resolveCustomAddress()
            val port = resolveCustomPort()
            val url = request.url.newBuilder().host(address).port(port).build()
            request.newBuilder().tag(if (tag != request) tag else null).url(url).build()
        } else {
            request
        }

        return chain.proceed(request)
    }

    fun getApiUrl(): String {
        val tm = TaxophoneApplication.Companion
        val appContext = tm.getContext()
        val version = appContext.getString(R.string.api_version)
        // Demo mode here comes from CityRepository, not isDemoMode. The port is always
        // service_port, even when the demo address is chosen.
        val address: String = if (CityRepository.getInstance().isDemoMode()) {
            resolveDemoAddress()
        } else {
            val serviceHost = appContext.getString(R.string.service_address)
            serviceHost
        }
        val port = appContext.getString(R.string.service_port)
        return String.format(API_URL_FORMAT, address, port, version)
    }

    companion object {
        private const val API_URL_FORMAT = "https://%1\$s:%2\$s/taxi_caller_api/%3\$s/"
    }
}
