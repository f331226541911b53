/*
 * Runs the PIN screen: it picks a display mode from stored PIN settings, moves the view through
 * intro, code entry and fingerprint info steps, and on reset wipes the local account. PinView2
 * holds the current mode, and every listener and back press reads it, changes it and then calls
 * updateView to redraw. attachView must run before loadData, onStart or onBackPressed, because
 * they all use the view. The reset path unregisters push on an IO thread, then clears prefs,
 * payment data and the profile photo on the main thread.
 */
package ui.pin

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.pin.PinCodeInputView
import app.pin.PinInfoView
import app.pin.PinResetView
import analytics.Analytics
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import prefs.AppPrefs
import config.ConfigManager
import logging.ErrorLogger
import payment.PaymentManager
import push.PushProvider
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.core.Single
import client.ClientManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import text.FingerprintUtils
import com.zenrenix.taxophone.utils.Util
import java.io.File
import java.util.Locale
import javax.inject.Inject

class PinPresenter(private val context: Context) : Presenter<PinView2> {

    @Inject
    lateinit var authProvider: ConfigManager

    @Inject
    lateinit var applicationProvider: AppPrefs

    @Inject
    lateinit var pushProvider: PushProvider

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var clientProvider: ClientManager

    @Inject
    lateinit var paymentProvider: PaymentManager

    /**
     * Holds the reset subscription so onDestroy can cancel it if it is still running.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set only by attachView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var view: PinView2

    override var navigator: PinNavigator? = null

    init {
        inject()
    }

    override fun inject() {
        TaxophoneApplication.getInstance().getAppComponent()
                .getPresenterComponent()
                .inject(this)
    }

    override fun attachView(view: PinView2) {
        this.view = view
    }

    override fun loadData() {
        view.displayMode = computeDisplayMode()
    }

    /**
     * Listeners are installed before updateView, so the first redraw already has its callbacks.
     */
    override fun onStart() {

        view.displayMode = computeDisplayMode()

        view.setupPinInfoView(createPinInfoListener())
        view.setupCodeInputView(createCodeInputListener())
        view.setupCodeResetView(createCodeResetListener())
        view.updateView()

        // Only the reset mode shows a title and an enabled back button; every other mode clears
        // both.
        if (view.displayMode == PinDisplayMode.CODE_RESET) {
            view.title = context.getString(R.string.code_reset_top_bar_title)
            view.setBackEnabled(true)
        } else {
            view.title = ""
            view.setBackEnabled(false)
        }
    }

    override fun onStop() { }

    override fun onDestroy() {
        disposables.clear()
    }

    /**
     * Back steps CODE_INPUT to INTRO and closes from INTRO or CODE_RESET; NONE matches no branch,
     * so back does nothing there.
     */
    override fun onBackPressed() {

        if (view.displayMode == PinDisplayMode.INTRO) {

            navigator?.close()
        } else if (view.displayMode == PinDisplayMode.CODE_INPUT) {

            view.displayMode = PinDisplayMode.INTRO

            view.updateView()
        } else if (view.displayMode == PinDisplayMode.FINGER_INFO) {

            val pinMd5 = applicationProvider.pinHash

            // With no stored hash there is no saved PIN yet, so back returns to entry instead of
            // leaving the flow.
            if (pinMd5.isNullOrEmpty()) {

                view.displayMode = PinDisplayMode.CODE_INPUT
                view.updateView()
            } else {
                navigator?.close()
            }
        } else if (view.displayMode == PinDisplayMode.CODE_RESET) {

            navigator?.close()
        }
    }

    /**
     * Enabled with a stored hash gives CODE_RESET, enabled with a null or empty hash gives INTRO,
     * and disabled gives NONE.
     */
    private fun computeDisplayMode(): PinDisplayMode {

        return if (applicationProvider.isPinEnabled) {
            val pinCode = applicationProvider.pinHash

            if (!pinCode.isNullOrEmpty()) {
                PinDisplayMode.CODE_RESET
            } else {
                PinDisplayMode.INTRO
            }
        } else {
            PinDisplayMode.NONE
        }
    }

    private fun createPinInfoListener(): PinInfoView.InfoListener {
        return object : PinInfoView.InfoListener {

            override fun onPositive() {

                // Only the fingerprint step turns the PIN on here; from other modes the positive
                // button just moves forward.
                if (view.displayMode == PinDisplayMode.FINGER_INFO) {
                    applicationProvider.setPinEnabled(true)
                }

                advanceScreen()
            }

            override fun onNegative() {

                navigator?.close()
            }
        }
    }

