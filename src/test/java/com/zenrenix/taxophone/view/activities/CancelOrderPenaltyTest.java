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

/** With a crew on the way cancelling costs a penalty; declining it keeps the order cancellable. */
@RunWith(RobolectricTestRunner.class)
public class CancelOrderPenaltyTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void declinedPenaltyLeavesTheCancelButtonUsable() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        Map<String, Object> timing = server.table("order_timing");
        timing.put("new", 600L);
        timing.put("crew_assigned", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        for (String step : ("wait:3000;start:com.zenrenix.taxophone.ui.auth.AuthActivity;type:auth_phone_input=79001234568;"
                + "tap:auth_submit_button;wait:1500;code:auth_code_input=79001234568;tap:auth_submit_button;wait:1500;"
                + "dialog:Ivan;tap:auth_submit_button;wait:1500;order:55.7575,37.6130>55.7520,37.5930").split(";")) {
            driver.step(step);
        }
        // The search ends a second after the order is made, counted once its screen is open: a crew
        // found before the screen opens brings a notice over it, which a loaded machine would meet.
        timing.put("new", 1L);
        for (String step : "wait:5000;tap:order_cancel_button/order_button_clickable_back;wait:1500".split(";")) {
            driver.step(step);
        }
        // A crew is on the way: cancelling costs a penalty, which the client first declines.
        driver.step("tapText:No");
        driver.step("wait:1000");
        // The order stays, and its Cancel order button asks again.
        assertTrue(driver.view("order_cancel_button/order_button_clickable_back").isEnabled());
        driver.step("tap:order_cancel_button/order_button_clickable_back");
        driver.step("wait:1500");
        driver.step("tapText:Yes");
        driver.step("wait:2000");
        JsonObject order = server.<JsonObject>table("orders").values().iterator().next();
        assertEquals("aborted", order.get("state").getAsString());
    }
}
