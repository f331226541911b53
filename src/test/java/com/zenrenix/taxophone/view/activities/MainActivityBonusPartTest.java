package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;


import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/**
 * Paying part of an order with bonuses from the main screen: the bonus panel's switch, then part of
 * the account's points typed in, and the order the server makes carries that part.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBonusPartTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void partOfTheBonusesGoesIntoTheOrder() throws Exception {
        // The account holds 200 bonus points (loaded again with them).
        AppDriver driver = MainScreenRunUp.signedIn("79001234567", 55.7576, 37.6134, "server:clients.79001234567.bonus_value=200");
        MainScreenRunUp.chooseDestination(driver, "Покровка 17");
        driver.step("tap:footer_button");
        driver.wait(2000);
        // The bonus panel: bonuses on, part of them (120 of the 200 points) typed in.
        driver.step("tap:bonuses_clickable");
        driver.step("tap:bonus_switch");
        driver.step("tapText:Use part of the bonuses");
        driver.step("type:bonus_selected_value=120");
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.step("tap:footer_button");
        driver.wait(3000);
        driver.waitFor(() -> driver.current().getClass() == SelectCrewActivity.class && !TaxiServerStub.get().table("orders").isEmpty(), 15000);
        assertEquals(SelectCrewActivity.class, driver.current().getClass());

        JsonObject order = TaxiServerStub.get().<JsonObject>table("orders").values().iterator().next();
        assertEquals(order.toString(), 120.0, order.get("_bonus").getAsDouble(), 0.001);

        // The trip ends (each step counted from the order's start, long past); the finish screen's
        // Confirm pays the order's split: the 120 points leave the account.
        for (String step : new String[] {"new", "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside"}) {
            driver.step("server:order_timing." + step + "=1");
        }
        driver.waitFor(() -> driver.current() instanceof FinishOrderActivity, 20000);
        driver.wait(2000);
        driver.step("tap:finish_payment_pay_button");
        JsonObject account = TaxiServerStub.get().<JsonArray>table("clients").get("79001234567").get(0).getAsJsonObject();
        driver.waitFor(() -> account.get("bonus_value").getAsDouble() != 200.0, 10000);
        assertEquals(80.0, account.get("bonus_value").getAsDouble(), 0.001);
    }
}
