package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import harness.AppDriver;
import harness.SignedIn;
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
        AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("launched", true).commit();
        SignedIn.as("79001234567");
        AppDriver.gps(55.7640, 37.6383);
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(7000);
        // The menu's third page sets the departure time; the footer then opens the order screen, which makes the order.
        for (String step : ("tap:clickable_area;wait:1000;tapText:Where to;type:arrival_address_container/address_name=Покровка 17;wait:3000;"
                + "item:address_recycler=0;wait:5000;tap:footer_button;wait:2000;tap:footer_button;wait:2000;"
                + "item:menu_pager=2;wait:1000;tap:pre_order_later;date:+1 09:30;tap:footer_button;wait:3000").split(";")) {
            driver.step(step);
        }
        assertEquals(SelectCrewActivity.class, driver.current().getClass());
        Map<String, JsonObject> orders = TaxiServerStub.get().table("orders");
        JsonObject order = orders.values().iterator().next();
        assertTrue("the order is made for the time chosen: " + order, order.get("is_prior").getAsBoolean());
    }
}
