/*
 * Chooses Russian from the settings' language row. It checks that the choice is applied in
 * LocaleManager and in the default Locale, that the app restarts at InitialActivity, and that the
 * settings then name the language. Finally, rerunning the application's onCreate over an English
 * default must restore the saved choice.
 */
package com.zenrenix.taxophone.ui.select_lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import harness.AppDriver;
import locale.LocaleManager;
import stubserver.TaxiServerStub;

/** The language is chosen from the settings: the app keeps it, starts again in it and the settings name it. */
@RunWith(RobolectricTestRunner.class)
public class SelectLangActivityTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void choosingAnotherLanguageKeepsItAndRestartsTheApp() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        driver.step("start:com.zenrenix.taxophone.ui.settings.SettingsActivity");
        driver.step("tap:layout_settings_change_language_clickable");
        assertEquals(SelectLangActivity.class, driver.current().getClass());

        // The language is found by its own name as shown in the list; the tap applies it at once
        // and restarts at InitialActivity.
        driver.step("tapText:Русский");
        assertEquals("ru", LocaleManager.getInstance().getLanguageCode());
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertEquals(InitialActivity.class, driver.current().getClass());
        // The start-up opens its next screen first, so the settings come over it.
        driver.step("wait:4000");
        driver.step("start:com.zenrenix.taxophone.ui.settings.SettingsActivity");
        assertTrue(driver.texts().toString(), driver.texts().contains("Русский"));

        // Resetting the default to English and calling onCreate again mimics a fresh process
        // start; the saved "ru" must win over the default.
        Locale.setDefault(Locale.ENGLISH);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("ru", Locale.getDefault().getLanguage());
    }
}
