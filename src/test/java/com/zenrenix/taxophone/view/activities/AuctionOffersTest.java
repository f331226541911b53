package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * An auction order made at the client's price gets the offers of the free crews of
 * its group near the pickup (kept for the order); the order screen lists them, and Accept gives the
 * order to that crew (submitAuction); AuctionDeclineTest declines one and changes the price.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionOffersTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void anAcceptedOfferSendsItsCrew() throws Exception {
        AppDriver driver = new AppDriver();
        TaxiServerStub server = openOffers(driver);
        driver.waitFor(() -> server.<JsonObject>table("orders").values().iterator().next().getAsJsonArray("auction_drivers").size() >= 2 && driver.texts().contains("Skoda Octavia B202BB") && driver.texts().contains("Arrives in 2 min"), 30000);
        JsonObject order = server.<JsonObject>table("orders").values().iterator().next();
        assertTrue(order.toString(), order.getAsJsonArray("auction_drivers").size() >= 2);
        assertTrue(driver.texts().toString(), driver.texts().contains("Skoda Octavia B202BB"));
        // Its offer's arrival time is worked out from its distance to the pickup, about 650 m.
        assertTrue(driver.texts().toString(), driver.texts().contains("Arrives in 2 min"));
        assertFalse(driver.texts().toString(), driver.texts().contains("Waiting for drivers to answer your price"));

        driver.step("item:auction_drivers_recycler=1/auction_driver_accept");
        driver.step("wait:3000");
        driver.waitFor(() -> order.get("_requested_crew").getAsInt() == 102 && !order.get("auction_in_progress").getAsBoolean(), 15000);
        assertEquals(102, order.get("_requested_crew").getAsInt());
        assertFalse(order.get("auction_in_progress").getAsBoolean());
        // The screen follows the order on: with the crew at the pickup, "I'm coming" is offered.
        driver.step("server:order_timing.crew_assigned=1");
        driver.step("server:order_timing.moving_to_source_address=1");
        driver.step("server:order_timing.crew_at_place=600");
        driver.step("wait:10000");
        driver.waitFor(() -> driver.texts().contains("I'm coming"), 30000);
        assertTrue(driver.texts().toString(), driver.texts().contains("I'm coming"));
    }

    /** Signs in, makes an auction order at 400 from the main screen and waits for the crews' offers. */
    static TaxiServerStub openOffers(AppDriver driver) throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putBoolean("launched", true).commit();
        SignedIn.as("79001234567");
        driver.step("server:clients.79001234567.can_use_auction_orders=true");
        driver.step("server:order_timing.new=2");
        AppDriver.gps(55.7576, 37.6134);
        driver.launch();
        driver.wait(7000);
        for (String step : ("tap:clickable_area;tapText:Where to;type:arrival_address_container/address_name=Арбат 10;wait:3000;"
                + "item:address_recycler=0;wait:5000;tap:footer_button;wait:2000;tap:footer_auction;wait:1000;type:request_view_amnt=400;tap:footer_button;wait:1000;"
                + "tap:footer_button;wait:2000;tap:footer_button;wait:12000").split(";")) {
            driver.step(step);
        }
        return server;
    }
}
