package com.zenrenix.taxophone.provider.promotion_provider.models;

import com.google.gson.annotations.SerializedName;

/** A partner's link the app was opened with: orders made after it name the partner. */
public class PartnerLink {
    @SerializedName("partner_id")
    private final String partnerId;
    @SerializedName("partner_code")
    private final String partnerCode;

    public PartnerLink(String partnerId, String partnerCode) {
        this.partnerId = partnerId;
        this.partnerCode = partnerCode;
    }

    public String getPartnerId() {
        return partnerId;
    }

    /** The partner's own code for the user. */
    public String getPartnerCode() {
        return partnerCode;
    }
}
