package orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import com.zenrenix.taxophone.view.activities.FinishRunUp;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * On the order screen the client edits the created order's comment, other phone,
 * flight number, options, tariff, way to pay and stops in the order details' editors; each editor's done
 * button sends the edit, the server keeps it and the order keeps its time.
 */
@RunWith(RobolectricTestRunner.class)
public class EditOrderTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theEditsMadeOnTheOrderScreenReachTheServer() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("order_timing").put("new", 600L);
        server.table("order_settings").put("use_flight_number", true);
        FinishRunUp.storedCard(server, "79001234571");
        // A pre-order (two hours on), since only a pre-order has a flight number; paid in cash, with a stop. Signed in before the start, which loads the company's order settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("launched", true).commit();
        SignedIn.as("79001234571");
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:6000");
        // The order is made with a comment, as the main screen's comment editor gives it.
        OrderManager2.getInstance().getUncreatedOrder().setComment("Gate 1");
        driver.step("order:55.7575,37.6130>55.7550,37.6000>55.7520,37.5930@120");
        driver.step("wait:2000");
        // The screen shows the order at its first state, which a loaded machine may put off (at most 15 s more).
        for (int i = 0; i < 30 && driver.texts().stream().noneMatch(t -> t.startsWith("Pre-order accepted")); i++) {
            driver.step("wait:500");
        }
        driver.waitFor(() -> driver.texts().stream().filter(t -> t.startsWith("Pre-order accepted")).distinct().count() == 1
                && driver.texts().containsAll(List.of("55.7575,37.6130", "55.7550,37.6000", "55.7520,37.5930"))
                && driver.texts().contains("Pre-order") && driver.view("pre_order_date_time_clickable").getHeight() > 0, 15000);
        Map<String, JsonObject> orders = server.table("orders");
        JsonObject order = orders.values().iterator().next();
        String time = order.get("source_time_iso8601").getAsString();
        // The status line and the details give the pre-order's one time.
        assertEquals(driver.texts().toString(), 1, driver.texts().stream().filter(t -> t.startsWith("Pre-order accepted")).distinct().count());
        // The details' route row shows the order's pickup, stop and destination before any edit.
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("55.7575,37.6130", "55.7550,37.6000", "55.7520,37.5930")));
        // The edit takes the order's tariff and time: the details' pre-order row shows, and the
        // options editor lists the order's group's options; the one ticked reaches the server.
        assertTrue(driver.texts().toString(), driver.texts().contains("Pre-order"));
        assertTrue(driver.view("pre_order_date_time_clickable").getHeight() > 0);
        driver.step("tap:requirements_clickable");
        driver.step("wait:1500");
        driver.waitFor(() -> driver.texts().contains("Child seat"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Child seat"));
        driver.step("item:requirements_view/requirements_recycler=0/image_view");
        driver.step("wait:500");
        driver.step("tap:universal_action_button");
        driver.step("wait:3000");
        driver.waitFor(() -> order.getAsJsonArray("requirements").size() > 0 && order.getAsJsonArray("requirements").get(0).getAsJsonObject().get("id").getAsInt() == 1
                && "true".equals(String.valueOf(order.getAsJsonArray("requirements").get(0).getAsJsonObject().get("bool_value"))), 15000);
        JsonObject childSeat = order.getAsJsonArray("requirements").get(0).getAsJsonObject();
        assertEquals(1, childSeat.get("id").getAsInt());
        assertTrue(order.get("requirements").toString(), childSeat.get("bool_value").getAsBoolean());

        // The tariff: the crew groups' pager, its second page (Comfort), the footer's Choose.
        driver.step("tap:tariff_clickable");
        driver.step("wait:1500");
        driver.step("item:crew_types_pager=1");
        driver.step("wait:500");
        driver.step("tap:universal_action_button");
        driver.step("wait:1200");
        driver.waitFor(() -> order.get("crew_group_id").getAsInt() == 2, 15000);
        assertEquals(2, order.get("crew_group_id").getAsInt());
        // The details show the new tariff as soon as the edit is sent, not at the next refresh.
        assertTrue(driver.texts().toString(), driver.texts().contains("Comfort"));
        // The ticked option goes with the order to its new tariff, as the details list it.
        assertTrue(order.get("requirements").toString(), order.getAsJsonArray("requirements").get(0).getAsJsonObject().get("bool_value").getAsBoolean());
        assertTrue(driver.texts().toString(), driver.texts().contains("Child seat"));

        // Back closes an editor unsent, and the details come back.
        driver.step("tap:comment_clickable");
        driver.step("wait:1000");
        driver.step("type:comment_edit=Gate 9");
        driver.step("back");
        driver.step("wait:1500");
        driver.waitFor(() -> driver.view("comment_clickable").isShown(), 15000);
        assertTrue(driver.view("comment_clickable").isShown());
        assertEquals("Gate 1", order.get("comment").getAsString());
        // The route's editor hid the status row, which comes back with the details.
        driver.step("tap:track_clickable");
        driver.step("wait:1000");
        driver.step("back");
        driver.step("wait:1500");
        driver.waitFor(() -> driver.view("order_cancel_button").isShown()
                && driver.view("comment_content").getBottom() - driver.view("comment_title").getTop() == driver.view("comment_clickable").getHeight()
                && driver.texts().contains("Gate 1"), 15000);
        assertTrue(driver.view("order_cancel_button").isShown());
        // The comment row's tap area covers the row, from its title to its content's last line.
        assertEquals(driver.view("comment_content").getBottom() - driver.view("comment_title").getTop(), driver.view("comment_clickable").getHeight());
        // The details and the comment's editor show the order's comment.
        assertTrue(driver.texts().toString(), driver.texts().contains("Gate 1"));
        driver.step("tap:comment_clickable");
        driver.step("wait:1000");
        driver.waitFor(() -> "Gate 1".equals(((android.widget.TextView) driver.view("comment_edit")).getText().toString()), 15000);
        assertEquals("Gate 1", ((android.widget.TextView) driver.view("comment_edit")).getText().toString());
        driver.step("type:comment_edit=Gate 3, blue door");
        driver.step("tap:comment_done");
        driver.step("wait:3000");
        // The next edit sends each option once, the ticked one as it was chosen.
        assertEquals(order.get("requirements").toString(), 1, order.getAsJsonArray("requirements").asList().stream()
                .filter(state -> state.getAsJsonObject().get("id").getAsInt() == 1).count());
        assertTrue(order.getAsJsonArray("requirements").get(0).getAsJsonObject().get("bool_value").getAsBoolean());
        // Unticked, the option is sent off and leaves the details.
        assertTrue(driver.texts().toString(), driver.texts().contains("Child seat"));
        driver.step("tap:requirements_clickable");
        driver.step("wait:1500");
        driver.step("item:requirements_view/requirements_recycler=0/image_view");
        driver.step("wait:500");
        driver.step("tap:universal_action_button");
        driver.step("wait:3000");
        driver.waitFor(() -> order.getAsJsonArray("requirements").size() > 0 && "false".equals(String.valueOf(order.getAsJsonArray("requirements").get(0).getAsJsonObject().get("bool_value"))), 15000);
        assertFalse(order.getAsJsonArray("requirements").get(0).getAsJsonObject().get("bool_value").getAsBoolean());
        assertFalse(driver.texts().toString(), driver.texts().contains("Child seat"));
        driver.step("tap:phone_clickable");
        driver.step("wait:1000");
        driver.step("type:phone_to_dial_edit=79005550000");
        driver.step("tap:phone_to_dial_save");
        driver.step("wait:3000");
        driver.waitFor(() -> driver.view("flight_number_clickable").isShown(), 15000);
        assertTrue(driver.view("flight_number_clickable").isShown());
        driver.step("tap:flight_number_clickable");
        driver.step("wait:1000");
        driver.step("type:edit_text_flight_number=su 1234");
        assertTrue(driver.view("universal_action_button").isShown());
        driver.step("tap:universal_action_button");
        driver.step("wait:3000");

        assertEquals(time, order.get("source_time_iso8601").getAsString());
        // A new time is sent, and the status lines show it alike.
        driver.step("tap:pre_order_date_time_clickable");
        driver.step("wait:1000");
        driver.step("tap:pre_order_time");
        driver.step("date:+1 10:00");
        driver.step("tap:universal_action_button");
        driver.step("wait:3000");
        driver.waitFor(() -> order.get("source_time_iso8601").getAsString().contains("T10:00")
                && "Gate 3, blue door".equals(order.get("comment").getAsString()) && "79005550000".equals(order.get("phone_to_dial").getAsString())
                && order.has("flight_number") && "SU 1234".equals(order.get("flight_number").getAsString()) && driver.texts().contains("Gate 3, blue door"), 15000);
        assertTrue(order.get("source_time_iso8601").getAsString(), order.get("source_time_iso8601").getAsString().contains("T10:00"));
        assertEquals(driver.texts().toString(), 1, driver.texts().stream().filter(t -> t.startsWith("Pre-order accepted")).distinct().count());
        assertEquals("Gate 3, blue door", order.get("comment").getAsString());
        assertEquals("79005550000", order.get("phone_to_dial").getAsString());
        assertEquals("SU 1234", order.get("flight_number").getAsString());
        assertTrue(driver.texts().toString(), driver.texts().contains("Gate 3, blue door"));
        // An editor left with back keeps the order's flight number in the details.
        driver.step("tap:comment_clickable");
        driver.step("wait:1000");
        driver.step("back");
        driver.step("wait:1500");
        assertTrue(driver.texts().toString(), driver.texts().contains("SU 1234"));
        // The update has come back: the order's next refresh (every 5 s) ends the loading bar over its content.
        driver.step("wait:3000");
        driver.waitFor(() -> driver.view("load_progress").getVisibility() == View.GONE, 15000);
        assertEquals(View.GONE, driver.view("load_progress").getVisibility());

        // The way to pay: the stored card instead of cash.
        driver.step("tap:payment_clickable");
        driver.step("wait:1000");
        driver.step("tapText:∗∗∗∗ ∗∗∗∗ ∗∗∗∗ 1111");
        driver.step("tap:universal_action_button");
        driver.step("wait:3000");
        driver.waitFor(() -> order.get("_card").getAsBoolean() && order.has("_payment") && order.getAsJsonObject("_payment").has("auto_payment")
                && "card-1".equals(order.getAsJsonObject("_payment").getAsJsonObject("auto_payment").get("card_id").getAsString()), 15000);
        assertTrue(order.get("_card").getAsBoolean());
        assertEquals("card-1", order.getAsJsonObject("_payment").getAsJsonObject("auto_payment").get("card_id").getAsString());
        // The stops: the route's track list, the stop's remove button, Done.
        driver.step("tap:track_clickable");
        driver.step("wait:1000");
        driver.waitFor(() -> driver.texts().contains("Stop 1"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Stop 1"));
        driver.step("item:menu_track_list_view/recycler=0/action_button");
        driver.step("tap:universal_action_button");
        driver.step("wait:3000");
        driver.waitFor(() -> order.getAsJsonArray("addresses").size() == 2
                && "55.7520,37.5930".equals(order.getAsJsonArray("addresses").get(1).getAsJsonObject().get("title").getAsString()), 15000);
        assertEquals(2, order.getAsJsonArray("addresses").size());
        assertEquals("55.7520,37.5930", order.getAsJsonArray("addresses").get(1).getAsJsonObject().get("title").getAsString());
        assertFalse(driver.texts().toString(), driver.texts().contains("55.7550,37.6000"));
        // A stop added: the last row's add button, a listed address, the map's confirm, Done.
        driver.step("tap:track_clickable");
        driver.step("wait:1000");
        driver.step("item:menu_track_list_view/recycler=0/action_button");
        driver.step("wait:1000");
        driver.step("tapText:55.7575,37.6130");
        driver.step("wait:2000");
        // The order's refreshes (every 5 s) leave the open editor's Done shown.
        assertTrue(driver.view("universal_action_button").isShown());
        driver.step("tap:universal_action_button");
        driver.step("wait:2000");
        assertTrue(driver.view("universal_action_button").isShown());
        driver.step("tap:universal_action_button");
        driver.step("wait:3000");
        driver.waitFor(() -> order.getAsJsonArray("addresses").size() == 3, 15000);
        assertEquals(3, order.getAsJsonArray("addresses").size());
        // An edit the server refuses (the order's payment is settled, payOrder) leaves the editors usable: the next row opens its own.
        order.addProperty("_paid", true);
        driver.step("tap:comment_clickable");
        driver.step("wait:1000");
        driver.step("type:comment_edit=Gate 5");
        driver.step("tap:comment_done");
        driver.step("wait:3000");
        assertEquals("Gate 3, blue door", order.get("comment").getAsString());
        driver.step("tap:phone_clickable");
        driver.step("wait:1000");
        driver.waitFor(() -> driver.view("phone_to_dial_edit").isShown(), 15000);
        assertTrue(driver.view("phone_to_dial_edit").isShown());
    }
}
