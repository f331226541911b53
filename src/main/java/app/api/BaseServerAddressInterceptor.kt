/*
 * Abstract OkHttp interceptor base that gives subclasses a host and port for the address server.
 * Both resolvers read the AddressSearch setting again on each call and parse it with one lazily
 * built pattern. When the setting is null, empty or has no numeric port, they fall back to the
 * service_address and service_port string resources.
 */
package app.api

import search.AddressSearch
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import okhttp3.Interceptor

abstract class BaseServerAddressInterceptor : Interceptor {
    // Matches an address server setting of the form "host:port"
    @get:JvmName("lazyAddressPattern")
    private val addressPattern: Regex by lazy { Regex("([^:]+):(\\d+)") }

    private fun getAddressPattern(): Regex {
        return addressPattern
    }

    protected fun resolveAddress(): String {
        val addresses = AddressSearch.getInstance().getAddressServer()
        if (addresses?.isNotEmpty() == true) {
            // find matches anywhere in the text, so abc:8080 gives group 1 abc and group 2 8080. A
            // value with no digits after a colon gives null and uses the fallback.
            val address = getAddressPattern().find(addresses)?.groupValues?.get(1)
            if (address != null) {
                return address
            }
        }
        val legacyAddress = TaxophoneApplication.Companion.getInstance().getString(R.string.service_address)
        return legacyAddress
    }

    protected fun resolvePort(): Int {
        val addresses = AddressSearch.getInstance().getAddressServer()
        if (addresses?.isNotEmpty() == true) {
            val strPort = getAddressPattern().find(addresses)?.groupValues?.get(2)
            if (strPort != null) {
                return strPort.toInt()
            }
        }
        return TaxophoneApplication.Companion.getInstance().getString(R.string.service_port).toInt()
    }

    /**
     * Subclasses read this flag to pick a route.
     */
    var isDemoMode = false
}
