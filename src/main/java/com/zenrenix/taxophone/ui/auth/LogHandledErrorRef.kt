/*
 * Wraps ErrorLogger.log as a (Throwable) -> Unit, so errors can go straight to the logger as a
 * callback.
 */
package com.zenrenix.taxophone.ui.auth

import logging.ErrorLogger

internal class LogHandledErrorRef(private val receiver: ErrorLogger) : (Throwable) -> Unit {
  fun logError(e: Throwable) {
    receiver.log(e)
  }

  override fun invoke(p1: Throwable) = logError(p1)
}
