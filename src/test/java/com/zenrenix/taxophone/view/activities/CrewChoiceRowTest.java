package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * The crews' choice for the order the order screen made: its "cancel order"
 * cancels that order; left alone, it gives way to the order's status once the search gives the
 * order to a crew. (A class of its own: the app keeps the previous test's order in memory.)
 */
@RunWith(RobolectricTestRunner.class)
public class CrewChoiceRowTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theChoiceCancelsItsOrderAndGivesWayWhenTheSearchFindsACrew() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("order_timing").put("new", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:3000");
        SignedIn.as("79001234573");
        driver.step("prepare:55.7575,37.6130>55.7520,37.5930");
        driver.step("wait:4000");
        driver.step("item:available_crews_recycler_view=1");
        driver.step("wait:1000");
        // The choice's "cancel order" cancels the order made for it, and the main screen opens.
        driver.step("tap:cancel_order_button/order_button_clickable_back");
        driver.step("wait:3000");
        driver.waitFor(() -> "aborted".equals(server.<JsonObject>table("orders").values().iterator().next().get("state").getAsString())
                && driver.current() instanceof MainActivity, 15000);
        Map<String, JsonObject> orders = server.table("orders");
        assertEquals("aborted", orders.values().iterator().next().get("state").getAsString());
        assertTrue(String.valueOf(driver.current()), driver.current() instanceof MainActivity);

        // Left alone, the choice gives way to the order's status once the search gives the order to a crew.
        server.table("order_timing").put("new", 8L);
        driver.step("prepare:55.7575,37.6130>55.7520,37.5930");
        driver.step("wait:4000");
        driver.waitFor(() -> driver.texts().contains("B202BB"), 15000);
        // The crew picked for the cancelled order is not kept: the next order lists the crews again.
        assertTrue(driver.texts().toString(), driver.texts().contains("B202BB"));
        driver.step("wait:10000");
        driver.waitFor(() -> driver.current() instanceof SelectCrewActivity && driver.view("driver_call_button").isShown(), 30000);
        assertTrue(driver.texts().toString(), driver.view("driver_call_button").isShown());
        assertFalse(driver.texts().toString(), driver.texts().contains("find a car"));
    }
}
