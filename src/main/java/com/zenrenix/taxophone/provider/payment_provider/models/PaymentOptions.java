package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import client.ClientManager;
import paymentstore.CardStorageCache;
import paymentstore.PaymentPrefs;

/**
 * How the current order is paid: the payment type chosen (cash, cashless account, card, Google
 * Pay, QR, SberPay, SBP), the card, the split of the total into cash, cashless, card and bonus
 * sums, the auction choice per crew type, and what the server reports about the order's automatic
 * payment. The live options (PaymentManager's) keep the client's choice on the device; an edit
 * copy ({@link PaymentOptionsForEdit}) keeps it only in itself.
 */
public class PaymentOptions {
    public static final String TYPE_CASH = "cash";
    public static final String TYPE_CASHLESS = "cashless";
    public static final String TYPE_CASHLESS_N_CASH = "cashless_n_cash";
    public static final String TYPE_CARD = "card";
    public static final String TYPE_GPAY = "gPay";
    public static final String TYPE_QR = "qr";
    public static final String TYPE_SBER_PAY = "sber_pay";
    public static final String TYPE_SBP = "sbp";

    private static final String STATE_SUCCESS = "success";
    private static final String STATE_FAILED = "failed";
    private static final String STATE_WAITING_CONFIRM = "waiting_confirm";

    /** The card Google Pay paid with, as Google Pay describes it. */
    public static class GpayCardInfo {
        public String cardNetwork;
        public String cardDetails;
    }

    protected String paymentType = TYPE_CASH;
    protected String selectedCardId;
    protected boolean useBonus;
    protected boolean useBonusMax;
    protected boolean useImplicitBonuses;

    protected Double totalSum = 0.0;
    protected double cashSum;
    protected double cashlessSum;
    protected double cardSum;
    protected double bonusSum;
    protected double correctedBonusSum;
    protected double cardCommission;
    protected double discount;

    protected boolean cashSumChanged;
    protected boolean cashlessSumChanged;
    protected boolean cardSumChanged;
    protected boolean bonusSumChanged;
    protected boolean paymentTypeChanged;

    private final Map<Integer, Boolean> auction = new HashMap<>();
    private final Map<Integer, Double> auctionCost = new HashMap<>();

    private DeviceInfo deviceInfo;
    private GpayTransaction gPayTransaction;
    private String gPayToken;
    private GpayCardInfo gPayCardInfo;
    private String promoName;

    /** From the order's state: the automatic payment the server runs and its hold. */
    private String autoPaySystem;
    private String autoPayState;
    private String autoPayHoldState;
    private boolean holdInsufficient;
    private boolean holdUsed;
    private String clientName;

    public PaymentOptions() {
        ClientInfo client = currentClient();
        if (client != null) {
            String saved = PaymentPrefs.getSavedPaymentType(client.getId());
            if (!saved.isEmpty()) {
                paymentType = saved;
            }
            selectedCardId = PaymentPrefs.getClientCardId(String.valueOf(client.getId()));
        }
    }

    /** A copy of other's choice and sums. */
    protected PaymentOptions(PaymentOptions other) {
        paymentType = other.paymentType;
        selectedCardId = other.selectedCardId;
        useBonus = other.useBonus;
        useBonusMax = other.useBonusMax;
        useImplicitBonuses = other.useImplicitBonuses;
        totalSum = other.totalSum;
        cashSum = other.cashSum;
        cashlessSum = other.cashlessSum;
        cardSum = other.cardSum;
        bonusSum = other.bonusSum;
        correctedBonusSum = other.correctedBonusSum;
        cardCommission = other.cardCommission;
        discount = other.discount;
        promoName = other.promoName;
        holdInsufficient = other.holdInsufficient;
        holdUsed = other.holdUsed;
    }

    private static ClientInfo currentClient() {
        return ClientManager.getInstance().getClientInfo();
    }

    /** Keeps the choice of the current client on the device (the edit copy does not). */
    protected void saveChoice() {
        ClientInfo client = currentClient();
        if (client == null) {
            return;
        }
        PaymentPrefs.savePaymentType(paymentType, client.getId());
        if (TYPE_CARD.equals(paymentType) && selectedCardId != null && !selectedCardId.isEmpty()) {
            PaymentPrefs.saveClientCardId(selectedCardId, client.getId());
        }
    }

