/*
 * Shows the bottom control strip of an order screen: a row of action buttons (cancel, driver call,
 * acceleration, chat, client coming, share trip), a status line, a placeholder and a flap overlay.
 * Outside code calls one of the public show/update/on methods for each order phase. Each one reads
 * the current order from the OrderManager2 singleton, sets which buttons are visible, enables or
 * dims them by whether the current user owns the order, and then recenters the row through the
 * guidelines. Taps are forwarded to the OrderStatusListener given to setListener; most of them are
 * ignored while the flap is shown. A few flags carry state between calls: first-shown
 * notification, a pending restore of the client-coming button, and the auction update wait.
 */
package com.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2
import com.zenrenix.taxophone.view.view.base.ConstrainedTextView

import app.ui.base.OverscrollDisabledLayout

import analytics.Analytics

import company.cache.TaxiCompanyCache

import resources.ColorResolver

import city.CityRepository

import app.requirements.RequirementsManager

import payment.PaymentManager

import client.ClientManager

import text.SpanUtils
import text.ThemeUtils

import crewtypes.CrewTypeManager

import orders.OrderManager2

/**
 * The layout is inflated into this view itself, and onContentReady is overridden as a no-op.
 */
class OrderStatusView(context: Context) : OverscrollDisabledLayout(context) {

    /**
     * Nullable: while no listener is set, or after clearListener, every tap handler sends nothing.
     */
    private var listener: OrderStatusListener? = null
    /**
     * Makes sure onFirstShown fires only once. It is set in showClientComingControls and cleared
     * by onOrderRemoved and showDetachedControls, so the callback can fire again after either of
     * those.
     */
    private var startNotified = false
    /**
     * Set by showClientComingControls, which may replace the client-coming button's icon and text.
     * showWaitingForCrewControls reads it and runs setupClientComingButton again to restore the
     * default icon, text and click handler.
     */
    private var clientComingPending = false
    /**
     * Read only by updateAuctionControls, where it decides whether the loading line on the
     * acceleration button is shown.
     */
    private var waitForUpdateComplete = false

    /**
     * Each button is a container whose children share the ids order_button_image, button_text and
     * order_button_clickable_back. Taps are caught on the inner clickable child, not on the
     * container. The chat button uses chat_button_image and chat_button_clickable instead.
     */
    private lateinit var cancelButton: ConstraintLayout
    private lateinit var driverCallButton: ConstraintLayout
    private lateinit var clientComingButton: ConstraintLayout
    lateinit var topDivider: View
    lateinit var root: ConstraintLayout
    /**
     * Both guidelines are moved by updateGuidelines so that the visible buttons stay centred.
     */
    private lateinit var guidelineStart: Guideline
    private lateinit var guidelineEnd: Guideline
    lateinit var msgCount: TextView
    private lateinit var accelerationButton: ConstraintLayout
    private lateinit var shareTripButton: ConstraintLayout
    private lateinit var chatButton: ConstraintLayout
    private lateinit var statusView: TextView
    lateinit var placeholder: BottomsPlaceholderView
    /**
     * While this overlay is VISIBLE, the cancel, call, chat and client-coming taps do nothing, and
     * acceleration only works in auction mode. Share trip is not gated by it.
     */
    private lateinit var flapView: View

    init {
        initViews()
    }

    private fun initViews() {
        // attachToRoot is true, so the layout's children become children of this view and
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        // Binding has to come before the setup calls, because they read the lateinit fields. In
        // the other order they would throw UninitializedPropertyAccessException.
        bindViews()
        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        setupShareTripButton()
        setupMsgCountBadge()
        // The same theme rule (1.0 when dark, 0.5 otherwise) is applied again in hideFlap and
        // showClientComingControls.
        topDivider.alpha = if (ThemeUtils.isDarkTheme()) 1.0f else 0.5f
    }

