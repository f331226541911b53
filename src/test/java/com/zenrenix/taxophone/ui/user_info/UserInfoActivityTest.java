package com.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrenix.taxophone.ui.settings.SettingsActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import config.ConfigManager;
import harness.AppDriver;
import stubserver.TaxiServerStub;

/** The profile screen shows the stand-in's profile; its action signs the client out there and here. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void showsTheProfileAndSignsOut() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        SettingsActivityTest.signIn(driver, "79001112233");
        driver.step("start:com.zenrenix.taxophone.ui.user_info.UserInfoActivity");
        driver.step("wait:1500");
        assertTrue(driver.texts().toString(), driver.texts().contains("Ivan Petrov"));
        assertTrue(driver.texts().toString(), driver.texts().contains("+79001112233"));

        String token = ConfigManager.getInstance().getAuthToken();
        driver.step("tap:action");
        driver.step("wait:1500");
        Map<String, String> tokens = TaxiServerStub.get().table("auth_tokens");
        assertFalse(tokens.containsKey(token));
        assertFalse(ConfigManager.getInstance().isAuthorized());
    }
}