    private void choose(String type) {
        if (!type.equals(paymentType)) {
            paymentTypeChanged = true;
        }
        paymentType = type;
        saveChoice();
    }

    // === The payment type ===

    public String getCurrentPaymentType() {
        return paymentType;
    }

    public boolean useCash() {
        return TYPE_CASH.equals(paymentType);
    }

    public boolean useCashless() {
        return TYPE_CASHLESS.equals(paymentType) || TYPE_CASHLESS_N_CASH.equals(paymentType);
    }

    public boolean useCashlessAndCash() {
        return TYPE_CASHLESS_N_CASH.equals(paymentType);
    }

    public boolean useCard() {
        return TYPE_CARD.equals(paymentType);
    }

    /** Whether the card with the id is the chosen way to pay (as a card, SberPay or SBP card). */
    public boolean useCard(String cardId) {
        return isClientUseBankCard() && cardId != null && cardId.equals(selectedCardId);
    }

    public boolean useGooglePay() {
        return TYPE_GPAY.equals(paymentType);
    }

    public boolean useQR() {
        return TYPE_QR.equals(paymentType);
    }

    /**
     * SberPay: chosen as such (an order's edit copy), or a SberPay card chosen as the card, as the
     * ways to pay choose one (setUseCard); then useCard() holds too (OrderManager asks for both). A
     * family member's card is one of the family payer's.
     */
    public boolean useSberPay() {
        if (TYPE_SBER_PAY.equals(paymentType)) {
            return true;
        }
        if (!useCard()) {
            return false;
        }
        CardForStorage card = getUsedBankCard();
        ClientInfo client = card == null ? currentClient() : null;
        if (client != null && client.isFamilyAccountForSimpleUser()) {
            card = findCard(CardStorageCache.getOwnerCards(client.getPaymentGateOwnerId()), selectedCardId);
        }
        return card != null && card.isSberPayCard();
    }

    public boolean useSbpPay() {
        return TYPE_SBP.equals(paymentType);
    }

    /** SBP with the card of the family account's owner. */
    public boolean useFamilySbpPay() {
        ClientInfo client = currentClient();
        return useSbpPay() && client != null && client.isFamilyAccountForSimpleUser();
    }

    public void setUseCash() {
        choose(TYPE_CASH);
    }

    public void setUseCashless() {
        choose(TYPE_CASHLESS);
    }

    public void setUseCard(String cardId) {
        selectedCardId = cardId;
        choose(TYPE_CARD);
    }

    public void setUseGooglePay() {
        choose(TYPE_GPAY);
    }

    public void setUseQR() {
        choose(TYPE_QR);
    }

    public void setUseSber(String cardId) {
        selectedCardId = cardId;
        choose(TYPE_SBER_PAY);
    }

    public void setSelectedCardId(String cardId) {
        selectedCardId = cardId;
        saveChoice();
    }

    /** The card chosen to pay with, or null. */
    public String getUseCard() {
        return selectedCardId;
    }

    public boolean isClientUseBankCard() {
        return useCard() || useSberPay() || useSbpPay();
    }

    public boolean isClientUseCashless() {
        return useCashless();
    }

    public void setPaymentTypeUnChanged() {
        paymentTypeChanged = false;
    }

    /** The chosen card among the client's saved cards, or null. */
    public CardForStorage getUsedBankCard() {
        return findCard(CardStorageCache.getCards(), selectedCardId);
    }

    /** The family client's card among the owner's cards, or null. */
    public CardForStorage getUsedFamilyBankCard(String ownerId, int clientId) {
        String cardId = PaymentPrefs.getClientCardId(String.valueOf(clientId));
        if (cardId == null) {
            cardId = selectedCardId;
        }
        return ownerId == null ? null : findCard(CardStorageCache.getOwnerCards(ownerId), cardId);
    }

    /** The client's SBP account among the saved cards, or null. */
    public CardForStorage getSbpCard() {
        List<CardForStorage> cards = CardStorageCache.getCards();
        if (cards != null) {
            for (CardForStorage card : cards) {
                if (card != null && card.isSbp()) {
                    return card;
                }
            }
        }
        return null;
    }

    private static CardForStorage findCard(List cards, String cardId) {
        if (cards == null || cardId == null) {
            return null;
        }
        for (Object item : cards) {
            CardForStorage card = (CardForStorage) item;
            if (card != null && cardId.equalsIgnoreCase(card.getCardId())) {
                return card;
            }
        }
        return null;
    }

