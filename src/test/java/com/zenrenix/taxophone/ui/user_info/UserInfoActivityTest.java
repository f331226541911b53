/*
 * Tests the profile screen with TaxiServerStub filled through its tables. The first test signs in
 * with the UI helper from SettingsActivityTest, creates an order in OrderManager2 and opens
 * UserInfoActivity to check the name and phone. It then signs out with the action and checks that
 * the token is gone on both the server and the client, and that the main screen shows no news
 * icon. The second test stores a profile with an email and checks it is shown. The third edits the
 * name through the sign-in flow and checks that it reaches the server's profile and the screen.
 */
package com.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.ui.settings.SettingsActivityTest;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import config.ConfigManager;
import harness.AppDriver;
import harness.SignedIn;
import orders.OrderManager2;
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
        // The client has an order going on.
        AddressBeforeCreating pickup = new AddressBeforeCreating("Tverskaya 1");
        // The pickup gets coordinates as well as its text before createOrder(null) is called.
        pickup.setLatitude(55.7575);
        pickup.setLongitude(37.6130);
        OrderManager2.getInstance().setDepartureAddress(pickup);
        assertTrue(OrderManager2.getInstance().createOrder(null).blockingGet().isOrderSuccessfullyCreated());
        // The manager's current order is reset only after the creation result has been asserted.
        OrderManager2.getInstance().resetCurrentOrder();
        driver.step("start:com.zenrenix.taxophone.ui.user_info.UserInfoActivity");
        driver.step("wait:1500");
        // The phone is expected with a leading plus, and the name comes from the profile stored by
        // the sign-in helper.
        driver.waitFor(() -> driver.texts().contains("Ivan Petrov") && driver.texts().contains("+79001112233"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Ivan Petrov"));
        assertTrue(driver.texts().toString(), driver.texts().contains("+79001112233"));

        // The token is read before sign-out, because afterwards ConfigManager no longer reports
        // being authorized; the server's auth_tokens table is then checked for this value.
        String token = ConfigManager.getInstance().getAuthToken();
        driver.step("tap:action");
        driver.step("wait:1500");
        // Both conditions are polled together, since the server and the app each drop the token on
        // their own.
        driver.waitFor(() -> !TaxiServerStub.get().<String>table("auth_tokens").containsKey(token) && !ConfigManager.getInstance().isAuthorized(), 15000);
        Map<String, String> tokens = TaxiServerStub.get().table("auth_tokens");
        assertFalse(tokens.containsKey(token));
        assertFalse(ConfigManager.getInstance().isAuthorized());
        // The main screen opens (past the first start's guides) with no orders count: the
        // signed-out client's orders are gone.
        driver.step("tapText:Not now");
        driver.step("wait:1000");
        driver.waitFor(() -> driver.current() != null && MainActivity.class == driver.current().getClass(), 15000);
        assertEquals(MainActivity.class, driver.current().getClass());
        // The news icon must be hidden after sign-out.
        assertFalse(driver.view("taxi_company_news_available_icon").isShown());
    }

    /** A profile with an email shows it in the email row. */
    @Test
    public void showsTheEmail() throws Exception {
        AppDriver.startServer();
        // The profile is a ConcurrentHashMap, as in the sign-in helper, and is stored before
        // SignedIn.as so the screen finds it when it opens.
        Map<String, String> profile = new java.util.concurrent.ConcurrentHashMap<>();
        profile.put("name", "Ivan Petrov");
        profile.put("email", "ivan@example.org");
        TaxiServerStub.get().<Map<String, String>>table("client_profiles").put("79007778899", profile);
        SignedIn.as("79007778899");
        AppDriver driver = new AppDriver();
        driver.step("start:com.zenrenix.taxophone.ui.user_info.UserInfoActivity");
        driver.step("wait:1500");
        driver.waitFor(() -> driver.texts().contains("ivan@example.org"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("ivan@example.org"));
    }

    /** Editing goes through sign-in, opened with its start mode off, which asks for the missing name. */
    @Test
    public void editsTheNameThroughSignIn() throws Exception {
        AppDriver.startServer();
        SignedIn.as("79004445566");
        AppDriver driver = new AppDriver();
        driver.step("start:com.zenrenix.taxophone.ui.user_info.UserInfoActivity");
        driver.step("wait:1500");
        // Tapping the passenger row opens the sign-in form, shown by its submit button.
        driver.step("tap:user_info_passenger_row");
        assertTrue(driver.view("auth_submit_button").isShown());
        driver.step("type:auth_phone_input=79004445566");
        driver.step("tap:auth_submit_button");
        driver.step("wait:1500");
        driver.step("code:auth_code_input=79004445566");
        driver.step("tap:auth_submit_button");
        driver.step("wait:1500");
        // The dialog takes the new name, which is then submitted.
        driver.step("dialog:Anna Smirnova");
        driver.step("tap:auth_submit_button");
        driver.step("wait:1500");
        // Polls until both the server's profile and the screen show the new name; the null check
        // covers the time before the profile row exists.
        driver.waitFor(() -> { Map<String, String> profile = TaxiServerStub.get().<Map<String, String>>table("client_profiles").get("79004445566"); return profile != null && "Anna Smirnova".equals(profile.get("name")) && driver.texts().contains("Anna Smirnova"); }, 15000);
        Map<String, Map<String, String>> profiles = TaxiServerStub.get().table("client_profiles");
        assertEquals("Anna Smirnova", profiles.get("79004445566").get("name"));
        assertTrue(driver.texts().toString(), driver.texts().contains("Anna Smirnova"));
    }
}
