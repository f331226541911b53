/*
 * Drives PaymentOptionsActivity against the stub server with the user signed in and checks,
 * through PaymentManager's options, what each tap chooses. Cards are stored in the server's cards
 * table under the signed-in phone, while the account and QR rows follow two server settings. Each
 * test waits out the cards' progress dialog before tapping, because while a dialog shows,
 * AppDriver's tapText reaches only the dialog's views.
 */
package com.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import harness.AppDriver;
import harness.SignedIn;
import payment.PaymentManager;
import stubserver.TaxiServerStub;

/** The client's saved cards are offered, and the one tapped last is the way to pay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentOptionsListViewTest {
    /**
     * The same phone is each card's _owner and the signed-in user.
     */
    private static final String PHONE = "79001230002";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /** As the client does: the list is tapped once the cards' progress dialog has gone. */
    private static void waitForCards(AppDriver driver) {
        // The first second lets the progress dialog appear, so the check below does not pass
        // before it is shown. The waitFor result is not checked: a dialog that never goes makes
        // the taps fail instead.
        driver.wait(1000);
        driver.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() == null
                || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 15000);
    }

    @Test
    public void theTappedWayToPayIsKept() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        // Two cards keyed by their id, such as card-5555, which is the value getUseCard returns
        // once that card is tapped.
        for (String last4 : new String[] {"4444", "5555"}) {
            JsonObject card = new JsonObject();
            card.addProperty("id", "card-" + last4);
            card.addProperty("number", "**** **** **** " + last4);
            card.addProperty("brand", "mastercard");
            card.addProperty("authorized", true);
            card.addProperty("payment_system", "card");
            card.addProperty("family_available", false);
            card.addProperty("_owner", PHONE);
            server.<JsonObject>table("cards").put("card-" + last4, card);
        }
        SignedIn.as(PHONE);

        AppDriver driver = new AppDriver();
        driver.start(PaymentOptionsActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentOptionsActivity.class));
        waitForCards(driver);
        // tapText needs a view's whole trimmed text to equal the argument, so the mask is written
        // with U+2217 as the list shows it, not with the '*' of the stored number.
        driver.step("tapText:\u2217\u2217\u2217\u2217 \u2217\u2217\u2217\u2217 \u2217\u2217\u2217\u2217 5555");
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        assertTrue(options.useCard());
        assertEquals("card-5555", options.getUseCard());

        // Tapping the other card replaces the earlier choice, so the card tapped last is the one
        // kept.
        driver.step("tapText:\u2217\u2217\u2217\u2217 \u2217\u2217\u2217\u2217 \u2217\u2217\u2217\u2217 4444");
        assertTrue(PaymentManager.getInstance().getOptions().useCard());
        assertEquals("card-4444", PaymentManager.getInstance().getOptions().getUseCard());
    }

    /** The personal account shows its title and balance, the QR row its title; each may be chosen. */
    @Test
    public void theAccountAndQrAreOffered() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        // Both settings go into the server's tables before sign-in and start, so the screen finds
        // them on its first load.
        server.table("payment_config").put("auto_pay_enabled", true);
        server.table("account_defaults").put("use_cashless_account", true);
        SignedIn.as(PHONE);

        AppDriver driver = new AppDriver();
        driver.start(PaymentOptionsActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentOptionsActivity.class));
        waitForCards(driver);
        assertTrue(driver.texts().toString(), driver.texts().containsAll(java.util.List.of("Personal account", "QR code")));
        // The balance is checked loosely: any shown text beginning with 0 passes, whatever
        // follows.
        assertTrue(driver.texts().toString(), driver.texts().stream().anyMatch(text -> text.startsWith("0")));
        driver.step("tapText:Personal account");
        assertTrue(PaymentManager.getInstance().getOptions().useCashless());
        // The QR row is tapped after the account row, and only useQR is checked afterwards.
        driver.step("tapText:QR code");
        assertTrue(PaymentManager.getInstance().getOptions().useQR());
    }
}
