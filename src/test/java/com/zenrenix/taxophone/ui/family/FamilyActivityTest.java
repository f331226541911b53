package com.zenrenix.taxophone.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/** Issue 9 job 6: a member is invited by name and phone (a short phone can't be sent) and a push switch is kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FamilyActivityTest {
    private static final String PHONE = "79001230006";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void invitesAMemberAndKeepsAPushSwitch() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        SignedIn.as(PHONE);

        AppDriver driver = new AppDriver();
        driver.start(FamilyActivity.class, new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class));
        driver.wait(1000);
        driver.step("tap:invite_family_members");
        driver.step("type:family_payments_name_value=Anna");
        driver.step("type:family_payments_phone_value=7900");
        assertFalse(driver.view("family_payments_invite_send").isEnabled());

        driver.step("type:family_payments_phone_value=79005556677");
        driver.step("tap:family_payments_invite_send");
        driver.wait(3500);
        assertTrue(driver.texts().toString(), driver.texts().contains("Anna"));

        driver.step("tap:layout_settings_push_info_family_order_finish");
        driver.wait(1000);
        Map<String, JsonObject> families = server.table("families");
        JsonObject family = families.get(PHONE);
        assertEquals(1, family.getAsJsonArray("members").size());
        assertTrue(family.getAsJsonObject("settings").get("push_order_finish").getAsBoolean());
    }
}
