package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every special-transport answer: its code (0 = success) and description.
 */
@Keep
public class ResponseBase {
    @SerializedName("code")
    private int code = -1;

    @SerializedName("descr")
    private String descr;

    public int getCode() {
        return code;
    }

    public String getDescr() {
        return descr;
    }

    public boolean isResultSuccess() {
        return code == 0;
    }
}
