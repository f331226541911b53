/*
 * Supplies a regex for a four-digit run bounded by whitespace or the input ends: "code 1234 sent"
 * matches, "12345" does not.
 */
package com.zenrenix.taxophone.ui.auth

internal object FourDigitRegexProvider : () -> Regex {
  override fun invoke(): Regex = "(?<=\\s|^)\\d{4}(?=\\s|$)".toRegex()
}
