/*
 * Shows that a top-up made through PaymentManager appears in the balance screen's account history
 * while the bonus tab stays empty.
 */
package com.zenrenix.taxophone.ui.balance_detail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenrenix.taxophone.R;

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

/** A top-up shows in the account's history and not in the bonus one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BalanceDetailActivityTest {
    private static final String PHONE = "79001230007";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void showsATopUpInTheAccountHistoryOnly() throws Exception {
        AppDriver.startServer();
        SignedIn.as(PHONE);
        // blockingGet waits until the 300 top-up is done, so the screen loads a history that
        // already holds it.
        PaymentManager.getInstance().refillWithGpayTransaction(null, "wallet-token", 300).blockingGet();

        AppDriver driver = new AppDriver();
        driver.start(BalanceDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), BalanceDetailActivity.class));
        driver.wait(1500);
        driver.waitFor(() -> String.join(" ", driver.texts()).contains("300"), 15000);
        // The empty-list text is read from resources, so the check follows the app's locale.
        String empty = driver.current().getString(R.string.balance_detail_empty);
        assertFalse(driver.texts().toString(), driver.texts().contains(empty));
        assertTrue(driver.texts().toString(), String.join(" ", driver.texts()).contains("300"));

        // Switches to the bonus history by tapping its label. That list must show the empty text.
        driver.step("tapText:" + driver.current().getString(R.string.balance_detail_bonus));
        driver.wait(1500);
        driver.waitFor(() -> driver.texts().contains(empty), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains(empty));
    }
}
