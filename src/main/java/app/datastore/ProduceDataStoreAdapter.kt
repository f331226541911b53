// CorruptionHandler is internal in datastore-core 1.0.0 (the build's version); this adapter implements it anyway.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package app.datastore

/**
 * Wraps a plain function as androidx.datastore.core.CorruptionHandler. Each call to handleCorruption passes the request to it unchanged.
 */
class ProduceDataStoreAdapter(private val produceNewData: (androidx.datastore.core.CorruptionException) -> Any?) : androidx.datastore.core.CorruptionHandler<Any?> {

    override suspend fun handleCorruption(request: androidx.datastore.core.CorruptionException): Any? = produceNewData(request)
}
