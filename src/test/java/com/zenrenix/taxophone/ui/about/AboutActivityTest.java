/*
 * Starts the about screen through AppDriver and checks its name and version texts. It then taps
 * the privacy policy entry, checks that the policy screen shows no Accept text, and returns with
 * back.
 */
package com.zenrenix.taxophone.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** About shows the app and opens the privacy policy to read: no acceptance asked, back leaves it. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void opensThePolicyToRead() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        driver.step("start:com.zenrenix.taxophone.ui.about.AboutActivity");
        assertTrue(driver.texts().toString(), driver.texts().contains("Taxophone"));
        assertTrue(driver.texts().toString(), driver.texts().contains("Version 1.0"));

        // The tap step takes a view id name.
        driver.step("tap:about_menu_privacy_policy");
        assertEquals(PrivacyPolicyActivity.class, driver.current().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("Privacy policy"));
        // The absence of an Accept text is what shows the policy is only opened to read here.
        assertFalse(driver.texts().contains("Accept"));
        // Back must return to the about screen, so the policy screen was opened on top of it.
        driver.step("back");
        assertEquals(AboutActivity.class, driver.current().getClass());
    }
}
