/*
 * Fills the settings rows and saves each change: local switches go straight to SharedPreferences,
 * the dark mode to AppPrefs and AppCompatDelegate, and the server-side switches through
 * PaymentApiClient. start binds everything with the server rows hidden, then loads the client's
 * settings if signed in. serverSettings holds the last data object the server returned, and every
 * server row reads it through flag. Requests run on the io scheduler and answer on the main
 * thread; all are held in disposables, which detachView clears.
 */
package com.zenrenix.taxophone.ui.settings

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import api.PaymentApiClient
import city.CityRepository
import com.google.gson.JsonObject
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity
import com.zenrenix.taxophone.ui.select_lang.SelectLangActivity
import com.zenrenix.taxophone.ui.select_lang.SelectLangState
import com.zenrenix.taxophone.view.activities.SelectCityActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import actions.Action
import config.ConfigManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import locale.LocaleManager
import logging.ErrorLogger
import prefs.AppPrefs
import retrofit2.Response

/**
 * The settings screen: city, language, location and notification switches kept on this device,
 * the client's notification settings kept on the server (email news, SMS and calls about orders),
 * the PIN code and the light/dark mode.
 */
class SettingsPresenter(private val activity: Activity) {

    private val disposables = CompositeDisposable()
    /**
     * Private file holding the navigation and push switches, stored under KEY_GPS_REQUEST and
     * KEY_PUSH.
     */
    private val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private lateinit var view: SettingsViewContract
    /**
     * Starts empty, so flag gives false for every key until the server answers.
     */
    private var serverSettings = JsonObject()
    /** True while the rows are bound: a switch set to the loaded value is no change to send. */
    private var binding = false

    fun attachView(view: SettingsViewContract) {
        this.view = view
    }

    fun detachView() {
        disposables.clear()
    }

    fun setupTopBar(topBarView: TopBarView, onBack: Action?) {
        view.setupTopBar(topBarView, onBack)
    }

    /** Binds every row with its current value, then loads the server-side settings. */
    fun start() {
        val city = CityRepository.getInstance().getCurrentCity()
        view.setChangeCityTitle(R.string.settings_change_city)
        // The city row shows only when more than one city is offered.
        view.bindChangeCity({ SelectCityActivity.launchForCityChange(activity) }, CityRepository.getInstance().getCities(true).size > 1)
        view.setChangeCitySubtitle(city?.getName() ?: "")

        view.setChangeLanguageTitle(R.string.settings_change_language)
        view.bindChangeLanguage { SelectLangActivity.start(activity) }
        view.setChangeLanguageSubtitle(SelectLangState.displayName(LocaleManager.getInstance().locale.language))

        // Both switches read true until the user has turned them off once, and each flip is
        // written at once with apply.
        view.bindNavigation({ enabled -> preferences.edit().putBoolean(KEY_GPS_REQUEST, enabled).apply() },
            preferences.getBoolean(KEY_GPS_REQUEST, true))
        view.bindPush({ enabled -> preferences.edit().putBoolean(KEY_PUSH, enabled).apply() },
            preferences.getBoolean(KEY_PUSH, true))

        bindCodeReset()

        // The picker opens with the stored mode checked; picking a mode calls onDarkModeSelected.
        view.bindDayNight({ view.showLightMode(AppPrefs.getInstance().getDarkMode()) }, true)
        view.setChangeDayNightSubtitle(AppPrefs.getInstance().getDarkMode())
        view.setColorModeListener { mode -> onDarkModeSelected(mode) }

        // Server rows start hidden; a client who is not signed in sees none of them, since nothing
        // is loaded.
        bindServerSettings(false)
        if (ConfigManager.getInstance().isAuthorized()) {
            loadServerSettings()
        }
    }

    private fun bindCodeReset() {
        val pinSet = AppPrefs.getInstance().isPinEnabled()
        view.setChangeCodeResetTitle(if (pinSet) R.string.settings_code_reset_on else R.string.settings_code_reset_off)
        // When the PIN screen returns, the code row and the server rows are rebound, the latter
        // shown if the client is signed in by then, with whatever serverSettings holds.
        view.bindCodeReset({ PinCodeActivity.start(activity) { bindCodeReset(); bindServerSettings(ConfigManager.getInstance().isAuthorized()) } }, AppPrefs.getInstance().isPinAllowed())
        view.setChangeCodeResetSubTitle(activity.getString(if (pinSet) R.string.settings_code_reset_enabled else R.string.settings_code_reset_disabled))
    }

