/*
 * Wraps AuthPresenter.onUserDataSendFailure as a (Throwable) -> Unit, forwarding each send error
 * it receives to the presenter unchanged.
 */
package com.zenrenix.taxophone.ui.auth

internal class UserDataSendFailureRef(private val receiver: AuthPresenter) : (Throwable) -> Unit {
  fun acceptUserDataError(p0: Throwable) {
    receiver.onUserDataSendFailure(p0)
  }

  override fun invoke(p1: Throwable) = acceptUserDataError(p1)
}
