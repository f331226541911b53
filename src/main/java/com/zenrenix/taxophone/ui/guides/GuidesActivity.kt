/*
 * Hosts the onboarding guide screen: it builds the injected view and presenter through the Dagger
 * component, shows the view in its content container and wires the presenter to it in onCreate.
 * Launch extras pick AUTO or MANUAL mode, which decides the logged open event and whether
 * finishing the guide also opens MainActivity. The presenter reports the end of the guide through
 * onGuideFinished, and its active flag follows onResume and onStop. Every configuration change
 * re-applies the night mode stored in AppPrefs and recreates the activity.
 */
package com.zenrenix.taxophone.ui.guides

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentManager
import actions.Action
import base.BaseActivity2
import com.bumptech.glide.Glide
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.MainActivity
import components.DaggerGuidesComponent
import guides.GuidesState
import ixmedex.ThemeHelper
import modules.GuidePresenterModule
import prefs.AppPrefs
import javax.inject.Inject

class GuidesActivity : BaseActivity2(), Action, GuidesScreen.GuideStepListener {

    lateinit var container: ViewGroup

    @Inject
    lateinit var view: GuidesView

    @Inject
    lateinit var presenter: GuidesScreen

    private var backExit = false

    companion object {
        private const val EXTRA_START_MODE_FLAG = "start_mode"
        private const val EXTRA_BACK_EXIT = "back_exit"

        @JvmStatic
        fun start(context: Context, autoMode: Boolean, backExit: Boolean) {
            val intent = Intent(context, GuidesActivity::class.java)
            intent.putExtra(EXTRA_START_MODE_FLAG, autoMode)
            intent.putExtra(EXTRA_BACK_EXIT, backExit)
            context.startActivity(intent)
        }
    }

    /**
     * The presenter passes this manager to the pager adapter when it builds the pager.
     */
    override fun getFragment(): FragmentManager {
        return supportFragmentManager
    }

    /**
     * Action callback, handled exactly like a back press.
     */
    override fun call() {
        onBackPressed()
    }

    /**
     * Must run before view or presenter are touched, since both lateinit fields are only filled by
     * inject.
     */
    fun injectDependencies() {
        DaggerGuidesComponent.builder()
                .guidePresenterModule(GuidePresenterModule(this))
                .build()
                .inject(this)
    }

    /**
     * SYSTEM copies the new system night flag into AppCompat. DARK and WHITE only act when the
     * system switches toward the matching theme, and then also store the flag in AppPrefs. For
     * example, in DARK mode a switch to day changes nothing here, yet the theme is still refreshed
     * and the activity recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (AppPrefs.getInstance().darkMode == DarkMode.SYSTEM) {
            val currentNightMod = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMod) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (AppPrefs.getInstance().darkMode == DarkMode.DARK) {
            val currentNightMod = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (currentNightMod == Configuration.UI_MODE_NIGHT_YES) {
                AppPrefs.getInstance().setDarkThemeEnabled(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (AppPrefs.getInstance().darkMode == DarkMode.WHITE) {
            val currentNightMod = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (currentNightMod == Configuration.UI_MODE_NIGHT_NO) {
                AppPrefs.getInstance().setDarkThemeEnabled(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        ThemeHelper.refresh()
        super.onConfigurationChanged(newConfig)
        // Recreates on every change so the new night mode is drawn; onCreate then injects and
        // wires a fresh view and presenter.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GuidesState.getInstance().setShown()
        setContentView(R.layout.activity_guides)
        container = findViewById(R.id.content_container)
        injectDependencies()
        showContentView(container.id, view as View)
        presenter.setActive(true)

        // A missing intent, extras bundle or flag reads as false, so MANUAL is the default.
        if (readStartModeExtra(intent)) {
            presenter.guideMode = GuidesScreen.GuideMode.AUTO
        } else {
            presenter.guideMode = GuidesScreen.GuideMode.MANUAL
        }

        // Logs the auto or manual open event, so guideMode has to be set before this call.
        presenter.skipGuide()
        // The listener and view must be set before dismiss, which builds the pager with the
        // listener's fragment manager and touches the lateinit view.
        presenter.setGuideStepListener(this)
        presenter.bindView(view)
        presenter.dismiss()
        presenter.onPause()
        backExit = readBackExitExtra()
    }

    override fun onDestroy() {
        Glide.get(this).clearMemory()
        super.onDestroy()

    }

    override fun onResume() {
        super.onResume()
        presenter.setActive(true)
        // Logs a guides screen view on each resume; showIntro then refreshes the guide data.
        presenter.openGuideActivity(this, GuidesActivity::class.java)
        presenter.showIntro()
    }

    override fun onStop() {
        presenter.setActive(false)
        super.onStop()
    }

    /**
     * In AUTO mode the guide leads straight into MainActivity; in MANUAL mode only this activity
     * closes.
     */
    override fun onGuideFinished() {
        if (presenter.guideMode == GuidesScreen.GuideMode.AUTO) {
            MainActivity.launch2(this)
        }

        finish()
    }

    private fun readStartModeExtra(intent: Intent?): Boolean {
        return intent?.extras?.getBoolean(EXTRA_START_MODE_FLAG) ?: false
    }

    private fun readBackExitExtra(): Boolean {
        return intent?.extras?.getBoolean(EXTRA_BACK_EXIT) ?: false
    }
}
