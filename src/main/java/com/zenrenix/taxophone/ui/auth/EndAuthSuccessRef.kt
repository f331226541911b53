/*
 * Forwards a possibly null list of strings to AuthPresenter.onEndAuthSuccess, so the presenter
 * method can serve as a callback.
 */
package com.zenrenix.taxophone.ui.auth

internal class EndAuthSuccessRef(private val receiver: AuthPresenter) : (List<String>?) -> Unit {
  fun acceptEndAuth(p0: List<String>?) {
    receiver.onEndAuthSuccess(p0)
  }

  override fun invoke(p1: List<String>?) = acceptEndAuth(p1)
}
