/*
 * Returns the text without surrounding whitespace and leaves inner spaces intact.
 */
package com.zenrenix.taxophone.ui.favorite

internal object TrimFunctionB {
    fun trimText(text: String): String = text.trim()
}
