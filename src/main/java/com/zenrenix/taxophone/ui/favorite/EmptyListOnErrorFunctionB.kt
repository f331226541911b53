/*
 * Discards the given throwable and returns a fresh empty list on each call.
 */
package com.zenrenix.taxophone.ui.favorite

internal object EmptyListOnErrorFunctionB {
    fun emptyListOnError(throwable: Throwable): ArrayList<Any> = arrayListOf()
}
