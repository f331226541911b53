/*
 * Records finished orders on the stub server for one phone, then exercises OrdersHistoryLoader's
 * loadDetails and sendFeedback on them, and OrderHistoryApplier's payment choice. Each test signs
 * in first, except where a missing sign-in is the case under test. Loader errors arrive as
 * IOExceptions whose messages the tests match. After each test the token is cleared and the server
 * stopped, so sign-in state does not carry over.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import api.PaymentApiClient;
import client.ClientManager;
import config.ConfigManager;
import harness.AppDriver;
import payment.PaymentManager;
import paymentstore.PaymentConfig;
import stubserver.AuthArea;
import stubserver.HistoryArea;
import stubserver.TaxiServerStub;

/** A finished order's details and the client's feedback on it, loaded through the app's history loader. */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryLoaderTest {
    /**
     * Every order is recorded under this phone, and the same phone is signed in to load or rate
     * them.
     */
    private static final String PHONE = "79001112233";

    @After
    public void stopServer() {
        ConfigManager.getInstance().setAuthToken(null);
        TaxiServerStub.stop();
    }

    private static void signIn() throws Exception {
        PaymentApiClient.getApi().startAuth(PHONE);
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        ConfigManager.getInstance().setAuthToken(answer.getAsJsonObject("data").get("token").getAsString());
    }

    /**
     * crew_id 12 and driver_id 34 are the values the details assertions read back. The last
     * argument to recordOrder is passed as null as it stands.
     */
    private static void recordFinishedOrder(TaxiServerStub server, long orderId) {
        JsonObject order = new JsonObject();
        order.addProperty("order_id", orderId);
        order.addProperty("state", "finished");
        order.addProperty("sum", 450.0);
        JsonObject details = new JsonObject();
        details.addProperty("crew_id", 12);
        details.addProperty("driver_id", 34);
        details.addProperty("total_sum", 450.0);
        details.addProperty("trip_time", 1260);
        details.addProperty("trip_distance", 8.5);
        HistoryArea.recordOrder(server, PHONE, order, details, null);
    }

    /**
     * A local history item that carries the order id and sum. Its details are filled in only by
     * loadDetails.
     */
    private static OrdersHistoryItem item(long orderId) {
        return new OrdersHistoryItem(orderId, new ArrayList<>(), "2026-12-15 10:00", "2026-12-15 10:21", 450.0);
    }

    @Test
    public void loadsTheDetailsOfAFinishedOrder() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        signIn();
        recordFinishedOrder(server, 5001);

        OrdersHistoryItem item = new OrdersHistoryLoader().loadDetails(item(5001));

        // loadDetails returns the item with its details marked as loaded and holding the recorded
        // crew and driver.
        assertTrue(item.isDetailsLoaded());
        assertEquals(12, item.getHistoryItemDetails().getCrewId());
        assertEquals(34, item.getHistoryItemDetails().getDriverId());
    }

    @Test
    public void refusesAnOrderOutsideTheHistoryAndAMissingSignIn() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        // The order exists before any sign-in, so the first failure can only come from the missing
        // token.
        recordFinishedOrder(server, 5002);
        try {
            new OrdersHistoryLoader().loadDetails(item(5002));
            fail("details loaded without a token");
        } catch (IOException expected) {
            assertEquals("not signed in", expected.getMessage());
        }
        signIn();
        // Order 999999 is never recorded, and after the failed load the item's loaded flag must
        // still be false.
        OrdersHistoryItem unknown = item(999999);
        try {
            new OrdersHistoryLoader().loadDetails(unknown);
            fail("details of an unknown order loaded");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("no such order"));
        }
        assertFalse(unknown.isDetailsLoaded());
    }

    @Test
    public void sendsFeedbackOnceAndRefusesASecondRating() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        signIn();
        recordFinishedOrder(server, 5003);
        OrdersHistoryLoader loader = new OrdersHistoryLoader();

        Feedback feedback = loader.sendFeedback(item(5003), 5, "Great ride", "favourite",
                Collections.singletonList("Clean car"), null);
        assertEquals(5, feedback.getRating());
        assertEquals("Great ride", feedback.getComment());
        // Loading the details again shows that the rating of 5 was stored by the server and not
        // just echoed back in the reply.
        assertEquals(5, loader.loadDetails(item(5003)).getHistoryItemDetails().getFeedback().getRating());

        try {
            // A second rating, 4, on the same order must be refused with a message containing
            // "rated already".
            loader.sendFeedback(item(5003), 4, "again", "usual", null, null);
            fail("an order was rated twice");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("rated already"));
        }
    }

    @Test
    public void refusesALowRatingWithoutAComment() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        signIn();
        recordFinishedOrder(server, 5004);
        try {
            // A rating of 1 with a comment of spaces only is refused, so a blank comment counts as
            // no comment.
            new OrdersHistoryLoader().sendFeedback(item(5004), 1, "  ", "black", null, null);
            fail("a low rating without a comment was accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("needs a comment"));
        }
    }

    @Test
    public void repeatsACashOrderWithCashWhenCashIsAllowed() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        signIn();
        // The client profile is loaded and the order's details fetched before the payment options
        // are touched.
        ClientManager.getInstance().loadClient().blockingGet();
        recordFinishedOrder(server, 5005);
        OrdersHistoryItem item = new OrdersHistoryLoader().loadDetails(item(5005));
        JsonObject config = new JsonObject();
        config.addProperty("cashless_allowed", true);
        // Cashless is allowed and the options are set to cashless first, so useCash being true
        // afterwards can only come from applyPaymentOptions.
        PaymentConfig.update(config);
        PaymentManager.getInstance().getOptions().setUseCashless();

        new OrderHistoryApplier().applyPaymentOptions(item);

        assertTrue(PaymentManager.getInstance().getOptions().useCash());
    }
}
