/*
 * Hosts the favourite addresses screen around an injected FavoriteAddressView and a
 * FavoriteAddressesContract presenter. onCreate picks the starting mode from the "for_adding"
 * extra, and the presenter then binds and applies it. Through the FavoriteCallbacks set on it, the
 * presenter asks this activity to show or hide the keyboard, show dialogs, refresh shortcuts and
 * build shortcut intents. Back steps through search, unsaved edits and modes before closing, and a
 * screen opened for result hands back whether the list changed. onResume and onPause bracket the
 * time during which sync errors may be shown.
 */
package com.zenrenix.taxophone.ui.favorite

import aa.FavoriteModule
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import favorite.AddressEditMode
import favorite.FavoriteAddressView
import navigation.NavigationScreens
import javax.inject.Inject
import prefs.AppPrefs
import sf.DialogHelper
import io.reactivex.rxjava3.disposables.Disposable
import base.BaseActivity2
import ixmedex.ThemeHelper
import y9.FavoriteComponent

class FavoriteActivity : BaseActivity2(), FavoriteAddressesContract.FavoriteCallbacks {

    @Inject
    lateinit var presenter: FavoriteAddressesContract

    @Inject
    lateinit var view: FavoriteAddressView

    private var disposable: Disposable? = null
    lateinit var container: ViewGroup


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_new)
        // initContainer must come before showContentView reads container.id, and injection before
        // the presenter and view are used below.
        initContainer()
        injectDependencies()
        showContentView(container.id, view as View)
        presenter.attachView(view)
        // The mode is set before bindView and applyMode so that both work on the chosen mode.
        if (readForAddingFlag()) {
            presenter.setMode(AddressEditMode.SEARCH_MANUAL)
        } else {
            presenter.setMode(AddressEditMode.ADDRESSES_LIST)
        }
        presenter.bindView()
        presenter.applyMode()
        presenter.logOpenFavoritesEvent()
        presenter.setCallbacks(this)
        presenter.logOpenFavoritesScreen()
    }

    override fun onDestroy() {
        presenter.detachView()
        disposable?.dispose()
        disposable = null
        super.onDestroy()
    }

    private fun initContainer() {
        container = findViewById(R.id.content_container)
    }

    /**
     * Missing extras or a missing key give false, so a plain start opens the address list.
     */
    private fun readForAddingFlag(): Boolean = intent?.extras?.getBoolean("for_adding") ?: false

    private fun navigateToFavorites() {
        val extraParameters = Bundle()
        presenter.getPresenter().logScreenView(
            this,
            NavigationScreens.FAVORITE,
            FavoriteActivity::class.java,
            extraParameters
        )
    }

    /**
     * Sets RESULT_OK with "change" holding presenter.wasListChanged(). The caller receives it under
     * request code 457.
     */
    private fun returnResult() {
        Intent().apply {
            putExtra("change", presenter.wasListChanged())
        }.also {
            setResult(RESULT_OK, it)
        }
    }

    override fun call() {
        onBackPressed()
    }

    override fun onShowKeyboard(view: View) {
        // Waits 250 ms on the main thread and checks search again when it fires, so a search
        // closed in the meantime doesn't raise the keyboard.
        Handler(Looper.getMainLooper()).postDelayed({
            if (presenter.isSearchActive()) {
                showKeyboard(view)
            }
        }, 250)
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun showDialog(dialog: DialogHelper, tag: String) {
        dialog.show(supportFragmentManager, tag)
        // Runs the show transaction now instead of on a later pass of the main loop, so the dialog
        // fragment is added by the time this returns.
        supportFragmentManager.executePendingTransactions()
    }

    override fun onFavoritesChanged() {
        // getSystemService returns null where ShortcutManager isn't available, and then the
        // presenter is not asked to create shortcuts.
        val shortcutsManager = getSystemService(ShortcutManager::class.java)
        shortcutsManager?.apply {
            presenter.createShortcuts(this)
        }
    }

    override fun createShortcutIntent(afterAction: Int): Intent {
        val intent = createAddressIntent(afterAction)
        return intent
    }

    fun injectDependencies() {
        FavoriteComponent.builder().injectModule(FavoriteModule(this)).build().inject(this)
    }

    override fun onBackPressed() {
        // Back unwinds one layer at a time: open search first, then unsaved edits (a confirm
        // dialog). Edit or manual search mode returns to the list, and map search returns to the
        // previous mode with the top bar shown again. The screen closes only from the list.
        when {
            presenter.isSearchActive() -> {
                presenter.hideSearch()
            }
            presenter.hasUnsavedChanges() -> {
                presenter.showDataLossDialog()
            }
            else -> {
                val mode = presenter.getMode()
                if (mode == AddressEditMode.SEARCH_MANUAL || mode == AddressEditMode.EDIT_ADDRESS) {
                    presenter.setMode(AddressEditMode.ADDRESSES_LIST)
                    presenter.applyMode()
                    return
                }
                if (mode == AddressEditMode.SEARCH_ON_MAP) {
                    presenter.onBackPressed()
                    presenter.showTopBarAnimated()
                    return
                }
                // callingActivity is non-null only when the screen was launched with
                // startActivityForResult, so a plain start closes without setting a result.
                if (callingActivity != null) {
                    returnResult()
                }
                super.onBackPressed()
                finish()
            }
        }
    }

    /**
     * The same night-mode handling as the family screen. For example, with WHITE and the system
     * switching to night nothing is changed, but the theme is still refreshed and the activity
     * recreated.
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
        // Logs a FAVORITE screen view with an empty bundle on every resume.
        navigateToFavorites()
        // Cleared again in onPause, so sync failures are offered for retry only while the screen
        // is in the foreground.
        presenter.setSyncErrorShown(true)
    }

    override fun onPause() {
        presenter.setSyncErrorShown(false)
        super.onPause()
    }

    companion object Launcher {

        /**
         * A plain start opens in list mode and, having no calling activity, sets no result on
         * close.
         */
        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(context, FavoriteActivity::class.java)
            context?.startActivity(intent)
        }

        /**
         * Opens in manual search mode for result. If context isn't an AppCompatActivity, the safe
         * cast gives null and nothing is launched.
         */
        @JvmStatic
        fun startForAdding(context: Context?) {
            val intent = Intent(context, FavoriteActivity::class.java).apply {
                putExtra("for_adding", true)
            }
            // 457 is the request code under which the caller receives the result
            (context as? AppCompatActivity)?.startActivityForResult(intent, 457)
        }

        /**
         * Opens in list mode but for result, so closing from the list reports the change flag to
         * the caller. Like startForAdding, it launches nothing unless context is an
         * AppCompatActivity.
         */
        @JvmStatic
        fun startForResult(context: Context) {
            val intent = Intent(context, FavoriteActivity::class.java)
            (context as? AppCompatActivity)?.startActivityForResult(intent, 457)
        }
    }
}
