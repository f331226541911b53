/*
 * Forwards a possibly null throwable unchanged to the injected ErrorLogger.
 */
package com.zenrenix.taxophone.ui.favorite

import logging.ErrorLogger

internal class LogHandledExceptionFunctionC(private val logger: ErrorLogger) {
    operator fun invoke(throwable: Throwable?) = logger.log(throwable)
}
