package app.datastore

/**
 * Wraps a plain function as q0.b_2. Each call to a passes the request to it unchanged.
 */
class ProduceDataStoreAdapter(private val produceNewData: (q0.a_2) -> Any?) : q0.b_2 {

    override suspend fun a(request: q0.a_2): Any? = produceNewData(request)
}
