/*
 * Swallows any throwable and yields a new, empty mutable list.
 */
package com.zenrenix.taxophone.ui.favorite

internal object EmptyListOnErrorFunction {
    fun emptyListOnError(throwable: Throwable): ArrayList<Any> = arrayListOf()
}
