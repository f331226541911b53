/*
 * Exercises the family screen against the stub server: inviting a member, a push setting, a failed
 * load, and a card shared with the family. Each test signs in as one phone and then checks the
 * server's families and cards tables, not just the screen.
 */
package com.zenrenix.taxophone.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/** A member is invited by name and phone (a short phone can't be sent) and a push switch is kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FamilyActivityTest {
    /**
     * The phone is the key of this user's entry in the server's families table.
     */
    private static final String PHONE = "79001230006";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void invitesAMemberAndKeepsAPushSwitch() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);

        AppDriver driver = new AppDriver();
        driver.start(FamilyActivity.class, new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class));
        driver.wait(1000);
        driver.step("tap:invite_family_members");
        driver.step("type:family_payments_name_value=Anna");
        driver.step("type:family_payments_phone_value=7900");
        // A four-digit phone is too short, so the send button must stay disabled.
        assertFalse(driver.view("family_payments_invite_send").isEnabled());

        driver.step("type:family_payments_phone_value=79005556677");
        driver.step("tap:family_payments_invite_send");
        // After the invite is sent, the test waits for the new member's name to show in the list.
        driver.wait(3500);
        driver.waitFor(() -> driver.texts().contains("Anna"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Anna"));

        driver.step("tap:layout_settings_push_info_family_order_finish");
        driver.wait(1000);
        // Polls the server's stored family until it holds one member and push_order_finish is
        // true, which proves the switch tap reached the server.
        driver.waitFor(() -> { JsonObject f = server.<JsonObject>table("families").get(PHONE); return f.getAsJsonArray("members").size() == 1 && f.getAsJsonObject("settings").get("push_order_finish").getAsBoolean(); }, 15000);
        Map<String, JsonObject> families = server.table("families");
        JsonObject family = families.get(PHONE);
        assertEquals(1, family.getAsJsonArray("members").size());
        assertTrue(family.getAsJsonObject("settings").get("push_order_finish").getAsBoolean());
    }

    /** Back leaves the screen when the family could not be loaded. */
    @Test
    public void backLeavesWhenTheFamilyFailsToLoad() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);
        // Overrides the getFamily route so every load fails with a not-found error, which drives
        // the screen into its error state.
        server.route("/api/getFamily", req -> {
            throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "no family");
        });

        AppDriver driver = new AppDriver();
        driver.start(FamilyActivity.class, new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class));
        driver.waitFor(() -> driver.texts().contains("The family could not be loaded"), 15000);
        Activity family = driver.current();
        driver.step("back");
        // Back on the error screen must finish the activity rather than stay on it.
        assertTrue(family.isFinishing());
    }

    /** A card let to the family is kept by the server and drawn as chosen. */
    @Test
    public void aCardLetToTheFamilyIsDrawnChosen() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        JsonObject card = new JsonObject();
        card.addProperty("id", "card-4444");
        card.addProperty("number", "**** **** **** 4444");
        card.addProperty("brand", "mastercard");
        card.addProperty("authorized", true);
        card.addProperty("payment_system", "card");
        // The card starts with family_available false, so a change to true can only come from the
        // tap.
        card.addProperty("family_available", false);
        card.addProperty("_owner", PHONE);
        server.<JsonObject>table("cards").put("card-4444", card);
        SignedIn.as(PHONE);

        AppDriver driver = new AppDriver();
        driver.start(FamilyActivity.class, new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class));
        driver.wait(1000);
        // The label is matched with U+2217 characters, not the '*' stored in the card's number, so
        // the test depends on the screen drawing the mask with that character.
        driver.step("tapText:\u2217\u2217\u2217\u2217 \u2217\u2217\u2217\u2217 \u2217\u2217\u2217\u2217 4444");
        driver.wait(1500);
        // card is the very object put into the cards table, so reading it shows the value the stub
        // keeps. Full alpha on the row is how "chosen" is drawn.
        driver.waitFor(() -> { ViewGroup v = (ViewGroup) driver.view("family_payments_items"); return card.get("family_available").getAsBoolean() && Math.abs(v.getChildAt(v.getChildCount() - 2).getAlpha() - 1.0f) <= 0.001f; }, 15000);
        assertTrue(card.get("family_available").getAsBoolean());
        ViewGroup items = (ViewGroup) driver.view("family_payments_items");
        // The card's row is the one above the add-card row.
        assertEquals(1.0f, items.getChildAt(items.getChildCount() - 2).getAlpha(), 0.001f);
    }
}
