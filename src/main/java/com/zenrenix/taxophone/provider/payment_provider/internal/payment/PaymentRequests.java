/*
 * Turns the client's split of an order's sum into a JSON payment body and posts it to the payment
 * API. updateSums and sendPayment both end in sendPayment, which reads the auth token, has
 * buildPaymentBody read the current order and payment flags from the PaymentManager and
 * OrderManager2 singletons, and sends the result. The request counts as done only when the HTTP
 * call succeeds and the body carries code 0; every other outcome surfaces as an IOException.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import payment.PaymentManager;

import java.io.IOException;

import config.ConfigManager;

import api.PaymentApiClient;

import logging.ErrorLogger;

import retrofit2.Response;

import orders.OrderManager;
import orders.OrderManager2;

public abstract class PaymentRequests {
    /**
     * Fills in the order id, method flags, per-method sums, the auto_payment object and is_final.
     * Later steps may overwrite keys set earlier, so the order of the blocks decides the final
     * values.
     */
    private static JsonObject buildPaymentBody(double bonusSum, double cashSum, double cashlessSum, double cardSum,
                                               boolean sendOrder, boolean isPreAuthCard) {
        JsonObject json = new JsonObject();
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The trip's order: a finished one is no longer the current order on the finish screen.
        CreatedOrder order = OrderManager2.getInstance().getLastFollowedOrder();
        PaymentOptions manager = paymentManager.getOptions();
        double totalSum = paymentManager.getTotalSum();

        // With no followed order the id goes as 0.
        json.addProperty("order_id", order != null ? order.getOrderId() : 0L);
        // Uses an exact double comparison: a total of 500 and a bonus of 500 with useCashless set
        // makes cashless true even though cashlessSum is 0.
        boolean cashless = manager.isCashlessSumChanged()
                || (cashlessSum > 0) || (manager.useCashless() && bonusSum == totalSum);
        json.addProperty("cashless", cashless);
        // True when bonuses cover the whole nonzero total (500 of 500), when bonuses are chosen
        // but none entered yet, or in max-bonus mode. This flag later decides whether cash and
        // bonus sums are sent.
        boolean useBonus = (bonusSum == totalSum && totalSum > 0) || (manager.useBonus() && bonusSum == 0.0)
                || manager.isUseBonusMax();
        json.addProperty("client_use_bonus", useBonus);
        boolean useBankCard = manager.useQR() || (manager.isCardSumChanged() && cardSum > 0 ||
                (cardSum > 0 || bonusSum == totalSum) && manager.isClientUseBankCard() && manager.isNoAutoPaymentSystem())
                || (!sendOrder && cashSum > 0 && manager.isClientUseBankCard() && manager.isNoAutoPaymentSystem())
                || manager.useCard();
        json.addProperty("client_use_bank_card", useBankCard);
        // When no card-type method is chosen, the cash and card sums come from the entered split.
        if (!manager.useCard() && !manager.useGooglePay() && !manager.useQR()
                && !manager.useSberPay() && !manager.useSbpPay()) {
            // A final mixed payment with total 500, card 200 and cash 300 sends cash_sum 300 and
            // bank_card_sum 200.
            if (sendOrder && manager.getTotalSum() > cardSum && manager.isClientUseBankCard()
                    && cashSum > 0) {
                json.addProperty("cash_sum", cashSum);
                json.addProperty("bank_card_sum", cardSum);
            } else if(!useBonus){
                // Cash takes the rest after cashless unless bonuses already fill it. Total 500,
                // cashless 200 and bonus 100 give cash_sum 300; with bonus 300 the entered cashSum
                // is sent instead.
                if (cashlessSum > 0 && manager.getTotalSum() != cashlessSum
                        && bonusSum != (manager.getTotalSum() - cashlessSum)) {
                    json.addProperty("cash_sum", (manager.getTotalSum() - cashlessSum));
                } else {
                    json.addProperty("cash_sum", cashSum);
                }
                json.addProperty("bank_card_sum", 0.0);
            }
        } else if (sendOrder) {
            json.addProperty("cash_sum", 0.0);
            json.addProperty("bank_card_sum", cardSum);
        } else if(!useBonus) {
            // Before submission the larger of the two goes as cash, so cash 0 and card 500 give
            // cash_sum 500.
            json.addProperty("cash_sum", Math.max(cashSum, cardSum));
            json.addProperty("bank_card_sum", 0.0);
        }

        // One object is shared by every branch below. Gson's addProperty replaces an existing key,
        // so a matching method in the later chain rewrites pay_system and card_id.
        JsonObject autoPayment = new JsonObject();
        if (manager.useGooglePay()) {
            // The gpay entry is added only for a pre-authorized card or when isGpayAvailable is
            // false; a method matched below then rewrites it.
            if (isPreAuthCard || !paymentManager.isGpayAvailable()) {
                autoPayment.addProperty("pay_system", "gpay");
                autoPayment.addProperty("card_id", "");
                json.add("auto_payment", autoPayment);
            }
        }
        if (manager.useSbpPay()) {
            autoPayment.addProperty("pay_system", "sbp");

            String cardId = manager.getUseCard();
            if (cardId != null && !cardId.isEmpty() && !paymentManager.isSbpPaymentEnabled()) {
                autoPayment.addProperty("card_id", cardId);
            }
            json.add("auto_payment", autoPayment);
        } else if (manager.useSberPay()) {
            autoPayment.addProperty("pay_system", "sber_pay");

            String cardId = manager.getUseCard();
            if (cardId != null && !cardId.isEmpty() && !paymentManager.isWebformEnabled()) {
                autoPayment.addProperty("card_id", cardId);
            }
            json.add("auto_payment", autoPayment);
        } else if (manager.isSbpPaymentSystem()) {
            autoPayment.addProperty("pay_system", "sbp");

            String cardId = manager.getUseCard();
            if (cardId != null && !cardId.isEmpty() && !paymentManager.isWebformEnabled()) {
                autoPayment.addProperty("card_id", cardId);
            }
            json.add("auto_payment", autoPayment);
        } else if (manager.useCard()) {
            autoPayment.addProperty("pay_system", "card");

            String cardId = manager.getUseCard();
            if (cardId != null && !cardId.isEmpty() && paymentManager.isBankCardUsed()) {
                autoPayment.addProperty("card_id", cardId);
            }
            json.add("auto_payment", autoPayment);
        } else if (manager.useQR()) {
            autoPayment.addProperty("pay_system", "qr");
            autoPayment.addProperty("card_id", "");
            json.add("auto_payment", autoPayment);
        } else if (!json.has("auto_payment")) {
            autoPayment.addProperty("pay_system", "");
            autoPayment.addProperty("card_id", "");
            json.add("auto_payment", autoPayment);
        }

        // On the final submission, cash_sum is rewritten with the entered cash when it is
        // positive, replacing the 0.0 or derived value set above; cashless and bonus sums always
        // go.
        if (sendOrder) {
            json.addProperty("cashless_sum", cashlessSum);
            if (cashSum > 0) {
                json.addProperty("cash_sum", cashSum);
            }
            json.addProperty("bonus_sum", bonusSum);
        } else {
            // In previews, max-bonus mode omits bonus_sum, and bonus-only payments send bonus_sum
            // only when it is positive.
            if(!useBonus) {
                json.addProperty("cashless_sum", cashlessSum);
                if (!manager.isUseBonusMax()) {
                    json.addProperty("bonus_sum", bonusSum);
                }
            } else if(bonusSum > 0 && !manager.isUseBonusMax()) {
                json.addProperty("bonus_sum", bonusSum);
            }
        }

        json.addProperty("is_final", sendOrder);
        return json;
    }

    /**
     * Sends the split of the order's sum; confirm marks the final submission. The flag PaymentManager
     * passes as withPromo is true for a Google Pay payment made ahead, so it goes as the pre-authorized
     * card flag.
     */
    public static void updateSums(double bonusSum, double cashSum, double cashlessSum, double cardSum,
                                  boolean withPromo, boolean confirm) throws IOException {
        // The arguments change order here: confirm becomes sendOrder and withPromo becomes
        // isPreAuthCard.
        sendPayment(bonusSum, cashSum, cashlessSum, cardSum, confirm, withPromo);
    }

    public static void sendPayment(double bonusSum, double cashSum, double cashlessSum,
                                   double cardSum, boolean sendOrder, boolean isPreAuthCard) throws IOException {

        String token = ConfigManager.getInstance().getAuthToken();
        JsonObject json = buildPaymentBody(bonusSum, cashSum, cashlessSum, cardSum, sendOrder,
                isPreAuthCard);

        Response<JsonObject> response = PaymentApiClient.getService().payOrder(token, json);
        // A null response and a non-2xx status both fail without a message, like a null body
        // below.
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        try {
            JsonObject res = response.body();
            if (res == null) {
                throw new IOException();
            }
            int code = res.get("code").getAsInt();

            if (code != 0) {
                // A nonzero server code becomes the exception message, so code 3 gives the message
                // "3".
                throw new IOException(String.valueOf(code));
            }

        } catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().log(e);
            throw new IOException();
        }
    }
}
