package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/**
 * A pre-order from the main screen: the menu's departure time page takes a time, and the order the
 * order screen then makes is a pre-order for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPreOrderTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void aTimeChosenOnThePreOrderPageMakesAPreOrder() throws Exception {
        AppDriver driver = MainScreenRunUp.signedIn("79001234567", 55.7640, 37.6383);
        MainScreenRunUp.chooseDestination(driver, "Покровка 17");
        // The menu's third page sets the departure time; the footer then opens the order screen, which makes the order.
        for (String step : ("tap:footer_button;wait:2000;item:menu_pager=2;wait:1000;tap:pre_order_later;date:+1 09:30;tap:footer_button;wait:3000").split(";")) {
            driver.step(step);
        }
        assertEquals(SelectCrewActivity.class, driver.current().getClass());
        Map<String, JsonObject> orders = TaxiServerStub.get().table("orders");
        JsonObject order = orders.values().iterator().next();
        assertTrue("the order is made for the time chosen: " + order, order.get("is_prior").getAsBoolean());
    }
}
