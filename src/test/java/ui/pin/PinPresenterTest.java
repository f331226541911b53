/*
 * Tests PinPresenter through two fakes that record what the presenter asks of its view and its
 * navigator. FakeView keeps the listeners the presenter hands it, so a test can act as the user
 * through them. FakeNavigator records closing, progress and error messages. open() builds a fresh
 * presenter on the same fakes, so what they recorded carries from one open to the next within a
 * test. The reset tests sign in against the server AppDriver starts, then wait on the main looper
 * for the presenter's asynchronous result.
 */
package ui.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import actions.Action;
import api.PaymentApiClient;
import app.pin.PinCodeInputView;
import app.pin.PinInfoView;
import app.pin.PinResetView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import config.ConfigManager;
import harness.AppDriver;
import prefs.AppPrefs;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;

/** Setting, checking and resetting the PIN through the PIN screen's presenter. */
@RunWith(RobolectricTestRunner.class)
public class PinPresenterTest {
    private static final String PHONE = "79001234567";

    /**
     * JUnit makes a new test instance for each test, so these fakes start empty in each test but
     * are shared by every open() within it.
     */
    private final FakeView view = new FakeView();
    private final FakeNavigator navigator = new FakeNavigator();

    @Before
    public void clearState() {
        // Clearing the preferences and the token keeps an earlier test's PIN or session from
        // changing which mode the presenter opens in.
        AppPrefs.getInstance().clearPreferences();
        ConfigManager.getInstance().clearToken();
    }

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /**
     * The navigator and the view are attached before onStart, so onStart can set the mode and hand
     * over the listeners.
     */
    private PinPresenter open() {
        PinPresenter presenter = new PinPresenter(RuntimeEnvironment.getApplication());
        presenter.setNavigator(navigator);
        presenter.attachView(view);
        presenter.onStart();
        return presenter;
    }

    /** Sets the PIN as a user does: intro, positive, then the PIN typed and confirmed. */
    private void setPin(String pin) {
        open();
        // Two positive answers on the info screen lead to code input, as the assertion below
        // checks.
        view.info.onPositive();
        view.info.onPositive();
        assertEquals(PinDisplayMode.CODE_INPUT, view.mode);
        // Confirming the PIN stores it and closes the screen, which
        // setPinThenTheScreenOffersItsReset checks.
        view.input.onPinConfirmed(pin);
    }

    @Test
    public void setPinThenTheScreenOffersItsReset() {
        open();
        assertEquals(PinDisplayMode.NONE, view.mode);
        setPin("1234");
        assertTrue(navigator.closed);
        assertTrue(AppPrefs.getInstance().isPinEnabled());
        // Only a hash is stored, so the stored text must not contain the digits.
        assertFalse(AppPrefs.getInstance().getPinHash().contains("1234"));

        open();
        // A later open finds a PIN already set, so it offers the reset with back enabled.
        assertEquals(PinDisplayMode.CODE_RESET, view.mode);
        assertTrue(view.backEnabled);
    }

    @Test
    public void wrongPinIsRefusedAndTheRightOneAccepted() {
        setPin("1234");
        open();
        view.input.onPinEntered("4321");
        // The empty entry counts as wrong, so only the third entry hides the error.
        view.input.onPinEntered("");
        view.input.onPinEntered("1234");
        // showError(false) shows the error, showError(true) hides it.
        assertEquals(List.of(false, false, true), view.errorsHidden);
    }

    @Test
    public void resetSignsOutOnTheServerAndForgetsThePin() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        String token = signIn();
        setPin("1234");
        // setPin left closed true, so it is cleared to let the later check see the close that the
        // reset causes.
        navigator.closed = false;

        open();
        view.reset.onResetRequested();
        // Waiting for either outcome makes a failed reset show up as errors in the next assertion
        // rather than as a time out.
        awaitMainUntil(() -> navigator.closed || !navigator.errors.isEmpty());

