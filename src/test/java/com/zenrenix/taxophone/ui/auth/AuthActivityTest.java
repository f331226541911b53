/*
 * Drives the phone-and-code sign-in screen against the stub taxi server, checking the app's stored
 * token and the server's tables rather than the screen alone. Each test starts the server,
 * launches or starts activities through AppDriver, and then polls with waitFor until the
 * asynchronous work settles. Plain assertions follow each wait, so a wait that times out still
 * fails with the screen's texts as its message. The server is stopped after every test, pass or
 * fail.
 */
package com.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import config.ConfigManager;
import harness.AppDriver;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/**
 * Sign-in by phone and texted code, a wrong code refused, then the profile's name and
 * photo from the gallery; fast sign-in with the code read from the SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    /**
     * One phone number serves every test; it keys the server's auth_tokens values, client_profiles
     * and clients.
     */
    private static final String PHONE = "79001234567";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void signsInWithTheTextedCodeAndFillsNameAndPhoto() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        AppDriver driver = new AppDriver();
        // The full app is launched first, and its first screen's "Not now" prompt is dismissed
        // before the auth screen is started on top of it.
        assertTrue(driver.launch());
        driver.wait(4000);
        driver.step("tapText:Not now");
        driver.start(AuthActivity.class, new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class));
        driver.step("type:auth_phone_input=" + PHONE);
        driver.step("tap:auth_submit_button");
        driver.wait(1500);

        // Picks whichever of two codes differs from the one the server issued, so the attempt is
        // always wrong. For example, if the issued code is "0000", then "1111" is typed.
        String wrong = "0000".equals(AuthArea.issuedCode(PHONE)) ? "1111" : "0000";
        driver.step("type:auth_code_input=" + wrong);
        driver.step("tap:auth_submit_button");
        driver.wait(1500);
        driver.waitFor(() -> driver.texts().contains("wrong code"), 15000);
        assertEquals(AuthActivity.class, driver.current().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("wrong code"));
        // A refused code must leave no token stored in the app's config.
        assertNull(ConfigManager.getInstance().getAuthToken());

        // Unlike the wrong attempt, this step is passed the phone rather than a literal code.
        driver.step("code:auth_code_input=" + PHONE);
        driver.step("tap:auth_submit_button");
        driver.wait(1500);
        // Enters the name in a dialog, then picks a photo for the avatar from the gallery before
        // submitting the profile.
        driver.step("dialog:Anna");
        driver.step("tap:auth_avatar");
        driver.step("gallery");
        driver.step("tap:auth_submit_button");
        driver.wait(1500);
        // The && chain short-circuits, so the profile's name and photo are read only once the
        // profile row exists; without that, the lambda would throw while polling.
        driver.waitFor(() -> driver.current() instanceof MainActivity && ConfigManager.getInstance().getAuthToken() != null
                && PHONE.equals(server.<String>table("auth_tokens").get(ConfigManager.getInstance().getAuthToken()))
                && server.<Map<String, String>>table("client_profiles").get(PHONE) != null
                && "Anna".equals(server.<Map<String, String>>table("client_profiles").get(PHONE).get("name"))
                && server.<Map<String, String>>table("client_profiles").get(PHONE).get("photo") != null
                && server.<Map<String, String>>table("client_profiles").get(PHONE).get("photo").length() > 0, 15000);
        assertEquals(MainActivity.class, driver.current().getClass());
        Map<String, String> tokens = server.table("auth_tokens");
        assertEquals(PHONE, tokens.get(ConfigManager.getInstance().getAuthToken()));
        Map<String, Map<String, String>> profiles = server.table("client_profiles");
        assertEquals("Anna", profiles.get(PHONE).get("name"));
        assertTrue(profiles.get(PHONE).get("photo").length() > 0);
        // The new user's client account loads on the main screen, without a restart.
        driver.wait(1500);
        // Polls until exactly one client is loaded and its id equals the first entry in the
        // server's clients list for this phone.
        driver.waitFor(() -> client.ClientManager.getInstance().getClients().size() == 1
                && server.<com.google.gson.JsonArray>table("clients").get(PHONE).get(0).getAsJsonObject().get("id").getAsInt()
                == client.ClientManager.getInstance().getClients().get(0).getId(), 15000);
        assertEquals(1, client.ClientManager.getInstance().getClients().size());
        assertEquals(server.<com.google.gson.JsonArray>table("clients").get(PHONE).get(0).getAsJsonObject().get("id").getAsInt(),
                client.ClientManager.getInstance().getClients().get(0).getId());
    }

    @Test
    public void fastSignInReadsTheCodeFromTheSms() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        Map<String, Map<String, String>> profiles = server.table("client_profiles");
        // Seeds a profile that is already named for this phone; the test then expects the main
        // screen with no name step.
        profiles.put(PHONE, new ConcurrentHashMap<>(Map.of("name", "Anna")));
        AppDriver driver = new AppDriver();
        driver.start(AuthActivity.class, new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class));
        driver.step("type:auth_phone_input=" + PHONE);
        driver.step("tap:auth_submit_button");
        driver.wait(1500);
        // Delivers an SMS for the phone instead of typing a code, so sign-in has to read the code
        // from the message.
        driver.step("sms:" + PHONE);
        driver.wait(1500);
        driver.waitFor(() -> driver.current() instanceof MainActivity && ConfigManager.getInstance().getAuthToken() != null
                && PHONE.equals(server.<String>table("auth_tokens").get(ConfigManager.getInstance().getAuthToken())), 15000);
        assertEquals(MainActivity.class, driver.current().getClass());
        Map<String, String> tokens = server.table("auth_tokens");
        assertEquals(PHONE, tokens.get(ConfigManager.getInstance().getAuthToken()));
    }

    @Test
    public void topBarBackOpensTheMainScreenOnce() throws Exception {
        AppDriver.startServer();
        AppDriver driver = new AppDriver();
        driver.start(AuthActivity.class, new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class));
        ((AuthActivity) driver.current()).call();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A second null start proves that MainActivity was started exactly once.
        assertNull(app.getNextStartedActivity());
    }
}
