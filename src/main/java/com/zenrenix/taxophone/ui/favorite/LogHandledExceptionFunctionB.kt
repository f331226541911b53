package com.zenrenix.taxophone.ui.favorite

import logging.ErrorLogger

internal class LogHandledExceptionFunctionB(private val logger: ErrorLogger) {
    /**
     * Passes the throwable, possibly null, straight to ErrorLogger.log.
     */
    operator fun invoke(throwable: Throwable?) = logger.log(throwable)
}
