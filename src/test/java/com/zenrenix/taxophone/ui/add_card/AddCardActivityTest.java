/*
 * Drives card binding end to end for one signed-in phone. The form is first left with back, then
 * filled with a short number and refused, then submitted with a full number, after which the page
 * step completes the binding. The test waits until the form has closed, the stub's cards table
 * holds one card and PaymentManager stores one. It then deletes that card from the payment options
 * list and waits for both sides to be empty.
 */
package com.zenrenix.taxophone.ui.add_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import payment.PaymentManager;
import stubserver.TaxiServerStub;

/**
 * A card is bound on the form and the gateway's page (back leaves the empty form,
 * a short number is refused first), then deleted from the ways to pay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddCardActivityTest {
    private static final String PHONE = "79001230003";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void bindsACardThatTheClientsListShowsThenDeletesIt() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);

        AppDriver driver = new AppDriver();
        driver.start(AddCardActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddCardActivity.class));
        // Back leaves the form before anything is sent.
        driver.step("back");
        // current() may be null once back has finished the only activity, so the class is compared
        // with null in that case.
        assertNotEquals(AddCardActivity.class, driver.current() == null ? null : driver.current().getClass());
        driver.start(AddCardActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddCardActivity.class));
        // An 8-digit number must be refused with the add_card_form_invalid text once the button is
        // tapped.
        driver.step("type:add_card_number=4111 1111");
        driver.step("type:add_card_expiry=12/29");
        driver.step("type:add_card_cvv=123");
        driver.step("type:add_card_holder=IVAN PETROV");
        driver.step("tap:add_card_button");
        assertTrue(driver.texts().contains(driver.current().getString(R.string.add_card_form_invalid)));

        // Only the number is retyped; the other fields keep their values from before.
        driver.step("type:add_card_number=4111 1111 1111 1111");
        driver.step("tap:add_card_button");
        driver.wait(1500);
        // The page step drives the view named add_card_page before the test waits for the result.
        driver.step("page:add_card_page");
        driver.wait(1500);
        // Polls for up to 15000 ms until the form is gone, the server holds one card and one card
        // is stored locally.
        driver.waitFor(() -> (driver.current() == null || AddCardActivity.class != driver.current().getClass()) && server.table("cards").size() == 1 && PaymentManager.getInstance().getStoredCards().size() == 1, 15000);

        assertNotEquals(AddCardActivity.class, driver.current() == null ? null : driver.current().getClass());
        Map<String, JsonObject> cards = server.table("cards");
        assertEquals(1, cards.size());
        List<CardForStorage> stored = PaymentManager.getInstance().getStoredCards();
        assertEquals(1, stored.size());
        // Only the number's last four digits are checked.
        assertTrue(stored.get(0).getNumber().endsWith("1111"));

        driver.start(PaymentOptionsActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentOptionsActivity.class));
        driver.wait(1000);
        // The item step names the list, row 0 and the child view to tap in that row, here the
        // first card's remove control.
        driver.step("item:payment_options_list_layout=0/item_payment_card_remove");
        driver.step("dialog:");
        driver.wait(1500);
        driver.waitFor(() -> cards.isEmpty() && PaymentManager.getInstance().getStoredCards().isEmpty(), 15000);
        assertTrue(cards.isEmpty());
        assertTrue(PaymentManager.getInstance().getStoredCards().isEmpty());
        // After the deletion the updating-cards text must be gone, which shows the screen finished
        // refreshing.
        assertFalse(driver.texts().toString(), driver.texts().contains(driver.current().getString(R.string.select_payment_options_updating_cards)));
    }
}
