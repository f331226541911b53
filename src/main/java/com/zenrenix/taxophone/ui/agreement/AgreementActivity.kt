/*
 * Shows an injected agreement view under a top bar, attaches it to a presenter and logs a screen
 * view on each resume. onCreate inflates the layout, looks up views and injects before touching
 * the lateinit fields. The view sets up the top bar itself, with this activity as its Action, so a
 * top-bar tap is treated as back. The presenter is detached in onDestroy, and night-mode changes
 * follow the same rules as the other screens before the activity is recreated.
 */
package com.zenrenix.taxophone.ui.agreement

import agreement.AgreementPresenter
import agreement.AgreementView
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import actions.Action
import base.BaseActivity2
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import components.AgreementComponent
import javax.inject.Inject
import modules.AgreementModule
import navigation.NavigationScreens
import prefs.AppPrefs
import ixmedex.ThemeHelper

class AgreementActivity : BaseActivity2(), Action {

    @Inject
    lateinit var presenter: AgreementPresenter

    @Inject
    lateinit var view: AgreementView

    lateinit var topBarView: TopBarView

    lateinit var container: ViewGroup

    lateinit var screenRoot: ViewGroup

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        initViews()
        injectDependencies()

        // Must follow injectDependencies, because view is a lateinit field filled by injection and
        // reading it earlier throws UninitializedPropertyAccessException.
        view.setupTopBar(topBarView, this)

        showContentView(container.getId(), view as View)

        presenter.attachView(view)
        presenter.start()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from another screen logs the agreement view again.
        openScreen()
    }

    override fun call() {
        onBackPressed()
    }

    fun injectDependencies() {
        AgreementComponent.builder()
            .agreementModule(AgreementModule(this))
            .build()
            .inject(this)
    }

    private fun openScreen() {
        // Each log passes an empty Bundle, so no extra parameters accompany the AGREEMENT event.
        presenter.getScreenTracker().logScreenView(
            this,
            NavigationScreens.AGREEMENT,
            AgreementActivity::class.java,
            Bundle()
        )
    }

    /**
     * DARK and WHITE react only when the system flag matches them, and a NIGHT_UNDEFINED flag
     * matches no branch, yet refresh and recreate still run every time.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppPrefs.getInstance().setDarkThemeEnabled(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppPrefs.getInstance().setDarkThemeEnabled(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        ThemeHelper.refresh()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(
                context,
                AgreementActivity::class.java,
            )
            context?.startActivity(intent)
        }
    }
}
