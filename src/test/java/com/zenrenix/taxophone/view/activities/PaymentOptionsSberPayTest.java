/*
 * Both tests turn SberPay on in the server's payment_config table, sign in, open the payment
 * options screen and tap its add-SberPay entry. In push mode the test checks the waiting dialog
 * through the driver's log. It also checks that the server's cards table holds one unauthorized
 * sberPay binding owned by the phone, and that the payment manager reports a SberPay card only
 * after the bank confirms. In deep-link mode a bank app that can open the sberpay URI is
 * registered, and one tap must make exactly one binding.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import bank.Bank;
import harness.AppDriver;
import harness.SignedIn;
import payment.PaymentManager;
import stubserver.TaxiServerStub;

/**
 * SberPay: with the company's SberPay on (push confirmation), the ways to pay offer
 * it; choosing it asks the server to bind the client's SberPay account and waits for the bank's
 * confirmation, which nobody gave, so no SberPay card is there to pay with, until the bank's client
 * confirms it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentOptionsSberPayTest {
    private static final String PHONE = "79001230031";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void sberPayIsOfferedAndItsBindingWaitsForTheBank() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        // Both config entries are set before the screen opens, so it loads them with SberPay on.
        server.table("payment_config").put("sber_pay_off", false);
        server.table("payment_config").put("payment_method", "push");
        SignedIn.as(PHONE);
        AppDriver driver = new AppDriver();
        driver.start(PaymentOptionsActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentOptionsActivity.class));
        driver.wait(1500);
        // The label is read from the app's resources, so the check follows the current string
        // rather than a copied text.
        String add = driver.current().getString(com.zenrenix.taxophone.R.string.add_sber_pay);
        assertTrue(String.join("|", driver.texts()), driver.texts().contains(add));

        driver.step("tapText:" + add);
        driver.wait(1500);
        // The log size is taken here, so only entries added from now on are searched; printScreen
        // is called next to add the dialog's line.
        int from = driver.log().size();
        driver.printScreen();
        String waiting = driver.current().getString(com.zenrenix.taxophone.R.string.spber_pay_phone_confirmation_dialog_wait_title);
        assertTrue(driver.log().subList(from, driver.log().size()).contains("   [dialog] " + waiting));
        // The first entry of the cards table is taken as the binding; the tap is expected to have
        // made exactly one.
        JsonObject binding = server.<JsonObject>table("cards").values().iterator().next();
        assertEquals(PHONE, binding.get("_owner").getAsString());
        assertEquals("sberPay", binding.get("aggregator_type").getAsString());
        assertFalse(binding.get("authorized").getAsBoolean());
        // Stored cards are reloaded from the server and waited for, so hasSberPayCard judges the
        // unauthorized binding rather than an earlier list.
        PaymentManager.getInstance().loadStoredCards(true).blockingGet();
        assertFalse(PaymentManager.getInstance().hasSberPayCard());

        // The client confirms the binding in the bank's app: the card is bound.
        Bank.confirmBindings();
        // confirmBindings changes the same JsonObject held in binding, so it can be read again
        // without fetching the table.
        assertTrue(binding.get("authorized").getAsBoolean());
        // A second reload is needed because the manager's list was loaded before the confirmation.
        PaymentManager.getInstance().loadStoredCards(true).blockingGet();
        assertTrue(PaymentManager.getInstance().hasSberPayCard());
    }

    /** Without push confirmation the bank's app takes over: one tap asks the server to bind once. */
    @Test
    public void sberPayByDeepLinkIsBoundOnce() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("payment_config").put("sber_pay_off", false);
        server.table("payment_config").put("payment_method", "deeplink");
        // The ResolveInfo is added to the shadow package manager so a view intent for the sberpay
        // URI resolves to an activity.
        ResolveInfo bankApp = new ResolveInfo();
        bankApp.activityInfo = new android.content.pm.ActivityInfo();
        bankApp.activityInfo.packageName = "bank.app";
        bankApp.activityInfo.name = "bank.app.Pay";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("sberpay://invoicing/v2")), bankApp);
        SignedIn.as(PHONE);
        AppDriver driver = new AppDriver();
        driver.start(PaymentOptionsActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentOptionsActivity.class));
        driver.wait(1500);
        String add = driver.current().getString(com.zenrenix.taxophone.R.string.add_sber_pay);
        assertTrue(String.join("|", driver.texts()), driver.texts().contains(add));

        driver.step("tapText:" + add);
        driver.wait(1500);
        // Exactly one row: a single tap must post a single binding request.
        assertEquals(1, server.<JsonObject>table("cards").size());
    }
}
