package com.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.ui.settings.SettingsActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import client.ClientManager;
import harness.AppDriver;
import stubserver.TaxiServerStub;

/** The sharing screen shows the client's invitation code from the server and shares it. */
@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void showsAndSharesTheInvitationCode() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        SettingsActivityTest.signIn(driver, "79004445566");
        ClientManager.getInstance().loadClient().blockingGet();
        Map<String, JsonObject> codes = TaxiServerStub.get().table("promo_codes");
        assertEquals("referral", codes.get("INV79004445566").get("kind").getAsString());

        driver.step("start:com.zenrenix.taxophone.ui.sharing.SharingActivity");
        assertTrue(driver.texts().toString(), driver.texts().contains("INV79004445566"));
        driver.view("sharing_action").performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("INV79004445566"));
    }
}
