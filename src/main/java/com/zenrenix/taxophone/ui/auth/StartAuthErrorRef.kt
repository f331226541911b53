/*
 * Wraps AuthPresenter.onStartAuthError as a (Throwable) -> Unit, forwarding each error it receives
 * to the presenter unchanged.
 */
package com.zenrenix.taxophone.ui.auth

internal class StartAuthErrorRef(private val receiver: AuthPresenter) : (Throwable) -> Unit {
  fun acceptStartAuthError(p0: Throwable) {
    receiver.onStartAuthError(p0)
  }

  override fun invoke(p1: Throwable) = acceptStartAuthError(p1)
}
