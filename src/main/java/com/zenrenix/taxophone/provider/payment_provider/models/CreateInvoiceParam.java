package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A request for an invoice to top up the client's cashless account. */
@Keep
public class CreateInvoiceParam {
    @SerializedName("client_id")
    private final int clientId;

    @SerializedName("amount")
    private final double amount;

    public CreateInvoiceParam(int clientId, double amount) {
        this.clientId = clientId;
        this.amount = amount;
    }

    public int getClientId() {
        return clientId;
    }

    public double getAmount() {
        return amount;
    }

    /** A known client and a positive amount. */
    public boolean isValid() {
        return clientId > 0 && amount > 0;
    }
}
