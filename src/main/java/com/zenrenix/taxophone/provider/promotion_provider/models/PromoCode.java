package com.zenrenix.taxophone.provider.promotion_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** One of the client's promo codes as the server lists it: the bonus it brings. */
@Keep
public class PromoCode {

    @SerializedName("number_value")
    private double numberValue;

    public double getNumberValue() {
        return numberValue;
    }
}