    // === The automatic payment the server reports ===

    private boolean payBy(String system) {
        if (autoPaySystem != null) {
            return system.equals(autoPaySystem);
        }
        return false;
    }

    public boolean isNoAutoPaymentSystem() {
        return autoPaySystem == null || autoPaySystem.isEmpty();
    }

    public boolean isCardPaymentSystem() {
        return payBy("card");
    }

    public boolean isGooglePaymentSystem() {
        return payBy("gpay");
    }

    public boolean isQrPaymentSystem() {
        return payBy("qr") || (isNoAutoPaymentSystem() && useQR());
    }

    public boolean isSberPaymentSystem() {
        return payBy("sber_pay") || (isNoAutoPaymentSystem() && useSberPay());
    }

    public boolean isSbpPaymentSystem() {
        return payBy("sbp") || (isNoAutoPaymentSystem() && useSbpPay());
    }

    public boolean autoPaymentStateIsSuccess() {
        return STATE_SUCCESS.equals(autoPayState);
    }

    public boolean autoPaymentStateIsFailed() {
        return STATE_FAILED.equals(autoPayState);
    }

    public boolean autoPaymentStateIsWaitingConfirm() {
        return STATE_WAITING_CONFIRM.equals(autoPayState);
    }

    public boolean autoPaymentHoldStateIsSuccess() {
        return STATE_SUCCESS.equals(autoPayHoldState);
    }

    public boolean autoPaymentHoldStateIsFailed() {
        return STATE_FAILED.equals(autoPayHoldState);
    }

    public boolean autoPaymentHoldStateIsWaitingConfirm() {
        return STATE_WAITING_CONFIRM.equals(autoPayHoldState);
    }

    /** The sum held on the card does not cover the final cost. */
    public boolean isHoldInsufficient() {
        return holdInsufficient;
    }

    public boolean isHoldUsed() {
        return holdUsed;
    }

    public String getClientName() {
        return clientName;
    }

    /**
     * Takes the order's bill and automatic payment from its state: the bill's sums (total_sum,
     * cash_sum, cashless_sum, bank_card_sum, bonus_sum), the payment system and the states of the
     * payment and its hold.
     */
    public void updateFromNewState(JsonObject bill, JsonObject autoPayment, String clientName) {
        this.clientName = clientName;
        if (bill != null) {
            totalSum = number(bill, "total_sum", totalSum);
            cashSum = number(bill, "cash_sum", cashSum);
            cashlessSum = number(bill, "cashless_sum", cashlessSum);
            cardSum = number(bill, "bank_card_sum", cardSum);
            bonusSum = number(bill, "bonus_sum", bonusSum);
            cardCommission = number(bill, "commission", cardCommission);
        }
        if (autoPayment != null) {
            autoPaySystem = text(autoPayment, "pay_system");
            autoPayState = text(autoPayment, "state");
            autoPayHoldState = text(autoPayment, "hold_state");
            holdUsed = autoPayHoldState != null && !autoPayHoldState.isEmpty();
            holdInsufficient = autoPayment.has("hold_insufficient") && autoPayment.get("hold_insufficient").getAsBoolean();
            String cardId = text(autoPayment, "card_id");
            if (cardId != null && !cardId.isEmpty()) {
                selectedCardId = cardId;
            }
        } else {
            autoPaySystem = null;
            autoPayState = null;
            autoPayHoldState = null;
            holdUsed = false;
            holdInsufficient = false;
        }
    }

