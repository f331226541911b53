package com.zenrenix.taxophone.ui.favorite

import logging.ErrorLogger

internal class LogHandledExceptionFunctionB(private val logger: ErrorLogger) {
    /**
     * Passes the throwable, possibly null, straight to logHandledException.
     */
    operator fun invoke(throwable: Throwable?) = logger.logHandledException(throwable)
}
