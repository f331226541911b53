/*
 * Hosts the order history screen. An injected presenter (OrdersHistoryScreen) drives an injected
 * view placed in the content container, and it reports back to this activity through
 * OrdersHistoryListener to open dialogs, navigate, handle the keyboard and show the feedback
 * progress UI. The static start stores a boolean start mode extra and a close callback. Start mode
 * opens on ORDER_DETAIL with feedback visible, and normal mode opens on ORDERS_LIST. A back press
 * moves the presenter one sub-screen back, calling resetFilters after each switch. The activity
 * itself is left only from a top-level screen, and that exit fires and then clears the close
 * callback.
 */
package com.zenrenix.taxophone.ui.orders_history

import aa.ActivityModule
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.bumptech.glide.Glide
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import navigation.NavigationScreens
import javax.inject.Inject
import prefs.AppPrefs
import orderscreen.OrderScreen
import orderdialogs.FiscalOperationsDialog
import orderdialogs.OrderOptionsDialog
import dialogs.AlertDialogs
import actions.Action
import base.BaseActivity2
import ixmedex.ThemeHelper
import y9.ComponentHolder

class OrdersHistoryActivity : BaseActivity2(), Action,  OrdersHistoryScreen.OrdersHistoryListener {
    /**
     * Re-declares onFinished from FinishListener. This is the type that start stores and that
     * onOpenMediaViewer hands to the media viewer.
     */
    interface CloseCallback : BaseActivity.FinishListener {
        override fun onFinished()
    }

    companion object {

        // Notified once the history screen is closed
        private var closeCallback: CloseCallback? = null

        @JvmStatic
        fun start(context: Context?, startMode: Boolean = false, callback: CloseCallback? = null) {
            if (context != null) {
                val intent = Intent(context, OrdersHistoryActivity::class.java)
                intent.putExtra(START_MODE, startMode)
                // The callback is held in the companion, so it outlives this instance and a later
                // start replaces it. With a null context nothing is launched and the previous
                // callback stays. Each exit path calls it at most once and then nulls it.
                closeCallback = callback
                context.startActivity(intent)
            }
        }

        private const val START_MODE = "START_MODE"
        private const val ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG = "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG"
        private const val ORDER_HISTORY_OPTIONS_DIALOG_TAG = "ORDER_HISTORY_OPTIONS_DIALOG_TAG"
    }

