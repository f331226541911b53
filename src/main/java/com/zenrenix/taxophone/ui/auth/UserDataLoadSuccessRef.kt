/*
 * Forwards a possibly null list of UserField3 to AuthPresenter.onUserDataLoadSuccess, so the
 * presenter method can serve as the load callback.
 */
package com.zenrenix.taxophone.ui.auth

internal class UserDataLoadSuccessRef(private val receiver: AuthPresenter) : (List<UserField3>?) -> Unit {
  fun acceptUserData(p0: List<UserField3>?) {
    receiver.onUserDataLoadSuccess(p0)
  }

  override fun invoke(p1: List<UserField3>?) = acceptUserData(p1)
}
