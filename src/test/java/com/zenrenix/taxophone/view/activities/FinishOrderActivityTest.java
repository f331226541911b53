/*
 * Runs an order paid from the account from creation to close, then checks the finish screen and
 * the order history. The order is made through OrderManager2 against the stub server and synced
 * until closed. That sync fills PaymentManager's options, which FinishOrderActivity then shows.
 * The server's orders table stays the reference for the bill's sums, and OrdersHistoryActivity
 * reads those sums back from it.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import orders.OrderManager2;
import payment.PaymentManager;
import preferences.PreferenceStore;
import stubserver.TaxiServerStub;

/**
 * An order paid from the account, which the server closed with its bill, ends on
 * the finish screen with the bill's total and the rating.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishOrderActivityTest {
    private static final String PHONE = "79001230001";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theClosedOrdersBillEndsOnTheFinishScreen() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);
        Map<String, JsonArray> clients = server.table("clients");
        // The first account listed for this phone gets a cashless value of 400 before the order is
        // made.
        clients.get(PHONE).get(0).getAsJsonObject().addProperty("cashless_value", 400.0);
        Map<String, Object> timing = server.table("order_timing");
        // Each status step from "new" to "client_inside" gets zero time, so a single status sync
        // later is expected to find the order already finished.
        for (String step : new String[] {"new", "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside"}) {
            timing.put(step, 0L);
        }
        // As in OrderManager2Test: no crew type was ever stored.
        PreferenceStore.setString("PreferdeCrewGroupType", "");
        OrderManager2 orders = OrderManager2.getInstance();
        AddressBeforeCreating pickup = new AddressBeforeCreating("Tverskaya 1");
        pickup.setLatitude(55.7575);
        pickup.setLongitude(37.6130);
        orders.setDepartureAddress(pickup);
        // createOrder(null) blocks until the server answers, so getCreatedOrder() on the next
        // lines already holds the server's order id.
        assertTrue(orders.createOrder(null).blockingGet().isOrderSuccessfullyCreated());
        Map<String, JsonObject> table = server.table("orders");
        // The server's orders table is keyed by the id as a string, so the numeric id is turned
        // into text before the lookup.
        JsonObject order = table.get(String.valueOf(orders.getCreatedOrder().getOrderId()));
        // The cashless flag goes onto the server's row before the status sync, because that sync
        // is the step that sees the order close with its bill.
        order.addProperty("_cashless", true);
        // The order screen follows it until it closes, then opens the finish screen.
        assertEquals("finished", orders.syncOrderStatus().blockingGet().getState());
        // The 150 comes from the server's bill as read by the sync, not from the 400 set on the
        // account.
        assertEquals(150.0, PaymentManager.getInstance().getOptions().getCashlessSum(), 0.001);

        AppDriver driver = new AppDriver();
        // The finish screen is started on its own with readyToProcessState set, instead of being
        // reached through the order screen.
        driver.start(FinishOrderActivity.class, new Intent(RuntimeEnvironment.getApplication(), FinishOrderActivity.class)
                .putExtra("readyToProcessState", true));
        driver.wait(2000);

        String shown = String.join("|", driver.texts());
        assertTrue(shown, shown.contains("150"));
        assertTrue(shown, driver.texts().contains(driver.current().getString(com.zenrenix.taxophone.R.string.finish_order_rating_comment)));
        // The screen's total must equal the server bill's total_sum to within 0.001.
        assertEquals(order.getAsJsonObject("bill").get("total_sum").getAsDouble(), PaymentManager.getInstance().getOptions().getTotalSum(), 0.001);

        // The orders history's details tell how it was paid, from the bill's sums the server keeps.
        driver.start(com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity.class));
        driver.wait(2000);
        // Row 0 is this client's only order; waitFor then polls the texts for up to 15 seconds.
        driver.step("item:history_recycler=0");
        driver.waitFor(() -> driver.texts().contains("Paid by the company"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Paid by the company"));
    }
}
