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
import harness.SignedIn;
import stubserver.TaxiServerStub;

/** Issue 8 job 1: the order screen opened to create an order lists the crews near the pickup; one is chosen and the order is made with it. */
@RunWith(RobolectricTestRunner.class)
public class ChooseCrewTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void aCrewIsChosenFromTheListAndTheOrderGoesToIt() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:3000");
        SignedIn.as("79001234570");
        driver.step("prepare:55.7575,37.6130>55.7520,37.5930");
        driver.step("wait:3000");
        Map<String, JsonObject> orders = server.table("orders");
        System.out.println("DEBUG texts=" + driver.texts() + " orders=" + orders.size());
        assertTrue("no order before a crew is chosen", orders.isEmpty());
        assertTrue(driver.view("available_crews_pager_view").isShown());

        driver.step("item:available_crews_recycler_view=1");
        driver.step("tap:confirm_button/order_button_clickable_back");
        driver.step("wait:3000");
        System.out.println("DEBUG after texts=" + driver.texts() + " orders=" + orders);
        JsonObject order = orders.values().iterator().next();
        assertTrue(order.get("_requested_crew").getAsInt() > 0);
    }
}
