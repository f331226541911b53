package com.zenrenix.taxophone.provider.payment_provider.internal.card;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentAnswers;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.PaymentApiClient;
import logging.ErrorLogger;
import paymentstore.CardStorageCache;

/** The client's saved cards at the card gateway, through the taxi server. */
public final class CardManager {
    private static final Gson GSON = new Gson();
    private static final long POLL_INTERVAL_MS = 2000L;

    private CardManager() {
    }

    private static List<CardForStorage> fetch(String ownerId, Boolean withFamily) throws IOException {
        JsonObject params = PaymentAnswers.params("owner_id", ownerId, "with_family", withFamily);
        JsonObject data = PaymentAnswers.object(PaymentApiClient.getService().getCards(PaymentAnswers.token(), params));
        List<CardForStorage> cards = new ArrayList<>();
        JsonElement list = data.get("cards");
        if (list != null && list.isJsonArray()) {
            try {
                for (JsonElement item : (JsonArray) list) {
                    cards.add(GSON.fromJson(item, CardForStorage.class));
                }
            } catch (JsonParseException e) {
                throw new IOException(e);
            }
        }
        return cards;
    }

    /**
     * The client's cards once their number differs from cardCount (a card was added or removed
     * elsewhere, e.g. on the gateway's web form), polling for up to timeoutMs. Pair: the list and
     * whether it changed (when the time runs out, the last list and false).
     */
    public static Pair<List<CardForStorage>, Boolean> loadCards(int cardCount, long timeoutMs, Boolean withFamily) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<CardForStorage> cards = fetch(null, withFamily);
            if (cards.size() != cardCount) {
                return new Pair<>(cards, Boolean.TRUE);
            }
            if (System.currentTimeMillis() + POLL_INTERVAL_MS > deadline) {
                return new Pair<>(cards, Boolean.FALSE);
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
    }

    /**
     * The client's cards. primary: this is the client's own list, which is stored (when
     * saveToStorage) as the cached list.
     */
    public static List<CardForStorage> loadCardList(boolean saveToStorage, boolean primary, Boolean withFamily) throws IOException {
        List<CardForStorage> cards = fetch(null, withFamily);
        if (saveToStorage && primary) {
            CardStorageCache.saveCards(cards);
        }
        return cards;
    }

    /** The cards of a payment gate owner (the family account's payer), stored for the owner when asked. */
    public static List<CardForStorage> loadOwnerCards(boolean saveToStorage, String ownerId, boolean primary, Boolean withFamily) throws IOException {
        List<CardForStorage> cards = fetch(ownerId, withFamily);
        if (saveToStorage) {
            if (primary) {
                CardStorageCache.saveCards(cards);
            } else {
                CardStorageCache.saveOwnerCards(ownerId, cards);
            }
        }
        return cards;
    }

    /** Binds the card the gateway tokenized; the saved card, or null when the server sent none. */
    public static CardForStorage addCard(CardForGate card, String cardToken) throws IOException {
        JsonObject params = GSON.toJsonTree(card).getAsJsonObject();
        params.addProperty("card_token", cardToken);
        JsonObject data = PaymentAnswers.object(PaymentApiClient.getService().addCard(PaymentAnswers.token(), params));
        JsonElement saved = data.get("card");
        return saved != null && saved.isJsonObject() ? GSON.fromJson(saved, CardForStorage.class) : null;
    }

    /**
     * Starts binding a card or SberPay / SBP account. The server answers with the saved card, or
     * with the authorization the client must pass first ({"authorization":{"type","path","id"}}),
     * given back on the card.
     */
    public static CommonCard registerCard(CardForGate card, boolean bankCard, boolean sbp, String deeplink) throws IOException {
        JsonObject params = GSON.toJsonTree(card).getAsJsonObject();
        params.addProperty("bank_card", bankCard);
        params.addProperty("sbp", sbp);
        params.addProperty("deeplink", deeplink);
        JsonObject data = PaymentAnswers.object(PaymentApiClient.getService().registerCard(PaymentAnswers.token(), params));
        JsonElement authorization = data.get("authorization");
        if (authorization != null && authorization.isJsonObject()) {
            JsonObject auth = authorization.getAsJsonObject();
            card.setAuthorizationType(string(auth, "type"));
            card.setAuthorizationPath(string(auth, "path"));
            card.setAuthorizationId(string(auth, "id"));
            return card;
        }
        JsonElement saved = data.get("card");
        return saved != null && saved.isJsonObject() ? GSON.fromJson(saved, CardForStorage.class) : null;
    }

    private static String string(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Lets family accounts pay with the card, or stops them. */
    public static Boolean setFamilyAvailability(String cardId, boolean available) throws IOException {
        PaymentAnswers.data(PaymentApiClient.getService().setCardFamilyAvailable(PaymentAnswers.token(),
                PaymentAnswers.params("card_id", cardId, "available", available)));
        return Boolean.TRUE;
    }

    /** Unbinds the card: false when the server refused or could not be reached. */
    public static Boolean deleteCard(String cardId) {
        try {
            PaymentAnswers.data(PaymentApiClient.getService().deleteCard(PaymentAnswers.token(),
                    PaymentAnswers.params("card_id", cardId)));
            return Boolean.TRUE;
        } catch (IOException e) {
            ErrorLogger.getInstance().log(e);
            return Boolean.FALSE;
        }
    }
}
