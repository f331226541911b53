/*
 * Static setters that fill a SelectLangState's analytics, locale manager and error logger fields
 * from outside; setLanguageModel sets analytics, and setLanguageHandler sets the locale manager.
 */
package selectlang;

import analytics.Analytics;

import com.zenrenix.taxophone.ui.select_lang.SelectLangState;

import locale.LocaleManager;

import logging.ErrorLogger;

public abstract class SelectLangStateInjector {

	public static void setLanguageModel(SelectLangState obj, Analytics value) {
		obj.analytics = value;
	}

	public static void setLanguageHandler(SelectLangState obj, LocaleManager value) {
		obj.localeManager = value;
	}

	public static void setErrorLogger(SelectLangState obj, ErrorLogger value) {
		obj.errorLogger = value;
	}
}
