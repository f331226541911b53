/*
 * Builds the createOrder request body from an UncreatedOrder. The constructor copies the
 * addresses, departure time, comment and flight number. It also reads the preliminary cost
 * estimate from OrderManager2 for the crew type currently selected in CrewTypeManager. Every other
 * field, such as crew group and id, payment, codes, auction, validation and combining, starts null
 * and is filled by the caller through the setters. The estimate is kept beside the body for the
 * caller and is not part of the request.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import crewtypes.CrewTypeManager;
import orders.OrderManager2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The body of createOrder, built from the order being made; null fields stay out of the JSON.
 */
@Keep
public class OrderForCreatingRequest {

    /**
     * Boxed types are used for the flags and numbers below so that each one can stay null until a
     * setter fills it.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("crew_group")
    private Integer crewGroup;
    @SerializedName("crew_id")
    private Integer crewId;
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("source_time_is_now")
    private Boolean sourceTimeIsNow;
    @SerializedName("comment")
    private String comment;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("partner_id")
    private String partnerId;
    @SerializedName("partner_internal_code")
    private String partnerInternalCode;
    @SerializedName("is_auction")
    private Boolean auction;
    @SerializedName("auction_cost")
    private Double auctionCost;
    @SerializedName("bonus_sum")
    private Double bonusSum;
    @SerializedName("client_use_bonus")
    private Boolean clientUseBonus;
    @SerializedName("client_use_bank_card")
    private Boolean clientUseBankCard;
    @SerializedName("use_cashless")
    private Boolean cashless;
    @SerializedName("auto_payment")
    private AutoPaymentForCreating autoPayment;
    @SerializedName("need_custom_validate")
    private Boolean needCustomValidate;
    @SerializedName("can_be_combined")
    private Boolean canBeCombined;
    /**
     * Transient, so Gson leaves it out of the body; it travels only through getPreliminaryCost.
     */
    private transient double preliminaryCost;

    /**
     * Written as its own JSON object under auto_payment. Its three values are fixed at
     * construction and have no getters.
     */
    @Keep
    public static class AutoPaymentForCreating {
        @SerializedName("card_id")
        private final String cardId;
        @SerializedName("submit_url")
        private final String submitUrl;
        @SerializedName("pay_system")
        private final String paySystem;

        public AutoPaymentForCreating(String cardId, String submitUrl, String paySystem) {
            this.cardId = cardId;
            this.submitUrl = submitUrl;
            this.paySystem = paySystem;
        }
    }

    /**
     * Reads the draft once: later changes to the UncreatedOrder do not reach this request.
     */
    public OrderForCreatingRequest(UncreatedOrder order) {
        addresses = new ArrayList<>();
        for (AddressBeforeCreating address : order.getAddresses()) {
            // Null entries in the draft's list are dropped, so the request can hold fewer
            // addresses than the draft. The order of the remaining ones is kept, departure first.
            if (address != null) {
                addresses.add(new AddressAfterCreating(address, true));
            }
        }
        // UncreatedOrder.isPrior requires a non-null departure time, so the formatter below never
        // receives null.
        if (order.isPrior()) {
            sourceTimeIsNow = false;
            // Fourteen digits from year down to second with no separators. Locale.US keeps them
            // plain ASCII digits, and the formatter uses the device's default time zone because
            // none is set on it.
            sourceTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(order.getDepartureTimeInDateFormat());
        } else {
            // For an order now, sourceTime stays null and only the now flag is sent.
            sourceTimeIsNow = true;
        }
        comment = order.getComment();
        flightNumber = order.getFlightNumber();
        // The estimate the client saw for the chosen crew group: the cap for bonuses spent on the order.
        OrderPreliminaryInfo info = OrderManager2.getInstance().getPreliminaryInfo();
        // Looks up the cost twice for the same crew type. With no estimate, or none for that type,
        // preliminaryCost stays 0. The type comes from CrewTypeManager's current selection, not
        // from a crew picked in the draft.
        if (info != null && info.getCostForCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType()) != null) {
            preliminaryCost = info.getCostForCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType()).getCost();
        }
    }


    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    /**
     * Replaces the list the constructor built, null entries and all, as given.
     */
    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setCrewGroup(Integer crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setCrewId(Integer crewId) {
        this.crewId = crewId;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPartnerInternalCode(String partnerInternalCode) {
        this.partnerInternalCode = partnerInternalCode;
    }

    public void setAuction(Boolean auction) {
        this.auction = auction;
    }

    public void setAuctionCost(Double auctionCost) {
        this.auctionCost = auctionCost;
    }

    public void setBonusSum(Double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public void setClientUseBonus(Boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setClientUseBankCard(Boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setCashless(Boolean cashless) {
        this.cashless = cashless;
    }

    public void setAutoPayment(AutoPaymentForCreating autoPayment) {
        this.autoPayment = autoPayment;
    }

    public void setNeedCustomValidate(Boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    public void setCanBeCombined(Boolean canBeCombined) {
        this.canBeCombined = canBeCombined;
    }

    /**
     * 0 when no estimate for the selected crew type was found at construction.
     */
    public double getPreliminaryCost() {
        return preliminaryCost;
    }

}
