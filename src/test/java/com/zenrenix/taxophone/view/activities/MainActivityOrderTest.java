package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import harness.AppDriver;
import harness.SignedIn;
import orders.OrderManager2;
import stubserver.TaxiServerStub;

/**
 * Ordering a taxi from the main screen: the map pin stands where the phone is, its place is
 * reverse-geocoded through the server's address search, the destination is found by a text search,
 * the tariff and its cost come from the server, and the menu's steps go on to the order screen;
 * on the way the requirements page, the promo code input and the bonus panel put their choices
 * into the order the server makes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityOrderTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void departureFromThePinThenCostThenTheOrderScreen() throws Exception {
        AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Not the app's first run, so the guides are not shown.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("launched", true).commit();
        SignedIn.as("79001234567");
        // The company lets its clients pay without cash (autopay): the menu's payment step offers it.
        Map<String, JsonObject> setup = TaxiServerStub.get().table("payment_setup");
        setup.get("current").getAsJsonObject("config").addProperty("auto_pay_enabled", true);
        SignedIn.as("79001234567");
        // The client has 200 bonus points to spend and may enter invitation codes.
        Map<String, JsonArray> clients = TaxiServerStub.get().table("clients");
        clients.get("79001234567").get(0).getAsJsonObject().addProperty("bonus_value", 200.0);
        clients.get("79001234567").get(0).getAsJsonObject().addProperty("can_use_referral_codes", true);
        // The phone's GPS puts it a few metres from Tverskaya 7.
        AppDriver.gps(55.7576, 37.6134);

        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(7000);
        driver.waitFor(() -> driver.current().getClass() == MainActivity.class && OrderManager2.getInstance().getDraftDeparture() != null
                && "Тверская улица, 7".equals(OrderManager2.getInstance().getDraftDeparture().getTitle())
                && String.join("|", driver.texts()).replace('\u00a0', ' ').contains("Economy|150 RUB") && driver.view("clickable_area").isShown(), 15000);

        assertEquals(MainActivity.class, driver.current().getClass());
        assertNotNull("the pin's place is geocoded", OrderManager2.getInstance().getDraftDeparture());
        assertEquals("Тверская улица, 7", OrderManager2.getInstance().getDraftDeparture().getTitle());
        String shown = String.join("|", driver.texts()).replace('\u00a0', ' ');
        assertTrue(shown, shown.contains("Economy|150 RUB"));

        // The pin's address opens the address editor; the other field switches it to the
        // destination, whose text is searched on the server.
        assertTrue("the pin shows", driver.view("clickable_area").isShown());
        // Another pickup chosen in the editor is committed; the editor does not open again by itself.
        driver.step("tap:clickable_area");
        driver.wait(1000);
        driver.step("type:departure_address_container/address_name=Тверская 13");
        driver.wait(3000);
        driver.step("item:address_recycler=0");
        driver.wait(3000);
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.waitFor(() -> driver.texts().contains("Next"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Next"));
        driver.step("tap:clickable_area");
        driver.step("tapText:Where to");
        driver.step("type:arrival_address_container/address_name=Арбат 10");
        driver.wait(3000);
        driver.step("item:address_recycler=0");
        driver.wait(5000);
        driver.waitFor(() -> OrderManager2.getInstance().getFirstDestinationAddress() != null
                && "улица Арбат, 10".equals(OrderManager2.getInstance().getFirstDestinationAddress().getTitle()) && driver.view("footer_button").getHeight() > 0, 15000);
        assertEquals("улица Арбат, 10", OrderManager2.getInstance().getFirstDestinationAddress().getTitle());

        // With a destination the menu goes step by step: the crew type, then the order's options
        // (requirements) beside the payment page, then the order is created on the order screen.
        // The crew types leave the footer room to be touched.
        assertTrue("the footer button has height", driver.view("footer_button").getHeight() > 0);
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.waitFor(() -> driver.texts().contains("Child seat"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Child seat"));
        driver.step("item:requirements_recycler=0/image_view");
        // The payment page's code row opens the code input: an unknown code is refused, a known one applied.
        driver.step("tapText:Promo code");
        driver.step("type:referral_edit=NOSUCH");
        driver.wait(3000);
        driver.waitFor(() -> driver.texts().contains("No such code"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("No such code"));
        driver.step("type:referral_edit=WELCOME100");
        driver.wait(3000);
        // The screen's bonus button opens the bonus panel; its switch spends them on this order.
        driver.step("tap:bonuses_clickable");
        driver.step("tap:bonus_switch");
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.waitFor(() -> driver.current().getClass() == SelectCrewActivity.class && !TaxiServerStub.get().table("orders").isEmpty(), 15000);
        assertEquals(SelectCrewActivity.class, driver.current().getClass());

        Map<String, JsonObject> orders = TaxiServerStub.get().table("orders");
        JsonObject order = orders.values().iterator().next();
        assertEquals("WELCOME100", order.get("_promo_code").getAsString());
        assertTrue("the child seat asked for: " + order, order.getAsJsonArray("requirements").get(0).getAsJsonObject().get("bool_value").getAsBoolean());
        assertEquals(150.0, order.get("_bonus").getAsDouble(), 0.001);
        assertTrue(order.toString(), order.getAsJsonArray("addresses").get(0).toString().contains("Тверская улица, 13"));
    }
}
