/*
 * Wraps one private SharedPreferences file in static getters and setters. Most keys are a fixed
 * prefix plus a client id or an order id. Per-city order keys are "city_order_", the order id,
 * "_", the city, and then a suffix. Every write uses apply, which updates memory at once and saves
 * to disk later. The bulk clears (forgetCard, clearOrderData, clearOrderCityCache) scan every key
 * and remove the matches through a single editor. CardStorageCache and PaymentConfig store their
 * data in this same file through prefs().
 */
package paymentstore;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.Map;

import client.ClientManager;

/**
 * The payment choices and per-order payment state kept on the device: each client's payment type
 * and card, and for each order its card, payment, bonus and status flags (some of them per city,
 * as order ids are numbered by city).
 */
public final class PaymentPrefs {
    private static final String FILE = "payment_prefs";

    private static final String CLIENT_CARD = "client_card_";
    private static final String CLIENT_TYPE = "client_payment_type_";
    private static final String ORDER_CARD = "order_card_";
    private static final String ORDER_PAYMENT = "order_payment_";
    private static final String ORDER_PAID = "order_paid_";
    private static final String ORDER_INFO = "order_payment_info_";
    private static final String ORDER_STATUS = "order_status_";
    private static final String ORDER_ACTIVE = "order_payment_active_";
    private static final String ORDER_BONUS_STATUS = "order_bonus_status_";
    private static final String ORDER_BONUS_FLAG = "order_bonus_flag_";
    private static final String ORDER_BONUS_USAGE = "order_bonus_usage_";
    private static final String ORDER_BONUS_DATA = "order_bonus_data_";
    private static final String ORDER_CARD_DATA = "order_card_data_";
    private static final String ORDER_CACHE = "order_cache_";
    private static final String ORDER_TOTALS = "order_totals_";
    private static final String ORDER_AUTO_PAY = "order_auto_pay_";
    private static final String ORDER_COMPLETED = "order_completed_";
    private static final String CITY_ORDER = "city_order_";
    private static final String CITY_CARD_ID = "_card_id";
    private static final String CITY_SAVED = "_payment_saved";
    private static final String CITY_SBER_PAID = "_sber_paid";
    private static final String CITY_BONUS_USE = "_bonus_use";
    private static final String USE_CARD = "use_card";
    private static final String PAYMENT_STATE = "payment_state";
    private static final String GPAY_TRANSACTION = "gpay_transaction";

    private PaymentPrefs() {
    }

    /**
     * Android returns the same preferences object for a given file name within one process, so
     * calling this again is cheap and every caller sees the same data.
     */
    static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Example: order "123" in city "msk" gives "city_order_123_msk". The suffixes below begin with
     * "_", giving keys such as "city_order_123_msk_card_id".
     */
    private static String cityKey(String orderId, String city) {
        return CITY_ORDER + orderId + "_" + city;
    }

