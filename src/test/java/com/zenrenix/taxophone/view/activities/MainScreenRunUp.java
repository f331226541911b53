package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import harness.AppDriver;
import harness.SignedIn;

/** The main screen tests' shared run-up: the app started signed in, then a destination chosen in the address editor. */
final class MainScreenRunUp {
    private MainScreenRunUp() {
    }

    /**
     * Starts the stand-in and the app past its guides, signed in as the phone, with the GPS at the
     * place given. The server steps are set once the account is made, and the account is loaded again.
     */
    static AppDriver signedIn(String phone, double lat, double lon, String... serverSteps) throws Exception {
        AppDriver.startServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putBoolean("launched", true).commit();
        SignedIn.as(phone);
        AppDriver driver = new AppDriver();
        if (serverSteps.length > 0) {
            for (String step : serverSteps) {
                driver.step(step);
            }
            SignedIn.as(phone);
        }
        AppDriver.gps(lat, lon);
        assertTrue(driver.launch());
        driver.wait(7000);
        return driver;
    }

    /** Chooses the first place the address editor finds for the address and keeps the route (Choose). */
    static void chooseDestination(AppDriver driver, String address) throws Exception {
        driver.step("tap:clickable_area");
        driver.wait(1000);
        driver.step("tapText:Where to");
        driver.step("type:arrival_address_container/address_name=" + address);
        driver.wait(3000);
        driver.step("item:address_recycler=0");
        driver.wait(5000);
        driver.step("tap:footer_button");
        driver.wait(2000);
    }
}