    /**
     * Bound in initViews, so reading any of these before onCreate has run it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var feedbackBackground: View
    lateinit var feedbackSendBar: ProgressBar
    lateinit var feedbackSendTitle: TextView
    lateinit var feedbackSendMsg: TextView
    lateinit var topBarShadowView: View


    @Inject
    lateinit var presenter: OrdersHistoryScreen
    @Inject
    lateinit var view: OrdersHistoryView
    /**
     * Read once from the intent in onCreate. onDestroy and onBackPressed branch on it, so it
     * selects the back-navigation table for the activity's whole life.
     */
    private var startMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders_history)
        startMode = isStartMode()
        // initViews must precede showContentView, which needs container.id, and injection must
        // precede any use of presenter or view.
        initViews()
        injectDependencies()
        // The injected view is cast to View here; an implementation that is not a View would fail
        // with ClassCastException.
        showContentView(container.id, view as View)
        presenter.setListener(this)
        // In start mode feedback is made visible and the first sub-screen is ORDER_DETAIL instead
        // of the list.
        presenter.setFeedbackVisible(startMode)
        if (startMode) {
            presenter.setCurrentItem(OrderScreen.ORDER_DETAIL)
        } else {
            presenter.setCurrentItem(OrderScreen.ORDERS_LIST)
        }
        // The listener, start screen and view are all set before start, so the presenter can call
        // back into this activity from its first step.
        presenter.setView(view)
        presenter.setupTopBar(topBarView, this)
        presenter.hideLoading()
        presenter.start()
    }

    /**
     * Shows the overlay only when it is hidden; handleListMode is the mirror, so repeated calls
     * leave the view unchanged.
     */
    override fun handleStartMode() {
        if (!isOverlayShown()) {
            showOverlay()
        }
    }

    // The overlay is the strip under the top bar, shown while the screen is in start mode.
    private fun isOverlayShown(): Boolean = topBarShadowView.visibility == View.VISIBLE

    private fun showOverlay() {
        topBarShadowView.visibility = View.VISIBLE
    }

    private fun hideOverlay() {
        topBarShadowView.visibility = View.GONE
    }

    override fun handleListMode() {
        if (isOverlayShown()) {
            hideOverlay()
        }
    }

    override fun onDestroy() {
        // Only a normal-mode instance empties the presenter and clears Glide's memory cache; a
        // start-mode instance leaves both untouched. Both steps run before super.onDestroy.
        if (!startMode) {
            presenter.showEmptyState()
            Glide.get(this@OrdersHistoryActivity).clearMemory()
        }

        super.onDestroy()
    }
    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        feedbackBackground = findViewById(R.id.statistics_feedback_send_background)
        feedbackSendBar = findViewById(R.id.statistics_feedback_send_progress)
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title)
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg)
        topBarShadowView = findViewById(R.id.orders_history_top_bar_info_back)
    }

    private fun isStartMode(): Boolean {
        return intent?.extras?.getBoolean(START_MODE) ?: false
    }

    fun injectDependencies() {
        ComponentHolder.builder()
            .activityModule(ActivityModule(this))
            .build()
            .inject(this)
    }

    override fun onResume() {
        super.onResume()
        // Logs the screen view and resets filters on every resume, including returns from dialogs
        // and other activities.
        navigateToOrders()
        startListening()
    }

    /**
     * Stop listening before the superclass pause, mirroring onResume, which starts after
     * navigating.
     */
    // While shown, the screen shows its current sub-screen afresh (e.g. photos picked meanwhile);
    // leaving it closes the keyboard.
    private fun startListening() {
        presenter.resetFilters()
    }

    private fun stopListening() {
        hideKeyboard(container)
    }

    override fun onPause() {
        stopListening()
        super.onPause()
    }

    /**
     * Returns the same view that handleStartMode and handleListMode toggle as the overlay.
     */
    override fun getFeedbackView(): View = topBarShadowView

    /**
     * Only logs a screen view through the presenter's inner presenter, with an empty Bundle; it
     * changes no screen.
     */
    private fun navigateToOrders() {
        presenter.getPresenter().logScreenView(
            this@OrdersHistoryActivity,
            NavigationScreens.ORDERS_HISTORY,
            OrdersHistoryActivity::class.java,
            Bundle()
        )
    }

    override fun onOpenMediaViewer(path: String?, isImage: Boolean, callback: CloseCallback?) {
        // Passes the callback and path on to MediaViewerActivity.
        MediaViewerActivity.start(this, callback, path)
    }

    /**
     * Hides the four progress views that onRatingChanged made visible.
     */
    override fun onFeedbackSent() {
        feedbackBackground.visibility = View.GONE
        feedbackSendBar.visibility = View.GONE
        feedbackSendTitle.visibility = View.GONE
        feedbackSendMsg.visibility = View.GONE
    }

    override fun onFilterChanged() {
        // Fires the stored callback before finish, then clears it so no later exit path fires it
        // again.
        closeCallback?.onFinished()
        closeCallback = null
        finish()
    }

    override fun onTabChanged() {
        closeCallback?.onFinished()
        closeCallback = null

        // Unlike onFilterChanged, this also launches MainActivity before finishing.
        MainActivity.launch(this@OrdersHistoryActivity)
        finish()
    }

    override fun onItemSelected(activeOrder: OrdersHistoryItem?) {
        // A null order opens nothing. The options dialog receives the order and the presenter's
        // current state filter.
        if (activeOrder != null) {
            val orderOptionsDialog = OrderOptionsDialog()
            orderOptionsDialog.setOrder(activeOrder)
            orderOptionsDialog.setStateFilter(presenter.getStateFilter())
            orderOptionsDialog.show(supportFragmentManager, ORDER_HISTORY_OPTIONS_DIALOG_TAG)
        }
    }

    override fun onBackPressed() {
        // In start mode each of the five inner sub-screens goes straight back to ORDER_DETAIL. Any
        // other item, including ORDER_DETAIL itself, leaves the activity.
        if (startMode) {
            when (presenter.getCurrentItem()) {
                OrderScreen.ORDER_TRACK,
                OrderScreen.ORDER_FEEDBACK,
                OrderScreen.ORDER_CHAT_MAP,
                OrderScreen.ORDER_COMMENT,
                OrderScreen.ORDER_CHAT -> {
                    presenter.setCurrentItem(OrderScreen.ORDER_DETAIL)
                    presenter.resetFilters()
                }
                else -> {
                    // super.onBackPressed runs first, so the callback fires after the activity has
                    // begun finishing.
                    super.onBackPressed()
                    closeCallback?.onFinished()
                    closeCallback = null
                }
            }
        }
        else {
            // Normal mode steps back along two chains: ORDER_CHAT_MAP to ORDER_CHAT to
            // ORDER_DETAIL, and ORDER_COMMENT to ORDER_FEEDBACK to ORDER_DETAIL. For example, from
            // ORDER_COMMENT with no feedback required, presses lead to FEEDBACK, DETAIL and LIST,
            // and a fourth press leaves.
            when (presenter.getCurrentItem()) {
                OrderScreen.ORDER_TRACK -> {
                    presenter.setCurrentItem(OrderScreen.ORDER_DETAIL)
                    presenter.resetFilters()
                }
                OrderScreen.ORDER_FEEDBACK -> {
                    presenter.setCurrentItem(OrderScreen.ORDER_DETAIL)
                    presenter.resetFilters()
                    // Only the step back from ORDER_FEEDBACK also shows the loading state.
                    presenter.showLoading()
                }
                OrderScreen.ORDER_CHAT_MAP -> {
                    presenter.setCurrentItem(OrderScreen.ORDER_CHAT)
                    presenter.resetFilters()
                }
                OrderScreen.ORDER_COMMENT -> {
                    presenter.setCurrentItem(OrderScreen.ORDER_FEEDBACK)
                    presenter.resetFilters()
                }
                OrderScreen.ORDER_CHAT -> {
                    presenter.setCurrentItem(OrderScreen.ORDER_DETAIL)
                    presenter.resetFilters()
                }
                OrderScreen.ORDERS_LIST -> {
                    super.onBackPressed()
                    closeCallback?.onFinished()
                    closeCallback = null
                }
                OrderScreen.ORDER_DETAIL -> {
                    // While feedback is required, back on ORDER_DETAIL refreshes the orders and
                    // stays on the detail screen instead of returning to the list.
                    if (presenter.isFeedbackRequired()) {
                        presenter.refreshOrders()
                    } else {
                        presenter.setCurrentItem(OrderScreen.ORDERS_LIST)
                        presenter.resetFilters()
                    }
                }
                else -> {}
            }
        }
    }

    override fun onItemAction(activeOrder: OrdersHistoryItem?, listener: FiscalOperationsDialog.Listener?) {
        // A null order opens nothing; the fiscal operations dialog gets the caller's listener and
        // the order.
        if (activeOrder != null) {
            FiscalOperationsDialog(listener, activeOrder)
                .show(supportFragmentManager, ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG)
        }
    }

    override fun onShowKeyboard(view: View) {
        // Posts showKeyboard to the main looper 500 ms later rather than calling it at once.
        Handler(Looper.getMainLooper()).postDelayed({ showKeyboard(view) }, 500)
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // With SYSTEM, the night mode follows the new configuration's night bit. With DARK or
        // WHITE, the preference and mode are written only when the system state matches that
        // choice. For example, DARK while the system turns light changes nothing, though the
        // refresh and recreate below still run.
        if (AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            val currentNightMode: Int = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                AppPrefs.getInstance().setDarkThemeEnabled(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE) {
            val currentNightMode: Int = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
                AppPrefs.getInstance().setDarkThemeEnabled(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        ThemeHelper.refresh()
        super.onConfigurationChanged(newConfig)
        // Recreates the activity on every configuration change delivered here, not only on night
        // mode changes.
        recreate()
    }

    override fun onRatingChanged() {
        // Shows the sending overlay with its fixed title and message; onFeedbackSent hides it
        // again.
        feedbackBackground.visibility = View.VISIBLE
        feedbackSendTitle.setText(R.string.feedback_send_title)
        feedbackSendMsg.setText(R.string.feedback_send_msg)
        feedbackSendBar.visibility = View.VISIBLE
        feedbackSendTitle.visibility = View.VISIBLE
        feedbackSendMsg.visibility = View.VISIBLE
    }

    override fun onClose() {
        // Offers a switch to the comment sub-screen. The negative button and cancelling only
        // dismiss the dialog and leave the current screen as it is.
        AlertDialogs.Builder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.negative_feedback_comment_dialog_msg)
            .setPositiveButton(R.string.set_comment) {
                presenter.setCurrentItem(OrderScreen.ORDER_COMMENT)
                presenter.resetFilters()
            }
            .setNegativeButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.Builder.defaultStyle());
    }

    override fun onFeedbackSendFailed() {
        // Not cancelable, so the user must choose a button. The positive button calls
        // closeFeedback, and the negative button only dismisses.
        AlertDialogs.Builder(this)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.feedback_send_failure_msg)
            .setPositiveButton(R.string.chat_msg_send_error_repeat) { presenter.closeFeedback() }
            .setNegativeButton(R.string.app_error_dialog_btn, null)
            .setCancelable(false)
            .show(AlertDialogs.Builder.defaultStyle());
    }

    /**
     * Entry point from the Action interface; it goes through the same stepwise back navigation as
     * the system back button.
     */
    override fun call() {
        onBackPressed()
    }
}