    private fun onDarkModeSelected(mode: DarkMode) {
        AppPrefs.getInstance().setDarkMode(mode)
        view.hideLightMode()
        view.setChangeDayNightSubtitle(mode)
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                DarkMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
                DarkMode.WHITE -> AppCompatDelegate.MODE_NIGHT_NO
                DarkMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    /**
     * False when the key is missing, null or false; with {"sms_notify":true} only
     * flag(KEY_SMS_NOTIFY) is true.
     */
    private fun flag(key: String): Boolean =
        serverSettings.has(key) && !serverSettings.get(key).isJsonNull && serverSettings.get(key).asBoolean

    /** The server-side rows show only for a signed-in client; email news needs an email. */
    private fun bindServerSettings(loaded: Boolean) {
        binding = true
        // The mail row takes has_email as its enabled state, so it can be shown but not
        // switchable.
        view.bindMailInfo({ value -> saveServerSetting(KEY_MAIL_INFO, value) }, flag(KEY_MAIL_INFO), loaded, flag(KEY_HAS_EMAIL))
        view.bindSmsNotify({ value -> saveServerSetting(KEY_SMS_NOTIFY, value) }, flag(KEY_SMS_NOTIFY), loaded)
        view.bindCallsNotify({ value -> saveServerSetting(KEY_CALLS_NOTIFY, value) }, flag(KEY_CALLS_NOTIFY), loaded)
        binding = false
    }

    private fun loadServerSettings() {
        // A failed load is only logged, leaving the server rows hidden.
        disposables.add(
            Single.fromCallable { checked(PaymentApiClient.getApi().getClientSettings(ConfigManager.getInstance().getAuthToken())) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ settings ->
                    serverSettings = settings
                    bindServerSettings(true)
                }, { error -> ErrorLogger.getInstance().log(error) })
        )
    }

    /** Sends one changed switch; the rows stay disabled until the server answers. */
    private fun saveServerSetting(key: String, value: Boolean) {
        // This check also stops the rebind after a failed save from sending the restored values.
        if (binding) {
            return
        }
        setServerRowsEnabled(false)
        // Only the changed key is sent: turning on SMS sends {"sms_notify":true}.
        val change = JsonObject()
        change.addProperty(key, value)
        disposables.add(
            Single.fromCallable { checked(PaymentApiClient.getApi().updateClientSettings(ConfigManager.getInstance().getAuthToken(), change)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ settings ->
                    serverSettings = settings
                    // The reply's data has just replaced serverSettings, so has_email for the mail
                    // row is read from it.
                    setServerRowsEnabled(true)
                }, { error ->
                    ErrorLogger.getInstance().log(error)
                    setServerRowsEnabled(true)
                    // serverSettings still holds the values from before the change, so rebinding
                    // puts the flipped switch back.
                    bindServerSettings(true)
                    Toast.makeText(activity, R.string.settings_save_error, Toast.LENGTH_LONG).show()
                })
        )
    }

    private fun setServerRowsEnabled(enabled: Boolean) {
        view.setMailInfoItemState(enabled && flag(KEY_HAS_EMAIL))
        view.setSMSNotifyItemState(enabled)
        view.setCallsNotifyItemState(enabled)
    }

    /**
     * Any failure becomes an IOException, which Single.fromCallable passes to the error handler.
     * No response or no body fails, as does a code other than 0, the latter with the server's
     * descr when present. On code 0 a missing or non-object data gives an empty object, so
     * {"code":0,"data":{"mail_info":true}} yields {"mail_info":true}.
     */
    private fun checked(response: Response<JsonObject>?): JsonObject {
        val body = response?.body() ?: throw IOException("no answer from the server")
        if (body.get("code").asInt != 0) {
            throw IOException(body.get("descr")?.asString ?: "error")
        }
        val data = body.get("data")
        return if (data != null && data.isJsonObject) data.asJsonObject else JsonObject()
    }

    companion object {
        const val PREFERENCES = "app_settings"
        const val KEY_GPS_REQUEST = "gps_request"
        const val KEY_PUSH = "push_enabled"
        const val KEY_MAIL_INFO = "mail_info"
        const val KEY_SMS_NOTIFY = "sms_notify"
        const val KEY_CALLS_NOTIFY = "calls_notify"
        const val KEY_HAS_EMAIL = "has_email"
    }
}
