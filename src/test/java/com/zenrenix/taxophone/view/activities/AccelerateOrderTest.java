package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.select_crew.MessagesPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * While the crew is searched for, the client opens the acceleration panel, raises
 * the company's "Add to the price" with the plus button and applies it; the server adds it to the
 * order's price, which the order screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccelerateOrderTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theRaiseShownInThePanelReachesTheServer() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("order_timing").put("new", 600L);
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("launched", true).commit();
        SignedIn.as("79001234573");
        // The main screen at the phone's place loads the crew types and their options.
        AppDriver.gps(55.7576, 37.6134);
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:6000");
        driver.step("order:55.7575,37.6130>55.7520,37.5930");
        driver.step("wait:2000");
        driver.waitFor(() -> driver.texts().contains("Looking for nearest drivers"), 15000);
        // The search's messages take turns under its status.
        assertTrue(driver.texts().toString(), driver.texts().contains("Looking for nearest drivers"));
        // A new pager's first switch refreshes the message it leaves once a second; the company's
        // zone note is added to it once, not again on the next refresh.
        MessagesPager pager = new MessagesPager(driver.current(), null);
        pager.setNextMessage("Looking for nearest drivers");
        for (int i = 0; i < 2; i++) {
            Thread.sleep(700);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Searching for a car (UTC+3)",
                ((TextView) ((ViewGroup) pager.findViewById(R.id.messages_container)).getChildAt(0)).getText().toString());

        // The state check's redraw leaves the button shown, and its clickable covers it.
        assertTrue(driver.view("acceleration_button/order_button_clickable_back").isShown());
        assertTrue(driver.view("acceleration_button/order_button_clickable_back").getHeight() > 0);
        // Opened and left with back, the panel gives way to the order's details and adds nothing to
        // the next edit.
        driver.step("tap:acceleration_button/order_button_clickable_back");
        driver.step("wait:1500");
        driver.step("back");
        driver.step("wait:1500");
        driver.step("tap:comment_clickable");
        driver.step("wait:1000");
        driver.step("type:comment_edit=Gate 2");
        driver.step("tap:comment_done");
        driver.step("wait:3000");
        assertTrue(String.valueOf(server.table("accelerations")), server.table("accelerations").isEmpty());
        // A raise chosen but left with back is dropped: the next edit adds nothing either.
        driver.step("tap:acceleration_button/order_button_clickable_back");
        driver.step("wait:1500");
        driver.step("tap:value_plus");
        driver.step("tap:value_plus");
        driver.step("back");
        driver.step("wait:1500");
        driver.step("tap:comment_clickable");
        driver.step("wait:1000");
        driver.step("type:comment_edit=Gate 3");
        driver.step("tap:comment_done");
        driver.step("wait:3000");
        assertTrue(String.valueOf(server.table("accelerations")), server.table("accelerations").isEmpty());

        driver.step("tap:acceleration_button/order_button_clickable_back");
        driver.step("wait:1500");
        driver.waitFor(() -> driver.texts().contains("Add to the price") && driver.current().findViewById(R.id.value_plus) != null
                && driver.current().findViewById(R.id.value_plus).isShown(), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Add to the price") && driver.view("value_plus").isShown());
        driver.step("tap:value_plus");
        driver.step("tap:value_plus");
        double raise = Double.parseDouble(((TextView) driver.view("number_value")).getText().toString());
        assertTrue(String.valueOf(raise), raise >= 20);
        // The order's refreshes while the panel is open keep the raise chosen and not yet applied.
        driver.step("wait:6000");
        assertEquals(raise, Double.parseDouble(((TextView) driver.view("number_value")).getText().toString()), 0.0);
        driver.step("tap:accelerate_button");
        driver.step("wait:2000");
        driver.waitFor(() -> !driver.texts().contains("Add to the price"), 15000);
        // The panel closes once the raise is sent, and opened again it shows the raise.
        assertTrue(driver.texts().toString(), !driver.texts().contains("Add to the price"));
        driver.step("tap:acceleration_button/order_button_clickable_back");
        driver.step("wait:1500");
        driver.waitFor(() -> Double.parseDouble(((TextView) driver.view("number_value")).getText().toString()) == raise, 15000);
        assertEquals(raise, Double.parseDouble(((TextView) driver.view("number_value")).getText().toString()), 0.0);
        driver.step("back");

        Map<String, JsonObject> orders = server.table("orders");
        String orderId = orders.keySet().iterator().next();
        Map<String, Double> accelerations = server.table("accelerations");
        assertEquals(raise, accelerations.get(orderId), 0.0);
        // Opened again on the order, as the start-up does, the order screen's price has the raise.
        driver.step("start:com.zenrenix.taxophone.view.activities.load.InitialActivity");
        driver.step("wait:8000");
        driver.waitFor(() -> driver.texts().contains("~" + Math.round(orders.get(orderId).get("_cost").getAsDouble() + raise) + "\u00a0RUB"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("~" + Math.round(orders.get(orderId).get("_cost").getAsDouble() + raise) + "\u00a0RUB"));

        // A number typed into the field is a choice as the buttons' is: Apply sends it.
        driver.step("tap:acceleration_button/order_button_clickable_back");
        driver.step("wait:1500");
        driver.step("type:number_value=" + Math.round(raise + 10));
        assertTrue(driver.texts().toString(), driver.texts().contains("Apply"));
        driver.step("tap:accelerate_button");
        driver.step("wait:2000");
        driver.waitFor(() -> accelerations.get(orderId) != null && accelerations.get(orderId) == raise + 10, 15000);
        assertEquals(raise + 10, accelerations.get(orderId), 0.0);
        // A crew taking the order while the panel is open closes it: the crew's card shows.
        driver.step("tap:acceleration_button/order_button_clickable_back");
        driver.step("wait:1500");
        driver.waitFor(() -> driver.texts().contains("Add to the price"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Add to the price"));
        // The search's step ends at once (counted from the order's start, long past); the crew then
        // stays on its way to the pickup, whatever the time the steps above took.
        server.table("order_timing").put("crew_assigned", 600L);
        server.table("order_timing").put("new", 1L);
        driver.step("wait:8000");
        driver.waitFor(() -> !driver.texts().contains("Add to the price") && driver.texts().contains("A101AA"), 15000);
        assertTrue(driver.texts().toString(), !driver.texts().contains("Add to the price") && driver.texts().contains("A101AA"));
    }
}
