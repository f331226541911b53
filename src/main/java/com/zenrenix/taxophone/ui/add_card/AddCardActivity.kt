/*
 * Hosts an injected card-entry view inside a secure window and connects it to a presenter that
 * drives the flow. onCreate must inflate the layout before it looks up views, and it must inject
 * before the lateinit view and presenter are touched. Only then is the view placed in the
 * container and handed to the presenter, with this activity registered as card listener and
 * top-bar action. A successful add ends the screen with RESULT_OK for the caller of
 * startWithAuthPath, and back presses, the dialog callback and theme changes are also handled
 * here.
 */
package com.zenrenix.taxophone.ui.add_card

import addcard.AddCardView
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import actions.Action
import base.BaseActivity2
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import components.AddCardComponent
import dialogs.CardAuthDialog
import javax.inject.Inject
import modules.AddCardModule
import prefs.AppPrefs
import ixmedex.ThemeHelper

class AddCardActivity : BaseActivity2(), Action, com.zenrenix.taxophone.ui.add_card.AddCardView.CardActionListener {

    lateinit var topBarView: TopBarView

    lateinit var container: ViewGroup

    @Inject
    lateinit var presenter: AddCardPresenter

    @Inject
    lateinit var view: AddCardView

    /**
     * Null when the intent carries no extras or no auth_path entry, for example when
     * startWithAuthPath was called without a path.
     */
    private val authPath: String?
        get() = getIntent().getExtras()?.getString(AUTH_PATH_KEY)

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    /**
     * FLAG_SECURE keeps the window contents out of screenshots and non-secure displays, including
     * the recent-apps thumbnail.
     */
    private fun applySecureWindow() {
        val window = getWindow()
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView, so the flag is already set when the window first shows
        // content.
        applySecureWindow()

        setContentView(R.layout.activity_tariffs)

        initViews()
        injectDependencies()

        showContentView(container.getId(), view as View)

        presenter.showError(authPath)

        presenter.attachView(view)
        presenter.setCardListener(this)
        presenter.setupTopBar(topBarView, this)
        presenter.close()
        presenter.start()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen(this, AddCardActivity::class.java)

        resumeUpdates()

        // Leaving through finish here sets no result, so the caller sees the default
        // RESULT_CANCELED instead of the RESULT_OK that onCardAdded sets.
        if (presenter.isFormFilled()) {
            finish()
        }
    }

    override fun onPause() {
        pauseUpdates()
        super.onPause()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onFinish() {
        onBackPressed()
    }

    fun injectDependencies() {
        AddCardComponent.builder()
            .addCardModule(AddCardModule(this))
            .build()
            .inject(this)
    }

    /**
     * Under SYSTEM, the app night mode follows the new system flag both ways. Under DARK or WHITE,
     * only a matching system switch is applied, and the stored dark-theme flag is rewritten.
     * Example: uiMode 0x21 masked with 0x30 gives 0x20, which is UI_MODE_NIGHT_YES. Whichever
     * branch runs, the theme is refreshed and the activity is recreated.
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

    override fun onCardAdded() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onBackPressed() {
        // While the card is being sent, back only shows the progress; otherwise it leaves the screen.
        if (presenter.isValid()) {
            onCardAdded()
        } else if (presenter.isLoading()) {
            presenter.showProgress()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must respond to it;
     * it carries the presenter's payment type.
     */
    override fun onCancel() {
        val cardAuthDialog = CardAuthDialog()
            .also {
                it.setCancelable(false)
            }
        cardAuthDialog.setPaymentType(presenter.getPaymentType())
        cardAuthDialog.show(supportFragmentManager, "CARD_AUTH_DIALOG_TAG")
    }

    companion object {

        private const val AUTH_PATH_KEY = "auth_path"

        @JvmStatic
        fun startWithAuthPath(activity: Activity, path: String? = null) {
            val newActivity = Intent(activity, AddCardActivity::class.java)

            newActivity.putExtra(AUTH_PATH_KEY, path)

            activity.startActivityForResult(newActivity, 421)
        }

    }
}
