/*
 * Builds the settings screen as a layout that inflates its content into itself and exposes bind
 * and setter methods that a caller uses, through SettingsViewContract, to fill titles, subtitles,
 * switch states and visibility. Construction inflates the layout, looks up every child view,
 * installs click forwarding from the full-row tap areas to the inner link views, and turns off
 * overscroll on the scroll container. The top bar is not part of this layout: setupTopBar supplies
 * it and must run before setTitle. The light-mode picker and the scroll container share the
 * screen, and showLightMode and hideLightMode switch between them so that only one is visible.
 */
package app.settings.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.core.widget.NestedScrollView
import app.ui.base.OverscrollDisabledLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.ui.settings.SettingsViewContract
import com.zenrenix.taxophone.ui.settings.views.LightModeSelectView
import com.zenrenix.taxophone.view.view.TaxophoneCheckbox
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import actions.Action
import topbar.BackgroundType

class SettingsView(context: Context) : OverscrollDisabledLayout(context), SettingsViewContract {

    /**
     * Never looked up in this layout; setupTopBar assigns it, and reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var topBarView: TopBarView
    lateinit var container : NestedScrollView
    lateinit var changeCityView: LinkToOtherViewView
    /**
     * Each clickable view is a full-row tap area apart from its link view; taps on it are
     * forwarded to the link view's inner clickable, where the bind methods install the real
     * callbacks.
     */
    lateinit var changeCityClickable: View
    lateinit var changeLanguageView: LinkToOtherViewView
    lateinit var changeLanguageClickable: View
    lateinit var navigationItem: TaxophoneCheckbox
    lateinit var pushInfoItem: TaxophoneCheckbox
    lateinit var mailInfoItem: TaxophoneCheckbox
    lateinit var smsNotifyItem: TaxophoneCheckbox
    lateinit var callsNotifyItem: TaxophoneCheckbox
    lateinit var codeResetView: LinkToOtherViewView
    lateinit var codeResetClickable: View
    lateinit var codeResetDivider: View
    lateinit var dayNightView: LinkToOtherViewView
    lateinit var dayNightClickable: View
    lateinit var dayNightDivider: View

    lateinit var lightModeSelectView: LightModeSelectView

    init {
        // Runs during construction, so every field from bindViews is assigned before any contract
        // method can be called.
        init()
    }

    private fun init() {
        // Inflated with attachToRoot false and then added by hand, so the inflated root becomes
        // one child of this layout.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_settings_view, this, false)
        addView(view)

        // The order matters: bindViews must assign the lateinit fields before setClickListeners
        // and disableOverScroll read them.
        bindViews()
        setClickListeners()
        disableOverScroll(container)
    }

    private fun bindViews() {
        container = findViewById(R.id.scrollable_container)
        changeCityView = findViewById(R.id.layout_settings_change_city)
        changeCityClickable = findViewById(R.id.layout_settings_change_city_clickable)
        changeLanguageView = findViewById(R.id.layout_settings_change_language)
        changeLanguageClickable = findViewById(R.id.layout_settings_change_language_clickable)
        navigationItem = findViewById(R.id.layout_settings_geo_location)
        pushInfoItem = findViewById(R.id.layout_settings_push_info)
        mailInfoItem = findViewById(R.id.layout_settings_mail_info)
        smsNotifyItem = findViewById(R.id.layout_settings_disable_sms)
        callsNotifyItem = findViewById(R.id.layout_settings_disable_calls)
        codeResetView = findViewById(R.id.layout_settings_code_reset)
        codeResetClickable = findViewById(R.id.layout_settings_code_reset_clickable)
        codeResetDivider = findViewById(R.id.divider_7)
        dayNightView = findViewById(R.id.day_night_change_anchor)
        dayNightClickable = findViewById(R.id.day_night_change_anchor_clickable)
        dayNightDivider = findViewById(R.id.divider_8)
        lightModeSelectView = findViewById(R.id.light_mode_select_view)
    }

    // Forward clicks on the whole row to the link view's own clickable area
    private fun setClickListeners() {
        changeCityClickable.setOnClickListener {
            // post queues performClick to run after the current click dispatch returns, so the
            // inner callback does not run inside the row's own click handling.
            it.post {
                changeCityView.clickable.performClick()
            }
        }
        changeLanguageClickable.setOnClickListener {
            it.post {
                changeLanguageView.clickable.performClick()
            }
        }
        codeResetClickable.setOnClickListener {
            it.post {
                codeResetView.clickable.performClick()
            }
        }
        dayNightClickable.setOnClickListener {
            it.post {
                dayNightView.clickable.performClick()
            }
        }
    }

    /**
     * Unlike bindChangeCity, this never changes visibility, so the language row keeps whatever
     * visibility the layout gives it.
     */
    override fun bindChangeLanguage(onChangeLanguage : () -> Unit) {
        changeLanguageView.applyStyle()
        changeLanguageView.setArrowColor(R.color.accent)
        changeLanguageView.setTextColor(R.color.settings_text_color)

        // The callback goes on the inner clickable, so both a direct tap and a forwarded row tap
        // reach onChangeLanguage.
        changeLanguageView.clickable.setOnClickListener { onChangeLanguage() }
        changeLanguageView.onContentReady()
    }

