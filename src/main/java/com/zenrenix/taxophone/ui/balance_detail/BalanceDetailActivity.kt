/*
 * Shows the details of one balance type, optionally for a specific client. start packs the launch
 * type and client id into intent extras, and onCreate reads them back into the injected presenter
 * before attaching, initializing and loading. Going back from a cashless or bonus balance without
 * a client id first launches MainActivity. Configuration changes reapply night mode according to
 * the stored dark-mode preference, then recreate the activity.
 */
package com.zenrenix.taxophone.ui.balance_detail

import aa.BalanceDetailModule

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatDelegate

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailScreen.BalanceType
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

import prefs.AppPrefs

import ixmedex.ThemeHelper

import y9.BalanceDetailInjector

import navigation.NavigationScreens
import pd.BalanceDetailView
import actions.Action
import base.BaseActivity2

class BalanceDetailActivity : BaseActivity2(), Action {

  companion object Launcher {
    @JvmStatic
    fun start(context: Context?, launchType: Int = 0, clientId: Int = -1) {
      val intent = Intent(context, BalanceDetailActivity::class.java)
      intent.putExtra("launch_type", launchType)
      intent.putExtra("client_id", clientId)
      context?.startActivity(intent)
    }
  }

  lateinit var presenter: BalanceDetailScreen
  lateinit var view: BalanceDetailView

  lateinit var topBarView: TopBarView
  lateinit var container: ViewGroup

  /**
   * Set in onCreate from the presenter's client id: true unless the id is -1.
   */
  private var hasClientId: Boolean = false

  /**
   * A missing intent or missing extras gives -1, the no-client value. Extras that lack the key
   * make Bundle.getInt return 0 instead.
   */
  private fun readClientId(): Int {
    return if (intent != null && intent.extras != null) {
      intent.extras!!.getInt("client_id")
    } else {
      -1
    }
  }

  /**
   * Launch codes 0, 1 and 2 map to USUAL, CASHLESS and BONUS. Any other code, or missing extras,
   * falls back to USUAL, so start(ctx, 2) opens the bonus balance.
   */
  private fun readLaunchType(): BalanceType {
    if (intent != null && intent.extras != null) {
      when (intent.extras!!.getInt("launch_type")) {
        0 -> return BalanceType.USUAL
        1 -> return BalanceType.CASHLESS
        2 -> return BalanceType.BONUS
      }
    }

    return BalanceType.USUAL
  }

  private fun initViews() {
    topBarView = findViewById(R.id.standard_top_bar)
    container = findViewById(R.id.content_container)
  }

  private fun notifyScreenOpened() {
    presenter.presenter.logEvent("on_balance_detail_open", Bundle())
  }

  private fun openSelf() {
    presenter.presenter.logScreenView(this, NavigationScreens.BALANCE_DETAIL, BalanceDetailActivity::class.java, Bundle())
  }

  fun injectDependencies() {
    BalanceDetailInjector
        .builder()
        .balanceDetailModule(BalanceDetailModule(this))
        .build()
        .inject(this)
  }

  /**
   * Without a client id, leaving a cashless or bonus balance also starts MainActivity before the
   * normal back handling runs.
   */
  override fun onBackPressed() {
    if (!hasClientId &&
        (presenter.getBalanceType() == BalanceType.CASHLESS ||
            presenter.getBalanceType() == BalanceType.BONUS)) {
      MainActivity.launch2(this)
    }
    super.onBackPressed()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {

    // SYSTEM follows the new night flag in both directions. DARK and WHITE react only when the
    // system switches into their matching mode, and they store the dark-theme flag first. The
    // theme refresh and recreate run in every case.
    when {
      AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM ->
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
          Configuration.UI_MODE_NIGHT_NO ->
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

          Configuration.UI_MODE_NIGHT_YES ->
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
      AppPrefs.getInstance().getDarkMode() == DarkMode.DARK -> {

        if (((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)) {
          AppPrefs.getInstance().setDarkThemeEnabled(true)
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
      }
      AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE -> {
        if (((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)) {
          AppPrefs.getInstance().setDarkThemeEnabled(false)
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
      }
    }
    ThemeHelper.refresh()
    super.onConfigurationChanged(newConfig)
    this.recreate()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_user_info)

    initViews()
    // The injector fills the lateinit presenter and view, so this must run before either is used
    // below.
    injectDependencies()

    view.setup(topBarView, this)
    showContentView(container.id, view as View)
    // The type and client id are set before attachView, initialize and load, so those calls see
    // them.
    presenter.setBalanceType(readLaunchType())
    presenter.setClientId(readClientId())

    hasClientId = presenter.getClientId() != -1

    presenter.attachView(view)
    presenter.initialize()
    presenter.load()

    notifyScreenOpened()
  }

  override fun onDestroy() {
    presenter.detachView()
    super.onDestroy()
  }

  /**
   * A screen view is logged on every resume, while the open event is logged once per creation.
   */
  override fun onResume() {
    super.onResume()
    openSelf()
  }

  /**
   * Behaves exactly like the back button, including the MainActivity redirect.
   */
  override fun call() {
    onBackPressed()
  }
}
