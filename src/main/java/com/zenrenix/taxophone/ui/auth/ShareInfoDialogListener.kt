/*
 * Handles the payment-auth dialog's two actions. Cancel dismisses the dialog. Share contacts
 * support by email or by phone, depending on what the presenter reports. Both the address and the
 * number come from the presenter's support-contacts helper for the current VTM.
 */
package com.zenrenix.taxophone.ui.auth

import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo

import text.IntentLauncher
import text.PhoneUtils

import dialogs.PaymentAuthListener

class ShareInfoDialogListener(
  private val dialog: PaymentAuthListener,
  private val authPresenter: AuthPresenter
) : PaymentAuthListener.Listener {

  override fun onCancel() {
    dialog.dismiss()
  }

  override fun onShare() {
    if (authPresenter.isEmailContact()) {
      val address = authPresenter.supportContactsHelper().getSupportEmail(authPresenter.vtmGroupProvider().getCurrentVtm())
      IntentLauncher.sendEmail(authPresenter.hostContext(), "mailto:$address")
    } else {
      val info: VtmInfo? = authPresenter.vtmGroupProvider().getCurrentVtm()
      val phoneNumber: String? = authPresenter.supportContactsHelper().getSupportPhone(info)

      // When no support phone is found for the current VTM, nothing happens and the dialer is not
      // opened.
      if (null != phoneNumber) {
        PhoneUtils.dialPhone(authPresenter.hostContext(), phoneNumber)
      }
    }
  }
}
