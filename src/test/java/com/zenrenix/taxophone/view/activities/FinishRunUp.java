package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.Map;

import harness.AppDriver;
import payment.PaymentManager;
import preferences.PreferenceStore;
import stubserver.TaxiServerStub;

/** The finish tests' shared run-up: a stored card of the client and a trip whose steps take a second each. */
public final class FinishRunUp {
    private FinishRunUp() {
    }

    static void cardAndQuickTrip(TaxiServerStub server, String phone) {
        storedCard(server, phone);
        quickTrip(server);
    }

    /** A trip whose steps take a second each, of the first crew group. */
    static void quickTrip(TaxiServerStub server) {
        Map<String, Object> timing = server.table("order_timing");
        for (String step : new String[] {"new", "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside"}) {
            timing.put(step, 1L);
        }
        PreferenceStore.setString("PreferdeCrewGroupType", "");
    }

    /** A stored, authorized card of the client. */
    public static void storedCard(TaxiServerStub server, String phone) {
        JsonObject card = new JsonObject();
        card.addProperty("id", "card-1");
        card.addProperty("number", "**** **** **** 1111");
        card.addProperty("authorized", true);
        card.addProperty("payment_system", "card");
        card.addProperty("family_available", false);
        card.addProperty("_owner", phone);
        server.<JsonObject>table("cards").put("card-1", card);
    }
    /** The app started, the stored card chosen and the trip ordered, until its finish screen opens. */
    static AppDriver orderByCardToTheFinish() throws Exception {
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        // The card, loaded and chosen in the ways to pay, as the payment list does.
        PaymentManager.getInstance().loadStoredCards(true).blockingGet();
        PaymentManager.getInstance().getOptions().setUseCard("card-1");
        driver.step("order:55.7575,37.6130>55.7520,37.6175");
        for (int i = 0; i < 60 && !(driver.current() instanceof FinishOrderActivity); i++) {
            driver.wait(250);
        }
        return driver;
    }
}
