/*
 * Wraps AuthPresenter.onEndAuthError as a (Throwable) -> Unit, so the presenter method can serve
 * as an error callback.
 */
package com.zenrenix.taxophone.ui.auth

internal class EndAuthErrorRef(private val receiver: AuthPresenter) : (Throwable) -> Unit {
  fun acceptEndAuthError(p0: Throwable) {
    receiver.onEndAuthError(p0)
  }

  override fun invoke(p1: Throwable) = acceptEndAuthError(p1)
}
