package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * Stand-in for Google Pay's PaymentData (play-services-wallet is not served by Maven Central):
 * the payment data JSON that Google Pay returns, carried in the result intent.
 */
public final class PaymentData {
    static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.EXTRA_PAYMENT_DATA";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** Payment data made from Google Pay's JSON answer. */
    public static PaymentData fromJson(String json) {
        return new PaymentData(json);
    }

    /** The payment data put into a result intent, or null when the intent carries none. */
    public static PaymentData getFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String json = intent.getStringExtra(EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }

    void putIntoIntent(Intent intent) {
        intent.putExtra(EXTRA_PAYMENT_DATA, json);
    }
}
