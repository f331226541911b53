/*
 * Wraps AuthPresenter.sendAuthFinishRequest as a (String) -> Unit, so it can be passed where a
 * string callback is expected.
 */
package com.zenrenix.taxophone.ui.auth

internal class AuthFinishRequestRef(private val receiver: AuthPresenter) : (String) -> Unit {
  fun acceptAuthFinish(p0: String) {
    receiver.sendAuthFinishRequest(p0)
  }

  override fun invoke(p1: String) = acceptAuthFinish(p1)
}
