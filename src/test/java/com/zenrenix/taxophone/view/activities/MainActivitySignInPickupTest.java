/*
 * Signs in through the sign-in screen's phone, code and name steps with the GPS already set. It
 * then checks that the main screen comes back and that the order manager's draft departure carries
 * the expected title. The app is marked as launched before it starts, and the server is stopped
 * after each test so the next test starts its own.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import harness.AppDriver;
import orders.OrderManager2;
import stubserver.TaxiServerStub;

/** Signing in on the sign-in screen from the main screen leaves the pin's place as the pickup, without a tap on "my location". */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySignInPickupTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void thePickupIsThePinsPlaceOnceSignedIn() throws Exception {
        AppDriver.startServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("launched", true).commit();
        // The GPS is set before launch, so the place checked at the end comes from here and not
        // from a "my location" tap.
        AppDriver.gps(55.7576, 37.6134);
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        // The steps are split on ";" and handed to the driver one by one, in order; the final 8000
        // ms wait gives the sign-in time to finish before the checks.
        for (String step : ("start:com.zenrenix.taxophone.ui.auth.AuthActivity;type:auth_phone_input=79001234567;"
                + "tap:auth_submit_button;wait:1500;code:auth_code_input=79001234567;tap:auth_submit_button;wait:1500;"
                + "dialog:Anna;tap:auth_submit_button;wait:8000").split(";")) {
            driver.step(step);
        }
        assertEquals(MainActivity.class, driver.current().getClass());
        // Checking for null first makes a missing pickup fail here with a message, instead of with
        // a NullPointerException on the next line.
        assertNotNull(OrderManager2.getInstance().getDraftDeparture());
        assertEquals("Тверская улица, 7", OrderManager2.getInstance().getDraftDeparture().getTitle());
    }
}