    private static double number(JsonObject object, String name, double fallback) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
    }

    private static String text(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // === Sums ===

    public Double getTotalSum() {
        return totalSum;
    }

    public void setTotalSum(double totalSum) {
        this.totalSum = totalSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public void setCashSum(double cashSum) {
        this.cashSum = cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public void setCashlessSum(double cashlessSum) {
        this.cashlessSum = cashlessSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public void setCardSum(double cardSum) {
        this.cardSum = cardSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public double getCorrectedBonusSum() {
        return correctedBonusSum;
    }

    public void setCorrectedBonusSum(double correctedBonusSum) {
        this.correctedBonusSum = correctedBonusSum;
    }

    /** The bonus that goes into the payment: the corrected sum when set, else the bonus sum. */
    public double getCalculatedBonusSum() {
        return correctedBonusSum > 0 ? correctedBonusSum : bonusSum;
    }

    public double getCardCommission() {
        return cardCommission;
    }

    public void updateCommission(double commission) {
        this.cardCommission = commission;
    }

    public double getDiscountForCurrentOrder() {
        return discount;
    }

    public boolean isCashSumChanged() {
        return cashSumChanged;
    }

    /** Marks the cash part as changed by the user, so updateSums sends it. */
    public void setCashSumChanged() {
        cashSumChanged = true;
    }

    public boolean isCashlessSumChanged() {
        return cashlessSumChanged;
    }

    /** Marks the cashless part as changed by the user, so updateSums sends it. */
    public void setCashlessSumChanged() {
        cashlessSumChanged = true;
    }

    public boolean isCardSumChanged() {
        return cardSumChanged;
    }

    /** Marks the card part as changed by the user, so updateSums sends it. */
    public void setCardSumChanged() {
        cardSumChanged = true;
    }

    public boolean isBonusSumChanged() {
        return bonusSumChanged;
    }

    /** Marks the bonus part as changed by the user, so updateSums sends it. */
    public void setBonusSumChanged() {
        bonusSumChanged = true;
    }

    public boolean isSumChanged() {
        return cashSumChanged || cashlessSumChanged || cardSumChanged;
    }

    public void dropChangeFlags() {
        cashSumChanged = false;
        cashlessSumChanged = false;
        cardSumChanged = false;
        bonusSumChanged = false;
    }

    /** Puts the whole total, less the bonus, on the chosen way to pay. */
    public void setWholeTripSumForCurrentPaymentType() {
        double rest = Math.max(totalSum - (useBonus ? bonusSum : 0.0), 0.0);
        cashSum = 0.0;
        cashlessSum = 0.0;
        cardSum = 0.0;
        if (useCashless()) {
            cashlessSum = rest;
            cashlessSumChanged = true;
        } else if (isClientUseBankCard() || useGooglePay() || useQR()) {
            cardSum = rest;
            cardSumChanged = true;
        } else {
            cashSum = rest;
            cashSumChanged = true;
        }
    }

    /** Keeps the sums within the total: no negative part, and the parts not above it. */
    public void validateOptions() {
        cashSum = Math.max(cashSum, 0.0);
        cashlessSum = Math.max(cashlessSum, 0.0);
        cardSum = Math.max(cardSum, 0.0);
        bonusSum = Math.min(Math.max(bonusSum, 0.0), totalSum);
        if (!useBonus) {
            bonusSum = 0.0;
        }
        double over = cashSum + cashlessSum + cardSum + bonusSum - totalSum;
        if (over > 0) {
            double cut = Math.min(cashSum, over);
            cashSum -= cut;
            over -= cut;
            cut = Math.min(cashlessSum, over);
            cashlessSum -= cut;
            over -= cut;
            cardSum = Math.max(cardSum - over, 0.0);
        }
    }

    public double getFinalPrice(double totalPrice) {
        return Math.max(totalPrice - (useBonus ? getCalculatedBonusSum() : 0.0) - discount, 0.0);
    }

    /** The price for a crew type priced per km: the bonus and discount off, never below one km's price. */
    public double getFinalPriceForCrewType(double totalPrice, double perKm) {
        return Math.max(getFinalPrice(totalPrice), Math.max(perKm, 0.0));
    }

    public boolean canShowDiscount() {
        return discount > 0 || (useBonus && getCalculatedBonusSum() > 0);
    }

    // === Bonuses ===

    public boolean useBonus() {
        return useBonus;
    }

    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        if (!useBonus) {
            useBonusMax = false;
        }
    }

    public boolean isUseBonusMax() {
        return useBonusMax;
    }

    public void setUseBonusMax(boolean useBonusMax) {
        this.useBonusMax = useBonusMax;
        if (useBonusMax) {
            useBonus = true;
        }
    }

    public boolean isUseImplicitBonuses() {
        return useImplicitBonuses;
    }

    /** Cashless chosen without the client choosing it: the cashless default with no saved choice. */
    public boolean isCashlessImplicit() {
        ClientInfo client = currentClient();
        return useCashless() && client != null && PaymentPrefs.getSavedPaymentType(client.getId()).isEmpty();
    }

    /** The bonus pays the whole trip. */
    public boolean useBonusForTripWholeAmount() {
        return useBonus && totalSum > 0 && getCalculatedBonusSum() >= totalSum;
    }

    public boolean isBonusParamExists() {
        return useBonus || bonusSum > 0 || correctedBonusSum > 0;
    }

    public void resetSelectedBonuses() {
        useBonus = false;
        useBonusMax = false;
        bonusSum = 0.0;
        correctedBonusSum = 0.0;
        bonusSumChanged = false;
    }

    public void clearBonusOptionsParams() {
        resetSelectedBonuses();
        useImplicitBonuses = false;
    }

    // === Auction ===

    public boolean isAuction(int crewTypeId) {
        Boolean value = auction.get(crewTypeId);
        return value != null && value;
    }

    public void setAuction(boolean value, int crewTypeId) {
        auction.put(crewTypeId, value);
    }

    /** The auction price offered for the crew type, or 0. */
    public double getAuctionCost(int crewTypeId) {
        Double value = auctionCost.get(crewTypeId);
        return value != null ? value : 0.0;
    }

    public void setAuctionCost(double cost, int crewTypeId) {
        auctionCost.put(crewTypeId, cost);
    }

    public void reInitAuctionOptions() {
        auction.clear();
        auctionCost.clear();
    }

    // === Google Pay, device ===

    public GpayTransaction getGPayTransaction() {
        return gPayTransaction;
    }

    public void setGPayTransaction(GpayTransaction transaction) {
        this.gPayTransaction = transaction;
    }

    public String getgPayToken() {
        return gPayToken;
    }

    public void setgPayToken(String token) {
        this.gPayToken = token;
    }

    public GpayCardInfo getgPayCardInfo() {
        return gPayCardInfo;
    }

    public void setgPayCardInfo(GpayCardInfo cardInfo) {
        this.gPayCardInfo = cardInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getPromoName() {
        return promoName;
    }

    public void setPromoName(String promoName) {
        this.promoName = promoName;
    }

    // === Starting over ===

    /** Drops the sums and the server's payment state, keeping the client's choice. */
    public void partialReInit() {
        totalSum = 0.0;
        cashSum = 0.0;
        cashlessSum = 0.0;
        cardSum = 0.0;
        cardCommission = 0.0;
        discount = 0.0;
        dropChangeFlags();
        gPayTransaction = null;
        gPayToken = null;
        gPayCardInfo = null;
        autoPaySystem = null;
        autoPayState = null;
        autoPayHoldState = null;
        holdInsufficient = false;
        holdUsed = false;
    }

    /** Saves the current choice again for the current client (after the client changed). */
    public void reSaveSelectedPaymentTypes() {
        saveChoice();
    }

    /** Forgets the client's choice; the current one falls back to cash. */
    public void clearAllPaymentOptions(int clientId) {
        PaymentPrefs.clearClientCard(String.valueOf(clientId));
        ClientInfo client = currentClient();
        if (client != null && client.getId() == clientId) {
            paymentType = TYPE_CASH;
            selectedCardId = null;
        }
    }

    /** Whether the edit copy's choice or split differs from these options. */
    public boolean isPaymentOptionChanged(PaymentOptionsForEdit state) {
        return !paymentType.equals(state.paymentType)
                || !same(selectedCardId, state.selectedCardId)
                || useBonus != state.useBonus
                || useBonusMax != state.useBonusMax
                || cashSum != state.cashSum
                || cashlessSum != state.cashlessSum
                || cardSum != state.cardSum
                || bonusSum != state.bonusSum;
    }

    /** Takes the edit copy's choice and split. */
    public void updateFromEditState(PaymentOptionsForEdit state) {
        boolean typeChanged = !paymentType.equals(state.paymentType);
        paymentType = state.paymentType;
        selectedCardId = state.selectedCardId;
        useBonus = state.useBonus;
        useBonusMax = state.useBonusMax;
        cashSum = state.cashSum;
        cashlessSum = state.cashlessSum;
        cardSum = state.cardSum;
        bonusSum = state.bonusSum;
        correctedBonusSum = state.correctedBonusSum;
        cashSumChanged = state.cashSumChanged;
        cashlessSumChanged = state.cashlessSumChanged;
        cardSumChanged = state.cardSumChanged;
        bonusSumChanged = state.bonusSumChanged;
        paymentTypeChanged |= typeChanged;
        saveChoice();
    }

    public boolean isPaymentTypeChanged() {
        return paymentTypeChanged;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
