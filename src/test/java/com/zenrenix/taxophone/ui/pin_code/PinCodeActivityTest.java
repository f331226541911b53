/*
 * Tests the PIN lock across app starts. The first test signs in through the sign-in screen and
 * sets a PIN on PinCodeActivity by entering it twice. It then restarts at InitialActivity, which
 * must show the PIN prompt, reject a wrong PIN and move on to MainActivity after the right one.
 * The second test signs in without the UI, writes the PIN and fingerprint flags straight into
 * AppPrefs, and checks that the start still stops at the PIN prompt.
 */
package com.zenrenix.taxophone.ui.pin_code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import harness.AppDriver;
import harness.SignedIn;
import prefs.AppPrefs;
import stubserver.TaxiServerStub;

/** A signed-in user sets a PIN; the next start asks for it and refuses a wrong one. */
@RunWith(RobolectricTestRunner.class)
public class PinCodeActivityTest {
    private static final String PHONE = "79001234567";

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /**
     * Each character is appended to the button id prefix, so a string of digits 0-9 becomes taps
     * on the matching keypad buttons, in order.
     */
    private static void keys(AppDriver driver, String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            driver.step("tap:auth_view_button_" + digit);
        }
    }

    @Test
    public void setPinLocksTheNextStart() throws Exception {
        AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        AppDriver driver = new AppDriver();
        // launch reports as a boolean whether the app started, and the test asserts it.
        assertTrue(driver.launch());
        driver.wait(4000);
        // Dismisses the prompt shown on the first start, found by its text, before going to
        // sign-in.
        driver.step("tapText:Not now");
        driver.start(AuthActivity.class, new Intent(app, AuthActivity.class));
        driver.step("type:auth_phone_input=" + PHONE);
        driver.step("tap:auth_submit_button");
        driver.wait(1500);
        // The code step is given the phone number rather than a literal code.
        driver.step("code:auth_code_input=" + PHONE);
        driver.step("tap:auth_submit_button");
        driver.wait(1500);
        // A name is entered in the dialog shown after the code, then submitted.
        driver.step("dialog:Anna");
        driver.step("tap:auth_submit_button");
        driver.wait(1500);

        driver.start(PinCodeActivity.class, new Intent(app, PinCodeActivity.class));
        // Two positive taps pass the screen's prompts before the keypad; "12341234" then enters
        // 1234 twice, once to set it and once to confirm.
        driver.step("tap:pin_btn_positive");
        driver.step("tap:pin_btn_positive");
        keys(driver, "12341234");
        assertEquals(MainActivity.class, driver.current().getClass());
        assertTrue(AppPrefs.getInstance().isPinEnabled());

        driver.start(InitialActivity.class, new Intent(app, InitialActivity.class));
        driver.wait(1000);
        driver.waitFor(() -> driver.texts().contains(app.getString(R.string.pin_enter_header)), 15000);
        assertTrue(driver.texts().contains(app.getString(R.string.pin_enter_header)));
        // A wrong PIN keeps the app on InitialActivity and shows the error text.
        keys(driver, "4321");
        assertEquals(InitialActivity.class, driver.current().getClass());
        assertTrue(driver.texts().contains(app.getString(R.string.pin_input_error)));
        keys(driver, "1234");
        driver.wait(4000);
        driver.waitFor(() -> driver.current() instanceof MainActivity, 15000);
        assertEquals(MainActivity.class, driver.current().getClass());
    }

    @Test
    public void fingerprintLoginStillLocksTheNextStart() throws Exception {
        AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        // The client is signed in without the UI; the PIN, the PIN flag and the fingerprint flag
        // are written directly, after launch.
        SignedIn.as(PHONE);
        AppPrefs.getInstance().setPinEnabled(true);
        AppPrefs.getInstance().setPin("1234");
        AppPrefs.getInstance().setFingerprintEnabled(true);

        driver.start(InitialActivity.class, new Intent(app, InitialActivity.class));
        driver.wait(1000);
        // Even with fingerprint enabled, the start must show the PIN header and stay on
        // InitialActivity.
        driver.waitFor(() -> driver.texts().contains(app.getString(R.string.pin_enter_header)), 15000);
        assertEquals(InitialActivity.class, driver.current().getClass());
        assertTrue(driver.texts().contains(app.getString(R.string.pin_enter_header)));
    }
}
