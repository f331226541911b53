package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;
import harness.AppDriver;
import stubserver.TaxiServerStub;
import types.AddressType;

/** The crew offered to order on the main screen is a crew the client chose, never one picked by a crew type's id. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCrewSelectTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void aSavedDestinationOffersNoCrewTheClientDidNotChoose() throws Exception {
        AppDriver driver = MainScreenRunUp.signedIn("79001234567", 55.7576, 37.6134);
        // A free crew near the client whose id is 1, as the id of the Economy type shown.
        JsonObject crew = TaxiServerStub.get().<JsonObject>table("crews").get("101").deepCopy();
        crew.addProperty("crew_id", 1);
        TaxiServerStub.get().<JsonObject>table("crews").put("1", crew);
        driver.waitFor(() -> AppConfig.getInstance().getCrewInfo(1) != null, 20000);
        assertNotNull("the map has crew 1", AppConfig.getInstance().getCrewInfo(1));

        // A saved address is taken as the destination; the client pays in cash.
        MainActivity main = (MainActivity) driver.current();
        SavedAddressesProvider.getInstance().setAddressType(AddressType.ARRIVAL);
        main.onSavedAddressSelected();
        driver.wait(1000);

        assertNull("no crew is offered", main.getSupportFragmentManager().findFragmentByTag("SELECT_CREW_DIALOG_TAG"));
    }
}
