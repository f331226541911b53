package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * An auction order from the main screen: a client the company lets set its own price opens the
 * footer's price control, types a price (one outside the tariff's bounds is marked), and the order
 * the server makes is an auction order at that price.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAuctionOrderTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void ownPriceGoesIntoTheOrder() throws Exception {
        AppDriver.startServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putBoolean("launched", true).commit();
        SignedIn.as("79001234567");
        AppDriver driver = new AppDriver();
        driver.step("server:clients.79001234567.can_use_auction_orders=true");
        AppDriver.gps(55.7576, 37.6134);
        driver.launch();
        driver.wait(7000);

        driver.step("tap:clickable_area");
        driver.step("tapText:Where to");
        driver.step("type:arrival_address_container/address_name=Арбат 10");
        driver.wait(3000);
        driver.step("item:address_recycler=0");
        driver.wait(5000);
        // The footer (Choose) keeps the route and goes back to the order panel, whose price
        // control (shown there) opens the auction step at the tariff's price.
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.waitFor(() -> driver.view("footer_auction").isShown(), 15000);
        assertTrue(driver.view("footer_auction").isShown());
        driver.step("tap:footer_auction");
        driver.wait(1000);
        driver.waitFor(() -> driver.texts().contains("Your price") && driver.texts().contains("Offer your price for the trip"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Your price"));
        assertTrue(driver.texts().toString(), driver.texts().contains("Offer your price for the trip"));
        // A price above the tariff's bound is marked; one within it is taken by Done.
        driver.step("type:request_view_amnt=5000");
        assertTrue(driver.texts().toString(), driver.texts().contains("The price is outside the allowed range"));
        driver.step("type:request_view_amnt=400");
        driver.step("tap:footer_button");
        assertTrue(driver.texts().toString(), String.join("|", driver.texts()).replace('\u00a0', ' ').contains("Your price|400 RUB"));
        // Next, the order's options and payment, then the order screen creates the order.
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.step("tap:footer_button");
        driver.wait(3000);
        driver.waitFor(() -> driver.current() != null && SelectCrewActivity.class == driver.current().getClass(), 15000);
        assertEquals(SelectCrewActivity.class, driver.current().getClass());

        JsonObject order = TaxiServerStub.get().<JsonObject>table("orders").values().iterator().next();
        assertTrue(order.toString(), order.get("is_auction").getAsBoolean());
        assertEquals(400.0, order.get("_cost").getAsDouble(), 0.001);
    }
}
