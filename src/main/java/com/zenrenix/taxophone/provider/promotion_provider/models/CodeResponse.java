package com.zenrenix.taxophone.provider.promotion_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a promo or invitation code: which kind of code it is ("promo",
 * "referral", or "unknown"), the code as the server spells it, the bonus it brings, and whether
 * the client had applied it before.
 */
@Keep
public class CodeResponse {

    @SerializedName("kind")
    private String kind;
    @SerializedName("code")
    private String code;
    @SerializedName("bonus")
    private int bonus;
    @SerializedName("activated")
    private boolean activated;

    public String getKind() {
        return kind;
    }

    public String getCode() {
        return code;
    }

    public int getBonus() {
        return bonus;
    }

    public boolean isActivated() {
        return activated;
    }
}
