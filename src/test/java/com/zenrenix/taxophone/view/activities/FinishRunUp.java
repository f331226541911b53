package com.zenrenix.taxophone.view.activities;

import com.google.gson.JsonObject;

import java.util.Map;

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
}
