/*
 * What SettingsPresenter needs from the settings screen. Each bind call takes the row's change
 * handler with its starting value and whether the row shows, and the set calls change a title,
 * subtitle or enabled state. showLightMode, hideLightMode and setColorModeListener run the
 * light/dark picker.
 */
package com.zenrenix.taxophone.ui.settings

import actions.Action
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The settings screen's view: one row a setting, each bound with its current value and the
 * handler for a change, and the light/dark mode picker.
 */
interface SettingsViewContract {

    fun bindChangeLanguage(onChangeLanguage: () -> Unit)

    fun bindChangeCity(onChangeCity: () -> Unit, isVisible: Boolean)

    fun bindNavigation(onChangeNav: (Boolean) -> Unit, initialValue: Boolean)

    fun bindPush(onChangePush: (Boolean) -> Unit, initialValue: Boolean)

    /**
     * isEnabled is separate from isVisible: the presenter shows the mail row once settings load
     * but enables it only when the client has an email.
     */
    fun bindMailInfo(onChangeMailInfo: (Boolean) -> Unit, initialValue: Boolean, isVisible: Boolean, isEnabled: Boolean)

    fun bindSmsNotify(onChange: (Boolean) -> Unit, initialValue: Boolean, isVisible: Boolean)

    fun bindCallsNotify(onChange: (Boolean) -> Unit, initialValue: Boolean, isVisible: Boolean)

    fun bindCodeReset(onCodeReset: () -> Unit, isVisible: Boolean)

    fun bindDayNight(onDayNightClick: () -> Unit, isVisible: Boolean)

    fun setChangeDayNightSubtitle(darkMode: DarkMode)

    fun setChangeCitySubtitle(subtitle: String)

    fun setChangeCodeResetSubTitle(subtitle: String)

    fun setChangeCodeResetTitle(resId: Int)

    fun setChangeCityTitle(resId: Int)

    fun showLightMode(selected: DarkMode)

    fun hideLightMode()

    fun setColorModeListener(onColorModeChangedListener: ((DarkMode) -> Unit)?)

    fun setChangeLanguageSubtitle(subtitle: String)

    fun setChangeLanguageTitle(resId: Int)

    /**
     * The presenter turns these three rows off while a save is on its way and back on when it
     * ends.
     */
    fun setMailInfoItemState(enabled: Boolean)

    fun setSMSNotifyItemState(enabled: Boolean)

    fun setCallsNotifyItemState(enabled: Boolean)

    fun setTitle(title: Int)

    fun setupTopBar(topBarView: TopBarView, onBackClickListener: Action?)
}
