package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.PaymentApiClient;
import config.ConfigManager;
import harness.AppDriver;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/** Ordering a taxi from the main screen: departure from the map pin, destination by search, cost, order. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityOrderTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /** Signs in as AuthPresenter does once the code is checked: the token the server gives is kept. */
    static void signIn(String phone) throws Exception {
        PaymentApiClient.getApi().startAuth(phone);
        JsonObject data = PaymentApiClient.getApi().endAuth(phone, AuthArea.issuedCode(phone)).body().getAsJsonObject("data");
        ConfigManager.getInstance().setAuthToken(data.get("token").getAsString());
    }

    @Test
    public void ordersATaxi() throws Exception {
        AppDriver.startServer().table("order_settings").put("pre_screen", true);
        // Not the app's first run, so the guides are not shown.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putBoolean("launched", true).commit();
        signIn("79001234567");
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        for (String s : System.getProperty("hm.steps", "").split(";")) {
            driver.step(s);
            driver.printScreen();
            System.out.println("DEP=" + orders.OrderManager2.getInstance().getDepartureAddress() + " ARR=" + orders.OrderManager2.getInstance().getDestinationAddress());
        }
        driver.printScreen();
        driver.shot("order");
    }
}
