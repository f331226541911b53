package com.zenrenix.taxophone.provider.promotion_provider.models;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/**
 * A link from a taxi price comparison service: the trip the user compared (pickup, destination,
 * car class) to prefill the order with, and the comparison service as the order's partner. Each
 * address is dropped from the link once applied to the order.
 */
public class CompareTaxiLink {
    @SerializedName("partner_id")
    private final String partnerId;
    @SerializedName("partner_code")
    private final String partnerCode;
    @SerializedName("address_from")
    private AddressBeforeCreating addressFrom;
    @SerializedName("address_to")
    private AddressBeforeCreating addressTo;
    @SerializedName("crew_type_id")
    private final Integer crewTypeId;

    public CompareTaxiLink(String partnerId, String partnerCode, @Nullable AddressBeforeCreating addressFrom,
                           @Nullable AddressBeforeCreating addressTo, @Nullable Integer crewTypeId) {
        this.partnerId = partnerId;
        this.partnerCode = partnerCode;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.crewTypeId = crewTypeId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    @Nullable
    public AddressBeforeCreating getAddressFrom() {
        return addressFrom;
    }

    public void setAddressFrom(@Nullable AddressBeforeCreating addressFrom) {
        this.addressFrom = addressFrom;
    }

    @Nullable
    public AddressBeforeCreating getAddressTo() {
        return addressTo;
    }

    public void setAddressTo(@Nullable AddressBeforeCreating addressTo) {
        this.addressTo = addressTo;
    }

    /** The car class compared; null when the link names none. */
    @Nullable
    public Integer getCrewTypeId() {
        return crewTypeId;
    }
}
