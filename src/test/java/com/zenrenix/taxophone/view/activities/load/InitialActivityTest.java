/*
 * Starts the app through its manifest launcher with AppDriver and checks three outcomes of the
 * first load. With the stub server running, the app leaves InitialActivity. With no server, it
 * stays there and shows the load_error_server_msg text. Null customization fields from the server
 * read as defaults.
 */
package com.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonNull;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import customization.FeatureConfig;
import harness.AppDriver;
import stubserver.TaxiServerStub;

/** The start: the launcher loads from the server and moves on; without the server it shows its error screen. */
@RunWith(RobolectricTestRunner.class)
public class InitialActivityTest {
    /**
     * Stops the stub server after each test so that no test finds a server left running by
     * another. The no-server test depends on nothing answering on the port.
     */
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void loadsAndMovesOnToTheNextScreen() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        // launch returns false when the manifest has no launcher activity or its class is not
        // built.
        assertTrue(driver.launch());
        driver.wait(4000);
        // waitFor returns false on timeout instead of failing, and a condition that throws counts
        // as false, so the assertion below is what fails the test.
        driver.waitFor(() -> driver.current() != null && driver.current().getClass() != InitialActivity.class, 15000);
        assertNotEquals(InitialActivity.class, driver.current().getClass());
    }

    @Test
    public void showsTheServerErrorScreenWithoutTheServer() {
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        // The message is resolved through the current activity's resources. texts() holds each
        // shown view's whole trimmed text, so one view must show exactly this string.
        driver.waitFor(() -> driver.current() != null && driver.texts().contains(driver.current().getString(R.string.load_error_server_msg)), 15000);
        assertEquals(InitialActivity.class, driver.current().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains(driver.current().getString(R.string.load_error_server_msg)));
    }

    @Test
    public void readsANullCustomizationValueAsUnset() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        // Both customization entries are set to JSON null before launch, so the app meets them on
        // its first load.
        server.<Object>table("customization").put("work_status", JsonNull.INSTANCE);
        server.<Object>table("customization").put("allow_choose_crew", JsonNull.INSTANCE);
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        // This waits only until some customization has been loaded, whatever its values.
        driver.waitFor(() -> FeatureConfig.getInstance().getCustomization() != null, 15000);
        // A null work_status must read as Ok, and a null allow_choose_crew as false.
        assertEquals(Customization.WorkStatus.Ok, FeatureConfig.getInstance().getCustomization().getWorkStatus());
        assertFalse(FeatureConfig.getInstance().getBoolean("allow_choose_crew"));
    }
}
