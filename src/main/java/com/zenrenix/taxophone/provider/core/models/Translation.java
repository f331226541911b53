package com.zenrenix.taxophone.provider.core.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a Translatable's translation lists: the text in one language. Translatable reads
 * the fields directly.
 */
@Keep
public class Translation {
    @SerializedName("lang")
    String languageCode;

    @SerializedName("name")
    String name;
}
