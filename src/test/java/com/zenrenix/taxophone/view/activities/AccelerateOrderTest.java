package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/** Issue 8 job 6: while the crew is searched for, the client adds to the price from the order screen. */
@RunWith(RobolectricTestRunner.class)
public class AccelerateOrderTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theClientAddsToThePrice() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("order_timing").put("new", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:3000");
        SignedIn.as("79001234572");
        driver.step("order:55.7575,37.6130>55.7520,37.5930");
        Map<String, JsonObject> orders = server.table("orders");
        JsonObject order = orders.values().iterator().next();
        double cost = order.get("_cost").getAsDouble();
        for (String step : "wait:2000;tap:acceleration_button/order_button_clickable_back;wait:1500;tap:value_plus;tap:value_plus;tap:accelerate_button;wait:2000".split(";")) {
            driver.step(step);
        }
        Map<String, Double> accelerations = server.table("accelerations");
        assertEquals(driver.texts().toString(), Double.valueOf(20.0), accelerations.get(order.get("order_id").getAsString()));
        assertEquals(cost + 20.0, order.get("_cost").getAsDouble(), 0.01);
    }
}
