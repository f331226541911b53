/*
 * Forwards each RxPermissions Permission result it is invoked with to
 * AuthPresenter.onPermissionProcessSuccess, so the presenter method serves as the success
 * callback.
 */
package com.zenrenix.taxophone.ui.auth

import com.tbruyelle.rxpermissions2.Permission

internal class PermissionSuccessRef(private val receiver: AuthPresenter) : (Permission) -> Unit {
  fun acceptPermission(p0: Permission) {
    receiver.onPermissionProcessSuccess(p0)
  }

  override fun invoke(p1: Permission) = acceptPermission(p1)
}