    override fun bindChangeCity(onChangeCity : () -> Unit, isVisible: Boolean) {
        changeCityView.setArrowColor(R.color.accent)
        changeCityView.applyStyle()
        changeCityView.setTextColor(R.color.settings_text_color)

        changeCityView.clickable.setOnClickListener { onChangeCity() }
        changeCityView.onContentReady()
        // The link view and its tap area are hidden or shown together, so a hidden row leaves no
        // invisible area that still takes taps.
        changeCityView.visibility = if(isVisible) View.VISIBLE else View.GONE
        changeCityClickable.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    override fun bindNavigation(onChangeNav : (Boolean) -> Unit, initialValue: Boolean) {
        navigationItem.setTitleText(R.string.gps_request)
        navigationItem.setTitleStyleBold(true)
        navigationItem.setDescText(R.string.gps_request_description)
        // The checked state is set before the new listener, so if setChecked notifies a listener,
        // the new onChangeNav is not the one that is called.
        navigationItem.setChecked(initialValue)
        navigationItem.setSwitchListener { isChecked -> onChangeNav.invoke(isChecked) }
    }

    override fun bindPush(onChangePush: (Boolean) -> Unit, initialValue: Boolean) {
        pushInfoItem.setTitleText(R.string.push_request)
        pushInfoItem.setTitleStyleBold(true)
        pushInfoItem.setDescText(R.string.push_request_description)
        pushInfoItem.setChecked(initialValue)
        pushInfoItem.setSwitchListener { isChecked -> onChangePush.invoke(isChecked) }
    }

    override fun bindMailInfo(
        onChangeMailInfo: (Boolean) -> Unit,
        initialValue: Boolean,
        isVisible: Boolean,
        isEnabled: Boolean
    ) {
        mailInfoItem.setTitleText(R.string.about_company_activity_mail_informing)
        mailInfoItem.setTitleStyleBold(true)
        mailInfoItem.setDescText(R.string.about_company_activity_mail_informing_comment)
        mailInfoItem.setChecked(initialValue)
        mailInfoItem.setSwitchListener { isChecked -> onChangeMailInfo.invoke(isChecked) }
        // The item can be visible yet disabled; setMailInfoItemState changes the enabled state
        // later without rebinding.
        mailInfoItem.setEnabled(isEnabled)
        mailInfoItem.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun bindSmsNotify(onChange: (Boolean) -> Unit, initialValue: Boolean, isVisible: Boolean) {
        // Returning early skips the texts, checked state and listener, so a hidden item keeps
        // whatever listener an earlier bind installed.
        if (!isVisible) {
            smsNotifyItem.visibility = View.GONE
            return
        }
        smsNotifyItem.setTitleText(R.string.settings_sms_notify_title)
        smsNotifyItem.setTitleStyleBold(true)
        smsNotifyItem.setDescText(R.string.settings_sms_notify_desc)
        smsNotifyItem.setChecked(initialValue)
        smsNotifyItem.visibility = View.VISIBLE
        smsNotifyItem.setSwitchListener { isChecked -> onChange.invoke(isChecked) }
    }

    override fun bindCallsNotify(onChange: (Boolean) -> Unit, initialValue: Boolean, isVisible: Boolean) {
        if (!isVisible) {
            callsNotifyItem.visibility = View.GONE
            return
        }
        callsNotifyItem.setTitleText(R.string.settings_calls_notify_title)
        callsNotifyItem.setTitleStyleBold(true)
        callsNotifyItem.setDescText(R.string.settings_calls_notify_desc)
        callsNotifyItem.setChecked(initialValue)
        callsNotifyItem.visibility = View.VISIBLE
        callsNotifyItem.setSwitchListener { isChecked -> onChange.invoke(isChecked) }
    }

    /**
     * Styling and the callback are applied before the visibility check, so a row that is hidden
     * now is still fully set up if a later bind shows it.
     */
    override fun bindCodeReset(onCodeReset: () -> Unit, isVisible: Boolean) {
        codeResetView.setArrowColor(R.color.accent)
        codeResetView.applyStyle()
        codeResetView.setTextColor(R.color.settings_text_color)

        codeResetView.clickable.setOnClickListener { onCodeReset() }
        codeResetView.onContentReady()

        // The view, its divider and its tap area are hidden together, so no stray separator or tap
        // area is left behind.
        if (!isVisible) {
            codeResetView.visibility = View.GONE
            codeResetDivider.visibility = View.GONE
            codeResetClickable.visibility = View.GONE
            return
        }

        codeResetView.visibility = View.VISIBLE
        codeResetDivider.visibility = View.VISIBLE
        codeResetClickable.visibility = View.VISIBLE
    }

    override fun bindDayNight(onDayNightClick: () -> Unit, isVisible: Boolean) {
        dayNightView.setArrowColor(R.color.accent)
        dayNightView.applyStyle()
        dayNightView.setTextColor(R.color.settings_text_color)

        dayNightView.clickable.setOnClickListener { onDayNightClick() }

        // The title is set here as well as in setChangeDayNightSubtitle, so the row has a title
        // even before any subtitle arrives.
        dayNightView.setTextResource(R.string.day_night_sittings_title)
        dayNightView.onContentReady()

        if (!isVisible) {
            dayNightView.visibility = View.GONE
            dayNightDivider.visibility = View.GONE
            dayNightClickable.visibility = View.GONE
            return
        }

        dayNightView.visibility = View.VISIBLE
        dayNightDivider.visibility = View.VISIBLE
        dayNightClickable.visibility = View.VISIBLE
    }

    override fun setChangeDayNightSubtitle(darkMode: DarkMode) {
        // Resolves a display string, not a resource id, from the mode; the when covers DARK, WHITE
        // and SYSTEM with no fallback, so WHITE, for example, yields the day message.
        val subtitleResource = when (darkMode) {
            DarkMode.DARK -> {
                context.getString(R.string.day_night_sittings_msg_night)
            }
            DarkMode.WHITE -> {
                context.getString(R.string.day_night_sittings_msg_day)
            }
            DarkMode.SYSTEM -> {
                context.getString(R.string.day_night_sittings_msg_system)
            }
        }

        // The title is set again together with the subtitle, so this call works whether or not
        // bindDayNight has already run.
        dayNightView.setTextResource(R.string.day_night_sittings_title)
        dayNightView.setSubtitle(subtitleResource)
    }

    override fun setChangeCitySubtitle(subtitle: String) {
        changeCityView.setSubtitle(subtitle)
    }

    override fun setChangeCodeResetSubTitle(subtitle: String) {
        codeResetView.setSubtitle(subtitle)
    }

    override fun setChangeCodeResetTitle(resId: Int) {
        // A resId of 0 means no resource and is ignored, which leaves the current title in place;
        // setChangeLanguageTitle does not make this check.
        if (resId != 0) {
            codeResetView.setTextResource(resId)
        }
    }

    override fun setChangeCityTitle(resId: Int) {
        if (resId != 0) {
            changeCityView.setTextResource(resId)
        }
    }

    /**
     * The picker gets its selected mode before it is shown, and the settings list is hidden at the
     * same time; hideLightMode reverses both.
     */
    override fun showLightMode(selected: DarkMode) {
        lightModeSelectView.setSelectedMode(selected)
        lightModeSelectView.onContentReady()
        lightModeSelectView.visibility = View.VISIBLE
        container.visibility = View.GONE
    }

    override fun hideLightMode() {
        lightModeSelectView.visibility = View.GONE
        container.visibility = View.VISIBLE
    }

    override fun setColorModeListener(onColorModeChangedListener: ((DarkMode) -> Unit)?) {

        // A null callback is still wrapped, so the picker always has a listener, and selections
        // are dropped while the callback is null.
        lightModeSelectView.setListener(ColorModeListener(onColorModeChangedListener))
    }

    override fun setChangeLanguageSubtitle(subtitle: String) {
        changeLanguageView.setSubtitle(subtitle)
    }

    override fun setChangeLanguageTitle(resId: Int) {
        changeLanguageView.setTextResource(resId)
    }

    override fun setMailInfoItemState(enabled: Boolean) {
        mailInfoItem.setEnabled(enabled)
    }

    override fun setSMSNotifyItemState(enabled: Boolean) {
        smsNotifyItem.setEnabled(enabled)
    }

    override fun setCallsNotifyItemState(enabled: Boolean) {
        callsNotifyItem.setEnabled(enabled)
    }

    /**
     * Expects a string resource id and needs setupTopBar to have assigned topBarView first.
     */
    override fun setTitle(title: Int) {
        topBarView.setTitle(context.getString(title))
        topBarView.onContentReady()
    }

    override fun setupTopBar(topBarView: TopBarView, onBackClickListener: Action?) {
        // Kept so that a later setTitle can change the same bar.
        this.topBarView = topBarView

        this.topBarView.apply {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.nav_item_settings))
            setTitleSingleLine()
            setBackgroundType(BackgroundType.WHITE)
            setBackBackgroundType(BackgroundType.WHITE)
            // The back action is optional; with a null onBackClickListener the click does nothing.
            setClickListener {
                onBackClickListener?.call()
            }
            setBackButtonVisibility(true, false)
            onContentReady()
        }
    }

    /**
     * Empty on purpose: content is pushed in through the bind and setter methods instead.
     */
    override fun onContentReady() {
        // do nothing
    }

    /**
     * Wraps a nullable lambda as a ModeSelectListener, calling it with the chosen mode only when
     * it is not null.
     */
    class ColorModeListener(private val callback: ((DarkMode) -> Unit)?): LightModeSelectView.ModeSelectListener {
        override fun onModeSelected(mode: DarkMode) {
            callback?.invoke(mode)
        }
    }
}
