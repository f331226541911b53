/*
 * Drives OrderManager2 against the server AppDriver starts. Before each test it signs in through
 * the payment API, stores the token and clears the manager's orders. A test then creates an order
 * at a pickup with a position and reads that order's server row by its id. The tests change the
 * server's order_timing table and its order rows directly, to move an order on or to force a
 * refusal. Every app call blocks on its result with blockingGet or blockingAwait, so each check
 * sees a finished step.
 */
package orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;

import api.PaymentApiClient;
import cancelreasons.CancelReasonRepository;
import config.ConfigManager;
import harness.AppDriver;
import preferences.PreferenceStore;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/** An order made through the app's order layer, followed on the server, cancelled with a reason. */
@RunWith(RobolectricTestRunner.class)
public class OrderManager2Test {
    /**
     * One phone serves every sign-in here, and AuthArea.issuedCode looks up the code the server
     * issued to it.
     */
    private static final String PHONE = "79001234568";

    private TaxiServerStub server;
    private OrderManager2 orders;

    /**
     * The order of these steps matters: the server must run before startAuth, and the token is
     * stored before any order call.
     */
    @Before
    public void signIn() throws Exception {
        server = AppDriver.startServer();
        assertTrue(PaymentApiClient.getApi().startAuth(PHONE).isSuccessful());
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        ConfigManager.getInstance().setAuthToken(answer.getAsJsonObject("data").get("token").getAsString());
        // App bug worked around: CrewTypeSelector.getPreferredCrewGroupType NPEs while no crew type
        // was ever stored (PreferenceStore.getString gives null); "" is its own "nothing saved".
        PreferenceStore.setString("PreferdeCrewGroupType", "");
        // OrderManager2 is a single shared instance, so both the followed order and the order
        // being built are reset to drop what an earlier test left.
        orders = OrderManager2.getInstance();
        orders.resetCurrentOrder();
        orders.resetOrder();
    }

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /**
     * Asserts that creation succeeded and that the manager now follows the order, then returns the
     * id the server gave it.
     */
    private long createOrder() {
        AddressBeforeCreating pickup = new AddressBeforeCreating("Tverskaya 1");
        pickup.setLatitude(55.7575);
        pickup.setLongitude(37.6130);
        orders.setDepartureAddress(pickup);
        assertTrue(orders.createOrder(null).blockingGet().isOrderSuccessfullyCreated());
        assertTrue(orders.hasCreatedOrder());
        return orders.getCreatedOrder().getOrderId();
    }

    private JsonObject serverOrder(long id) {
        // Rows are keyed by the id as text, so the long is turned into a string for the lookup.
        Map<String, JsonObject> table = server.table("orders");
        return table.get(String.valueOf(id));
    }

    @Test
    public void createdOrderMovesOnTheServerAndIsCancelledWithAPickedReason() {
        long id = createOrder();
        assertEquals("new", orders.syncOrderStatus().blockingGet().getState());

        Map<String, Object> timing = server.table("order_timing");
        // With both of the first states' times set to zero, the next sync sees the order past
        // "new", where the first sync still found it.
        timing.put("new", 0L);
        timing.put("crew_assigned", 0L);
        String moved = orders.syncOrderStatus().blockingGet().getState();
        assertNotEquals("new", moved);
        // Whatever state the order reached, the app's state must match the state on its server
        // row.
        assertEquals(moved, serverOrder(id).get("state").getAsString());

        CancelReasonRepository reasons = CancelReasonRepository.getInstance();
        // loadReasons must finish before hasReasons and getReasons can see the list, and the test
        // picks the first reason in it.
        reasons.loadReasons().blockingAwait();
        assertTrue(reasons.hasReasons());
        OrderCancelReason picked = reasons.getReasons().get(0);
        orders.getCreatedOrder().setOrderCancelReason(picked);
        orders.cancelCreatedOrder().blockingAwait();

        assertEquals("aborted", orders.getCreatedOrder().getState());
        // The server stores a picked reason under abort_reason by its name.
        assertEquals(picked.getName(), serverOrder(id).get("abort_reason").getAsString());
    }

    @Test
    public void typedReasonIsSentAndACancelAfterPickupIsRefused() {
        long id = createOrder();
        OrderCancelReason typed = new OrderCancelReason();
        // This reason has only typed text, and the check below expects that text as abort_reason.
        typed.setCustomReason("Plans changed");
        orders.getCreatedOrder().setOrderCancelReason(typed);
        orders.cancelCreatedOrder().blockingAwait();
        assertEquals("Plans changed", serverOrder(id).get("abort_reason").getAsString());

        // A second order, the client already inside: the server refuses and the app says so.
        orders.resetCurrentOrder();
        orders.resetOrder();
        long second = createOrder();
        // The server row is changed to client_inside so that the server refuses the cancel.
        serverOrder(second).addProperty("state", "client_inside");
        try {
            orders.cancelCreatedOrder().blockingAwait();
            fail("a cancel with the client inside went through");
        } catch (RuntimeException expected) {
            // blockingAwait wraps the failure in a RuntimeException, and its cause must be the
            // app's CancelOrderException.
            assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof CancelOrderException);
            assertEquals("client_inside", serverOrder(second).get("state").getAsString());
        }
    }

    @Test
    public void noOrderIsFollowedWhenCreationFails() {
        // The pickup has no position: the server refuses.
        orders.setDepartureAddress(new AddressBeforeCreating("Nowhere"));
        // With no coordinates on the pickup, the server refuses, the result reports failure and
        // the manager follows no order.
        assertFalse(orders.createOrder(null).blockingGet().isOrderSuccessfullyCreated());
        assertFalse(orders.hasCreatedOrder());

        // Signed out: nothing is sent.
        ConfigManager.getInstance().clearToken();
        try {
            // With the token cleared, the call fails with an IOException as its cause.
            orders.createOrder(null).blockingGet();
            fail("an order was sent without a token");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof IOException);
            assertFalse(orders.hasCreatedOrder());
        }
        Map<String, JsonObject> table = server.table("orders");
        // Neither attempt left a row, so an empty table shows that nothing was stored.
        assertTrue(table.toString(), table.isEmpty());
    }
}
