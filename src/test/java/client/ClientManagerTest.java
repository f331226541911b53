/*
 * Signs a phone number in against the stub server through the payment API's start and end auth
 * calls, stores the issued token, and checks ClientManager's profile load and its change stream.
 * The loaded profile id must match the account the server created for that phone. After
 * clearClient and dropping the token, a new subscriber gets nothing. An unknown token makes the
 * load fail with an IOException as its cause.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;

import api.PaymentApiClient;
import config.ConfigManager;
import harness.AppDriver;
import retrofit2.Response;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/** The client profile loaded from the server for the signed-in user (issues 5/6). */
@RunWith(RobolectricTestRunner.class)
public class ClientManagerTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /**
     * startAuth must come first, because the code read from AuthArea is the one issued for that
     * phone. The token comes from data.token in the end-auth response body.
     */
    private static void signIn(String phone) throws Exception {
        PaymentApiClient.getApi().startAuth(phone);
        Response<JsonObject> end = PaymentApiClient.getApi().endAuth(phone, AuthArea.issuedCode(phone));
        ConfigManager.getInstance().setAuthToken(end.body().getAsJsonObject("data").get("token").getAsString());
    }

    @Test
    public void loadsTheSignedInClientsProfile() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        signIn("79001112233");
        ClientInfo client = ClientManager.getInstance().loadClient().blockingGet();

        Map<String, JsonArray> clients = server.table("clients");
        JsonArray accounts = clients.get("79001112233");
        assertNotNull("the server made no account", accounts);
        // The first account in the phone's list is the one the loaded profile must match, both as
        // its id and as the selected client id.
        int serverId = accounts.get(0).getAsJsonObject().get("id").getAsInt();
        assertEquals(serverId, client.getId());
        assertEquals(serverId, ClientManager.getInstance().getSelectedClientId());
    }

    @Test
    public void aScreenSubscribingAfterSignOutGetsNoAccount() throws Exception {
        AppDriver.startServer();
        signIn("79001112244");
        ClientManager.getInstance().loadClient().blockingGet();
        // test() subscribes a new observer, and a single value shows the stream hands the loaded
        // client to late subscribers.
        ClientManager.getInstance().getClientChanges().test().assertValueCount(1);

        ClientManager.getInstance().clearClient();
        ConfigManager.getInstance().setAuthToken(null);
        // After clearing, a fresh subscriber receives no value at all, neither null nor the old
        // client.
        ClientManager.getInstance().getClientChanges().test().assertNoValues();
    }

    @Test
    public void aTokenTheServerDoesNotKnowLoadsNoProfile() throws Exception {
        AppDriver.startServer();
        ConfigManager.getInstance().setAuthToken("not-a-token");
        try {
            ClientManager.getInstance().loadClient().blockingGet();
            fail("a profile was loaded for an unknown token");
        } catch (RuntimeException expected) {
            // blockingGet wraps a checked exception in a RuntimeException, so the IOException is
            // found as the cause.
            assertNotNull(expected.getCause());
            assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof IOException);
        }
    }
}
