/*
 * Models a saved payment card as the server describes it: id, masked number, brand, payment
 * system, and flags for authorization, aggregator, sbp and family use. Getters adapt values for
 * display, turning mask asterisks into the asterisk-operator character and reducing the number to
 * its last four digits. The brand checks keep cards of the sberPay aggregator out of the visa and
 * master_card matches.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

import logging.ErrorLogger;

@Keep
public class CardForStorage implements CommonCard {

    private static final String BRAND_MASTERCARD = "mastercard";
    private static final String BRAND_MASTER_CARD = "master_card";
    private static final String BRAND_VISA = "visa";
    private static final String JCB_CARD = "jcb";
    private static final String SBER_PAY = "sberPay";

    /**
     * Default empty strings let the brand checks and getters run without a null check when a field
     * is never set.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("id")
    private String cardId = "";

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("number")
    private String number = "";

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("brand")
    private String brand = "";

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("authorized")
    private boolean isAuthorized;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("payment_system")
    private String paymentSystem = "";

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("aggregator_type")
    private String aggregatorType;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("is_sbp")
    private boolean sbp;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("family_available")
    private boolean familyAvailable;

    /**
     * Has no serialized name and is filled through setUserPhone.
     */
    private String userPhone = "";

    public String getCardId() {
        return cardId;
    }

    public String getNumber() {
        if (this.number == null) {
            return "";
        }
        // Each ASCII asterisk becomes U+2217, so "****1234" reads "∗∗∗∗1234".
        return number.replaceAll("\\*", "\u2217");
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public String getTruncatedNumber() {
        if (TextUtils.isEmpty(number)) {
            return null;
        } else {
            try {
                // Takes the last four characters and trims them. A number shorter than four
                // characters throws, which is logged below and gives null.
                String pan = number.substring(number.length() - 4).trim();
                //Strict validation
                if (Pattern.compile("^\\d{4}$", Pattern.CASE_INSENSITIVE).matcher(pan).matches()) {
                    return "\u2217\u2217\u2217\u2217" + pan;
                } else {
                    return null;
                }
            } catch (Exception e) {
                ErrorLogger.getInstance().log(e);
                return null;
            }
        }
    }

    public String getUserPhone() {
        return userPhone;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public boolean isBrandMasterCard() {
        // "mastercard" always counts; "master_card" counts only when the aggregator is not
        // sberPay.
        return this.brand.equals(BRAND_MASTERCARD) || (this.brand.equals(BRAND_MASTER_CARD) && !isSberPayCard());
    }

    public boolean isBrandVisa() {
        return this.brand.equals(BRAND_VISA) && !isSberPayCard();
    }

    public boolean isFamilyAvailable() {
        return familyAvailable;
    }

    public boolean isSberPayCard() {
        // A case-sensitive match on sberPay; a null aggregator type means the card is not sberPay.
        return aggregatorType != null && aggregatorType.equals(SBER_PAY);
    }

    public boolean isSbp() {
        return sbp;
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public void setAuthorized(boolean authorized) {
        isAuthorized = authorized;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setFamilyAvailable(boolean familyAvailable) {
        this.familyAvailable = familyAvailable;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public void setSbp(boolean sbp) {
        this.sbp = sbp;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }
}
