/*
 * Opens the guides in auto mode and pages through them with the next button. It checks that the
 * last tap hands over to the main screen.
 */
package com.zenrenix.taxophone.ui.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** The guides in auto mode: paged through to the end, they give way to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GuidesScreenTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void pagesThroughAndOpensTheMainScreen() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        // The start_mode extra set to true starts the guides in auto mode.
        driver.start(GuidesActivity.class, new Intent(RuntimeEnvironment.getApplication(), GuidesActivity.class).putExtra("start_mode", true));
        // The counter shows the first of four pages.
        assertTrue(driver.texts().toString(), driver.texts().contains("1 of 4"));
        // Three taps reach page 4, and the guides must still be open.
        for (int i = 0; i < 3; i++) {
            driver.step("tap:guides_next");
            driver.wait(300);
        }
        assertTrue(driver.texts().toString(), driver.current() instanceof GuidesActivity);
        // Tapping next on the last page opens the main screen.
        driver.step("tap:guides_next");
        driver.wait(500);
        driver.waitFor(() -> driver.current() instanceof MainActivity, 15000);
        assertEquals(MainActivity.class, driver.current().getClass());
    }
}
