/*
 * Holds a name, a client agreement offer text and a combined-orders client description read from
 * JSON through Gson, each paired with an optional list of per-language translations. Each getter
 * finds the current language code through getSelectedLanguageCode and returns the first
 * translation whose code matches and whose text is non-empty; otherwise it falls back to the
 * untranslated field.
 */
package com.zenrenix.taxophone.provider.core.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

import locale.LocaleManager;

/**
 * Keep stops code shrinking from renaming or removing this class, which Gson needs because it
 * fills the fields by reflection under the SerializedName keys.
 */
@Keep
public class Translatable {
    /**
     * name and offerText start as empty strings, so a JSON object without these keys yields ""
     * rather than null; combinedOrdersClientDescription has no such default.
     */
    @SerializedName("name")
    protected String name = "";

    @SerializedName("client_agreement_offer_text")
    protected String offerText = "";

    @SerializedName("translations")
    protected List<Translation> translations;

    @SerializedName("client_agreement_offer_text_translations")
    protected List<Translation> offerTranslations;

    @SerializedName("combined_orders_client_description")
    private String combinedOrdersClientDescription;

    @SerializedName("combined_orders_client_description_translations")
    protected List<Translation> combinedDescriptionTranslations;

    /**
     * Prefers the language chosen in LocaleManager unless it is null, empty or "system", then the
     * language of its locale, and otherwise "". For example, "system" with an English locale gives
     * "en". Callers treat "" as no language and use the base field.
     */
    protected static String getSelectedLanguageCode() {
        String selectedLang = LocaleManager.getInstance().getLanguageCode();
        if (selectedLang != null && !selectedLang.isEmpty() && !selectedLang.equals("system")) {
            return selectedLang;
        }

        Locale locale = LocaleManager.getInstance().getLocale();
        if (locale != null) {
            String systemLang = locale.getLanguage();
            if (!systemLang.isEmpty()) {
                return systemLang;
            }
        }

        return "";
    }

    public String getCombinedOrdersClientDescription() {
        if (combinedDescriptionTranslations != null) {
            String code = getSelectedLanguageCode();
            if (!code.isEmpty()) {
                for (Translation tr : combinedDescriptionTranslations) {
                    if (tr.languageCode != null && tr.languageCode.equals(code)) {
                        // A matching entry with an empty name is skipped, so a later entry with
                        // the same code, or the base field, is used instead.
                        if (tr.name == null || tr.name.isEmpty()) {
                            continue;
                        }

                        return tr.name;
                    }
                }
            }
        }

        return combinedOrdersClientDescription;
    }

    public String getName() {
        if (translations == null) {
            return name;
        }

        String code = getSelectedLanguageCode();
        if (code == null || code.isEmpty()) {
            return name;
        }

        for (Translation tr : translations) {
            if (tr.languageCode != null && tr.languageCode.equals(code)) {
                if (tr.name == null || tr.name.isEmpty()) {
                    continue;
                }
                return tr.name;
            }
        }

        return name;
    }

    public String getOfferText() {
        if (offerTranslations != null) {
            String code = getSelectedLanguageCode();
            if (code != null && !code.isEmpty()) {
                for (Translation tr : offerTranslations) {
                    if (tr.languageCode != null && tr.languageCode.equals(code)) {
                        if (tr.name == null || tr.name.isEmpty()) {
                            continue;
                        }

                        return tr.name;
                    }
                }
            }
        }

        return offerText;
    }
}
