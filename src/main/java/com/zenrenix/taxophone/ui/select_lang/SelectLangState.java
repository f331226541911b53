package com.zenrenix.taxophone.ui.select_lang;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import analytics.Analytics;
import locale.LocaleManager;
import logging.ErrorLogger;

/**
 * The languages the app offers and the one in use; choosing one makes the locale manager use it.
 */
public class SelectLangState {
    /** The app's languages, as ISO 639 codes. */
    static final List<String> LANGUAGES = Arrays.asList("ru", "en", "kk", "uz", "az");

    public Analytics analytics;
    public LocaleManager localeManager;
    public ErrorLogger errorLogger;

    public List<String> getLanguages() {
        return LANGUAGES;
    }

    public String getCurrentLanguage() {
        Locale locale = localeManager.getLocale();
        return locale != null ? locale.getLanguage() : Locale.getDefault().getLanguage();
    }

    /** Uses the language from now on; returns whether it differs from the one in use. */
    public boolean select(String language) {
        if (!LANGUAGES.contains(language)) {
            errorLogger.log(SelectLangState.class, "unknown language: " + language);
            return false;
        }
        if (language.equals(getCurrentLanguage())) {
            return false;
        }
        localeManager.setLanguage(language);
        return true;
    }

    /** The language's name in that language, e.g. "English", "Русский". */
    public static String displayName(String language) {
        Locale locale = new Locale(language);
        String name = locale.getDisplayLanguage(locale);
        return name.isEmpty() ? language : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
