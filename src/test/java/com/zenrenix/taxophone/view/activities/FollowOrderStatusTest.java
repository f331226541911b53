package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import harness.AppDriver;
import orders.OrderManager2;
import stubserver.TaxiServerStub;

/** An order is followed on the order screen as the crew is found and comes to the pickup; the client comes out. */
@RunWith(RobolectricTestRunner.class)
public class FollowOrderStatusTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theScreenShowsTheFoundCrewAndTheWaitingAndTheClientComesOut() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        Map<String, Object> timing = server.table("order_timing");
        timing.put("new", 600L);
        timing.put("crew_assigned", 1L);
        timing.put("moving_to_source_address", 2L);
        timing.put("crew_at_place", 60L);
        AppDriver driver = new AppDriver();
        driver.launch();
        for (String step : ("wait:3000;start:com.zenrenix.taxophone.ui.auth.AuthActivity;type:auth_phone_input=79001234567;"
                + "tap:auth_submit_button;wait:1500;code:auth_code_input=79001234567;tap:auth_submit_button;wait:1500;"
                + "dialog:Ivan;tap:auth_submit_button;wait:1500;"
                + "order:55.7575,37.6130>55.7520,37.5930").split(";")) {
            driver.step(step);
        }
        // The search ends a second after the order is made, counted once its screen is open: a crew
        // found before the screen opens brings a notice over it, which a loaded machine would meet.
        timing.put("new", 1L);
        assertTrue(driver.current() instanceof SelectCrewActivity);

        driver.step("wait:6000");
        driver.waitFor(() -> "crew_at_place".equals(server.<JsonObject>table("orders").values().iterator().next().get("state").getAsString()), 15000);
        Map<String, JsonObject> orders = server.table("orders");
        JsonObject order = orders.values().iterator().next();
        assertEquals("crew_at_place", order.get("state").getAsString());
        // The screen follows at the app's next 5-s refresh, which a loaded machine may put off.
        waitUntil(driver, () -> driver.view("client_coming_button").isShown());
        List<String> shown = driver.texts();
        // The nearest free crew: its driver and car, and the free waiting counting down.
        assertTrue(shown.toString(), shown.contains("Ivan") && shown.contains("A101AA"));
        // The crew's marker stands where the crew waits, at the pickup, not where it was given the order.
        // Each redraw places the marker a moment after adding it, so the map is looked at a few times.
        java.util.function.BooleanSupplier atPickup = () -> crewMarkers(driver, order)
                .anyMatch(marker -> Math.abs(marker.getPosition().getLatitude() - 55.7575) < 1e-6);
        waitUntil(driver, atPickup);
        assertTrue(atPickup.getAsBoolean());
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches(".*0[45]:[0-5][0-9]")));
        // Once the free minutes are over the paid waiting counts up, with the minute's price.
        order.addProperty("free_waiting_time", 0);
        driver.step("wait:3000");
        driver.waitFor(() -> driver.texts().stream().anyMatch(t -> t.matches("Paid waiting: 00:[0-5][0-9], 5\\D+ a minute"))
                && OrderManager2.getInstance().getCreatedOrder() != null
                && Math.abs(order.get("_cost").getAsDouble() + 5.0 - OrderManager2.getInstance().getCreatedOrder().getTotalSum()) < 0.01, 15000);
        waitUntil(driver, () -> driver.texts().stream().anyMatch(t -> t.startsWith("Paid waiting")));
        assertTrue(driver.texts().toString(), driver.texts().stream().anyMatch(t -> t.matches("Paid waiting: 00:[0-5][0-9], 5\\D+ a minute")));
        // The minute begun is in the trip's price that the order's state carries.
        assertEquals(order.get("_cost").getAsDouble() + 5.0, OrderManager2.getInstance().getCreatedOrder().getTotalSum(), 0.01);

        // "I'm coming out": the driver is told, and the button goes.
        assertTrue(driver.view("client_coming_button").isShown());
        driver.step("tap:client_coming_button/order_button_clickable_back");
        driver.step("wait:1500");
        driver.waitFor(() -> Integer.valueOf(1).equals(server.<Integer>table("driver_notices").get(order.get("order_id").getAsString())), 15000);
        Map<String, Integer> notices = server.table("driver_notices");
        assertEquals(Integer.valueOf(1), notices.get(order.get("order_id").getAsString()));
        assertTrue(!driver.view("client_coming_button").isShown());

        // "Call": the phone's dialer opens on the driver's number.
        driver.step("tap:driver_call_button/order_button_clickable_back");
        driver.step("wait:1000");
        driver.waitFor(() -> driver.outside() != null && android.content.Intent.ACTION_DIAL.equals(driver.outside().getAction())
                && driver.outside().getData() != null && driver.outside().getData().toString().startsWith("tel:"), 15000);
        assertEquals(android.content.Intent.ACTION_DIAL, driver.outside().getAction());
        assertTrue(String.valueOf(driver.outside().getData()), driver.outside().getData().toString().startsWith("tel:"));

        // "Share the trip", once the client is inside: the car and the route go to the chooser of the apps to send them with.
        timing.put("crew_at_place", 0L);
        timing.put("client_inside", 600L);
        driver.step("wait:6000");
        driver.waitFor(() -> "client_inside".equals(order.get("state").getAsString()) && driver.view("share_trip_button").isShown()
                && "The car is on the way".equals(((android.widget.TextView) driver.view("combo_crew_state")).getText().toString()), 15000);
        waitUntil(driver, () -> driver.view("share_trip_button").isShown());
        assertEquals("client_inside", order.get("state").getAsString());
        // The state line under the crew's card follows: no longer the waiting at the pickup.
        assertEquals("The car is on the way", ((android.widget.TextView) driver.view("combo_crew_state")).getText().toString());
        assertTrue(driver.view("share_trip_button").isShown());
        driver.step("tap:share_trip_button/order_button_clickable_back");
        driver.step("wait:1000");
        driver.waitFor(() -> driver.outside() != null && driver.outside().getParcelableExtra(android.content.Intent.EXTRA_INTENT) instanceof android.content.Intent
                && String.valueOf(((android.content.Intent) driver.outside().getParcelableExtra(android.content.Intent.EXTRA_INTENT))
                        .getStringExtra(android.content.Intent.EXTRA_TEXT)).contains("A101AA"), 15000);
        android.content.Intent chooser = driver.outside();
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_TEXT), share.getStringExtra(android.content.Intent.EXTRA_TEXT).contains("A101AA"));

        // Opened anew on the way (as a restart does), the map shows the order's crew, not the free ones.
        driver.step("start:com.zenrenix.taxophone.view.activities.load.InitialActivity");
        driver.step("wait:8000");
        java.util.function.BooleanSupplier crewShown = () -> crewMarkers(driver, order).findAny().isPresent();
        waitUntil(driver, crewShown);
        assertTrue(crewShown.getAsBoolean());
    }

    /** The markers of the order's crew on the shown map. */
    private static java.util.stream.Stream<Marker> crewMarkers(AppDriver driver, JsonObject order) {
        return driver.map().getOverlays().stream().filter(o -> o instanceof Marker).map(o -> (Marker) o)
                .filter(marker -> order.get("_crew_id").getAsString().equals(marker.getId()));
    }

    /** Lets the app run, half a second at a time, until the screen shows what is awaited (at most 15 s more). */
    private static void waitUntil(AppDriver driver, java.util.function.BooleanSupplier shown) throws Exception {
        for (int i = 0; i < 30 && !shown.getAsBoolean(); i++) {
            driver.step("wait:500");
        }
    }
}
