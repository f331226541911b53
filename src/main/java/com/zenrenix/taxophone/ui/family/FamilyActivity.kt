/*
 * Hosts the family members screen. onCreate finds the top bar and content container, fills the
 * view and presenter by injection, puts the view into the container and attaches it to the
 * presenter, then asks the presenter to load members. The presenter reports a chosen card back
 * through the card listener. The activity sends that card either to an external URL or to the
 * add-card screen, and that screen's result makes the presenter clear its selection or update
 * members. The back callback handed to start lives in the companion, shared by every instance, and
 * runs once on back.
 */
package com.zenrenix.taxophone.ui.family

import aa.FamilyModule
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import com.zenrenix.taxophone.ui.add_card.AddCardActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import text.IntentLauncher
import navigation.NavigationScreens
import javax.inject.Inject
import prefs.AppPrefs
import actions.Action
import base.BaseActivity2
import ixmedex.ThemeHelper
import y9.FamilyComponent

class FamilyActivity : BaseActivity2(), Action, FamilyScreen.CardSelectionListener {

    @Inject
    lateinit var view: FamilyView

    @Inject
    lateinit var presenter: FamilyScreen

    /**
     * Both are lateinit and set only by initViews, so reading either before that call in onCreate
     * throws UninitializedPropertyAccessException.
     */
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)
        // initViews runs first because setupTopBar and showContentView need topBarView and
        // container, and injection must come before the next lines touch view or presenter.
        initViews()
        injectDependencies()
        view.setupTopBar(topBarView, this)
        // The injected FamilyView is cast to View, so an implementation that isn't a View would
        // throw ClassCastException here.
        showContentView(container.id, view as View)
        presenter.attachView(view)
        // Registering this activity as the listener is what lets the presenter call
        // onCardSelected.
        presenter.setCardListener(this)
        presenter.dismissDialog()
        presenter.loadMembers()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    /**
     * Logs a FAMILY screen view with an empty extras bundle. It is called from onResume, so each
     * return to the foreground logs again.
     */
    private fun navigateToFamily() {
        val extraParameters = Bundle()
        presenter.getPresenter().logScreenView(
            this,
            NavigationScreens.FAMILY,
            FamilyActivity::class.java,
            extraParameters
        )
    }

    fun injectDependencies() {
        FamilyComponent.builder().injectModule(FamilyModule(this)).build().inject(this)
    }

    /**
     * The card is cast to CardForGate, so a non-null card of another type throws
     * ClassCastException. A gate whose needToOpenSBOL() is true and whose path is "p" opens "p" as
     * a URL. A null card, a gate with needToOpenSBOL() false, or one with a null or empty path all
     * go to the add-card screen with that path, which may itself be null or empty.
     */
    override fun onCardSelected(card: CommonCard?) {
        val gate = card as CardForGate?
        if (gate != null && gate.needToOpenSBOL() && !gate.authorizationPath.isNullOrEmpty()) {
            // The non-null assertion holds because the condition above has already ruled out null
            // and empty.
            IntentLauncher.openUrl(this, gate.authorizationPath!!, presenter.getPaymentHelper())
        } else {
            AddCardActivity.startWithAuthPath(this, gate?.authorizationPath)
        }
    }

    override fun call() {
        onBackPressed()
    }

    /**
     * Null and empty text both start the add-card screen through the overload that takes no path.
     */
    override fun onTextEntered(text: String?) {
        if (!text.isNullOrEmpty()) AddCardActivity.startWithAuthPath(this, text)
        else AddCardActivity.startWithAuthPath(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 421 is the request code of the add-card screen
        if (requestCode == 421) {
            // A successful add clears the presenter's selection, and any other result code, such
            // as a cancel, makes it update members instead; other request codes are ignored.
            if (resultCode == Activity.RESULT_OK) {
                presenter.clearSelection()
            } else {
                presenter.updateMembers()
            }
        }
    }

    override fun onBackPressed() {
        // The callback fires once and is dropped before leaving.
        callback?.onBack()
        callback = null
        super.onBackPressed()
    }

    /**
     * Re-applies night mode from the stored preference. SYSTEM follows the system night flag. DARK
     * acts only when the system turns night on, and WHITE only when it turns night off, each also
     * saving the dark-theme flag. For example, with DARK and the system switching to day nothing
     * is changed, yet the theme is refreshed and the activity is still recreated, as it is for
     * every configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (AppPrefs.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (AppPrefs.getInstance().darkMode == DarkMode.DARK) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                AppPrefs.getInstance().setDarkThemeEnabled(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (AppPrefs.getInstance().darkMode == DarkMode.WHITE) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                AppPrefs.getInstance().setDarkThemeEnabled(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        ThemeHelper.refresh()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onResume() {
        super.onResume()
        navigateToFamily()
        // The pending flag is consumed: the selection is cleared once and the flag reset, so later
        // resumes don't clear it again.
        if (presenter.preferences().isCardAdditionPending()) {
            presenter.clearSelection()
            presenter.preferences().setCardAdditionPending(false)
        }
    }

    companion object Launcher {
        /**
         * Static, so a start from any caller replaces the callback for whichever instance handles
         * back next, and it stays set until back is pressed.
         */
        private var callback: BaseActivity.BackCallback? = null

        @JvmStatic
        fun start(context: Context?, callback: BaseActivity.BackCallback?) {
            // The callback is stored before launching, so the instance created by this intent
            // finds it on back.
            this.callback = callback
            val intent = Intent(context, FamilyActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
