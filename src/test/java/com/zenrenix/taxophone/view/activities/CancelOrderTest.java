package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** An order still looking for a crew is cancelled from the order screen with a typed reason. */
@RunWith(RobolectricTestRunner.class)
public class CancelOrderTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theOrderIsCancelledWithTheTypedReason() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        Map<String, Object> timing = server.table("order_timing");
        timing.put("new", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        for (String step : ("wait:3000;start:com.zenrenix.taxophone.ui.auth.AuthActivity;type:auth_phone_input=79001234568;"
                + "tap:auth_submit_button;wait:1500;code:auth_code_input=79001234568;tap:auth_submit_button;wait:1500;"
                + "dialog:Ivan;tap:auth_submit_button;wait:1500").split(";")) {
            driver.step(step);
        }
        driver.step("order:55.7575,37.6130>55.7520,37.5930");
        driver.step("wait:1000");
        driver.waitFor(() -> driver.current() instanceof SelectCrewActivity && driver.view("order_cancel_button/order_button_clickable_back").getHeight() > 0, 15000);
        // The button's clickable covers the button (it had no height).
        assertTrue(driver.view("order_cancel_button/order_button_clickable_back").getHeight() > 0);
        driver.step("tap:order_cancel_button/order_button_clickable_back");
        driver.step("wait:1500");
        driver.waitFor(() -> driver.texts().contains("Changed my plans") && driver.view("custom_cancel_reason").isShown()
                && driver.view("cancel_reasons_recycler/item_requirements_view").getHeight() > 0, 15000);
        // The panel asks the server for the company's reasons when it opens.
        assertTrue(driver.texts().toString(), driver.texts().contains("Changed my plans"));
        assertTrue(driver.texts().toString(), driver.view("custom_cancel_reason").isShown());
        // A reason's row has its height, so a touch reaches it.
        assertTrue(driver.view("cancel_reasons_recycler/item_requirements_view").getHeight() > 0);

        driver.step("type:custom_cancel_reason=Plans changed");
        // A finger's touch on Done goes through the order screen's panel container to the button.
        driver.step("touchText:Done");
        driver.step("wait:1500");
        driver.waitFor(() -> server.<JsonObject>table("orders").values().stream().anyMatch(o -> "aborted".equals(o.get("state").getAsString())
                && o.has("abort_reason") && "Plans changed".equals(o.get("abort_reason").getAsString())) && driver.current() instanceof MainActivity, 15000);
        Map<String, JsonObject> orders = server.table("orders");
        JsonObject order = orders.values().iterator().next();
        assertEquals("aborted", order.get("state").getAsString());
        assertEquals("Plans changed", order.get("abort_reason").getAsString());
        // The cancelled order leaves the order screen for the main one.
        assertTrue(String.valueOf(driver.current()), driver.current() instanceof MainActivity);
        // The next order is made anew, not taken for the cancelled one.
        driver.step("prepare:55.7575,37.6130>55.7520,37.5930");
        driver.step("wait:4000");
        driver.waitFor(() -> orders.size() == 2, 15000);
        assertEquals(orders.toString(), 2, orders.size());
    }
}
