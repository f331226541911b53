/*
 * Tops up the balance from a card seeded in the stub server's cards table. The amount field gates
 * the action button; the bank's page opens in PaymentAuthActivity and then returns to the funds
 * screen. The credited amount is read back from the server's clients table.
 */
package com.zenrenix.taxophone.ui.funds_filling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.PaymentAuthActivity;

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

/** The balance is topped up from a saved card once the bank's page is passed, which then closes
 * by itself (its title shows while open); no amount, no button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FundsFillingActivityTest {
    /**
     * The phone the user is signed in as; it also owns the seeded card.
     */
    private static final String PHONE = "79001230004";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void topsUpFromASavedCardAfterTheBanksPage() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);
        JsonObject card = new JsonObject();
        card.addProperty("id", "card-1");
        card.addProperty("number", "**** **** **** 4242");
        card.addProperty("brand", "visa");
        card.addProperty("authorized", true);
        card.addProperty("payment_system", "card");
        card.addProperty("family_available", false);
        card.addProperty("_owner", PHONE);
        // The card is tagged with _owner set to the signed-in phone before the screen opens.
        server.<JsonObject>table("cards").put("card-1", card);

        AppDriver driver = new AppDriver();
        driver.start(FundsFillingActivity.class, new Intent(RuntimeEnvironment.getApplication(), FundsFillingActivity.class));
        driver.wait(1000);
        // The card is chosen by its masked label, drawn with U+2217 characters rather than the
        // stored '*'.
        driver.step("tapText:\u2217\u2217\u2217\u2217 \u2217\u2217\u2217\u2217 \u2217\u2217\u2217\u2217 4242");
        // An amount of 0 must leave the action button disabled.
        driver.step("type:bonus_selected_value=0");
        assertFalse(driver.view("action_button").isEnabled());

        driver.step("type:bonus_selected_value=500");
        driver.step("tap:action_button");
        // The bank's page opens as PaymentAuthActivity, and its title shows while it is open.
        driver.waitFor(() -> driver.current() instanceof PaymentAuthActivity, 10000);
        assertTrue(driver.texts().toString(), driver.texts().contains(driver.current().getString(R.string.web_page_payment_auth_title)));
        // "page:" passes the bank's page.
        driver.step("page:");
        // The page closes by itself once the top-up ended; the funds screen shows again.
        String done = driver.current().getString(R.string.funds_filling_action_done);
        driver.waitFor(() -> driver.texts().contains(done), 15000);

        Map<String, JsonArray> clients = server.table("clients");
        // The 500 top-up is credited to cashless_value on the first account listed for this phone.
        assertEquals(500.0, clients.get(PHONE).get(0).getAsJsonObject().get("cashless_value").getAsDouble(), 0.001);
        assertEquals(FundsFillingActivity.class, driver.current().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains(done));
    }
}
