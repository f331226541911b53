/*
 * Sets the search timeout to one minute through a server step, signs in and makes an order. It
 * answers the first keep-searching question with Keep waiting, then waits until the question is
 * open again. With the question open, the order is marked aborted on the server with a reason, and
 * the test expects the cancelled dialog to appear.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** An order the company cancels while the search timeout's question is open says so. */
@RunWith(RobolectricTestRunner.class)
public class SearchTimeoutAbortTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theCancelledDialogReplacesKeepSearching() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("order_timing").put("new", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        // After Keep waiting answers the first question, the 30000 ms wait lets the question come
        // back, which the next lines check.
        for (String step : ("server:order_settings.search_timeout_minutes=1;wait:3000;"
                + "start:com.zenrenix.taxophone.ui.auth.AuthActivity;type:auth_phone_input=79001234568;"
                + "tap:auth_submit_button;wait:1500;code:auth_code_input=79001234568;tap:auth_submit_button;wait:1500;"
                + "dialog:Ivan;tap:auth_submit_button;wait:1500;order:55.7575,37.6130>55.7520,37.5930;"
                + "wait:35000;tapText:Keep waiting;wait:30000").split(";")) {
            driver.step(step);
        }
        driver.waitFor(() -> driver.dialogTexts().contains("No crew has been found yet. Keep searching?"), 30000);
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().contains("No crew has been found yet. Keep searching?"));
        // The reason is written before the state, so it is already there when the aborted state is
        // read.
        driver.step("server:orders.10001.abort_reason=No cars nearby");
        driver.step("server:orders.10001.state=aborted");
        driver.step("wait:7000");
        // The cancelled dialog must show up although the keep-searching question is still open.
        driver.waitFor(() -> driver.dialogTexts().contains("The order was cancelled"), 15000);
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().contains("The order was cancelled"));
    }
}
