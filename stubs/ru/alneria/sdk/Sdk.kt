// Stand-in for the outside map SDK ru.alneria.sdk (not served to this build): the SDK context,
// time, sizes, and the asynchronous result type its calls return; plain, with the members the
// app's pieces of the SDK call.
package ru.alneria.sdk

import ru.alneria.sdk.map.Source

/** The SDK's context, made once for the app. */
class Context(val appContext: android.content.Context) {
    /** The map data source used when the options name none. */
    internal val defaultSource: Source by lazy { Source("default") }
}

/** A moment as milliseconds of the device's monotonic clock. */
data class Duration(val milliseconds: Long)

/** A size in pixels. */
data class ScreenSize(val width: Int, val height: Int)

/**
 * A result to come: its callbacks are told once it is done (at once when it is done already);
 * closing it drops a result not delivered yet.
 */
class Future<T> : AutoCloseable {
    private var result: T? = null
    private var error: Exception? = null
    private var done = false
    private var closed = false
    private var onResult: ((T) -> Unit)? = null
    private var onError: ((Exception) -> Unit)? = null

    fun onComplete(resultCallback: (T) -> Unit, errorCallback: (Exception) -> Unit) {
        synchronized(this) {
            onResult = resultCallback
            onError = errorCallback
        }
        deliver()
    }

    internal fun complete(value: T) {
        synchronized(this) {
            if (done) return
            result = value
            done = true
        }
        deliver()
    }

    internal fun fail(exception: Exception) {
        synchronized(this) {
            if (done) return
            error = exception
            done = true
        }
        deliver()
    }

    private fun deliver() {
        val value: T?
        val failure: Exception?
        val resultCallback: ((T) -> Unit)?
        val errorCallback: ((Exception) -> Unit)?
        synchronized(this) {
            if (!done || closed) return
            value = result
            failure = error
            resultCallback = onResult
            errorCallback = onError
            if (resultCallback == null && errorCallback == null) return
            onResult = null
            onError = null
        }
        if (failure != null) {
            errorCallback?.invoke(failure)
        } else {
            @Suppress("UNCHECKED_CAST")
            resultCallback?.invoke(value as T)
        }
    }

    override fun close() {
        synchronized(this) {
            closed = true
            onResult = null
            onError = null
        }
    }
}

/** The SDK's default map data source. */
fun createDefaultSource(context: Context): Source = context.defaultSource
