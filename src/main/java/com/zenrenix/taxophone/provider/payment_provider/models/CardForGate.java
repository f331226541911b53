/*
 * Holds the card data a client enters, for sending to the payment gateway. The serialized names
 * cover the entered card fields and owner data, which the constructor fills from the selected
 * client, the current city's taxi id and the config phone. The three authorization fields are set
 * afterwards through setters. They decide which authorization the card needs next: web form,
 * in-app, or opening via needToOpenSBOL.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import city.CityRepository;

import prefs.AppPrefs;

import config.ConfigManager;

import client.ClientManager;

@Keep
public class CardForGate implements CommonCard {
    public static final String AUTH_TYPE_WEB_FORM = "web_form";

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("card_number")
    private String number;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("card_holder")
    private String holder;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("card_phone")
    private String cardPhone;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("card_expiry")
    private String expiry;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("card_cvv")
    private String cvv;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("owner_id")
    private String ownerId;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("owner_type")
    private String ownerType;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("taxi_id")
    private String taxiId;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    /**
     * Has no serialized name and is set only through the setters below.
     */
    private String authorizationType;

    private String authorizationPath;

    private String authorizationId;

    /**
     * number must be non-null. Dashes are stripped, so "1234-5678" becomes "12345678"; the config
     * phone keeps digits only, so "+1 (234) 56" becomes "123456".
     */
    public CardForGate(String number, String holder, String expiry, String cvv) {
        ownerId = String.valueOf(ClientManager.getInstance().getSelectedClientId());
        ownerType = "client";
        taxiId = CityRepository.getInstance().getCurrentTaxiId();
        this.number = number.replaceAll("-", "");
        this.holder = holder;
        this.expiry = expiry;
        this.cvv = cvv;
        this.email = ClientManager.getInstance().getEmail();
        this.phone = ConfigManager.getInstance().getPhone().replaceAll("[^0-9]", "");
    }

    /**
     * Passes empty strings but still reads the client, city and config singletons.
     */
    public static CardForGate getEmpty() {
        return new CardForGate("", "", "", "");
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public String getCvv() {
        return cvv;
    }

    public String getEmail() {
        return email;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getHolder() {
        return holder;
    }

    /**
     * Falls back to an empty string when number is null.
     */
    public String getNumber() {
        return number != null ? number : "";
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getPhone() {
        return phone;
    }

    public String getTaxiId() {
        return taxiId;
    }

    /**
     * True only for the type app2app with a path starting with sberpay; a null in either gives
     * false.
     */
    public boolean needToOpenSBOL() {
        return authorizationType != null &&
                authorizationType.equals("app2app") &&
                authorizationPath != null &&
                authorizationPath.startsWith("sberpay");
    }

    /**
     * The exact complement of requiresWebAuthorization, so a null type counts as app
     * authorization.
     */
    public boolean requiresAppAuthorization() {
        return !AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public boolean requiresWebAuthorization() {
        return AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public void setCardPhone(String cardPhone) {
        this.cardPhone = cardPhone;
    }

    /**
     * Replaces the digits-only phone with the value as given, without stripping.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }
}