    private static void removeByPrefix(String prefix) {
        SharedPreferences.Editor editor = prefs().edit();
        // getAll returns a snapshot of the keys. The removals are collected in the editor and
        // applied together.
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    // === Client choices ===

    public static String getClientCardId(String clientId) {
        return prefs().getString(CLIENT_CARD + clientId, null);
    }

    /**
     * The id is an int here but a String in getClientCardId and clearClientCard. They reach the
     * same key only when the String is the decimal form, e.g. 42 and "42" both give
     * "client_card_42".
     */
    public static void saveClientCardId(String cardId, int clientId) {
        prefs().edit().putString(CLIENT_CARD + clientId, cardId).apply();
    }

    public static void clearClientCard(String clientId) {
        prefs().edit().remove(CLIENT_CARD + clientId).apply();
    }

    /** The client's saved payment type, or null when none is saved. */
    public static String getPaymentType(int clientId) {
        return prefs().getString(CLIENT_TYPE + clientId, null);
    }

    /** The client's saved payment type, or "" when none is saved. */
    public static String getSavedPaymentType(int clientId) {
        // This is the same entry as getPaymentType, but the fallback is "" instead of null.
        return prefs().getString(CLIENT_TYPE + clientId, "");
    }

    /** The selected client's saved payment type, or "" when none is saved. */
    public static String getCurrentPaymentType() {
        return getSavedPaymentType(ClientManager.getInstance().getSelectedClientId());
    }

    public static void savePaymentType(String type, int clientId) {
        prefs().edit().putString(CLIENT_TYPE + clientId, type).apply();
    }

    public static void clearClientPaymentType(int clientId) {
        prefs().edit().remove(CLIENT_TYPE + clientId).apply();
    }

    /** Forgets a card that no longer exists wherever it was chosen: clients' cards and orders' cards. */
    public static void forgetCard(String cardId) {
        // A null id leaves everything untouched, without scanning.
        if (cardId == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            String key = entry.getKey();
            // This checks three kinds of card keys: a client's card, an order's card, and a
            // per-city order card id. The prefix "order_card_" also matches "order_card_data_"
            // keys.
            boolean cardKey = key.startsWith(CLIENT_CARD) || key.startsWith(ORDER_CARD) || key.endsWith(CITY_CARD_ID);
            // String.valueOf turns every stored value into text, so booleans and numbers can be
            // compared. Ids are compared ignoring case, as in CardStorageCache.
            if (cardKey && cardId.equalsIgnoreCase(String.valueOf(entry.getValue()))) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** Drops the card from the stored card lists. */
    public static void removeCardFromCache(String cardId) {
        CardStorageCache.removeCardById(cardId);
    }

    // === Orders ===

    public static String getOrderCard(long orderId) {
        return prefs().getString(ORDER_CARD + orderId, null);
    }

    public static void saveOrderCard(long orderId, String cardId) {
        prefs().edit().putString(ORDER_CARD + orderId, cardId).apply();
    }

    public static void removeOrderCard(long orderId) {
        prefs().edit().remove(ORDER_CARD + orderId).apply();
    }

    /** The id of the order's card payment in progress, or null. */
    public static String getOrderPayment(long orderId) {
        return prefs().getString(ORDER_PAYMENT + orderId, null);
    }

    public static void saveOrderPayment(long orderId, String paymentId) {
        // Saving a payment id also marks the payment active. removeOrderPayment clears both
        // entries together.
        prefs().edit().putString(ORDER_PAYMENT + orderId, paymentId).putBoolean(ORDER_ACTIVE + orderId, true).apply();
    }

    public static void removeOrderPayment(long orderId) {
        prefs().edit().remove(ORDER_PAYMENT + orderId).remove(ORDER_ACTIVE + orderId).apply();
    }

    public static boolean isOrderPaymentActive(long orderId) {
        return prefs().getBoolean(ORDER_ACTIVE + orderId, false);
    }

    public static void markOrderPaid(long orderId) {
        // Marking an order paid clears its active flag but keeps its payment id.
        prefs().edit().putBoolean(ORDER_PAID + orderId, true).remove(ORDER_ACTIVE + orderId).apply();
    }

    public static boolean isOrderPaid(long orderId) {
        return prefs().getBoolean(ORDER_PAID + orderId, false);
    }

    public static String getOrderPaymentInfo(long orderId) {
        // When nothing is stored the info is "" and never null.
        return prefs().getString(ORDER_INFO + orderId, "");
    }

    public static void saveOrderPaymentInfo(long orderId, String value) {
        prefs().edit().putString(ORDER_INFO + orderId, value).apply();
    }

    public static String getOrderStatus(long orderId) {
        return prefs().getString(ORDER_STATUS + orderId, null);
    }

    public static void saveOrderStatus(long orderId, String status) {
        prefs().edit().putString(ORDER_STATUS + orderId, status).apply();
    }

    public static void clearOrderStatus(long orderId) {
        prefs().edit().remove(ORDER_STATUS + orderId).apply();
    }

    public static void setOrderAutoPay(long orderId, boolean autoPay) {
        prefs().edit().putBoolean(ORDER_AUTO_PAY + orderId, autoPay).apply();
    }

    public static boolean isOrderAutoPay(long orderId) {
        return prefs().getBoolean(ORDER_AUTO_PAY + orderId, false);
    }

    public static void setOrderPaymentCompleted(String orderId, boolean completed) {
        // Here the order id is a String. A long id and its decimal text give the same key, e.g. 5
        // and "5" both give "order_completed_5".
        prefs().edit().putBoolean(ORDER_COMPLETED + orderId, completed).apply();
    }

    public static boolean isOrderPaymentCompleted(String orderId) {
        return prefs().getBoolean(ORDER_COMPLETED + orderId, false);
    }

    public static void saveBonusFlag(long orderId, boolean useBonus) {
        prefs().edit().putBoolean(ORDER_BONUS_FLAG + orderId, useBonus).apply();
    }

    public static boolean isOrderBonusApplied(long orderId) {
        return prefs().getBoolean(ORDER_BONUS_FLAG + orderId, false);
    }

    public static void saveBonusUsage(long orderId, boolean used) {
        prefs().edit().putBoolean(ORDER_BONUS_USAGE + orderId, used).apply();
    }

    public static boolean isOrderBonusUsed(long orderId) {
        return prefs().getBoolean(ORDER_BONUS_USAGE + orderId, false);
    }

    public static void saveOrderBonusStatus(long orderId, String status) {
        prefs().edit().putString(ORDER_BONUS_STATUS + orderId, status).apply();
    }

    public static void clearOrderBonusStatus(long orderId) {
        prefs().edit().remove(ORDER_BONUS_STATUS + orderId).apply();
    }

    public static void clearOrderBonusData(long orderId) {
        // This leaves the bonus status alone; clearOrderBonusStatus clears it.
        prefs().edit().remove(ORDER_BONUS_DATA + orderId).remove(ORDER_BONUS_FLAG + orderId)
                .remove(ORDER_BONUS_USAGE + orderId).apply();
    }

    public static void clearOrderCardData(long orderId) {
        // This also removes the order's chosen card, the same entry removeOrderCard clears.
        prefs().edit().remove(ORDER_CARD_DATA + orderId).remove(ORDER_CARD + orderId).apply();
    }

    public static void saveOrderTotals(long orderId, String totalsJson) {
        prefs().edit().putString(ORDER_TOTALS + orderId, totalsJson).apply();
    }

    public static String getOrderTotals(long orderId) {
        return prefs().getString(ORDER_TOTALS + orderId, null);
    }

    public static void clearOrderTotals(long orderId) {
        prefs().edit().remove(ORDER_TOTALS + orderId).apply();
    }

    public static void clearOrderCache(long orderId) {
        prefs().edit().remove(ORDER_CACHE + orderId).apply();
    }

    /** Everything kept for the order's payment but its paid mark: its card, payment and info entries. */
    public static void clearPaymentData(long orderId) {
        // The paid mark, bonus entries, status and totals are kept.
        prefs().edit().remove(ORDER_CARD + orderId).remove(ORDER_PAYMENT + orderId).remove(ORDER_ACTIVE + orderId)
                .remove(ORDER_INFO + orderId).remove(ORDER_AUTO_PAY + orderId).apply();
    }

    /** Everything kept for the order, whatever its kind (the id as the server gives it). */
    public static void clearOrderData(String orderId) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            // This matches every "order_" key that ends in "_" plus the id. For id "5",
            // "order_paid_5" is removed but "order_paid_15" is not. Client keys and per-city keys
            // begin differently, so they are left for the next steps.
            if (key.startsWith("order_") && key.endsWith("_" + orderId)) {
                editor.remove(key);
            }
        }
        editor.apply();
        // The trailing "_" means order "12" does not match "city_order_123_..." keys. Every city's
        // entries for the order are removed.
        removeByPrefix(CITY_ORDER + orderId + "_");
        // The stored Google Pay / SberPay transaction is also dropped if it belongs to this order.
        clearOrderTransaction(orderId);
    }

    // === Orders per city ===

    public static String getOrderCardId(String orderId, String city) {
        return prefs().getString(cityKey(orderId, city) + CITY_CARD_ID, null);
    }

    public static void saveOrderCardId(String orderId, String city, String cardId) {
        prefs().edit().putString(cityKey(orderId, city) + CITY_CARD_ID, cardId).apply();
    }

    public static boolean isOrderPaymentSaved(String orderId, String city) {
        return prefs().getBoolean(cityKey(orderId, city) + CITY_SAVED, false);
    }

    public static void setOrderPaymentSaved(String orderId, String city, boolean saved) {
        prefs().edit().putBoolean(cityKey(orderId, city) + CITY_SAVED, saved).apply();
    }

    public static boolean isOrderSberPaid(String orderId, String city) {
        return prefs().getBoolean(cityKey(orderId, city) + CITY_SBER_PAID, false);
    }

    public static void setOrderSberPaid(String orderId, String city, boolean paid) {
        prefs().edit().putBoolean(cityKey(orderId, city) + CITY_SBER_PAID, paid).apply();
    }

    public static void saveBonusUse(boolean used, String orderId, String city) {
        prefs().edit().putBoolean(cityKey(orderId, city) + CITY_BONUS_USE, used).apply();
    }

    public static void clearOrderPayment(String orderId, String city) {
        String key = cityKey(orderId, city);
        // This clears the card id, saved flag and Sber paid flag, but keeps the bonus-use flag.
        // clearOrderCityCache removes that as well.
        prefs().edit().remove(key + CITY_CARD_ID).remove(key + CITY_SAVED).remove(key + CITY_SBER_PAID).apply();
    }

    public static void clearOrderCityCache(String orderId, String city) {
        // The prefix matches every suffix of this order and city, e.g.
        // "city_order_123_msk_bonus_use".
        removeByPrefix(cityKey(orderId, city) + "_");
    }

    // === Current payment ===

    public static void saveUseCard(boolean value) {
        // This is one global entry, not kept per client or per order.
        prefs().edit().putBoolean(USE_CARD, value).apply();
    }

    public static boolean isUseCard() {
        return prefs().getBoolean(USE_CARD, false);
    }

    public static void savePaymentState(String state) {
        prefs().edit().putString(PAYMENT_STATE, state).apply();
    }

    public static String getPaymentState() {
        return prefs().getString(PAYMENT_STATE, null);
    }

    public static void saveGpayTransaction(String json) {
        prefs().edit().putString(GPAY_TRANSACTION, json).apply();
    }

    public static String getGpayTransaction() {
        return prefs().getString(GPAY_TRANSACTION, null);
    }

    /** Drops the stored Google Pay / SberPay transaction when it belongs to the order (or has that id). */
    public static void clearOrderTransaction(String id) {
        String json = getGpayTransaction();
        // If nothing is stored, or the id is null, nothing is done.
        if (json == null || id == null) {
            return;
        }
        try {
            JsonObject transaction = JsonParser.parseString(json).getAsJsonObject();
            // A field that is missing or JSON null becomes null, and null never equals the id. A
            // number becomes its text, e.g. 77 gives "77".
            String orderId = transaction.has("order_id") && !transaction.get("order_id").isJsonNull() ? transaction.get("order_id").getAsString() : null;
            String tranId = transaction.has("id") && !transaction.get("id").isJsonNull() ? transaction.get("id").getAsString() : null;
            // Ids are compared exactly, with case, unlike card ids.
            if (id.equals(orderId) || id.equals(tranId)) {
                prefs().edit().remove(GPAY_TRANSACTION).apply();
            }
        } catch (JsonParseException | IllegalStateException e) {
            // A stored value that is not valid JSON, or is not an object, is dropped whatever the
            // id.
            prefs().edit().remove(GPAY_TRANSACTION).apply();
        }
    }
}
