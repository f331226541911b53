package com.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.ui.auth.AuthActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import harness.AppDriver;
import prefs.AppPrefs;
import stubserver.TaxiServerStub;

/** Settings: a switch kept on the server is changed there; the day/night mode is kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    static final String PHONE = "79001234567";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /**
     * Signs in on the sign-in screen, opened as the profile screen opens it (back to the caller,
     * not the main screen); the stand-in's client has a name and email, so no profile step follows.
     */
    public static void signIn(AppDriver driver, String phone) throws Exception {
        Map<String, Map<String, String>> profiles = TaxiServerStub.get().table("client_profiles");
        Map<String, String> profile = new ConcurrentHashMap<>();
        profile.put("name", "Ivan Petrov");
        profile.put("email", "ivan@example.org");
        profiles.put(phone, profile);
        driver.start(AuthActivity.class, new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra("start_mode", true).putExtra("backToUserInfo", true));
        driver.step("type:auth_phone_input=" + phone);
        driver.step("tap:auth_submit_button");
        driver.step("wait:1500");
        driver.step("code:auth_code_input=" + phone);
        driver.step("tap:auth_submit_button");
        driver.step("wait:1500");
        driver.waitFor(() -> config.ConfigManager.getInstance().isAuthorized(), 30000);
    }

    @Test
    public void changesTheSmsSwitchOnTheServerAndTheModeOnTheDevice() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        signIn(driver, PHONE);
        driver.step("start:com.zenrenix.taxophone.ui.settings.SettingsActivity");
        driver.waitFor(() -> driver.texts().contains("SMS about orders"), 10000);
        assertTrue(driver.texts().toString(), driver.texts().contains("SMS about orders"));

        driver.step("tap:layout_settings_disable_sms");
        driver.step("wait:1500");
        Map<String, Map<String, Boolean>> settings = TaxiServerStub.get().table("client_settings");
        assertEquals(Boolean.FALSE, settings.get(PHONE).get("sms_notify"));
        assertEquals(Boolean.TRUE, settings.get(PHONE).get("mail_info"));

        // A PIN set, its reset signs out: back on the settings, the server's rows are gone.
        String steps = "start:com.zenrenix.taxophone.ui.pin_code.PinCodeActivity;tap:pin_btn_positive;tap:pin_btn_positive;"
                + "tap:auth_view_button_1;tap:auth_view_button_2;tap:auth_view_button_3;tap:auth_view_button_4;".repeat(2)
                + "start:com.zenrenix.taxophone.ui.settings.SettingsActivity;wait:1500;tap:layout_settings_code_reset/clickable;wait:1500;"
                + "tapText:Reset and sign out;wait:3000";
        for (String step : steps.split(";")) {
            driver.step(step);
        }
        assertTrue(driver.texts().toString(), driver.current() instanceof SettingsActivity && !driver.texts().contains("SMS about orders"));

        // The mode recreates the screens, which needs frames to run (the driver holds them back).
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        driver.step("tap:light_mode_dark");
        assertEquals(DarkMode.DARK, AppPrefs.getInstance().getDarkMode());
    }
}
