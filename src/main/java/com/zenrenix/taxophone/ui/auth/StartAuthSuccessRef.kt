/*
 * Wraps AuthPresenter.onStartAuthSuccess as a (Boolean) -> Unit, so the presenter method can serve
 * as a callback.
 */
package com.zenrenix.taxophone.ui.auth

internal class StartAuthSuccessRef(private val receiver: AuthPresenter) : (Boolean) -> Unit {
  fun acceptStartAuth(p0: Boolean) {
    receiver.onStartAuthSuccess(p0)
  }

  override fun invoke(p1: Boolean) = acceptStartAuth(p1)
}
