/*
 * Robolectric tests drive the orders history screen against TaxiServerStub, an in-process server
 * whose tables the tests fill and read. recordFinishedOrder signs the client in through the API
 * and stores one finished order for PHONE. openTheOrder then starts the history screen, waits for
 * the order's sum to be listed and taps the first row, so each test must record the order before
 * opening it. The rating test checks that five stars reach the server's history row. The chat test
 * stores a message under the order's id and checks that its text and its date in day.month.year
 * form are listed.
 */
package com.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import api.PaymentApiClient;
import config.ConfigManager;
import harness.AppDriver;
import stubserver.AuthArea;
import stubserver.HistoryArea;
import stubserver.TaxiServerStub;

/** The orders history screen: the finished order listed, opened, and rated with stars. */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryScreenTest {
    private static final String PHONE = "79001112244";

    /**
     * Clears the token held by the ConfigManager singleton as well as stopping the server, so the
     * next test does not begin with this run's token.
     */
    @After
    public void stopServer() {
        ConfigManager.getInstance().setAuthToken(null);
        TaxiServerStub.stop();
    }

    @Test
    public void listsOpensAndRatesAFinishedOrder() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        recordFinishedOrder(server, new JsonObject(), null);
        AppDriver driver = openTheOrder();

        // Opens the feedback form from the order's details; the waits give the form and its rating
        // bar time to appear before they are used.
        driver.step("tap:history_action_feedback");
        driver.wait(500);
        ((RatingBar) driver.view("finish_order_rating")).setRating(5);
        driver.wait(500);
        driver.step("tap:finish_order_comment_send");
        driver.wait(1500);
        // The send is not complete when the tap returns, so waitFor polls the first history row of
        // PHONE for up to 15000 ms until details.feedback.rating is 5.
        driver.waitFor(() -> server.<JsonArray>table("orders_history").get(PHONE).get(0).getAsJsonObject().getAsJsonObject("details").getAsJsonObject("feedback").get("rating").getAsInt() == 5, 15000);

        Map<String, JsonArray> history = server.table("orders_history");
        JsonObject feedback = history.get(PHONE).get(0).getAsJsonObject().getAsJsonObject("details").getAsJsonObject("feedback");
        assertEquals(5, feedback.get("rating").getAsInt());
    }

    @Test
    public void opensTheChatOfAFinishedOrder() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        JsonObject details = new JsonObject();
        // The same crew_id and driver_id go into both the details and the crew record, so the two
        // describe the same crew.
        details.addProperty("crew_id", 11);
        details.addProperty("driver_id", 21);
        JsonObject crew = new JsonObject();
        crew.addProperty("crew_id", 11);
        crew.addProperty("driver_id", 21);
        crew.addProperty("car_mark", "Kia");
        // The order returned by recordFinishedOrder is also put in the "orders" table under
        // "6001", the same value as its order_id.
        server.<Object>table("orders").put("6001", recordFinishedOrder(server, details, crew));
        JsonObject message = new JsonObject();
        message.addProperty("id", 1);
        message.addProperty("sender_type", "driver");
        message.addProperty("receiver_type", "client");
        message.addProperty("text", "I'm at the pickup");
        message.addProperty("time", "2026-03-02 10:15:00");
        // Chat messages are keyed by the order id as a string; the single message sits in a
        // mutable ArrayList copy, because List.of alone is immutable.
        server.<java.util.List<JsonObject>>table("chat_messages").put("6001", new java.util.ArrayList<>(java.util.List.of(message)));

        AppDriver driver = openTheOrder();
        // The chat of the finished order lists its messages.
        driver.step("tap:history_action_chat");
        driver.wait(2000);
        // Polls the listed texts for the message before asserting, because the chat loads after
        // the tap.
        driver.waitFor(() -> driver.texts().contains("I'm at the pickup"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("I'm at the pickup"));
        assertTrue(driver.texts().toString(), driver.texts().contains("02.03.2026"));
    }

    /** Signs the client in and records its finished order 6001 of 450 with the given details and crew. */
    private static JsonObject recordFinishedOrder(TaxiServerStub server, JsonObject details, JsonObject crew) throws Exception {
        // startAuth followed by endAuth with AuthArea.issuedCode(PHONE) completes sign-in with the
        // code the server issued. The token from data.token is stored so that later API calls and
        // the screen are authorized.
        PaymentApiClient.getApi().startAuth(PHONE);
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        ConfigManager.getInstance().setAuthToken(answer.getAsJsonObject("data").get("token").getAsString());
        JsonObject order = new JsonObject();
        order.addProperty("order_id", 6001);
        order.addProperty("state", "finished");
        order.addProperty("sum", 450.0);
        // total_sum is written into the caller's details object, so the object passed in is
        // changed; sum and total_sum are both 450.0.
        details.addProperty("total_sum", 450.0);
        // The crew is null in the rating test and a filled record in the chat test; all three
        // parts are stored under PHONE.
        HistoryArea.recordOrder(server, PHONE, order, details, crew);
        return order;
    }

    /** Opens the orders history, which lists the order, and the order's details. */
    private static AppDriver openTheOrder() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(OrdersHistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrdersHistoryActivity.class));
        driver.wait(2000);
        // Matches any text starting with "450", the order's sum, so whatever formatting follows
        // the number is accepted.
        driver.waitFor(() -> driver.texts().stream().anyMatch(t -> t.startsWith("450")), 15000);
        assertTrue(driver.texts().toString(), driver.texts().stream().anyMatch(t -> t.startsWith("450")));
        // Position 0 is the only order recorded for PHONE.
        driver.step("item:history_recycler=0");
        driver.wait(1500);
        return driver;
    }
}
