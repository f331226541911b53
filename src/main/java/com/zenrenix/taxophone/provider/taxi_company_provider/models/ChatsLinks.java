/*
 * Holds the company's messenger chat links, either read by Gson from the telegram, whatsapp and
 * viber keys or passed to the constructor.
 */
package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** Links to the company's chats in the messengers; a messenger the company doesn't use has none. */
@Keep
public class ChatsLinks {

    @SerializedName("telegram")
    private String telegram;
    @SerializedName("whatsapp")
    private String whatsapp;
    @SerializedName("viber")
    private String viber;

    public ChatsLinks(String telegram, String whatsapp, String viber) {
        this.telegram = telegram;
        this.whatsapp = whatsapp;
        this.viber = viber;
    }

    public String getTelegram() {
        return telegram;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public String getViber() {
        return viber;
    }

    /**
     * True only when all three links are blank. For example, telegram "  " with whatsapp and viber
     * null gives true.
     */
    public boolean isEmpty() {
        return isBlank(telegram) && isBlank(whatsapp) && isBlank(viber);
    }

    /**
     * Null, empty or whitespace-only counts as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
