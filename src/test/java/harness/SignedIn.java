package harness;

import com.google.gson.JsonObject;

import java.util.List;

import api.PaymentApiClient;
import client.ClientManager;
import config.ConfigManager;
import payment.PaymentManager;
import stubserver.AuthArea;

/**
 * Signs a phone in with the calls AuthPresenter makes (code sent, code checked, token kept), then
 * loads what the main screen loads after it: the client accounts, the payment setup and cards.
 */
public final class SignedIn {
    private SignedIn() {
    }

    public static void as(String phone) throws Exception {
        PaymentApiClient.getApi().startAuth(phone);
        JsonObject answer = PaymentApiClient.getApi().endAuth(phone, AuthArea.issuedCode(phone)).body();
        ConfigManager.getInstance().setAuthToken(answer.getAsJsonObject("data").get("token").getAsString());
        List<?> clients = ClientManager.getInstance().loadList().blockingGet();
        PaymentManager.getInstance().updatePaymentSettings(clients).blockingAwait();
    }
}
