/*
 * Supplies a newly constructed PaymentAuthHelper each time it is invoked, as a factory function.
 */
package com.zenrenix.taxophone.ui.auth

import rf.PaymentAuthHelper

internal object DefaultHelperProvider : () -> PaymentAuthHelper {
  override fun invoke(): PaymentAuthHelper = PaymentAuthHelper()
}
