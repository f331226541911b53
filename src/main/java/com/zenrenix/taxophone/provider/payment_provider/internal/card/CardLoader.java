/*
 * Loads the payment setup and then the client's cards, in that order. The config, settings and
 * features of the one answer go to their stores before the card list is fetched, because the
 * family flag for that fetch is read from the config just stored.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.card;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentAnswers;

import java.io.IOException;

import api.PaymentApiClient;
import features.OrderFeatureFlags;
import paymentstore.PaymentConfig;
import paymentstore.PaymentSettings;

/**
 * Loads what payments need from the server: the payment setup and rules
 * (getPaymentSettings: {"config":{...},"settings":{...},"features":{...}}), then the client's cards.
 */
public final class CardLoader {
    private CardLoader() {
    }

    /** True once everything is loaded and stored. */
    public static Boolean load() throws IOException {
        // An IOException here stops the load before any store is updated.
        JsonObject data = PaymentAnswers.object(PaymentApiClient.getService().getPaymentSettings(PaymentAnswers.token(), new JsonObject()));
        JsonElement config = data.get("config");
        JsonElement settings = data.get("settings");
        // A missing key, or one that is not an object, is passed on as an empty object.
        PaymentConfig.update(config != null && config.isJsonObject() ? config.getAsJsonObject() : new JsonObject());
        PaymentSettings.update(settings != null && settings.isJsonObject() ? settings.getAsJsonObject() : new JsonObject());
        JsonElement features = data.get("features");
        OrderFeatureFlags.update(features != null && features.isJsonObject() ? features.getAsJsonObject() : new JsonObject());
        // The call saves the list as the cached primary list. It passes TRUE when the web form is
        // enabled and null, not FALSE, otherwise.
        CardManager.loadCardList(true, true, PaymentConfig.isWebformEnabled() ? Boolean.TRUE : null);
        return Boolean.TRUE;
    }
}
