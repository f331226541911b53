package company.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import config.ConfigManager;
import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * The main screen loads the service's taxi company from the server into the cache (no policy to
 * accept, so no customization error), and the profile shows the company's name from it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiCompanyCacheTest {
    @After
    public void stopServer() {
        ConfigManager.getInstance().setAuthToken(null);
        TaxiServerStub.stop();
    }

    @Test
    public void theMainScreenLoadsTheCompanyTheProfileShows() throws Exception {
        AppDriver.startServer();
        SignedIn.as("79001112277");
        AppDriver driver = new AppDriver();
        driver.launch();
        for (String step : "wait:4000;tapText:Not now;wait:3000".split(";")) {
            driver.step(step);
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse(shown != null && shown.isShowing());

        driver.step("start:com.zenrenix.taxophone.ui.user_info.UserInfoActivity");
        driver.step("wait:1500");
        driver.waitFor(() -> driver.texts().contains("City Taxi LLC"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("City Taxi LLC"));
    }
}
