package com.zenrenix.taxophone.ui.auth

internal object ContentUriRegexProvider : () -> Regex {
  override fun invoke(): Regex = "(?<!^)(content://\\D+\\d+/)".toRegex()
}
