/*
 * Wraps AuthPresenter.onPermissionProcessFailure as a (Throwable) -> Unit, forwarding each
 * permission error to the presenter unchanged.
 */
package com.zenrenix.taxophone.ui.auth

internal class PermissionFailureRef(private val receiver: AuthPresenter) : (Throwable) -> Unit {
  fun acceptPermissionError(p0: Throwable) {
    receiver.onPermissionProcessFailure(p0)
  }

  override fun invoke(p1: Throwable) = acceptPermissionError(p1)
}
