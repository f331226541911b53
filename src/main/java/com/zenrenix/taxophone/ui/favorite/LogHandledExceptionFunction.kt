package com.zenrenix.taxophone.ui.favorite

import logging.ErrorLogger

internal class LogHandledExceptionFunction(private val logger: ErrorLogger) {
    /**
     * A null throwable is accepted and passed on to ErrorLogger.log unchanged.
     */
    operator fun invoke(throwable: Throwable?) = logger.log(throwable)
}
