/*
 * Forwards a possibly null list of strings to AuthPresenter.onFastAuthSuccess, so the presenter
 * method can serve as a function value.
 */
package com.zenrenix.taxophone.ui.auth

internal class FastAuthSuccessRef(private val receiver: AuthPresenter) : (List<String>?) -> Unit {
  fun acceptFastAuth(p0: List<String>?) {
    receiver.onFastAuthSuccess(p0)
  }

  override fun invoke(p1: List<String>?) = acceptFastAuth(p1)
}
