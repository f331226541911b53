/*
 * Checks the sharing screen before and after the client's first finished trip. Before the trip,
 * the screen shows the no-code text and the share action is disabled. finishTrip then creates an
 * order by API with zero-length steps and asks for its state. After that, the reloaded client's
 * code "INV" plus the phone is shown, and the action sends it through a chooser intent.
 */
package com.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.ui.settings.SettingsActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import api.PaymentApiClient;
import client.ClientManager;
import config.ConfigManager;
import harness.AppDriver;
import stubserver.TaxiServerStub;

/**
 * The sharing screen: a client without a finished trip has no invitation code yet; after one the
 * server's code is shown and shared.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {
    static final String PHONE = "79004445566";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void showsAndSharesTheCodeOnceATripHasFinished() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        SettingsActivityTest.signIn(driver, PHONE);
        // Reloads the client so the screen reads its current invitation data; the same reload
        // follows the trip.
        ClientManager.getInstance().loadClient().blockingGet();
        driver.step("start:com.zenrenix.taxophone.ui.sharing.SharingActivity");
        assertTrue(driver.texts().toString(), driver.texts().contains("Your code appears once you have ordered a trip"));
        // Without a code the share action must be disabled, not just empty.
        assertFalse(driver.view("sharing_action").isEnabled());
        driver.step("back");

        finishTrip();
        ClientManager.getInstance().loadClient().blockingGet();
        driver.step("start:com.zenrenix.taxophone.ui.sharing.SharingActivity");
        assertTrue(driver.texts().toString(), driver.texts().contains("INV" + PHONE));
        driver.view("sharing_action").performClick();
        // Robolectric records started activities. The next one is the chooser, whose EXTRA_INTENT
        // holds the send intent carrying the code in EXTRA_TEXT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("INV" + PHONE));
    }

    /** Orders a trip whose steps take no time and asks for its state, which finishes it. */
    private static void finishTrip() throws Exception {
        Map<String, Object> timing = TaxiServerStub.get().table("order_timing");
        // Every order state up to client_inside gets timing 0, so the order passes through them
        // without delay.
        for (String state : new String[] {"new", "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside"}) {
            timing.put(state, 0);
        }
        JsonArray addresses = new JsonArray();
        // Two addresses, each built from one lat/lon pair in the array.
        for (double[] point : new double[][] {{55.7558, 37.6173}, {55.7601, 37.6186}}) {
            JsonObject address = new JsonObject();
            address.addProperty("lat", point[0]);
            address.addProperty("lon", point[1]);
            addresses.add(address);
        }
        JsonObject order = new JsonObject();
        order.add("addresses", addresses);
        String token = ConfigManager.getInstance().getAuthToken();
        // createOrder takes the stored token and a label string; the new order's id is read from
        // data.order_id in the body.
        long orderId = PaymentApiClient.getApi().createOrder(token, "sharing-test", order)
                .body().getAsJsonObject("data").get("order_id").getAsLong();
        PaymentApiClient.getApi().getOrderState(token, orderId);
    }
}
