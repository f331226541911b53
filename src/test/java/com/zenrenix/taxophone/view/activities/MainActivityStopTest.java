package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/**
 * A stop added on the main screen: the address editor's add button takes one more address after the
 * destination chosen, which stays on the way, and the order the server makes has all of them in order.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStopTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void aStopAddedInTheAddressEditorGoesIntoTheOrder() throws Exception {
        AppDriver driver = MainScreenRunUp.signedIn("79001234567", 55.7576, 37.6134);
        MainScreenRunUp.chooseDestination(driver, "Арбат 10");
        // The editor's add button takes one more address: the destination chosen stays on the way.
        driver.step("tap:clickable_area");
        driver.wait(1500);
        driver.step("tap:addresses_add_icon");
        driver.step("type:arrival_address_container/address_name=Тверская 13");
        driver.wait(3000);
        driver.step("item:address_recycler=0");
        driver.wait(4000);
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.step("tap:footer_button");
        driver.wait(3000);
        driver.waitFor(() -> driver.current().getClass() == SelectCrewActivity.class && !TaxiServerStub.get().table("orders").isEmpty(), 15000);
        assertEquals(SelectCrewActivity.class, driver.current().getClass());

        JsonArray addresses = TaxiServerStub.get().<JsonObject>table("orders").values().iterator().next().getAsJsonArray("addresses");
        assertEquals(addresses.toString(), 3, addresses.size());
        assertTrue(addresses.toString(), addresses.get(1).toString().contains("улица Арбат, 10"));
        assertTrue(addresses.toString(), addresses.get(2).toString().contains("Тверская улица, 13"));
    }
}
