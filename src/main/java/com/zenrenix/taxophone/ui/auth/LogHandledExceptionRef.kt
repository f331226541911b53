/*
 * Adapts ErrorLogger.log into a (Throwable) -> Unit, so a handled exception can be passed to the
 * logger as a callback.
 */
package com.zenrenix.taxophone.ui.auth

import logging.ErrorLogger

internal class LogHandledExceptionRef(private val receiver: ErrorLogger) : (Throwable) -> Unit {
  fun logError(e: Throwable) {
    receiver.log(e)
  }

  override fun invoke(p1: Throwable) = logError(p1)
}
