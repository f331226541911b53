package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/**
 * The offers of an auction order on the order screen (the run-up of
 * AuctionOffersTest; a class of its own, since the app's singletons outlive a test method).
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionDeclineTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /**
     * Decline drops that offer and the order's next refreshes leave it out, the other offer stays;
     * the "No car yet" hint does not come so early in the search; the price changed on the order screen,
     * its Done pressed after a refresh, goes to the server (updateOrder's auction_cost) and comes
     * back as the order's price.
     */
    @Test
    public void aDeclinedOfferStaysOutAndANewPriceReachesTheServer() throws Exception {
        AppDriver driver = new AppDriver();
        TaxiServerStub server = AuctionOffersTest.openOffers(driver);
        for (String step : "item:auction_drivers_recycler=1/auction_driver_decline;wait:6000".split(";")) {
            driver.step(step);
        }
        assertTrue(driver.texts().toString(), driver.texts().contains("Kia Rio A101AA"));
        assertFalse(driver.texts().toString(), driver.texts().contains("Skoda Octavia B202BB"));
        assertNull(((FragmentActivity) driver.current()).getSupportFragmentManager().findFragmentByTag("ACCELERATION_HINT_DIALOG_TAG"));

        // The order's refresh (every 5 s) comes while the price panel is open: its Done stays.
        for (String step : "tap:acceleration_button/order_button_clickable_back;wait:1500;type:request_view_amnt=500;wait:6000".split(";")) {
            driver.step(step);
        }
        assertTrue(driver.view("universal_action_button").isShown());
        driver.step("tap:universal_action_button");
        driver.step("wait:3000");
        String orderId = server.<JsonObject>table("orders").keySet().iterator().next();
        assertEquals(500.0, server.<Double>table("auction_bids").get(orderId), 0.001);
        // The open price panel, readied again after Done, shows the sent price.
        String amount = ((TextView) driver.view("request_view_amnt")).getText().toString();
        assertTrue(amount, amount.contains("500"));
        // The status view's price label takes the new price from the order's state (its bill).
        driver.step("wait:3000");
        String label = ((TextView) driver.view("acceleration_button/button_text")).getText().toString();
        assertTrue(label, label.endsWith("\n500\u00a0RUB"));
    }
}
