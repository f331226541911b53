/*
 * A caller sets the config first and then asks for request JSON; createClient does not use the
 * config. createPaymentDataRequest checks the config and amount, then builds the request from the
 * version header, the card method and the transaction info. The card method's tokenization names
 * the config's gateway and merchant id.
 */
package googlepay;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;

import city.CityRepository;

/**
 * Builds the Google Pay client and the Google Pay API's JSON requests (API version 2, card
 * payments tokenized for the card gateway given by the config).
 */
public class PaymentsClientFactory {
    /**
     * Copied into the JSON in this order.
     */
    private static final String[] CARD_NETWORKS = {"MASTERCARD", "VISA"};
    private static final String[] AUTH_METHODS = {"PAN_ONLY", "CRYPTOGRAM_3DS"};

    /**
     * Null until setConfig is called; until then createPaymentDataRequest returns null.
     */
    private PaymentsClientConfig config;

    public void setConfig(PaymentsClientConfig config) {
        this.config = config;
    }

    public PaymentsClient createClient() {
        Wallet.WalletOptions options = new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
                .build();
        return Wallet.getPaymentsClient(TaxophoneApplication.getApplication(), options);
    }

    /**
     * The PaymentDataRequest JSON for the amount given, or null without a config or gateway, or
     * for an amount that is not positive.
     */
    public JsonElement createPaymentDataRequest(double amount) {
        // This check must come before cardPaymentMethod, which reads the config without checking
        // it.
        if (config == null || config.getGatewayName() == null || config.getGatewayName().isEmpty() || amount <= 0) {
            return null;
        }
        JsonObject request = baseRequest();
        JsonArray methods = new JsonArray();
        methods.add(cardPaymentMethod());
        request.add("allowedPaymentMethods", methods);

        JsonObject transaction = new JsonObject();
        // BigDecimal.valueOf goes through the double's shortest decimal form, so 12.345 rounds
        // HALF_UP to "12.35" and 10 becomes "10.00". toPlainString keeps large amounts out of
        // exponent notation.
        transaction.addProperty("totalPrice", BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString());
        // FINAL marks the price as settled, not an estimate that may still change.
        transaction.addProperty("totalPriceStatus", "FINAL");
        transaction.addProperty("currencyCode", CityRepository.getInstance().getCurrencyCode());
        request.add("transactionInfo", transaction);

        // With no merchant name the merchantInfo object is left out entirely.
        if (config.getMerchantName() != null) {
            JsonObject merchant = new JsonObject();
            merchant.addProperty("merchantName", config.getMerchantName());
            request.add("merchantInfo", merchant);
        }
        return request;
    }

    private static JsonObject baseRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        return request;
    }

    private JsonObject cardPaymentMethod() {
        JsonObject parameters = new JsonObject();
        JsonArray auth = new JsonArray();
        for (String method : AUTH_METHODS) {
            auth.add(method);
        }
        JsonArray networks = new JsonArray();
        for (String network : CARD_NETWORKS) {
            networks.add(network);
        }
        parameters.add("allowedAuthMethods", auth);
        parameters.add("allowedCardNetworks", networks);

        JsonObject tokenParameters = new JsonObject();
        tokenParameters.addProperty("gateway", config.getGatewayName());
        tokenParameters.addProperty("gatewayMerchantId", config.getGatewayMerchantId());
        JsonObject tokenization = new JsonObject();
        // The token is issued for the gateway named below, which then charges the card.
        tokenization.addProperty("type", "PAYMENT_GATEWAY");
        tokenization.add("parameters", tokenParameters);

        JsonObject method = new JsonObject();
        method.addProperty("type", "CARD");
        method.add("parameters", parameters);
        method.add("tokenizationSpecification", tokenization);
        return method;
    }
}
