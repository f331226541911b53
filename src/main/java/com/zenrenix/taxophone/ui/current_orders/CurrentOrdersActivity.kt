/*
 * Hosts an orders list screen: onCreate wires the injected view and presenter together, reading
 * the display type and the launching screen's simple class name from the extras that start writes.
 * The activity is the presenter's listener and turns its callbacks into launches of other screens,
 * and it decides where back navigation goes from the remembered caller name. Two flags, syncActive
 * and subscribed, track whether the presenter subscription should be live. onPause drops the
 * subscription, and onResume restores it only when subscribed is set. Configuration changes
 * reconcile the night mode with the stored dark-mode preference, then recreate the activity.
 */
package com.zenrenix.taxophone.ui.current_orders

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import actions.Action
import base.BaseActivity2
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity
import com.zenrenix.taxophone.view.activities.FinishOrderActivity
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.SelectCrewActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import di.CurrentOrdersInjector
import javax.inject.Inject
import ixmedex.ThemeHelper
import modules.CurrentOrdersModule
import navigation.NavigationScreens
import ordersdisplay.DisplayType
import ordersdisplay.OrdersView
import prefs.AppPrefs

class CurrentOrdersActivity : BaseActivity2(), Action,
	CurrentOrdersScreen.CurrentOrdersListener {

	lateinit var topBarView: TopBarView
	lateinit var container: ViewGroup

	@Inject
	lateinit var view: OrdersView
	@Inject
	lateinit var presenter: CurrentOrdersScreen
	private var className: String? = null

	/**
	 * Does nothing when context is null. The extras carry the caller's simple class name, which
	 * onBackPressed matches later, and the enum's ordinal rather than the enum itself, which
	 * getDisplayType maps back.
	 */
	companion object Launcher {
		@JvmStatic
		fun start(context: Context?, displayType: DisplayType) {
			context?.let {
				val intent = Intent(it, CurrentOrdersActivity::class.java)
				intent.putExtra("class_name", context.javaClass.simpleName)
				intent.putExtra("display_type", displayType.ordinal)
				it.startActivity(intent)
			}
		}
	}

	/**
	 * A missing extra reads as 0 from getInt. Any value that matches neither the ORDERS nor the
	 * BUNDLES ordinal falls back to ORDERS.
	 */
	private fun getDisplayType(): DisplayType {
		if (intent?.extras != null) {
			val value = intent.extras!!.getInt("display_type")
			if (value == DisplayType.ORDERS.ordinal) return DisplayType.ORDERS
			if (value == DisplayType.BUNDLES.ordinal) return DisplayType.BUNDLES
		}
		return DisplayType.ORDERS
	}

	/**
	 * Null when the activity was started without extras, which sends onBackPressed down its plain
	 * MainActivity branch.
	 */
	private fun getClassName(): String? {
		if (intent?.extras != null) {
			return intent.extras!!.getString("class_name")
		}
		return null
	}

	override fun onOpen() {
		MainActivity.launch(this)
	}

	override fun onSelect() {
		SelectCrewActivity.launchWithCallback(this, null)
	}

	override fun onRetry() {
		BundlesStatusActivity.start(this)
	}

	override fun onRefresh() {
		FinishOrderActivity.startNotReady(this)
	}

	override fun handleError(error: Throwable): Boolean {
		// Failed loads are logged and told on the screen.
		logging.ErrorLogger.getInstance().log(error); showMessage(container, R.string.current_orders_load_error, false); return true
	}

	/**
	 * Only starts when no sync is active, so repeated calls do not repeat startSync.
	 */
	override fun onStartSync() {
		if (!isSyncActive()) {
			startSync()
		}
	}

	/**
	 * Action's call goes through the same caller-based back logic.
	 */
	override fun call() {
		onBackPressed()
	}

	override fun onOrderAction(orderId: Long, checked: Boolean, action: Boolean) {
		throw NullPointerException()
	}

	override fun onOrderActionAlt(orderId: Long, checked: Boolean, action: Boolean) {
		throw NullPointerException()
	}

	/**
	 * Does nothing when sync is not active; otherwise it unsubscribes and reloads the orders once,
	 * so the list reflects the moment sync ends.
	 */
	override fun onStopSync() {
		if (isSyncActive()) {
			stopSync()
			presenter.refreshOrders()
		}
	}

	/**
	 * Back target when the caller was the bundle status screen. With a current bundle it marks the
	 * sorting active and returns to bundle status; otherwise it falls back to MainActivity.
	 */
	private fun navigateBundleStatus() {
		if (presenter.ordersSorting.currentOrderBundle != null) {
			presenter.ordersSorting.setActive(true)
			BundlesStatusActivity.start(this)
		} else {
			MainActivity.launch(this)
		}
	}

	/**
	 * Returns to crew selection only while the created order exists and has a state other than
	 * "finished". Before launching, it turns sorting off and flags a pending crew selection on the
	 * adapter. A null order, a null state or "finished" goes to MainActivity.
	 */
	private fun navigateSelectCrew() {
		val order = presenter.ordersAdapter.createdOrder
		if (order != null
			&& order.state != null
			&& order.state != "finished"
		) {
			presenter.ordersSorting.setActive(false)
			presenter.ordersAdapter.setCrewSelectionPending(true)
			SelectCrewActivity.launchWithCallback(this, null)
		} else {
			MainActivity.launch(this)
		}
	}

	/**
	 * super is not called, so the default back handling never runs. Each caller branch launches a
	 * screen and then finishes this one. With no stored caller name, MainActivity is launched but
	 * this activity stays open.
	 */
	override fun onBackPressed() {
		if (!TextUtils.isEmpty(className)) {
			when (className) {
				"SelectCrewActivity" -> {
					navigateSelectCrew()
					finish()
				}

				"JaldaToBundleStatusActivity" -> {
					navigateBundleStatus()
					finish()
				}

				"MainActivity" -> {
					MainActivity.launch(this)
					finish()
				}

				"InitialActivity" -> {
					MainActivity.launch(this)
					finish()
				}

				else -> {
					MainActivity.launch(this)
					finish()
				}
			}
		} else {
			MainActivity.launch(this)
		}
	}

	/**
	 * SYSTEM follows the system night flag in both directions. DARK and WHITE react only when the
	 * system switches to the matching flag, and then also store the theme flag. For example, DARK
	 * while the system turns light changes nothing, but the theme is still refreshed and the
	 * activity recreated.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		if (AppPrefs.getInstance().darkMode === DarkMode.SYSTEM) {
			when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
				Configuration.UI_MODE_NIGHT_YES -> {
					AppCompatDelegate.setDefaultNightMode(
						AppCompatDelegate.MODE_NIGHT_YES
					)
				}
				Configuration.UI_MODE_NIGHT_NO -> {
					AppCompatDelegate.setDefaultNightMode(
						AppCompatDelegate.MODE_NIGHT_NO
					)
				}
			}
		} else if (AppPrefs.getInstance().darkMode === DarkMode.DARK) {
			if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
				AppPrefs.getInstance().setDarkThemeEnabled(true)
				AppCompatDelegate.setDefaultNightMode(
					AppCompatDelegate.MODE_NIGHT_YES
				)
			}
		} else if (AppPrefs.getInstance().darkMode === DarkMode.WHITE) {
			if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
				AppPrefs.getInstance().setDarkThemeEnabled(false)
				AppCompatDelegate.setDefaultNightMode(
					AppCompatDelegate.MODE_NIGHT_NO
				)
			}
		}
		ThemeHelper.refresh()
		super.onConfigurationChanged(newConfig)
		this@CurrentOrdersActivity.recreate()
	}

	/**
	 * bindViews must run before view.setup, which takes topBarView, and injectDependencies before
	 * anything touches view or presenter. The presenter gets its listener and display type before
	 * the view is attached, then subscribes and loads. Setting subscribed here lets resumeSync
	 * re-subscribe after pauses, while syncActive stays false.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_tariffs)
		bindViews()
		injectDependencies()
		className = getClassName()
		view.setup(topBarView, this, presenter.searchText)
		showContentView(container.id, view as View)
		presenter.setListener(this)
		presenter.setOrdersData(getDisplayType())
		presenter.attachView(view)
		presenter.subscribe()
		subscribed = true
		presenter.loadOrders()
	}

	/**
	 * Detaches the presenter's view before the base class teardown runs.
	 */
	override fun onDestroy() {
		presenter.detachView()
		super.onDestroy()
	}

	override fun onFinish() {
		finish()
	}

	/**
	 * Unsubscribes on every pause without touching the flags, so onResume can still tell from
	 * subscribed whether to resubscribe.
	 */
	override fun onPause() {
		pauseSync()
		super.onPause()
	}

	/**
	 * Logs the screen view on each resume, then restores the subscription if it was on.
	 */
	override fun onResume() {
		super.onResume()
		registerRouter()
		resumeSync()
	}

	override fun canLoadMore(): Boolean {
		val availableOrders = presenter.ordersAdapter.getOrders()
		// More loads only while the client has orders.
		return !availableOrders.isNullOrEmpty()
	}

	fun injectDependencies() {
		CurrentOrdersInjector.builder().currentOrdersModule(CurrentOrdersModule(this)).build().inject(this)
	}

	private fun bindViews() {
		topBarView = findViewById(R.id.standard_top_bar)
		container = findViewById(R.id.content_container)
	}

	// The orders are kept fresh (reloaded now and then) while an order is going on.
	private var syncActive = false
	/**
	 * True while the presenter should be subscribed. It is set in onCreate and startSync, cleared
	 * only by stopSync, and read by resumeSync.
	 */
	private var subscribed = false

	private fun isSyncActive(): Boolean = syncActive

	private fun startSync() {
		syncActive = true
		subscribed = true
		presenter.subscribe()
	}

	private fun stopSync() {
		syncActive = false
		subscribed = false
		presenter.unsubscribe()
	}

	private fun pauseSync() {
		presenter.unsubscribe()
	}

	private fun resumeSync() {
		if (subscribed) presenter.subscribe()
	}

	/**
	 * Reports the screen through the presenter's nested presenter, with an empty Bundle as
	 * parameters.
	 */
	private fun registerRouter() {
		presenter.presenter.logScreenView(
			this,
			NavigationScreens.CURRENT_ORDERS,
			CurrentOrdersActivity::class.java,
			Bundle()
		)
	}
}
