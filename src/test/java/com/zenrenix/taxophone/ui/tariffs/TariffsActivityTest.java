/*
 * TariffsActivity, started against TaxiServerStub, must show the text "Tariffs"; the server is
 * stopped after each test.
 */
package com.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** The tariffs screen opens with its title in the top bar. */
@RunWith(RobolectricTestRunner.class)
public class TariffsActivityTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void showsItsTitle() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        driver.start(TariffsActivity.class, new Intent(RuntimeEnvironment.getApplication(), TariffsActivity.class));
        // The message argument prints all visible texts if the assertion fails.
        assertTrue(driver.texts().toString(), driver.texts().contains("Tariffs"));
    }
}
