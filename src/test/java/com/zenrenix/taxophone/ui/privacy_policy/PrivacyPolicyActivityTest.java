/*
 * A signed-in client whose server settings require the policy is stopped at PrivacyPolicyActivity
 * on launch. Back keeps the client there, and the accept button records acceptance in AppPrefs and
 * moves on to MainActivity.
 */
package com.zenrenix.taxophone.ui.privacy_policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenrenix.taxophone.ui.settings.SettingsActivityTest;

import harness.AppDriver;
import prefs.AppPrefs;
import stubserver.TaxiServerStub;

/**
 * A signed-in client starting the app again after the company changed its policy must accept it:
 * back does not leave the policy, accepting it opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theUpdatedPolicyMustBeAccepted() throws Exception {
        AppDriver.startServer();
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes the "launched" flag synchronously, so it is in the "config" preferences
        // before the app launches.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("launched", true).commit();
        AppDriver driver = new AppDriver();
        SettingsActivityTest.signIn(driver, "79002223344");
        // policy_required is set after sign-in and before launch, so the launch's settings request
        // sees it.
        TaxiServerStub.get().table("app_settings").put("policy_required", Boolean.TRUE);

        assertTrue(driver.launch());
        driver.waitFor(() -> driver.current() instanceof PrivacyPolicyActivity, 15000);
        assertEquals(PrivacyPolicyActivity.class, driver.current().getClass());
        // Back must not leave the policy screen; the next assertion checks that it stays current.
        driver.step("back");
        assertEquals(PrivacyPolicyActivity.class, driver.current().getClass());

        driver.step("tap:privacy_policy_accept_button");
        assertTrue(AppPrefs.getInstance().isPolicyAccepted(app));
        assertEquals(MainActivity.class, driver.current().getClass());
    }
}
