/*
 * Wraps AuthPresenter.onFastAuthError as a (Throwable) -> Unit, forwarding each error it receives
 * to the presenter unchanged.
 */
package com.zenrenix.taxophone.ui.auth

internal class FastAuthErrorRef(private val receiver: AuthPresenter) : (Throwable) -> Unit {
  fun acceptFastAuthError(p0: Throwable) {
    receiver.onFastAuthError(p0)
  }

  override fun invoke(p1: Throwable) = acceptFastAuthError(p1)
}
