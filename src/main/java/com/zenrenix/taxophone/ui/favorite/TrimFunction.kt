/*
 * Strips leading and trailing whitespace, so an all-blank string becomes empty.
 */
package com.zenrenix.taxophone.ui.favorite

internal object TrimFunction {
    fun trimText(text: String): String = text.trim()
}