        assertEquals(List.of(), navigator.errors);
        assertTrue(navigator.closed);
        Map<String, String> tokens = server.table("auth_tokens");
        // A reset drops the token on the server and locally, empties the PIN hash and turns the
        // PIN off.
        assertFalse(tokens.containsKey(token));
        assertNull(ConfigManager.getInstance().getAuthToken());
        assertEquals("", AppPrefs.getInstance().getPinHash());
        assertFalse(AppPrefs.getInstance().isPinEnabled());
    }

    @Test
    public void resetKeepsTheSessionWhenTheServerRefusesOrIsDown() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        String token = signIn();
        setPin("1234");
        navigator.closed = false;
        Map<String, String> tokens = server.table("auth_tokens");
        // An unknown token makes the server refuse the sign-out, which is the first failure case.
        tokens.remove(token); // the server no longer knows the token

        open();
        view.reset.onResetRequested();
        awaitMainUntil(() -> !navigator.errors.isEmpty());
        assertFalse(navigator.closed);
        // Progress must be turned off again after the failure, and the token and PIN are kept.
        assertFalse(navigator.progress);
        assertEquals(token, ConfigManager.getInstance().getAuthToken());
        assertTrue(AppPrefs.getInstance().isPinEnabled());

        // The second failure case: with no server to answer, the reset listener from the same open
        // is used again.
        TaxiServerStub.stop();
        navigator.errors.clear();
        view.reset.onResetRequested();
        awaitMainUntil(() -> !navigator.errors.isEmpty());
        assertFalse(navigator.closed);
        assertFalse(navigator.progress);
        assertEquals(token, ConfigManager.getInstance().getAuthToken());
    }

    /** Signs in as the sign-in screen does: startAuth, the texted code to endAuth, token kept. */
    private static String signIn() throws Exception {
        assertTrue(PaymentApiClient.getApi().startAuth(PHONE).isSuccessful());
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        String token = answer.getAsJsonObject("data").get("token").getAsString();
        ConfigManager.getInstance().setAuthToken(token);
        return token;
    }

    private static void awaitMainUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s, and each round idles the main looper and then sleeps 20 ms. The
        // final assertion fails with "timed out" if the condition never held.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static class FakeNavigator implements PinNavigator {
        /**
         * closed is volatile, so a write from another thread is seen by the loop in
         * awaitMainUntil.
         */
        volatile boolean closed;
        boolean progress;
        final List<Integer> errors = new ArrayList<>();

        @Override public void close() { closed = true; }
        @Override public void showError(int messageRes) { errors.add(messageRes); }
        @Override public void showProgress(boolean status) { progress = status; }
        @Override public void hideKeyboard() { }
        @Override public void showBiometricError() { }
    }

    static class FakeView implements PinView2 {
        PinDisplayMode mode;
        String title;
        boolean backEnabled;
        PinInfoView.InfoListener info;
        PinCodeInputView.PinListener input;
        PinResetView.ResetListener reset;
        /**
         * There is one entry per showError call, in call order, so a test can check the whole
         * sequence of show and hide.
         */
        final List<Boolean> errorsHidden = new ArrayList<>();

        @Override public PinDisplayMode getDisplayMode() { return mode; }
        @Override public void setDisplayMode(PinDisplayMode displayMode) { mode = displayMode; }
        @Override public String getTitle() { return title; }
        @Override public void setTitle(String title) { this.title = title; }
        @Override public void setupTopBar(TopBarView topBarView, Action onBack) { }
        /**
         * The listeners are kept so that tests can press the info screen's buttons, type a PIN or
         * ask for a reset as a user would.
         */
        @Override public void setupPinInfoView(PinInfoView.InfoListener listener) { info = listener; }
        @Override public void setupCodeInputView(PinCodeInputView.PinListener listener) { input = listener; }
        @Override public void setupCodeResetView(PinResetView.ResetListener listener) { reset = listener; }
        @Override public void updateView() { }
        @Override public void setBackEnabled(boolean enabled) { backEnabled = enabled; }
        @Override public void showError(boolean hidden) { errorsHidden.add(hidden); }
    }
}
