/*
 * Wraps AuthPresenter.onUserDataLoadFailure as a (Throwable) -> Unit, forwarding each load error
 * it receives to the presenter unchanged.
 */
package com.zenrenix.taxophone.ui.auth

internal class UserDataLoadFailureRef(private val receiver: AuthPresenter) : (Throwable) -> Unit {
  fun acceptLoadError(p0: Throwable) {
    receiver.onUserDataLoadFailure(p0)
  }

  override fun invoke(p1: Throwable) = acceptLoadError(p1)
}
