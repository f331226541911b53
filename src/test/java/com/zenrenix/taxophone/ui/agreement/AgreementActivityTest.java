/*
 * Signs in through the settings test's helper, then creates an order with one pickup point on the
 * stub server directly through the payment API. It makes that order the one OrderManager2 follows,
 * starts the agreement screen and checks that its texts include the agreement phrase with the new
 * order's id.
 */
package com.zenrenix.taxophone.ui.agreement;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.ui.settings.SettingsActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.PaymentApiClient;
import config.ConfigManager;
import harness.AppDriver;
import orders.OrderManager2;
import stubserver.TaxiServerStub;

/** The agreement screen shows the followed order's client agreement as the server words it. */
@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void showsTheFollowedOrdersAgreement() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        SettingsActivityTest.signIn(driver, "79003334455");
        JsonObject pickup = new JsonObject();
        pickup.addProperty("lat", 55.7558);
        pickup.addProperty("lon", 37.6173);
        JsonObject order = new JsonObject();
        order.add("addresses", new JsonArray());
        order.getAsJsonArray("addresses").add(pickup);
        // createOrder takes the stored token, a string key and the order body, and the new id is
        // read from data.order_id in the reply.
        long orderId = PaymentApiClient.getApi().createOrder(ConfigManager.getInstance().getAuthToken(), "agreement-test", order)
                .body().getAsJsonObject("data").get("order_id").getAsLong();
        // The two false flags are passed as they stand.
        OrderManager2.getInstance().setCurrentOrder(orderId, false, false);

        driver.step("start:com.zenrenix.taxophone.ui.agreement.AgreementActivity");
        driver.step("wait:1500");
        String shown = String.join("\n", driver.texts());
        // The texts are joined with newlines so a failure message shows the whole screen. The
        // phrase has no newline, so it must appear within a single text.
        assertTrue(shown, shown.contains("Order " + orderId + ". Carriage by the tariff"));
    }
}
