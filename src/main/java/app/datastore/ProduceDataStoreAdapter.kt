package app.datastore

/**
 * Wraps a plain function as androidx.datastore.core.CorruptionHandler. Each call to handleCorruption passes the request to it unchanged.
 */
class ProduceDataStoreAdapter(private val produceNewData: (androidx.datastore.core.CorruptionException) -> Any?) : androidx.datastore.core.CorruptionHandler<Any?> {

    override suspend fun handleCorruption(request: androidx.datastore.core.CorruptionException): Any? = produceNewData(request)
}
