/*
 * Shows the privacy policy text in one of two modes, chosen by an int extra, using an injected
 * view and presenter. onCreate binds views, injects, and places the view in the container. It then
 * gives the presenter its mode and listener before attaching the view and asking for the top bar,
 * the content and start. In the updated mode the back button is blocked. The only way out is the
 * accept action, which reaches onPolicyAccepted, opens the main screen and finishes. Theme changes
 * are handled with the same night-mode mapping as the pin-code screen.
 */
package com.zenrenix.taxophone.ui.privacy_policy

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import di.DaggerPrivacyPolicyComponent
import javax.inject.Inject
import modules.PrivacyPolicyModule
import privacy_policy.PrivacyPolicyState
import privacy_policy.PrivacyPolicyView
import prefs.AppPrefs
import actions.Action
import base.BaseActivity2
import ixmedex.ThemeHelper

class PrivacyPolicyActivity : BaseActivity2(), Action, PrivacyPolicyPresenter.Listener {

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    @Inject
    lateinit var presenter: PrivacyPolicyPresenter

    @Inject
    lateinit var view: PrivacyPolicyView

    companion object {

        @JvmStatic
        fun start(activity: Activity, mode: Int) {
            val intent = Intent(activity, PrivacyPolicyActivity::class.java)
            // 0 requests the current policy and 1 the updated one. The `mode` getter turns any
            // other value into the current policy.
            intent.putExtra("mode", mode)
            activity.startActivity(intent)
        }
    }

    override fun call() {
        onBackPressed()
    }

    override fun onPolicyAccepted(){
        // The main screen is opened first, then this activity is finished so back cannot return to
        // the policy.
        MainActivity.launch(this)
        finish()
    }

    override fun onBackPressed() {
        // When canGoBack is false (UPDATED mode), back is ignored entirely and nothing is closed.
        if (presenter.canGoBack()) super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the device's night bits. DARK and WHITE react only to a switch into their
        // matching mode, and store the flag. The theme is refreshed and the activity recreated in
        // every case.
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
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        initViews()

        injectDependencies()

        val vew = view as View
        showContentView(container.id, vew)

        // Mode and listener are set before setupTopBar and showContent, because those calls read
        // the mode to choose the title, the back arrow and the accept action.
        presenter.mode = mode
        presenter.listener = this
        presenter.attachView(view)

        presenter.setupTopBar(topBarView, this)
        presenter.showContent()
        presenter.start()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen logs another screen view.
        presenter.trackScreen(this, this::class.java)
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    fun injectDependencies() {
        val appComponent = DaggerPrivacyPolicyComponent.builder()
        val tariffsActivityComponent = appComponent.privacyPolicyModule(PrivacyPolicyModule(this))
                .build()

        tariffsActivityComponent.inject(this)
    }

    /**
     * Read from the intent on each access. A missing intent, missing extras or an unknown value
     * all give CURRENT. For example, extra 1 gives UPDATED and extra 5 gives CURRENT. An absent
     * key makes getInt return 0, which also gives CURRENT.
     */
    private val mode: PrivacyPolicyState get() {
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                val intentMode = bundle.getInt("mode")

                return when (intentMode) {
                    0 -> PrivacyPolicyState.CURRENT
                    1 -> PrivacyPolicyState.UPDATED
                    else -> PrivacyPolicyState.CURRENT
                }
            }
        }
        return PrivacyPolicyState.CURRENT
    }
}
