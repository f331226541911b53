/*
 * Hosts an injected pin-code view and its presenter. onCreate binds the layout views, injects
 * dependencies, places the view in the content container, attaches it to the presenter, then loads
 * data and starts the presenter. After that the presenter drives the screen through the navigator
 * methods here: closing, errors, progress and biometric prompts. The back button is handed to the
 * presenter instead of closing directly. A dismiss listener kept in the companion object fires
 * when the activity is finally destroyed, but not on the recreate that follows every configuration
 * change.
 */
package com.zenrenix.taxophone.ui.pin_code

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import di.DaggerPinCodeComponent
import dialogs.AlertDialogs
import javax.inject.Inject
import modules.PinCodeModule
import ui.pin.PinNavigator
import ui.pin.PinView2
import ui.pin.Presenter
import prefs.AppPrefs
import actions.Action
import base.BaseActivity2
import text.ThemeUtils
import ixmedex.ThemeHelper

class PinCodeActivity : BaseActivity2(), Action, PinNavigator {

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var flap: View
    lateinit var progress: ProgressBar

    companion object {

        /**
         * Held in the companion object, so it outlives any single activity instance. A second
         * `start` call replaces it, and it is cleared after it fires in onDestroy.
         */
        private var dismissListener: BaseActivity.DismissListener? = null

        fun start(context: Context?, listener: BaseActivity.DismissListener?) {
            // The listener is stored before the null check. With a null context no activity
            // starts, yet the listener stays pending until some later instance's onDestroy.
            dismissListener = listener
            context ?: return
            val intent = Intent(context, PinCodeActivity::class.java)
            context?.startActivity(intent)
        }
    }


    @Inject
    lateinit var presenter: Presenter<PinView2>

    @Inject
    lateinit var view: PinView2

    /** Вызывается при нажатии на кнопку "назад" в шторке*/
    override fun call(){
        // Sends the top bar's back action through the overridden onBackPressed, so the presenter
        // decides what happens.
        onBackPressed()
    }

    /** Закрывает Activity*/
    override fun close() {
        finish()
    }

    override fun showError(messageRes: Int) {
        showMessage(rootView, messageRes, false)
    }

    override fun showProgress(status: Boolean) {
        // The flap and the progress bar are always shown or hidden together. GONE also frees their
        // layout space while hidden.
        if (status) {
            flap.visibility = View.VISIBLE
            progress.visibility = View.VISIBLE
        } else {
            flap.visibility = View.GONE
            progress.visibility = View.GONE
        }
    }

    override fun hideKeyboard(){
        hideKeyboard(currentFocus)
    }

    /** Вызывается при открытии настроек для подключения биометрии*/
    private fun openSecuritySettings() {
        val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
        // The result comes back with request code 129, which is separate from the 128 used by the
        // enroll path.
        startActivityForResult(intent, 129)
    }

    /** Вызывается при открытии настроек для подключения/включения биометрии*/
    private fun openSecurityOrEnroll() {
        // Settings.ACTION_BIOMETRIC_ENROLL exists only from API 30 (R), so older devices open the
        // general security settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            openBiometricEnroll()
        else
            openSecuritySettings()
    }

    /** Вызывается при открытии настроек для сканирования отпечатка на устройстве*/
    private fun openBiometricEnroll() {
        // Even on API 30 and above, the code falls back to security settings when
        // ThemeUtils.canEnrollBiometrics() is false. Both outcomes use request code 128.
        val intent = if (ThemeUtils.canEnrollBiometrics()) Intent(Settings.ACTION_BIOMETRIC_ENROLL) else Intent(Settings.ACTION_SECURITY_SETTINGS)
        startActivityForResult(intent, 128)
    }

    /** Показ сообщения о недоступности Биометрии*/
    override fun showBiometricError() {
        val biometricManager = BiometricManager.from(this)
        // Only the "none enrolled" and "hardware unavailable" results show a dialog, and both
        // offer the same settings action. Any other result, including success, shows nothing.
        when(biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                AlertDialogs.Builder(this)
                        .setTitle(R.string.fingerprint_enroll_error_title)
                        .setMessage(R.string.fingerprint_enroll_error_msg)
                        .setPositiveButton(R.string.fingerprint_error_positive) { openSecurityOrEnroll() }
                        .setNegativeButton(R.string.app_cancel, null)
                        .setCancelable(true)
                        .show(AlertDialogs.Builder.defaultStyle())
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                AlertDialogs.Builder(this)
                        .setTitle(R.string.fingerprint_disabled_title)
                        .setMessage(R.string.fingerprint_disabled_msg)
                        .setPositiveButton(R.string.fingerprint_error_positive) { openSecurityOrEnroll() }
                        .setNegativeButton(R.string.app_cancel, null)
                        .setCancelable(true)
                        .show(AlertDialogs.Builder.defaultStyle())
            }
        }

    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        flap = findViewById(R.id.white_flap)
        progress = findViewById(R.id.load_progress)
    }

    /**
     * super is never called, so the system back button never finishes the activity by itself. The
     * presenter has to end it through close().
     */
    override fun onBackPressed() {
        presenter.onBackPressed()
    }

    /**
     * Maps the device's new night-mode bits to the app theme according to the stored preference.
     * SYSTEM follows the device either way. DARK and WHITE react only when the device switches to
     * the matching mode, and then also store the flag. For example, with WHITE and the device
     * turning dark, no mode is set, yet the theme is still refreshed and the activity recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                AppPrefs.getInstance().setDarkThemeEnabled(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                AppPrefs.getInstance().setDarkThemeEnabled(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        ThemeHelper.refresh()
        super.onConfigurationChanged(newConfig)
        // The activity is rebuilt after every handled configuration change so that the new night
        // mode is applied to freshly inflated views.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)

        // Views are bound first because `showContentView` needs `container.id`.
        initViews()

        // Must run before any use of `view` or `presenter`. Both are lateinit and throw if read
        // before inject fills them.
        injectDependencies()

        view.setupTopBar(topBarView, this)
        // The injected PinView2 has to be an Android View. Otherwise this cast throws
        // ClassCastException.
        val vew = view as View
        showContentView(container.id, vew)

        // The view is attached before `loadData` and `onStart` so the presenter has a target to
        // render into.
        presenter.attachView(view)

        presenter.loadData()
        presenter.onStart()
        // The navigator is assigned last, after loadData and onStart have already run.
        presenter.navigator = this
    }

    override fun onDestroy() {
        // The presenter is torn down on every destroy, including the one caused by recreate.
        presenter.onDestroy()
        // Skipped when `recreate` destroys the activity on a configuration change, so the
        // listener survives a theme switch.
        if (!isChangingConfigurations) {
            dismissListener?.onDismissed()
            dismissListener = null
        }
        super.onDestroy()
    }

    fun injectDependencies() {
        // The component is built with a PinCodeModule that receives this activity, and then
        // injects the presenter and view fields.
        val appComponent = DaggerPinCodeComponent.builder()
        val pinCodeComponent = appComponent.pinCodeModule(PinCodeModule(this))
            .build()
        pinCodeComponent.inject(this)
    }
}
