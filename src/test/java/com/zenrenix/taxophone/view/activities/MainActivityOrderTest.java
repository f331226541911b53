package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.PaymentApiClient;
import config.ConfigManager;
import harness.AppDriver;
import orders.OrderManager2;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/**
 * Ordering a taxi from the main screen: the map pin stands where the phone is, its place is
 * reverse-geocoded through the server's address search, the tariff and its cost come from the
 * server, and the order button goes on to the order screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityOrderTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /** Signs in as AuthPresenter does once the code is checked: the token the server gives is kept. */
    private static void signIn(String phone) throws Exception {
        PaymentApiClient.getApi().startAuth(phone);
        JsonObject data = PaymentApiClient.getApi().endAuth(phone, AuthArea.issuedCode(phone)).body().getAsJsonObject("data");
        ConfigManager.getInstance().setAuthToken(data.get("token").getAsString());
    }

    @Test
    public void departureFromThePinThenCostThenTheOrderScreen() throws Exception {
        AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Not the app's first run, so the guides are not shown.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("launched", true).commit();
        signIn("79001234567");
        // The phone's GPS puts it a few metres from Tverskaya 7.
        AppDriver.gps(55.7576, 37.6134);

        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(7000);

        assertEquals(MainActivity.class, driver.current().getClass());
        assertNotNull("the pin's place is geocoded", OrderManager2.getInstance().getDraftDeparture());
        assertEquals("Тверская улица, 7", OrderManager2.getInstance().getDraftDeparture().getTitle());
        String shown = String.join("|", driver.texts()).replace('\u00a0', ' ');
        assertTrue(shown, shown.contains("Economy|150 RUB"));

        // The pin's address opens the address editor; the other field switches it to the
        // destination, whose text is searched on the server.
        driver.step("tap:clickable_area");
        driver.step("tapText:Where to");
        driver.step("type:arrival_address_container/address_name=Арбат 10");
        driver.wait(3000);
        System.out.println("TEXTS1 " + driver.texts());
        driver.step("item:address_recycler=0");
        driver.wait(5000);
        System.out.println("TEXTS2 " + driver.texts());
        assertEquals("улица Арбат, 10", OrderManager2.getInstance().getFirstDestinationAddress().getTitle());

        // The order button hands over to the order screen, which creates and follows the order.
        for (int i = 0; i < 4 && driver.current() instanceof MainActivity; i++) {
            System.out.println("STEP " + i + " " + driver.texts());
            driver.step("tap:footer_button");
            driver.wait(2000);
        }
        System.out.println("END " + driver.current() + " " + driver.texts());
        assertEquals(SelectCrewActivity.class, driver.current().getClass());
    }
}