    private fun createCodeInputListener(): PinCodeInputView.PinListener {
        return object : PinCodeInputView.PinListener {

            override fun onPinEntered(code: String) {

                // Both sides are lowercased, so a stored hash that differs only in letter case
                // still matches.
                val inputValue = Util.hash(code).lowercase(Locale.ROOT)
                val currentValue = applicationProvider.pinHash.lowercase(Locale.ROOT)

                if (inputValue == currentValue) {

                    view.showError(true)
                    advanceScreen()
                } else {
                    view.showError(false)
                }
            }

            /**
             * The screen moves on first, and the code and the enabled flag are saved afterwards.
             */
            override fun onPinConfirmed(code: String) {

                advanceScreen()

                applicationProvider.setPin(code)
                applicationProvider.setPinEnabled(true)
            }

            override fun onRemindRequested() {}
            override fun onFingerprintRequested() {}
        }
    }

    /**
     * The flow runs NONE to INTRO to CODE_INPUT, then to FINGER_INFO if fingerprint is available
     * or else closes, and FINGER_INFO closes; CODE_RESET matches no branch and stays put.
     */
    private fun advanceScreen() {

        if (view.displayMode == PinDisplayMode.NONE) {

            view.displayMode = PinDisplayMode.INTRO
            view.updateView()
        } else if (view.displayMode == PinDisplayMode.INTRO) {

            view.displayMode = PinDisplayMode.CODE_INPUT
            view.updateView()
        } else if (view.displayMode == PinDisplayMode.CODE_INPUT) {

            if (FingerprintUtils.isFingerprintAvailable()) {

                view.displayMode = PinDisplayMode.FINGER_INFO
                view.updateView()

                // Needs a Looper on the calling thread or the !! throws; the biometric call fires
                // FINGERPRINT_PROMPT_DELAY ms after the fingerprint screen is drawn.
                Handler(Looper.myLooper()!!).postDelayed(
                    { navigator?.showBiometricError() },
                    FINGERPRINT_PROMPT_DELAY
                )
            } else {

                navigator?.close()
            }
        } else if (view.displayMode == PinDisplayMode.FINGER_INFO) {

            navigator?.close()
        }
    }

    private fun createCodeResetListener(): PinResetView.ResetListener {
        return PinResetView.ResetListener { verifyPinAsync() }
    }

    // Unregisters push for the current token, then clears the local user data.
    private fun verifyPinAsync() {

        // Progress is shown before subscribing, and each result handler hides it again.
        navigator?.showProgress(true)

        // After observeOn, doOnSuccess runs on the main thread before the success handler, and it
        // clears the push registration for a false result as well as a true one.
        disposables.add(
            buildPinCheckObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { pushProvider.clearRegistration() }
                .subscribe(
            this::onUnregisterPushSuccess,
            this::onUnregisterPushFailure))
    }

    private fun buildPinCheckObservable(): Single<Boolean> {

        val authToken = authProvider.getAuthToken()

        // With no token there is nothing to unregister, so Single.just(true) lets the local wipe
        // go ahead without a network call.
        return if (!authToken.isNullOrEmpty()) {

            pushProvider.unregisterPush(authProvider.getAuthToken(), true)
        } else {

            Single.just(true)
        }
    }

    private fun onUnregisterPushFailure(t: Throwable) {

        // The error is logged before the progress is hidden and an error dialog is shown.
        loggingProvider.log(t)
        navigator?.showProgress(false)
        navigator?.showError(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private fun onUnregisterPushSuccess(result: Boolean?) {

        // A null or false result is handled like a failure, and nothing local is cleared.
        if (result != null && result) {

            authProvider.clearToken()
            authProvider.clearProfile()
            authProvider.clearSettings()
            analyticsProvider.resetSession()
            clientProvider.clearClient()

            applicationProvider.clearPreferences()

            paymentProvider.clearAllPaymentOptions()
            paymentProvider.clearCardCacheAll()

            // options may be null, and then no cash default is set after the payment options are
            // cleared.
            paymentProvider.options?.setUseCash()

            applicationProvider.clearSession()
            applicationProvider.clearLocation()
            applicationProvider.clearProfile()

            deleteProfilePhoto()

            navigator?.showProgress(false)
            navigator?.close()
        } else {

            navigator?.showProgress(false)
            navigator?.showError(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    private fun deleteProfilePhoto() {

        // The photo is looked up by a fixed name in the app's private files dir, and the delete
        // result is not checked.
        val photoFile = File(context.filesDir, "profile.jpg")

        if (photoFile.exists()) {
            photoFile.delete()
        }
    }

    /**
     * Delay in milliseconds before the biometric prompt call.
     */
    companion object { const val FINGERPRINT_PROMPT_DELAY = 250L }
}