    /**
     * Sets the default icon and label. updateAuctionControls may swap these for the pencil icon
     * and a two-line price text, and later put them back.
     */
    private fun setupAccelerationButton() {
        accelerationButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(
            BitmapUtils.getDrawable(context, R.drawable.ic_acceleration)
        )

        accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(
            resources
                .getText(R.string.select_crew_status_view_client_acceleration)
                .toString()
        )
        accelerationButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            onAccelerationClick(it)
        }
    }

    /**
     * Reads the current visibilities, so it must run after they change. Example: only cancel and
     * call are visible, so the count is 2 and the guidelines move to 0.12/0.88; with three visible
     * buttons they sit at 0.07/0.93.
     */
    private fun updateGuidelines() {
        // The transition has to start before the layout params change, or the move is not
        // animated.
        TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500))

        // Сдвигаем направляющие в зависимости от количества видимых кнопок
        (guidelineStart.layoutParams as ConstraintLayout.LayoutParams).apply {
            val startPercent = startGuidelinePercent
            if (guidePercent != startPercent) {
                // The params are assigned back to the guideline so the view re-lays out. This only
                // happens when the percent actually differs, which skips a layout pass when
                // nothing changed.
                guidePercent = startPercent
                guidelineStart.layoutParams = this
            }
        }

        (guidelineEnd.layoutParams as ConstraintLayout.LayoutParams).apply {
            val endPercent = endGuidelinePercent
            if (guidePercent != endPercent) {
                guidePercent = endPercent
                guidelineEnd.layoutParams = this
            }
        }
    }

    /**
     * With no listener, nothing happens. The first matching branch wins. When isAllowed is true
     * (auction mode), onAcceleratePressed fires whatever the flap or ownership state, and no
     * analytics are sent.
     */
    private fun onAccelerationClick(v: View) {
        if (listener != null) {
            when {
                listener!!.isAllowed() -> listener!!.onAcceleratePressed()
                // Outside auction mode, acceleration needs the flap hidden and the current user to
                // own the order. Only then is the listener called, tracking sent and the event
                // logged.
                flapView.visibility != View.VISIBLE && isCurrentUserOwner -> {
                    listener!!.onAccelerate()
                    Analytics.getInstance().trackAcceleration()
                    notifyAccelerate()
                }
            }
        }
    }

    private fun setupDriverCallButton() {
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(
            BitmapUtils.getDrawable(context, R.drawable.ic_phone)
        )

        driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(
            resources
                .getText(R.string.call_and_exit_dialog_call_btn)
                .toString()
        )
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            onDriverCallClick(
                it
            )
        }
    }

    /**
     * Only the flap is checked; calling the driver does not require owning the order.
     */
    private fun onDriverCallClick(v: View) {
        if (flapView.visibility != View.VISIBLE) {
            listener?.onDriverCall()
        }
    }

    /**
     * setupCancelButton runs once, from initViews. enlargePadding multiplies the current padding
     * each time it runs, so calling this again would enlarge the icon's padding again.
     */
    private fun setupCancelButton() {

        cancelButton.findViewById<ImageView>(R.id.order_button_image)?.apply {
            setImageDrawable(
                BitmapUtils.getDrawable(context, R.drawable.ic_order_cancel)
            )
            enlargePadding(this)
        }

        cancelButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(
            resources
                .getText(R.string.available_crews_status_cancel_order_dialog_title)
                .toString()
        )

        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            onCancelClick(
                it
            )
        }
    }

    /**
     * The listener call happens inside disableCancelButton, and only for an owner with a listener
     * set.
     */
    private fun onCancelClick(v: View) {
        if (flapView.visibility != View.VISIBLE) {
            disableCancelButton()
        }
    }

    /**
     * No icon is set here; the chat icon comes from setChatButtonIcon.
     */
    private fun setupChatButton() {

        chatButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(
            resources
                .getText(R.string.order_status_chat_button_message)
                .toString()
        )

        chatButton.findViewById<View>(R.id.chat_button_clickable)?.setOnClickListener {
            onChatClick(
                it
            )
        }
    }

    private fun onChatClick(v: View) {
        if (flapView.visibility != View.VISIBLE && isCurrentUserOwner) {
            listener?.onChatOpen()
            notifyChatOpened()
        }
    }

    private fun setupClientComingButton() {
        clientComingButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(
            BitmapUtils.getDrawable(context, R.drawable.ic_client_is_coming)
        )

        clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(
            resources
                .getText(R.string.select_crew_status_view_client_is_coming)
                .toString()
        )

        clientComingButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            onClientComingClick(
                it
            )
        }
    }

    /**
     * The action depends on the order state string. crew_at_place sends onCrewAtPlace plus
     * analytics, client_inside sends onClientInside, and any other state or a missing order does
     * nothing. This handler stays the same even when showClientComingControls has changed the
     * button's icon and text.
     */
    private fun onClientComingClick(v: View) {
        if (flapView.visibility != View.VISIBLE && isCurrentUserOwner) {
            if (isCrewAtPlace) {
                listener?.onCrewAtPlace()
                Analytics.getInstance().trackClientComing()
                notifyClientComing()
            } else if (isClientInside) {
                listener?.onClientInside()
            }
        }
    }

    private fun setupShareTripButton() {

        // The icon and text for this button are set later, in showClientComingControls, not here.
        shareTripButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            onShareTripClick(
                it
            )
        }
    }

    private fun onShareTripClick(v: View) {
        // Gated only by the manager's share flag, not by the flap or by ownership.
        if (OrderManager2.getInstance().isShareTripEnabled()) {
            listener?.onShareTrip()
        }
    }


    /**
     * Assigns every lateinit view field. Any id missing from the layout makes findViewById return
     * null into a non-null field.
     */
    private fun bindViews() {

        root = findViewById(R.id.root)

        topDivider = findViewById(R.id.top_divider)

        cancelButton = findViewById(R.id.order_cancel_button)

        driverCallButton = findViewById(R.id.driver_call_button)

        accelerationButton = findViewById(R.id.acceleration_button)

        chatButton = findViewById(R.id.chat_button)

        msgCount = findViewById(R.id.msg_count)

        clientComingButton = findViewById(R.id.client_coming_button)

        shareTripButton = findViewById(R.id.share_trip_button)

        guidelineStart = findViewById(R.id.guideline_0)

        guidelineEnd = findViewById(R.id.guideline_1)

        statusView = findViewById(R.id.order_status)
        placeholder = findViewById(R.id.placeholder)
        flapView = findViewById(R.id.flap)
    }

    /**
     * True only when a listener is set and it reports isAllowed. This switches the acceleration
     * button into auction mode in updateAuctionControls and onAccelerationClick.
     */
    private val isListenerEnabled: Boolean
        get() = listener != null && listener!!.isAllowed()

    private val isCrewAtPlace: Boolean
        get() {
            // With no created order there is no state, so the answer is false.
            val createdOrder = OrderManager2.getInstance().getCreatedOrder() ?: return false
            return createdOrder.state == "crew_at_place"
        }

    private val isClientInside: Boolean
        get() = OrderManager2.getInstance().getCreatedOrder()?.state == "client_inside"

    private val isCurrentUserOwner: Boolean
        get() { // Если заказа нет - считаем текущего пользователя владельцем
            // With no created order this yields true, so ownership checks pass before an order
            // exists.
            return OrderManager2.getInstance().getCreatedOrder()?.isOrderOwner ?: true
        }

    /**
     * All six buttons are counted. INVISIBLE and GONE both count as hidden, and only exactly two
     * visible buttons changes the guideline percents.
     */
    private val hasTwoVisibleButtons: Boolean
        get() {
            var count = 0
            if (cancelButton.visibility == View.VISIBLE) {
                count++
            }
            if (driverCallButton.visibility == View.VISIBLE) {
                count++
            }
            if (accelerationButton.visibility == View.VISIBLE) {
                count++
            }
            if (chatButton.visibility == View.VISIBLE) {
                count++
            }
            if (clientComingButton.visibility == View.VISIBLE) {
                count++
            }
            if (shareTripButton.visibility == View.VISIBLE) {
                count++
            }
            return count == 2
        }

    /**
     * True only for a created order with a positive id that the manager has marked.
     * updateOrderShareState marks it and releaseOrder unmarks it. showWaitingForCrewControls uses
     * this to hide the client-coming button.
     */
    private val isOrderRegistered: Boolean
        get() {
            val order: CreatedOrder? = OrderManager2.getInstance().getCreatedOrder()
            if (order != null) {
                val orderId: Long = order.orderId
                // The id is used as its decimal string, the same key format used by markOrder and
                // unmarkOrder. An id of 0 or less is never treated as marked.
                return orderId > 0 && OrderManager2.getInstance().isOrderMarked("$orderId")
            }
            return false
        }

    /**
     * Returns false for part of a combined order or for a prior order. Otherwise it is true only
     * when the chosen crew type has a non-empty requirements list. Example: a created order with
     * crewGroupId 0 and isPrior false uses the default crew type; if that type has 3 requirements,
     * the result is true.
     */
    private val shouldShowAcceleration: Boolean
        get() {
            val createdOrder = OrderManager2.getInstance().getCreatedOrder()
            val uncreatedOrder: UncreatedOrder = OrderManager2.getInstance().getUncreatedOrder()
            // Priority comes from the created order when there is one, otherwise from the
            // uncreated order.
            val isPrior: Boolean = if (createdOrder != null) {
                createdOrder.isPrior
            } else {
                uncreatedOrder.isPrior
            }
            if (createdOrder?.isPartOfCombined == true) {
                return false
            }
            val crewType: CrewType? = if (createdOrder != null) {
                val crewGroupId: Int = createdOrder.crewGroupId
                // A group id of 0 or less falls back to the default crew type.
                if (crewGroupId > 0) CrewTypeManager.getInstance()
                    .getCrewType(crewGroupId) else CrewTypeManager.getInstance().getDefaultCrewType()
            } else {
                CrewTypeManager.getInstance().getDefaultCrewType()
            }
            val requirements = RequirementsManager.getInstance().loadForCrew(crewType)
            return !requirements.isNullOrEmpty() && !isPrior
        }
    /**
     * Read as (crewAssigned && crew != null) || hasDriver || hasDisp. A dispatcher phone alone is
     * enough, so the call button can show before any crew is assigned.
     */
    private val hasCrewContact: Boolean
        get() {
            val crew = OrderManager2.getInstance().getCrewInfo()
            val crewAssigned = OrderManager2.getInstance().isCrewAssigned()
            val hasDriver = hasDriverPhone()
            val hasDisp = hasDispatcherPhone()
            return crewAssigned && crew != null || hasDriver || hasDisp
        }

    /**
     * Chat is allowed only when the created order's state is in
     * CreatedOrder.userCanUseChatStates(). With no order, the answer is false.
     */
    private val isOrderInChatState: Boolean
        get() {
            val createdOrder = OrderManager2.getInstance().getCreatedOrder()
            return if (createdOrder == null) false else CreatedOrder.userCanUseChatStates()
                .contains(createdOrder.state)
        }
    private val canShowChat: Boolean
        get() = OrderManager2.getInstance().isChatEnabled() && isOrderInChatState

    /**
     * Returns the order's assigned crew only when the state is set and is neither new nor
     * driver_refused. In those states, and with no order, hasDriverPhone is false.
     */
    private val assignedCrew: CrewInfo?
        get() {
            val order = OrderManager2.getInstance().getCreatedOrder() ?: return null
            val currentOrder = OrderManager2.getInstance().getCreatedOrder()
            if (currentOrder != null) {
                val state = currentOrder.state
                if (state != null && state != "new" && state != "driver_refused") {
                    return order.assignedCrew
                }
            }
            return null
        }

    /**
     * Paired with startGuidelinePercent: the margins widen from 7% to 12% when exactly two buttons
     * are visible.
     */
    private val endGuidelinePercent: Float
        get() = if (hasTwoVisibleButtons) {
            0.88f
        } else 0.93f

    private val startGuidelinePercent: Float
        get() = if (hasTwoVisibleButtons) {
            0.12f
        } else 0.07f

    /**
     * The button is dimmed to CANCEL_BTN_ALPHA and its inner clickable is disabled, so repeated
     * taps cannot send the request twice. resetCancelButtonAlpha undoes this. Without a listener,
     * or for a user who does not own the order, the button stays as it is and nothing is sent.
     */
    private fun disableCancelButton() {
        if (listener != null && isCurrentUserOwner) {

            cancelButton.alpha = CANCEL_BTN_ALPHA
            cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.apply {
                isEnabled = false
                isClickable = false
            }
            listener!!.onCancelRequested()
        }
    }

    private fun notifyClientComing() {
        Analytics.getInstance().logEvent("on_client_coming", Bundle())
    }

    /**
     * Sends the callback only while the manager reports that the order has not started.
     */
    private fun notifyOrderNotStarted() {
        if (!OrderManager2.getInstance().isOrderStarted()) {
            listener?.onOrderNotStarted()
        }
    }

    /**
     * Covers five buttons but leaves the share button alone. Because of this, the share visibility
     * set earlier in showClientComingControls survives its call here.
     */
    private fun hideAllButtons() {
        cancelButton.visibility = View.GONE
        driverCallButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
    }

    private fun notifyAccelerate() {
        Analytics.getInstance().logEvent("on_accelerate_click", Bundle())
    }

    private fun notifyChatOpened() {
        Analytics.getInstance().logEvent("on_chat_open", Bundle())
    }

    private fun animateLayoutChange() {
        AnimationUtils.animateAppearance(this)
    }

    /**
     * Unmarks the order id so that isOrderRegistered becomes false. The finish, cancel, close and
     * reset paths call it before hiding the buttons.
     */
    private fun releaseOrder() {
        val order = OrderManager2.getInstance().getCreatedOrder() ?: return
        val orderId = order.orderId
        if (orderId > 0) {
            OrderManager2.getInstance().unmarkOrder("$orderId")
        }
    }

    private fun animateShake() {
        // Shifts this view by -10 as a shake, used when the order has started.
        AnimationUtils.animateShift(this, -10)
    }

    /**
     * Does nothing for a button that is not VISIBLE, so callers must set visibility first. A
     * disabled button gets 0.4 alpha, a disabled inner clickable, a plain round shape instead of
     * the selector, and the primary text colour.
     */
    private fun setButtonEnabled(
        button: ConstraintLayout,
        enabled: Boolean,
    ) {
        if (button.visibility == View.VISIBLE) {
            button.alpha = if (enabled) 1.0f else 0.4f
            button.isEnabled = enabled
            button.isClickable = enabled
            button.findViewById<View>(R.id.order_button_clickable_back)?.apply {

                isEnabled = enabled
                isClickable = enabled
                // The selector gives pressed feedback; the plain shape is used while the button is
                // disabled.
                setBackgroundResource(if (enabled) R.drawable.selector_round_button else R.drawable.shape_round_button)
            }
            button.findViewById<ConstrainedTextView>(R.id.button_text)?.apply {
                if (enabled) {
                    setTextColor(
                        ColorResolver.resolve(
                            context,
                            R.color.order_state_buttons
                        )
                    )
                } else {
                    setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.primary_text_color
                        )
                    )
                }
            }
        }
    }

    private fun setupMsgCountBadge() {
        // Создание фонового элемента, отображаемого в TextView
        val backgroundDrawable =
            ContextCompat.getDrawable(context, R.drawable.requirements_count_background) as GradientDrawable
        backgroundDrawable.setColor(ContextCompat.getColor(context, R.color.accent))

        // Установка фонового элемента TextView
        msgCount.background = backgroundDrawable
        msgCount.postInvalidate()
    }

    /**
     * INVISIBLE keeps each button's space in the row while hiding it, whereas the strip
     * placeholder is removed with GONE. Every finish, cancel, close, reset and remove path ends up
     * here.
     */
    private fun makeButtonsInvisible() {
        cancelButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        accelerationButton.visibility = View.INVISIBLE
        chatButton.visibility = View.INVISIBLE
        clientComingButton.visibility = View.INVISIBLE
        placeholder.visibility = View.GONE
        shareTripButton.visibility = View.INVISIBLE
    }

    private fun notifyViewShown() {
        listener?.onStatusShown()
    }

    /**
     * The unavailable-status text is set first, then animated in. The status view becomes VISIBLE
     * only in the completion callback.
     */
    private fun animateStatusIn() {
        val anim = true
        placeholder.visibility = View.GONE
        statusView.setText(R.string.available_crews_status_unavailable_status)
        AnimationUtils2.animateStatus(statusView, anim) { showStatusAfterAnimation() }
    }

    private fun showStatusAfterAnimation() {
        statusView.visibility = View.VISIBLE
    }

    /**
     * Runs when the out animation ends and hides the status view.
     */
    private fun clearStatusAfterAnimation() {
        statusView.visibility = View.GONE
        statusView.text = null
    }

    /**
     * Each side is scaled and truncated to an int. Example: padding 8 becomes 10, and 6 becomes 7
     * (7.5 truncated).
     */
    private fun enlargePadding(view: ImageView) { // Увеличиваем отступы иконки на 25%
        val paddingScale = 1.25
        val left = (view.paddingLeft * paddingScale).toInt()
        val top = (view.paddingTop * paddingScale).toInt()
        val right = (view.paddingRight * paddingScale).toInt()
        val bottom = (view.paddingBottom * paddingScale).toInt()
        view.setPadding(left, top, right, bottom)
        view.requestLayout()
    }

    /**
     * Order of lookup: the client's own dispatcher number if it is non-empty, then the company
     * phone for the current city's VTM, otherwise null.
     */
    val dispatcherPhone: String?
        get() { // Извлекаем настройки текущего клиента
            val clientInfo: ClientInfo? = ClientManager.getInstance().getClientInfo()

            // Если у текущего клиента задан номер телефона диспетчера
            if (clientInfo != null && clientInfo.dispatcherPhone.isNotEmpty()) {
                return clientInfo.dispatcherPhone
            }

            // Иначе берем номер диспетчера по данным VtmInfo
            val vtmInfo: VtmInfo? = CityRepository.getInstance().getCurrentVtm()
            // getPhone is called twice, once to test the value and once to return it.
            return if (!TextUtils.isEmpty(TaxiCompanyCache.getInstance().getPhone(vtmInfo))) {
                TaxiCompanyCache.getInstance().getPhone(vtmInfo)
            } else null
        }

    /**
     * Feeds hasCrewContact, so a dispatcher number alone is enough to show the call button.
     */
    fun hasDispatcherPhone(): Boolean = !this.dispatcherPhone.isNullOrEmpty()

    override fun onContentReady() {}

    /**
     * Unlike setButtonEnabled, only the icon is dimmed and the clickable disabled. The text
     * colour, the container alpha and the visibility stay the same. enableDriverCall reverses it.
     */
    fun disableDriverCall() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled =
            false
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 0.4f
    }

    fun enableDriverCall() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled =
            true
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 1f
    }

    /**
     * Goes through assignedCrew, so this is false while the order is new or the driver has
     * refused.
     */
    fun hasDriverPhone(): Boolean = !this.driverPhone.isNullOrEmpty()

    /**
     * Has no effect unless the share button is already VISIBLE.
     */
    fun setShareTripEnabled(isEnabled: Boolean) {
        setButtonEnabled(shareTripButton, isEnabled)
    }

    /**
     * Marks the order id so that isOrderRegistered is true. After that, the next
     * showWaitingForCrewControls hides the client-coming button.
     */
    fun updateOrderShareState() {
        val order = OrderManager2.getInstance().getCreatedOrder()

        if (order != null) {
            val orderId = order.orderId
            if (orderId > 0) {
                OrderManager2.getInstance().markOrder("$orderId")
            }
        }
    }

    /**
     * The icon is applied only when chat is currently allowed; otherwise the drawable is dropped.
     */
    fun setChatButtonIcon(imageDrawable: Drawable?) {
        if (OrderManager2.getInstance().isChatEnabled() && isOrderInChatState) {
            val chatImage = chatButton.findViewById<ImageView>(R.id.chat_button_image)
            chatImage?.setImageDrawable(imageDrawable)
        }
    }

    /**
     * Does nothing without an updated order. The button shows only when shouldShowAcceleration
     * holds (based on the created order's crew type) and the updated order's used crew type also
     * has requirements. Example: shouldShowAcceleration is true but the used type has an empty
     * list, so the button is GONE.
     */
    fun updateAccelerationButton() {
        val updatedOrder: UpdatedOrder? = OrderManager2.getInstance().getUpdatedOrder()
        if (updatedOrder != null) {
            val requirements = RequirementsManager.getInstance()
                .loadForCrew(updatedOrder.usedCrewType)

            val shouldShowAcceleration = shouldShowAcceleration

            if (shouldShowAcceleration) {
                accelerationButton.visibility =
                    if (requirements.any()) View.VISIBLE else View.GONE
            } else {
                accelerationButton.visibility = View.GONE
            }
            updateGuidelines()
        }
    }

    /**
     * Undoes disableCancelButton, including the 0.4 alpha.
     */
    fun resetCancelButtonAlpha() {
        cancelButton.alpha = 1.0f
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.apply {
            isEnabled = true
            isClickable = true
        }
    }

    /**
     * The chat visibility is checked again only when chat is not already visible, so once shown it
     * stays shown here. Cancel is hidden, and the not-started callback runs last.
     */
    fun updateForCreatedOrder() {
        val orderManager = OrderManager2.getInstance()
        placeholder.visibility = View.GONE
        cancelButton.visibility = View.GONE
        if (hasCrewContact) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        if (chatButton.visibility != View.VISIBLE) {
            if (orderManager.isChatEnabled() && isOrderInChatState) {
                chatButton.visibility = View.VISIBLE
            } else {
                chatButton.visibility = View.GONE
            }
        }
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        setButtonEnabled(cancelButton, isCurrentUserOwner)
        setButtonEnabled(chatButton, isCurrentUserOwner)
        animateLayoutChange()
        updateGuidelines()
        notifyOrderNotStarted()
    }

    /**
     * The order is released before the buttons are hidden, then the listener and analytics are
     * told.
     */
    fun onOrderFinished() {
        releaseOrder()
        makeButtonsInvisible()
        notifyViewShown()
        Analytics.getInstance().logOrderFinished()
    }

    fun resetControls() {
        makeButtonsInvisible()
    }

    /**
     * Has two modes, chosen by isListenerEnabled. In auction mode the acceleration button shows a
     * pencil icon and a two-line price text. Otherwise it shows the default icon and one-line
     * label. Cancel is always made visible, and chat, client coming and share are always hidden.
     */
    fun updateAuctionControls(animate: Boolean) {
        val anim = animate
        if (anim) { // Создаем отложенное анимационное событие
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.visibility = View.GONE
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        val buttonImage = accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        val buttonText = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        // This local shadows the placeholder field. From here on, placeholder means the loading
        // line inside the acceleration button; the strip placeholder was already hidden above.
        val placeholder = accelerationButton.findViewById<View>(R.id.line_placeholder)
        if (isListenerEnabled) { // Плейсхолдер виден, пока ожидается обновление
            placeholder?.apply {
                AnimationUtils.animatePlaceholder(
                    context,
                    AnimationUtils.wrapForPlaceholder(this),
                    R.color.placeholder_color
                )
                // The loading line is visible only while setWaitForUpdateComplete(true) is in
                // effect.
                visibility =
                    if (waitForUpdateComplete) View.VISIBLE else View.GONE
            }

            // Обеспечиваем отображение редактируемого значения цены
            buttonImage?.apply {
                setImageDrawable(
                    BitmapUtils.getDrawable(context, R.drawable.ic_pencil)
                )
            }
            buttonText?.run {
                setLines(2)
                val messageBase = resources.getString(R.string.aucion_change_bnt_msg)
                // The total comes from the payment options and is formatted by PaymentManager
                // before it goes into the template.
                val totalSum = PaymentManager.getInstance().options.totalSum
                val formattedTotalSum = PaymentManager.getInstance().formatPriceLabel(totalSum)
                val message = String.format(messageBase, formattedTotalSum)
                val color = ContextCompat.getColor(context, R.color.vtm_info_text_color)
                // The colour starts just after the first newline of the unformatted template. This
                // holds only while nothing is substituted before that newline. With no newline,
                // indexOf gives -1, the start is 0 and the whole message is coloured.
                text = SpanUtils.colorize(
                    message,
                    messageBase.indexOf("\n") + 1,
                    message.length,
                    color
                )
            }
        } else {
            placeholder?.apply {
                visibility = View.GONE
            }

            // Обеспечиваем отображение дефолтных значений в кнопке
            buttonImage?.apply {
                setImageDrawable(
                    BitmapUtils.getDrawable(context, R.drawable.ic_acceleration)
                )
            }
            buttonText?.apply {
                setLines(1)
                setLimitedText(
                    resources
                        .getString(R.string.select_crew_status_view_client_acceleration)
                )
            }
        }
        // In auction mode the call button is hidden even when a contact exists.
        if (hasCrewContact && !isListenerEnabled) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        // Auction mode shows the acceleration button even when shouldShowAcceleration is false.
        if (shouldShowAcceleration
            || isListenerEnabled
        ) {
            accelerationButton.visibility = View.VISIBLE
        } else {
            accelerationButton.visibility = View.GONE
        }
        if (chatButton.visibility != View.GONE) {
            chatButton.visibility = View.GONE
        }
        if (clientComingButton.visibility != View.GONE) {
            clientComingButton.visibility = View.GONE
        }
        shareTripButton.visibility = View.GONE

        setButtonEnabled(cancelButton, isCurrentUserOwner)
        setButtonEnabled(accelerationButton, isCurrentUserOwner)
        updateGuidelines()
    }

    /**
     * Cancel is always shown. Call and chat follow their predicates, and client coming,
     * acceleration and share are hidden.
     */
    fun showActiveOrderControls(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        val orderManager = OrderManager2.getInstance()
        placeholder.visibility = View.GONE
        cancelButton.visibility = View.VISIBLE
        if (hasCrewContact) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        if (orderManager.isChatEnabled() && isOrderInChatState) {
            chatButton.visibility = View.VISIBLE
        } else {
            chatButton.visibility = View.GONE
        }
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        setButtonEnabled(cancelButton, isCurrentUserOwner)
        setButtonEnabled(chatButton, isCurrentUserOwner)
        animateLayoutChange()
        updateGuidelines()
    }

    fun onOrderCancelled() {
        releaseOrder()
        makeButtonsInvisible()
        hideAllControls()
    }

    fun onOrderClosed() {
        releaseOrder()
        makeButtonsInvisible()
    }

    fun resetControlsView() {
        makeButtonsInvisible()
    }

    /**
     * Cancel follows isCancelAvailable. The client-coming button is hidden once the order is
     * marked, and otherwise shown, with its default content restored if showClientComingControls
     * changed it. The not-started callback is sent only when cancel is unavailable.
     */
    fun showWaitingForCrewControls(isAnimateStatus: Boolean) {
        val isAnimateStatus = isAnimateStatus
        if (isAnimateStatus) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        if (OrderManager2.getInstance().isCancelAvailable()) {
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = View.GONE
        }
        if (hasCrewContact) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        if (canShowChat) {
            chatButton.visibility = View.VISIBLE
        } else {
            chatButton.visibility = View.GONE
        }
        if (isOrderRegistered) {
            clientComingButton.visibility = View.GONE
        } else {
            if (clientComingPending) {
                clientComingPending = false
                // Undoes the confirm or cancel content that showClientComingControls may have put
                // on this button.
                setupClientComingButton()
            }
            clientComingButton.visibility = View.VISIBLE
        }
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        updateGuidelines()
        if (!OrderManager2.getInstance().isCancelAvailable()) {
            notifyOrderNotStarted()
        }
        // Running after updateGuidelines is harmless, because enabling or disabling does not
        // change visibility.
        setButtonEnabled(cancelButton, isCurrentUserOwner)
        setButtonEnabled(chatButton, isCurrentUserOwner)
        setButtonEnabled(clientComingButton, isCurrentUserOwner)
    }

    /**
     * The guidelines are updated both before and after the visibility changes; the second call
     * sees the final visibilities. Acceleration, client coming and the placeholder are not
     * touched, and enabled state is not changed here.
     */
    fun showOrderStartedControls() {
        animateShake()
        val orderManager = OrderManager2.getInstance()
        TransitionManager.beginDelayedTransition(root, AutoTransition())
        updateGuidelines()
        cancelButton.visibility = View.VISIBLE
        driverCallButton.visibility =
            if (hasCrewContact) View.VISIBLE else View.GONE
        chatButton.visibility =
            if (orderManager.isChatEnabled() && isOrderInChatState) View.VISIBLE else View.GONE
        shareTripButton.visibility = View.GONE
        updateGuidelines()
    }

    fun isCrewAssigned(): Boolean = OrderManager2.getInstance().isCrewAssigned()

    /**
     * The call button needs both the caller's flag and a crew or dispatcher contact.
     */
    fun showCrewSearchControls(animate: Boolean, enableDriverCall: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.visibility = View.GONE
        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        if (enableDriverCall && hasCrewContact) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        cancelButton.visibility = View.VISIBLE
        setButtonEnabled(cancelButton, isCurrentUserOwner)
        shareTripButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * Marks the client-coming button for restore and fires onFirstShown once. If finishing the
     * order failed, the client-coming button shows a confirm action. Otherwise it is hidden, and
     * its content is set to the cancel look or cleared depending on whether cancel is GONE. Share
     * shows for an owner when the manager allows it.
     */
    fun showClientComingControls(animate: Boolean) {
        clientComingPending = true
        val isAnimateStatus = animate
        if (isAnimateStatus) {
            TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500))
        }
        placeholder.visibility = View.GONE
        val expectedListener = listener
        if (expectedListener != null && !startNotified) {
            startNotified = true
            expectedListener.onFirstShown()
        }
        val clientComingImage = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        val clientComingText = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)

        // Отображаем соответствующий текст в кнопке
        if (OrderManager2.getInstance().hasFinishOrderError()) {
            clientComingButton.visibility = View.VISIBLE
            clientComingImage?.setImageDrawable(
                BitmapUtils.getDrawable(context, R.drawable.ic_confirm)
            )
            clientComingText?.setLimitedText(
                resources
                    .getText(R.string.finish_order_error_btn_msg)
                    .toString()
            )
        } else {
            if (cancelButton.visibility == View.GONE) {
                clientComingButton.visibility = View.GONE
                clientComingImage?.setImageDrawable(
                    BitmapUtils.getDrawable(context, R.drawable.ic_order_cancel)
                )
                clientComingText?.setLimitedText(
                    resources
                        .getText(R.string.available_crews_status_cancel_order_dialog_title)
                        .toString()
                )
            } else {
                clientComingButton.visibility = View.GONE
                clientComingText?.setText(null)
            }
        }
        val enabled = isCurrentUserOwner
        val shareAvailable = OrderManager2.getInstance().isShareTripEnabled()
        if (shareAvailable && enabled) {
            val shareTripImage = shareTripButton.findViewById<ImageView>(R.id.order_button_image)
            val shareTripText = shareTripButton.findViewById<ConstrainedTextView>(R.id.button_text)

            // Отображаем соответствующий текст в кнопке
            shareTripImage?.setImageDrawable(
                BitmapUtils.getDrawable(context, R.drawable.ic_share_trip)
            )

            shareTripText?.setLimitedText(
                resources
                    .getText(R.string.share_trip_btn_text)
                    .toString()
            )

            shareTripButton.visibility = View.VISIBLE
        } else {
            shareTripButton.visibility = View.GONE
        }
        // With no contact, no chat and no finish error, every action button except share is
        // hidden, and the divider is reset to the theme alpha unless the flap is showing.
        if (!hasCrewContact && !canShowChat && !OrderManager2.getInstance().hasFinishOrderError()) {
            cancelButton.visibility = View.GONE
            accelerationButton.visibility = View.GONE
            chatButton.visibility = View.GONE
            driverCallButton.visibility = View.GONE
            topDivider.visibility = View.VISIBLE
            if (ThemeUtils.isDarkTheme()) {
                if (topDivider.alpha != 1.0f) {
                    if (flapView.visibility != View.VISIBLE) {
                        topDivider.alpha = 1.0f
                    }
                }
            } else {
                if (topDivider.alpha != 0.5f) {
                    if (flapView.visibility != View.VISIBLE) {
                        topDivider.alpha = 0.5f
                    }
                }
            }
            // This also hides the client-coming button; the share visibility set above is kept.
            hideAllButtons()
        } else {
            // Cancel and acceleration are hidden in both branches, so after this method they are
            // never visible.
            cancelButton.visibility = View.GONE
            accelerationButton.visibility = View.GONE
            if (canShowChat) {
                chatButton.visibility = View.VISIBLE
            } else {
                chatButton.visibility = View.GONE
            }
            if (hasCrewContact) {
                driverCallButton.visibility = View.VISIBLE
            } else {
                driverCallButton.visibility = View.GONE
            }
        }
        setButtonEnabled(cancelButton, enabled)
        setButtonEnabled(chatButton, enabled)
        setButtonEnabled(clientComingButton, enabled)
        updateGuidelines()
        notifyOrderNotStarted()
    }

    /**
     * Clearing startNotified lets the next showClientComingControls fire onFirstShown again.
     */
    fun onOrderRemoved(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        makeButtonsInvisible()
        animateStatusIn()
        startNotified = false
    }

    fun showWaitingDriverControls(animate: Boolean) {
        val isAnimateStatus = animate
        if (isAnimateStatus) {
            TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500))
        }
        cancelButton.visibility = View.VISIBLE
        accelerationButton.visibility = View.GONE
        // The call button is only ever switched on here, never off, so one already visible stays
        // visible even without a contact.
        if (driverCallButton.visibility != View.VISIBLE && hasCrewContact) {
            driverCallButton.visibility = View.VISIBLE
        }
        if (canShowChat) {
            chatButton.visibility = View.VISIBLE
        } else {
            chatButton.visibility = View.GONE
        }
        clientComingButton.visibility = View.GONE
        placeholder.visibility = View.GONE
        updateGuidelines()
        setButtonEnabled(cancelButton, isCurrentUserOwner)
        setButtonEnabled(chatButton, isCurrentUserOwner)
    }

    fun clearListener() {
        listener = null
    }

    /**
     * Resets the first-shown flag, then hands the rest of the layout to updateAuctionControls.
     */
    fun showDetachedControls(animate: Boolean) {
        startNotified = false
        placeholder.visibility = View.GONE
        shareTripButton.visibility = View.GONE
        updateAuctionControls(animate)
    }

    /**
     * Does the same as onOrderCancelled.
     */
    fun onOrderReset() {
        releaseOrder()
        makeButtonsInvisible()
        hideAllControls()
    }

    fun resetMinHeight() {
        root.minimumHeight = 0
        requestLayout()
    }

    /**
     * Reserves the button row's minimum height from a dimension resource; resetMinHeight drops it
     * back to 0.
     */
    fun setMinHeightToButtons() {
        val minHeight = resources.getDimension(R.dimen.order_control_buttons_bottom_min_height)
        root.minimumHeight = minHeight.toInt()
        requestLayout()
    }

    fun setListener(listener: OrderStatusListener?) {
        this.listener = listener
    }

    /**
     * Only takes effect on the next updateAuctionControls call.
     */
    fun setWaitForUpdateComplete(value: Boolean) {
        waitForUpdateComplete = value
    }

    fun setAuctionHint() {
        val buttonText = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        val messageBase = resources.getString(R.string.aucion_change_bnt_msg)
        // Fills the template with a single space, without changing the line count or colour.
        buttonText?.text = String.format(messageBase, " ")
    }

    /**
     * While the flap is shown, most taps are ignored and the divider is INVISIBLE.
     */
    fun showFlap() {
        flapView.visibility = View.VISIBLE
        topDivider.visibility = View.INVISIBLE
    }

    /**
     * Hides the client-coming button and recenters the remaining buttons.
     */
    fun hideClientComingButton(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root)
        }
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * Brings the divider back with the same theme alpha as initViews.
     */
    fun hideFlap() {
        flapView.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        topDivider.alpha = if (ThemeUtils.isDarkTheme()) 1.0f else 0.5f
    }

    fun animateStatusOut() {
        // The text is cleared before the out animation, and the view is set to GONE in its
        // completion callback.
        statusView.text = null
        AnimationUtils2.animateStatus(statusView, false) { clearStatusAfterAnimation() }
    }

    fun hideAllControls() {
        this.makeButtonsInvisible()
    }

    // ================    Вспомогательные методы расчета и проверок    ===============================
    private val driverPhone: String?
        get() {
            // Null whenever assignedCrew is null, which includes no order and the new and
            // driver_refused states.
            val currentAssignedCrew = assignedCrew ?: return null
            return currentAssignedCrew.driverPhone
        }

    /**
     * isAllowed is polled on every tap and layout pass to choose between auction and normal
     * acceleration handling.
     */
    interface OrderStatusListener {
        fun onCrewAtPlace()
        fun onClientInside()
        fun onDriverCall()
        fun onChatOpen()
        fun onCancelRequested()
        fun onAccelerate()
        fun onAcceleratePressed()
        fun onShareTrip()
        fun onOrderNotStarted()
        fun onStatusShown()
        fun onFirstShown()
        fun isAllowed(): Boolean
    }

    /**
     * fun interface, so a Kotlin lambda can be passed where a Callback is expected.
     */
    fun interface Callback {
        fun onComplete()
    }

    fun interface ErrorCallback {
        fun onError(error: Throwable)
    }

    companion object {
        /**
         * The same 0.4 alpha is used by setButtonEnabled for disabled buttons, so a cancel button
         * dimmed by a tap looks like a disabled one.
         */
        private const val CANCEL_BTN_ALPHA = 0.4f
    }
}
