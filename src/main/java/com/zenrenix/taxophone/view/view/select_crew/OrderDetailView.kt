/*
 * Renders the detail panel for the current order in a scrollable layout and sends taps on its rows
 * to a Listener. It reads all order data on demand from singleton managers. OrderManager2 supplies
 * the created order (the order as it stands) and the updated order (the pending edit).
 * CrewTypeManager, PaymentManager, RequirementsManager and ClientManager supply tariff, payment,
 * requirement and client data. Construction inflates and binds the layout and fills most sections
 * once; after that, onContentReady re-reads the managers and redraws rows, status text and edit
 * icons in a fixed order. During auto search, a ten-second Rx interval cycles messages through the
 * pager until stopAutoSearchMessages or release disposes it.
 */
package com.zenrenix.taxophone.view.view.select_crew

import analytics.Analytics
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import app.ui.base.OverscrollDisabledLayout
import client.ClientManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.internal.PhoneMaskSymbols
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.core.models.Translatable
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.EllipsizedTextView
import com.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import com.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView
import config.ConfigManager
import crewtypes.CrewTypeManager
import logging.ErrorLogger
import text.AmountFormatter
import text.DateUtils
import text.DistanceUtils
import text.NumberUtils
import text.SpanUtils
import locale.LocaleManager
import orders.OrderManager2
import payment.PaymentManager
import app.requirements.RequirementsManager
import time.DateFormatter
import app.waiting.CrewWaitingStatusPresenter
import java.text.DecimalFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots

/**
 * The view is built with both a Context and an AttributeSet, the constructor used when it is
 * inflated from XML. Every lateinit view below is assigned in bindViews during init, so none of
 * the update methods may run before construction finishes.
 */
class OrderDetailView(context: Context, attrs: AttributeSet) : OverscrollDisabledLayout(context, attrs) {

    // region Привязанные вьюшки
    lateinit var rootView: ConstraintLayout
    /**
     * Scroll changes on this view drive listener.onScrollStateChanged through updateScrollButtons,
     * and scrollToTop resets it.
     */
    lateinit var scrollView: NestedScrollView
    lateinit var partnerClickable: View
    lateinit var partnerDivider: View
    lateinit var partnerTitleTextView: TextView
    lateinit var partnerInfoImageView: ImageView
    lateinit var ordersAddressView: OrdersHistoryAddressView
    lateinit var trackTitleTextView: TextView
    lateinit var trackEditImageView: ImageView
    lateinit var trackClickable: View
    lateinit var tariffTitleTextView: TextView
    lateinit var tariffEditImageView: ImageView
    lateinit var tariffClickable: View
    lateinit var tariffNameTextView: TextView
    lateinit var orderCostTextView: TextView
    lateinit var paymentTitleTextView: TextView
    lateinit var paymentFirstLineTextView: TextView
    lateinit var paymentSecondLineTextView: TextView
    lateinit var paymentThirdLineTextView: TextView
    lateinit var paymentFirstValueTextView: TextView
    lateinit var paymentSecondValueTextView: TextView
    lateinit var paymentThirdValueTextView: TextView
    /**
     * paymentComboValueTextView and paymentCombo2ValueTextView hold the cost when a client-account
     * title takes a row. showClientFirstPaymentLine writes the first one.
     * showClientSecondPaymentLine and showClientPaymentFallbackLine write the second one.
     * updatePaymentViews clears both before each redraw.
     */
    lateinit var paymentComboValueTextView: TextView
    lateinit var paymentCombo2ValueTextView: TextView
    lateinit var paymentClickable: View
    lateinit var paymentIcon: ImageView
    lateinit var paymentDivider: View
    lateinit var requirementsTitleTextView: TextView
    lateinit var requirementsEditImageView: ImageView
    /**
     * Holds one generated text row per requirement line, or a single dash row;
     * updateRequirementsViews rebuilds it on every pass.
     */
    lateinit var requirementsLayout: LinearLayout
    lateinit var requirementsClickable: View
    lateinit var requirementsDivider: View
    lateinit var preOrderTitleTextView: TextView
    lateinit var preOrderDateTimeTextView: TextView
    lateinit var preOrderTimeEditImageView: ImageView
    lateinit var preOrderDivider: View
    lateinit var commentTitleTextView: TextView
    lateinit var commentContentTextView: TextView
    lateinit var commentEditImageView: ImageView
    lateinit var commentClickable: View
    lateinit var commentDivider: View
    lateinit var phoneTitleTextView: TextView
    lateinit var phoneContentTextView: TextView
    lateinit var phoneEditImageView: ImageView
    lateinit var phoneClickable: View
    lateinit var phoneDivider: View
    /**
     * Written by updateStatusMessage, except at crew_at_place, where the
     * CrewWaitingStatusPresenter held in statusAnimator updates it together with subStatusMessage.
     */
    lateinit var statusMessage: TextView
    lateinit var subStatusMessage: TextView
    /**
     * Besides showing the assigned crew, this view builds the state text that updateStatusMessage
     * puts into statusMessage outside crew_at_place.
     */
    lateinit var crewInfoView: CrewInfoView
    lateinit var crewInfoDivider: View
    lateinit var flightNumberIcon: ImageView
    lateinit var flightNumberTitleTextView: TextView
    lateinit var flightNumberNumberTextView: TextView
    lateinit var flightNumberClickableView: View
    /**
     * Shows rotating auto-search messages. Its visibility is managed by startAutoSearchMessages,
     * stopAutoSearchMessages and updateStatusMessage, so it never shows at the same time as the
     * combined timer.
     */
    lateinit var messagesPager: MessagesPager
    lateinit var combinedMessageTimerView: CombinedMessageTimerView
    // endregion

    private val showCashLine = true

    /**
     * Gates the tariff, requirements, comment and phone rows, both at tap time and through
     * isEnabled. enableEditing sets it true, and so does updateRequirementsAndTrackEditing for
     * state "new". The crew-assigned, moving, at-place, in-queue and client-inside states set it
     * false; other states leave it unchanged.
     */
    private var editEnabled = false
    /**
     * Non-null only while a crew_at_place status presenter is updating the two status texts.
     * updateStatusMessage creates it once and drops it when the order leaves that state; release
     * stops it.
     */
    private var statusAnimator: CrewWaitingStatusPresenter? = null

    /**
     * Subscription of the auto-search interval. Null means no cycle is running, which
     * startAutoSearchMessages checks so that a second interval is never stacked on the first.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Index of the next MessagesPager.MessageType to show. autoSearchMessage wraps it back to 0
     * after the last type, and stopAutoSearchMessages resets it.
     */
    private var autoSearchIndex = 0L

    /**
     * Host callbacks. Many visibility checks treat a null listener as locked, so the edit icons
     * stay INVISIBLE. Several tap handlers only use a safe call, so a null listener simply means
     * nothing is requested.
     */
    var listener: Listener? = null

    /**
     * Runs after the property initializers above, so editEnabled, timerDisposable and
     * autoSearchIndex already hold their defaults during the first draw. listener is still null at
     * this point, so every listener-dependent edit icon starts out hidden.
     */
    init {
        initViews()
    }

    /**
     * Inflating with attachToRoot true places the layout under this view before bindViews looks up
     * ids. This first pass fills the address, tariff, cost, payment, requirements, pre-order,
     * comment, flight number and phone rows. Status text, crew info, the partner row, clickable
     * states and per-state icons wait for the first onContentReady.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_detail_view, this, true)
        bindViews()
        setTitles()
        setupClickListeners()
        updateAddressView()
        updateTariffName()
        updateOrderCost()
        updatePaymentSection()
        updateRequirementsViews()
        updatePreOrderViews()
        updateCommentViews()
        updateFlightNumberViews()
        updatePhoneViews()
        setupScrollListener()
        updatePartnerIcon()
    }

    /**
     * Looks up every row view once. All update methods read these fields, so this must run before
     * any of them. The pre-order clickable is not stored here; setupClickListeners looks it up
     * directly.
     */
    private fun bindViews() {
        scrollView = findViewById(R.id.scroll)
        rootView = findViewById(R.id.root)

        trackTitleTextView = findViewById(R.id.track_title)
        trackEditImageView = findViewById(R.id.track_edit_icon)
        trackClickable = findViewById(R.id.track_clickable)
        ordersAddressView = findViewById(R.id.address_view)

        tariffTitleTextView = findViewById(R.id.tariff_title)
        tariffEditImageView = findViewById(R.id.tariff_edit_icon)
        tariffClickable = findViewById(R.id.tariff_clickable)
        tariffNameTextView = findViewById(R.id.tariff_name)

        orderCostTextView = findViewById(R.id.order_cost)

        paymentTitleTextView = findViewById(R.id.payment_title)
        paymentFirstLineTextView = findViewById(R.id.payment_0_line_title)
        paymentSecondLineTextView = findViewById(R.id.payment_1_line_title)
        paymentThirdLineTextView = findViewById(R.id.payment_2_line_title)
        paymentFirstValueTextView = findViewById(R.id.payment_0_line_value)
        paymentSecondValueTextView = findViewById(R.id.payment_1_line_value)
        paymentThirdValueTextView = findViewById(R.id.payment_2_line_value)
        paymentComboValueTextView = findViewById(R.id.payment_0_1_line_value)
        paymentCombo2ValueTextView = findViewById(R.id.payment_1_2_line_value)
        paymentClickable = findViewById(R.id.payment_clickable)
        paymentIcon = findViewById(R.id.payment_edit_icon)
        paymentDivider = findViewById(R.id.payment_divider)

        requirementsTitleTextView = findViewById(R.id.requirements_title)
        requirementsEditImageView = findViewById(R.id.requirements_icon)
        requirementsLayout = findViewById(R.id.order_requirements)
        requirementsDivider = findViewById(R.id.requirements_divider)
        requirementsClickable = findViewById(R.id.requirements_clickable)

        preOrderTitleTextView = findViewById(R.id.pre_order_title)
        preOrderTimeEditImageView = findViewById(R.id.pre_order_edit_icon)
        preOrderDateTimeTextView = findViewById(R.id.pre_order_date_time)
        preOrderDivider = findViewById(R.id.pre_order_divider)

        commentTitleTextView = findViewById(R.id.comment_title)
        commentEditImageView = findViewById(R.id.comment_edit_icon)
        commentContentTextView = findViewById(R.id.comment_content)
        commentClickable = findViewById(R.id.comment_clickable)
        commentDivider = findViewById(R.id.comment_divider)

        phoneTitleTextView = findViewById(R.id.phone_title)
        phoneEditImageView = findViewById(R.id.phone_edit_icon)
        phoneContentTextView = findViewById(R.id.phone_content)
        phoneClickable = findViewById(R.id.phone_clickable)
        phoneDivider = findViewById(R.id.phone_divider)

        statusMessage = findViewById(R.id.detail_status_message)
        subStatusMessage = findViewById(R.id.sub_status_message)
        crewInfoView = findViewById(R.id.detail_crew_info_view)
        crewInfoDivider = findViewById(R.id.crew_info_view_divider)

        partnerTitleTextView = findViewById(R.id.partner_info_title)
        partnerClickable = findViewById(R.id.partner_info_clickable)
        partnerDivider = findViewById(R.id.partner_info_divider)
        partnerInfoImageView = findViewById(R.id.partner_info_title_arrow)

        flightNumberIcon = findViewById(R.id.flight_number_icon)
        flightNumberTitleTextView = findViewById(R.id.flight_number_title)
        flightNumberNumberTextView = findViewById(R.id.flight_number_number)
        flightNumberClickableView = findViewById(R.id.flight_number_clickable)

        messagesPager = findViewById(R.id.detail_messages_pager)
        combinedMessageTimerView = findViewById(R.id.combined_message_timer_detail_view)
    }

    /**
     * Sets fixed titles from resources. The comment title comes from the commentTitle getter,
     * which derives it from a hint string.
     */
    private fun setTitles() {
        trackTitleTextView.setText(R.string.order_detail_track_title)
        tariffTitleTextView.setText(R.string.order_detail_tariff_title)
        paymentTitleTextView.setText(R.string.order_detail_payments_title)
        requirementsTitleTextView.setText(R.string.requirements_views_list_title)
        preOrderTitleTextView.setText(R.string.requirements_views_pre_order_title)
        commentTitleTextView.text = commentTitle
        phoneTitleTextView.setText(R.string.menu_select_other_phone_desc)
        partnerTitleTextView.setText(R.string.transporter_view_header)
    }

    /**
     * Each handler repeats its permission checks at tap time and reads the managers fresh, because
     * isEnabled covers only part of the rules. isEditingAllowed is read once here. The track,
     * requirements, time, comment and phone handlers therefore use the value from construction.
     * The analytics event for track, requirements or time is still logged when that value is
     * false.
     */
    private fun setupClickListeners() {
        val isEditingAllowed = OrderManager2.getInstance().isOrderEditingEnabled()

        trackClickable.setOnClickListener {
            val selectedCrewType = selectedCrewType
            val currentListener = listener

            // Returns early only when a crew type is selected and one of these holds: an auction
            // order, no listener, a locked listener, or a type that is none of normal/bus,
            // delivery, super group or hidden. With no selected crew type, the trailing check
            // makes the whole guard false, and the tap goes on to the checks below.
            if ((selectedCrewType == null
                        || isAuctionOrder()
                        || currentListener == null
                        || currentListener.isEditLocked()
                        || (!selectedCrewType.isNormalOrBusType && !selectedCrewType.isDeliveryType && !selectedCrewType.isSuperGroup && !selectedCrewType.isHidden)) && selectedCrewType != null
            ) return@setOnClickListener

            // Route editing also needs canEditTrack, either source-address editing enabled or
            // editEnabled, and ownership. The analytics event is sent before the isEditingAllowed
            // gate decides whether the listener is called.
            if (canEditTrack() && (OrderManager2.getInstance().isSourceAddressEditEnabled() || editEnabled) && isOrderOwner()) {
                sendAddressEditEvent()
                if (isEditingAllowed) {
                    listener?.onTrackEditRequested()
                }
            }
        }

        // Checked in this order: the crew type edit flag, a present and unlocked listener, a
        // non-auction order, a non-empty loaded crew type list, then ownership. editEnabled is not
        // read here; updateClickableStates applies it through isEnabled instead.
        tariffClickable.setOnClickListener {
            if (!OrderManager2.getInstance().isCrewTypeEditEnabled()) return@setOnClickListener
            if (listener == null || listener?.isEditLocked() == true) return@setOnClickListener

            val crewTypeManager = CrewTypeManager.getInstance()
            if (isAuctionOrder()) return@setOnClickListener
            val data = crewTypeManager.getCrewTypes()

            val items = data?.crewTypes
            if (items == null || items.isEmpty()) return@setOnClickListener

            if (!isOrderOwner()) return@setOnClickListener

            sendCrewTypeEditEvent()
            listener?.onCrewTypeEditRequested()
        }

        // Requires cashless payment, an unlocked listener, a non-auction order and payment editing
        // enabled. Ownership and editEnabled are not consulted, unlike the other edit rows.
        paymentClickable.setOnClickListener {
            val paymentManager = PaymentManager.getInstance()
            if (!paymentManager.isCashlessEnabled()) return@setOnClickListener
            if (listener == null || listener?.isEditLocked() == true) return@setOnClickListener

            if (isAuctionOrder()) return@setOnClickListener
            if (!OrderManager2.getInstance().isPaymentEditEnabled()) return@setOnClickListener

            sendPaymentEditEvent()
            listener?.onPaymentEditRequested()
        }

        // Needs requirements for the created order's crew type, editEnabled, ownership, a present
        // and unlocked listener and a non-auction order. It then logs the event and calls the
        // listener only if editing was allowed at construction.
        requirementsClickable.setOnClickListener {
            if (!hasRequirementsToShow() || !editEnabled) return@setOnClickListener
            if (!isOrderOwner()) return@setOnClickListener
            if (listener == null || listener?.isEditLocked() == true) return@setOnClickListener

            if (isAuctionOrder()) return@setOnClickListener
            sendRequirementsEditEvent()

            if (isEditingAllowed) {
                listener?.onRequirementsEditRequested()
            }
        }

        // The pre-order row has no stored field; it is found by id here. canEditPreOrderTime
        // already demands editing enabled, ownership and a prior created order before the auction
        // check runs.
        findViewById<View>(R.id.pre_order_date_time_clickable).setOnClickListener {
            if (!canEditPreOrderTime()) return@setOnClickListener
            if (isAuctionOrder()) return@setOnClickListener
            if (!isPriorOrder() && !editEnabled) return@setOnClickListener

            sendTimeEditEvent()

            if (isEditingAllowed) {
                listener?.onTimeEditRequested()
            }
        }

        // Comment and phone share one chain: editing enabled now, a non-auction order, a listener
        // that is not locked (a null listener passes this check), editEnabled, ownership, and then
        // the isEditingAllowed value from construction.
        commentClickable.setOnClickListener {
            val orderManager = OrderManager2.getInstance()
            if (!orderManager.isOrderEditingEnabled()) return@setOnClickListener
            if (isAuctionOrder()) return@setOnClickListener
            if ((listener?.isEditLocked() == true)) return@setOnClickListener
            if (!editEnabled) return@setOnClickListener

            if (!isOrderOwner()) return@setOnClickListener

            if (isEditingAllowed) {
                listener?.onCommentEditRequested()
            }
        }

        phoneClickable.setOnClickListener {
            val orderManager = OrderManager2.getInstance()
            if (!orderManager.isOrderEditingEnabled()) return@setOnClickListener
            if (isAuctionOrder()) return@setOnClickListener
            if ((listener?.isEditLocked() == true)) return@setOnClickListener

            if (!editEnabled) return@setOnClickListener

            if (!isOrderOwner()) return@setOnClickListener

            if (isEditingAllowed) {
                listener?.onPhoneEditRequested()
            }
        }

        // Opens partner info only when the assigned crew has driver or partner text, or its crew
        // type uses a client agreement. The same test drives this row's visibility and isEnabled.
        partnerClickable.setOnClickListener {
            if (hasAssignedCrewDetails()) {
                listener?.onPartnerInfoClicked()
            }
        }

        // Requires the flight number feature, a listener that is not locked (null passes),
        // ownership, and a created order not converted from prior to current.
        // isOrderEditingEnabled is then read again at tap time.
        flightNumberClickableView.setOnClickListener {
            val orderManager = OrderManager2.getInstance()
            if (!orderManager.isFlightNumberEnabled()) return@setOnClickListener
            if ((listener?.isEditLocked() == true)) return@setOnClickListener
            if (!isOrderOwner()) return@setOnClickListener
            if (!canEditFlightNumber()) return@setOnClickListener

            if (!OrderManager2.getInstance().isOrderEditingEnabled()) return@setOnClickListener

            listener?.onFlightNumberRequested()
        }
    }

    /**
     * When no edit exists yet, createUpdatedOrder is called first and getUpdatedOrder is read
     * again. The edit is passed through withOrderRoute so that a route-less edit still shows the
     * order's addresses. Both branches use the STATUS display type and end with onContentReady on
     * the address view.
     */
    private fun updateAddressView() {
        val orderManager = OrderManager2.getInstance()
        val updated = orderManager.getUpdatedOrder()
        if (updated != null) {
            ordersAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS)
            ordersAddressView.setUpdatedOrder(withOrderRoute(updated))
            ordersAddressView.onContentReady()
        } else {
            orderManager.createUpdatedOrder()
            ordersAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS)
            ordersAddressView.setUpdatedOrder(withOrderRoute(orderManager.getUpdatedOrder()))
            ordersAddressView.onContentReady()
        }
    }

    /** The route row shows the edit's route, or the order's own while the edit leaves the route as it is (the edit starts with the order's id only). */
    private fun withOrderRoute(edit: UpdatedOrder?): UpdatedOrder? {
        if (edit == null || edit.addresses != null) return edit
        // The route is set on a new UpdatedOrder built from the edit, not on the instance the
        // manager returned.
        return UpdatedOrder(edit).also { it.initAddresses(OrderManager2.getInstance().getCreatedOrder()) }
    }

    /**
     * Uses the created order's crewGroupId, not the edit's, so the name reflects the order as it
     * stands. An id unknown to CrewTypeManager shows the fake crew type name. With no created
     * order, the previous text stays.
     */
    private fun updateTariffName() {
        val updated = OrderManager2.getInstance().getCreatedOrder() ?: return
        val crewTypeId = updated.crewGroupId
        val crewType: Translatable? = CrewTypeManager.getInstance().getCrewType(crewTypeId)
        if (crewType != null) {
            tariffNameTextView.text = crewType.name
        } else {
            tariffNameTextView.setText(R.string.fake_crew_type_name)
        }
    }

    /**
     * costFinal starts from OrderManager2.isEstimateFinal. It is replaced by isEstimateIsFinal of the
     * loaded crew type whose id matches the updated order's usedCrewType. With no match, or no
     * crew types loaded, the global value stays.
     */
    private fun updateOrderCost() {
        val orderManager = OrderManager2.getInstance()
        val data = CrewTypeManager.getInstance().getCrewTypes()
        var costFinal = orderManager.isEstimateFinal()

        val updatedOrder = orderManager.getUpdatedOrder()

        if (updatedOrder != null) {
            val usedCrewType: CrewType? = updatedOrder.usedCrewType
            val crewTypes = data?.crewTypes
            if (!crewTypes.isNullOrEmpty()) {
                crewTypes.firstOrNull { usedCrewType != null && usedCrewType.crewTypeId == it.crewTypeId }?.let { crewType ->
                    costFinal = crewType.isEstimateIsFinal
                }
            }
        }

        val updated = orderManager.getCreatedOrder()
        // priceFormat is used only in the non-amount-format branch. A non-final estimate prefixes
        // it with "~", so a totalSum of 350.0 renders with a leading tilde before the formatted
        // number.
        val priceFormat = if (costFinal) {
            PaymentManager.getInstance().getPriceFormat()
        } else {
            "~" + PaymentManager.getInstance().getPriceFormat()
        }

        // The cost shows only when the manager allows costs and the selected crew type wants
        // estimates; no selected type counts as wanting them. Otherwise the text is cleared and
        // the view becomes INVISIBLE, so the row keeps its space.
        if (OrderManager2.getInstance().isCostVisible() && shouldShowEstimate()) {

            // With no created order the text and visibility are left as the last call left them.
            if (OrderManager2.getInstance().useAmountFormat()) {
                if (updated != null) {
                    // The amount is the created order's totalSum, while finality was taken above
                    // from the edit's usedCrewType, so the two can come from different orders.
                    if (costFinal)
                        orderCostTextView.text =
                            PaymentManager.getInstance().formatAmount(updated.totalSum) else orderCostTextView.text =
                        "~" + PaymentManager.getInstance().formatAmount(updated.totalSum)
                    orderCostTextView.visibility = View.VISIBLE
                }

            } else {
                if (updated != null) {
                    // Formats with the app's locale from LocaleManager so separators follow it.
                    // totalSum is boxed as a Double for the format argument.
                    orderCostTextView.text = String.format(
                        LocaleManager
                            .getInstance().getLocale(), priceFormat, java.lang.Double.valueOf(
                            updated.totalSum))
                    orderCostTextView.visibility = View.VISIBLE
                }
            }

        } else { orderCostTextView.text = null
            orderCostTextView.visibility = View.INVISIBLE
        }
    }

    /**
     * Returns true when no crew type is selected, either because there is no edit or because the
     * id is unknown. The cost row and every payment value use this through formatCost and the
     * set*Payment helpers.
     */
    private fun shouldShowEstimate(): Boolean {
        val crewType = selectedCrewType ?: return true
        return crewType.needToShowEstimate()
    }

    /**
     * Takes finality from the edit's selected crew type and falls back to the manager's global
     * flag. Unlike updateOrderCost it ignores usedCrewType. formatCost uses it to choose the "~"
     * prefix.
     */
    private fun isEstimateFinal(): Boolean {
        val crewType = selectedCrewType
        return crewType?.isEstimateIsFinal ?: (OrderManager2.getInstance().isEstimateFinal())
    }

    /**
     * With exactly one non-empty address, editing depends on the source-address flag. With zero,
     * two or more addresses, or no created order, editing is allowed.
     */
    private fun canEditSingleAddress(): Boolean {
        val addresses = trimmedAddresses
        if (addresses != null && addresses.size == 1) {
            return OrderManager2.getInstance().isSourceAddressEditEnabled()
        }
        return true
    }

    /**
     * Decides the track row's isEnabled when no crew type is selected. It needs ownership, a
     * present and unlocked listener, and either track editing enabled or editEnabled.
     */
    private fun canEditTrackWithoutType(): Boolean {
        if (!isOrderOwner()) return false
        val locked = listener ?: return false
        if (locked.isEditLocked()) return false

        return (OrderManager2.getInstance().isTrackEditEnabled() || editEnabled)
    }

    /**
     * False with no created order, and false once a prior order has been converted to a current
     * one.
     */
    private fun canEditFlightNumber(): Boolean {
        val updated = OrderManager2.getInstance().getCreatedOrder() ?: return false
        return !updated.isPriorOrderConvertedToCurrent
    }

    /**
     * A positive crewGroupId must resolve to a loaded type, otherwise the result is false. Zero or
     * negative ids fall back to FakeCrewType, whose requirement list decides. This reads the
     * created order, whereas updateRequirementsViews reads the edit.
     */
    private fun hasRequirementsToShow(): Boolean {
        val updated = OrderManager2.getInstance().getCreatedOrder() ?: return false
        val crewTypeId = updated.crewGroupId
        val crewType: CrewType = if (crewTypeId > 0) {
            CrewTypeManager.getInstance().getCrewType(crewTypeId) ?: return false
        } else {
            FakeCrewType()
        }
        val requirements =
            RequirementsManager.getInstance().getRequirementsCopy(crewType)
        return requirements != null && requirements.isNotEmpty()
    }

    /**
     * Ownership and a non-auction order are hard requirements. If any usual condition fails
     * (listener missing or locked, address editing disabled, single address not editable),
     * editEnabled can still allow editing, but only with an unlocked listener. Example: address
     * editing disabled, editEnabled true and an unlocked listener give true.
     */
    private fun canEditTrack(): Boolean {
        if (!isOrderOwner()) return false
        if (isAuctionOrder()) return false

        val currentListener = listener
        if (currentListener == null || currentListener.isEditLocked()
            || !OrderManager2.getInstance().isAddressEditEnabled() || !canEditSingleAddress()
        ) {
            if (!editEnabled) return false
            if (currentListener == null || currentListener.isEditLocked()) return false
        }

        return true
    }

    /**
     * Picks one of four displays from the created order. They are the prior-order text, the
     * combined timer during host-driven auto search, the rotating pager during other auto search,
     * or a state message. With no created order nothing is touched.
     */
    private fun updateStatusMessage() {
        val updated = OrderManager2.getInstance().getCreatedOrder() ?: return

        // Prior orders stop the message cycle and both timer views, then show the accepted text
        // with the order time formatted by DateUtils.
        if (updated.isPrior) {
            stopAutoSearchMessages()
            messagesPager.visibility = View.GONE
            combinedMessageTimerView.visibility = View.GONE

            val preOrderAcceptedString = context.getString(
                R.string.pre_order_accepted_message,
                DateUtils.formatOrderTime(updated, true)
            )
            statusMessage.text = preOrderAcceptedString
            hideCombinedTimer()
        }
        else {
            // The combined timer takes over only when the host reports auto search as active and
            // the order is in auto-search state. The pager is stopped first, so the two never show
            // together.
            if (listener?.isAutoSearchActive() == true && updated.isAutoSearchState) {
                stopAutoSearchMessages()
                messagesPager.visibility = View.GONE
                showCombinedTimer()
            } else if (updated.isAutoSearchState) {
                startAutoSearchMessages()
                combinedMessageTimerView.visibility = View.GONE
            } else {
                stopAutoSearchMessages()
                hideCombinedTimer()
                messagesPager.visibility = View.GONE
                combinedMessageTimerView.visibility = View.GONE

                // At crew_at_place on a non-auction order, a CrewWaitingStatusPresenter takes over
                // both status texts. It is created once and left running on later calls, so this
                // branch does not rewrite the text on each refresh. The status gets micro_margin
                // top padding while the sub status is visible.
                if (isCrewAtPlaceState()) {
                    if (statusAnimator == null && !updated.state.isNullOrEmpty()) {
                        statusAnimator = CrewWaitingStatusPresenter().apply {
                            startUpdating(statusMessage, subStatusMessage)
                        }

                        subStatusMessage.visibility = View.VISIBLE
                        statusMessage.setPaddingRelative(
                            statusMessage.paddingStart,
                            resources.getDimension(R.dimen.micro_margin).toInt(),
                            statusMessage.paddingEnd, statusMessage.paddingBottom
                        )
                    }
                } else {
                    // Leaving crew_at_place stops and drops the presenter and removes the extra
                    // top padding. It writes the state message built by crewInfoView with a
                    // two-slot "%s %s" pattern, then clears and hides the sub status.
                    statusAnimator?.stopUpdating()
                    statusAnimator = null
                    statusMessage.setPaddingRelative(
                        statusMessage.paddingStart, 0,
                        statusMessage.paddingEnd, statusMessage.paddingBottom
                    )
                    statusMessage.text = crewInfoView.getStatusMessage(updated.state, updated, "%s %s")
                    subStatusMessage.text = null
                    subStatusMessage.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Reports can-scroll-down true and can-scroll-up false to the host. The listener must be set,
     * or the !! throws a NullPointerException.
     */
    fun resetScrollState() {
        listener!!.onScrollStateChanged(true, false)
    }

    /**
     * The next onContentReady can switch editEnabled off again if the created order's state is one
     * that sets it false.
     */
    fun enableEditing() {
        editEnabled = true
    }

    /** Another editor is in front: the details are taken off the panel. */
    fun hideDetails() {
        visibility = View.GONE
    }

    /** The next time the details are shown they start from the top. */
    fun scrollToTop() {
        scrollView.scrollTo(0, 0)
    }

    /**
     * Full refresh in a fixed order. updateClickableStates reads editEnabled before
     * updateRequirementsAndTrackEditing may change it from the order state, so a state change
     * reaches isEnabled on the following refresh. updateRequirementsAndTrackEditing runs after
     * updateRequirementsViews and can override that section's visibility. Its per-state icon
     * updates also override icons set by the comment and phone updates.
     */
    override fun onContentReady() {
        ordersAddressView.onContentReady()
        updateCrewInfo()
        updatePartnerVisibility()
        updateStatusMessage()
        updateClickableStates()
        updateAddressView()
        updateTariffName()
        updateOrderCost()
        updatePaymentSection()
        updateRequirementsViews()
        updatePreOrderViews()
        updateCommentViews()
        updatePhoneViews()
        updateRequirementsAndTrackEditing()
        updateFlightNumberViews()
    }

    /**
     * Lets the host redraw only the status area without the full onContentReady pass.
     */
    fun refreshStatusMessage() {
        updateStatusMessage()
    }

    /**
     * Stops everything that runs on its own: the crew info load, the waiting-status presenter, the
     * auto-search interval and the combined timer. A later updateStatusMessage can start any of
     * them again.
     */
    fun release() {
        crewInfoView.unsubscribeLoad()

        statusAnimator?.stopUpdating()
        statusAnimator = null

        stopAutoSearchMessages()

        hideCombinedTimer()
    }

    /**
     * Padding is applied only if this view is visible when the cycle starts. The interval fires at
     * once and then every 10 s. Each tick is observed on the main thread before flatMap reads
     * autoSearchMessage, so autoSearchIndex is touched only there. onBackpressureLatest drops
     * stale ticks. Messages show only while auto-search messages are enabled. An error is logged
     * and ends the stream; timerDisposable stays set until stopAutoSearchMessages.
     */
    private fun startAutoSearchMessages() {
        if (this@OrderDetailView.visibility == VISIBLE) {
            messagesPager.applyMicroPadding()
        }
        if (timerDisposable == null) {
            val errorLogger = ErrorLogger.getInstance()
            timerDisposable = Flowable.interval(0L, 10L, TimeUnit.SECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { autoSearchMessageFlowable }
                .subscribe(
                    { message: String ->
                        if (OrderManager2.getInstance()
                                .isAutoSearchMessagesEnabled()
                        ) {
                            messagesPager.visibility = View.VISIBLE
                            messagesPager.setNextMessage(message)
                        }
                    },
                    errorLogger::log
                )
        }
    }

    /**
     * Resetting the index means the next cycle begins from the first message type. When nothing
     * runs, a call only resets the index, stops the pager cycle and hides the pager.
     */
    private fun stopAutoSearchMessages() {
        autoSearchIndex = 0L
        timerDisposable?.let {
            it.dispose()
            timerDisposable = null
        }
        messagesPager.stopCycle()
        messagesPager.visibility = View.GONE
    }

    /**
     * No created order counts as ownership, so every ownership check passes before the order
     * exists.
     */
    private fun isOrderOwner(): Boolean {
        val orderManager = OrderManager2.getInstance()
        val updated = orderManager.getCreatedOrder()
        return updated == null || updated.isOrderOwner
    }

    /**
     * No created order means not an auction.
     */
    private fun isAuctionOrder(): Boolean {
        val orderManager = OrderManager2.getInstance()
        val updated = orderManager.getCreatedOrder()
        return updated?.isAuction ?: false
    }

    /**
     * True only for a non-auction created order whose state is exactly "crew_at_place". A null
     * state or no order gives false.
     */
    private fun isCrewAtPlaceState(): Boolean {
        val orderManager = OrderManager2.getInstance()
        val updated = orderManager.getCreatedOrder() ?: return false
        return !(updated.state == null ||
                updated.isAuction ||
                updated.state != "crew_at_place")
    }

    private fun isPriorOrder(): Boolean {
        val orderManager = OrderManager2.getInstance()
        val updated = orderManager.getCreatedOrder()
        return updated?.isPrior ?: false
    }

    /**
     * The timer starts only when it is not already running, so repeated refreshes do not restart
     * the countdown.
     */
    private fun showCombinedTimer() {
        combinedMessageTimerView.visibility = View.VISIBLE
        if (!combinedMessageTimerView.isTimerRunning()) {
            combinedMessageTimerView.startTimer()
        }
    }

    /**
     * Stops the timer before hiding it, so no countdown keeps running behind a GONE view.
     */
    private fun hideCombinedTimer() {
        combinedMessageTimerView.stopTimer()
        combinedMessageTimerView.visibility = View.GONE
    }

    /**
     * isEnabled only partly mirrors the tap-time guards, which still run. The track row needs one
     * of the four editable type flags plus canEditTrack when a type is selected, and
     * canEditTrackWithoutType otherwise. Tariff, requirements, comment and phone need editing
     * enabled and editEnabled at this moment. Tariff also needs its edit flag, and requirements
     * also need something to show.
     */
    private fun updateClickableStates() {
        val selectedCrewType = selectedCrewType
        if (selectedCrewType != null) {
            trackClickable.isEnabled =
                (selectedCrewType.isNormalOrBusType || selectedCrewType.isDeliveryType || selectedCrewType.isSuperGroup || selectedCrewType.isHidden) &&
                        canEditTrack()
        } else {
            trackClickable.isEnabled = canEditTrackWithoutType()
        }

        tariffClickable.isEnabled = OrderManager2.getInstance().isOrderEditingEnabled() && OrderManager2.getInstance().isCrewTypeEditEnabled() && this.editEnabled
        requirementsClickable.isEnabled = hasRequirementsToShow() && (OrderManager2.getInstance().isOrderEditingEnabled() && this.editEnabled)
        commentClickable.isEnabled = (OrderManager2.getInstance().isOrderEditingEnabled() && this.editEnabled)
        phoneClickable.isEnabled = (OrderManager2.getInstance().isOrderEditingEnabled() && this.editEnabled)
        partnerClickable.isEnabled = hasAssignedCrewDetails()
    }

    /**
     * Builds invoice figures from PaymentManager options, with bonus, cash and cashless floored at
     * 0. When the client uses a bank card, cardSum is raised to at least cashSum, so card 100 and
     * cash 250 give 250. The pay system is taken from the created order's flags in the order
     * GOOGLE_PAY, QR (from options), SBER_PAY, CARD. Failing that, it comes from the options'
     * preferences, and it stays null if none apply.
     */
    private val invoiceParams: OrderStatisticsView.InvoiceParams
        get() {
            val options = PaymentManager.getInstance().options
            val bonusSum = options.calculatedBonusSum.coerceAtLeast(0.0)
            val cashSum = options.cashSum.coerceAtLeast(0.0)
            val cashlessSum = options.cashlessSum.coerceAtLeast(0.0)
            val cardSum = if (options.isClientUseBankCard) options.cardSum.coerceAtLeast(
                options.cashSum
            ) else options.cardSum
            val cardCommission = options.cardCommission
            var clientName: String? = null
            var paySystem: OrdersHistoryItem.PaySystem? = null
            val updated = OrderManager2.getInstance().getCreatedOrder()
            if (updated != null) {
                clientName = updated.clientName

                paySystem =
                    if (updated.isGooglePayUsed) OrdersHistoryItem.PaySystem.GOOGLE_PAY else if (options.isQrPaymentSystem()
                    ) OrdersHistoryItem.PaySystem.QR else if (updated.isSberPayUsed
                    ) OrdersHistoryItem.PaySystem.SBER_PAY else if (updated.isCardPayUsed) OrdersHistoryItem.PaySystem.CARD else null
            }
            if (paySystem == null) {
                paySystem =
                    if (options.useGooglePay()) OrdersHistoryItem.PaySystem.GOOGLE_PAY
                    else if (options.useSberPay()) OrdersHistoryItem.PaySystem.SBER_PAY
                    else if (options.useQR()) OrdersHistoryItem.PaySystem.QR
                    else if (options.useCard()) OrdersHistoryItem.PaySystem.CARD else null
            }
            return OrderStatisticsView.InvoiceParams(
                bonusSum, cashSum, cashlessSum, cardSum, cardCommission,
                clientName, paySystem
            )
        }

    /**
     * Returns an empty string when cardSum is not positive. GOOGLE_PAY and APPLE_PAY map to fixed
     * literal names and QR to a resource. Every other value, including null, gets the generic card
     * label with colons stripped.
     */
    private fun getPaySystemLabel(params: OrderStatisticsView.InvoiceParams): String {
        return if (params.cardSum > 0.0) {
            when (params.paySystem) {
                OrdersHistoryItem.PaySystem.GOOGLE_PAY -> "Google Pay"
                OrdersHistoryItem.PaySystem.APPLE_PAY -> "Apple Pay"
                OrdersHistoryItem.PaySystem.QR -> context.getString(R.string.select_payment_options_qr)
                else -> resources.getString(R.string.order_statistics_card).replace(":", "")
            }
        } else {
            ""
        }
    }

    /**
     * Finds the client whose id matches the created order's clientId. A clientId of 0, no created
     * order, an empty client list or no match give null. Null makes the payment code use the plain
     * rows instead of the client-account rows.
     */
    private val orderClientInfo: ClientInfo?
        get() {
            val updatedOrder = OrderManager2.getInstance().getCreatedOrder() ?: return null

            val clientId = updatedOrder.clientId
            if (clientId == 0) return null

            val clients = ClientManager.getInstance().getClients()
            if (clients == null || clients.isEmpty()) return null

            for (clientInfo in clients) {
                if (clientInfo.id == clientId) {
                    return clientInfo
                }
            }
            return null
        }

    /**
     * With card payment disabled, every payment title, line and value view is GONE and
     * updatePaymentViews is skipped. Otherwise rows two and three start INVISIBLE, and the bonus
     * or non-bonus branch sets their final visibility.
     */
    private fun updatePaymentSection() {
        if (PaymentManager.getInstance().isCardPaymentEnabled) {
            paymentTitleTextView.visibility = View.VISIBLE
            paymentFirstLineTextView.visibility = View.VISIBLE
            paymentSecondLineTextView.visibility = View.INVISIBLE
            paymentThirdLineTextView.visibility = View.INVISIBLE
            paymentFirstValueTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.INVISIBLE
            paymentThirdValueTextView.visibility = View.INVISIBLE
            updatePaymentViews()
        } else {
            paymentTitleTextView.visibility = View.GONE
            paymentFirstLineTextView.visibility = View.GONE
            paymentSecondLineTextView.visibility = View.GONE
            paymentThirdLineTextView.visibility = View.GONE
            paymentFirstValueTextView.visibility = View.GONE
            paymentSecondValueTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
        }
    }

    private fun updatePaymentViews() {
        val paymentManager = PaymentManager.getInstance()
        val options = paymentManager.options
        if (options != null) {
            // All value cells are cleared first, so amounts from a previous layout do not remain
            // in cells that the chosen branch leaves unfilled. Nothing is cleared when options is
            // null.
            paymentFirstValueTextView.text = null
            paymentSecondValueTextView.text = null
            paymentThirdValueTextView.text = null
            paymentComboValueTextView.text = null
            paymentCombo2ValueTextView.text = null

            val params = invoiceParams

            // A positive bonus puts bonuses on row one and moves the card or cash lines down one
            // row compared with the non-bonus layout.
            if (params.bonusSum > 0.0) {

                setPaymentOptionsWithBonus(params)
            } else {

                setPaymentOptionsWithoutBonus(params)
            }
        }
    }

    /**
     * Row one always holds bonuses, and one of four cases follows: card (rows two and three, plus
     * commission), cash with cashless, cashless only, or cash only/nothing. Example: bonus 50,
     * card 300, commission 0, GOOGLE_PAY and a client found. Row one shows bonuses with 50, row
     * two the pay system label with 300, row three is hidden and the combo cell is visible.
     */
    private fun setPaymentOptionsWithBonus(params: OrderStatisticsView.InvoiceParams) {
        val paymentManager = PaymentManager.getInstance()
        paymentManager.priceFormat

        // Bonuses are formatted with priceFormat in the default locale rather than formatCost, so
        // they get no "~" prefix. setPrimaryPaymentLine still blanks the value when estimates are
        // hidden.
        val bonusesAmount =
            String.format(paymentManager.priceFormat, params.bonusSum)
        setPrimaryPaymentLine(
            R.string.order_statistics_bonuses,
            bonusesAmount
        )
        paymentFirstLineTextView.visibility = View.VISIBLE
        paymentFirstValueTextView.visibility = View.VISIBLE

        if (params.cardSum > 0.0) {
            // Row two's text is written only when a client is found. The visibility steps below do
            // not depend on that.
            val clientInfo = orderClientInfo

            if (clientInfo != null) {
                // In amount format, non-standard systems put the client type on row two, the
                // method on row three and the cost in combo2. Standard systems put the label and
                // cost on row two.
                if (OrderManager2.getInstance().useAmountFormat()) {

                    if (isNonStandardPaySystem(params)) {
                        showClientSecondPaymentLine(
                            getPaySystemLabel(params),
                            formatCost(params.cardSum),
                            clientInfo
                        )
                    } else {
                        setSecondaryPaymentText(getPaySystemLabel(params), formatCost(params.cardSum))
                    }
                } else {

                    // The plain format picks the method text by option. useSberPay gives a fixed
                    // label on row two and hides row three. useSbpPay gives a title filled with
                    // the used card number. An SBP payment system uses the family or own card on
                    // client rows. Anything else uses the generic pay system label.
                    if (isNonStandardPaySystem(params)) {
                        val options = paymentManager.options
                        if (options != null && options.useSberPay()) {

                            setSecondaryPaymentText("SberPay", formatCost(params.cardSum))
                            paymentThirdLineTextView.visibility = View.GONE
                            paymentThirdValueTextView.visibility = View.GONE
                        } else {
                            val options2 = paymentManager.options
                            if (options2 != null && options2.useSbpPay()) {

                                // The title is filled with the used card number, or an empty
                                // string when no card is used. trim then drops any surrounding
                                // whitespace, for example the space left around an empty number.
                                val sbpFormat = String.format(
                                    context.getString(R.string.sbp_payment_option_title),
                                    paymentManager.options.usedBankCard?.number ?: ""
                                )
                                setSecondaryPaymentText(
                                    sbpFormat.trim(),
                                    formatCost(params.cardSum)
                                )
                                paymentThirdLineTextView.visibility = View.GONE
                            } else {
                                // Family accounts for simple users take the family card tied to
                                // the payment gate owner and the client id. All other clients take
                                // the used bank card. A missing card leaves the number empty.
                                if (paymentManager.options.isSbpPaymentSystem) {
                                    val orderClientSbpFormat = String.format(
                                        context.getString(R.string.sbp_payment_option_title),
                                        (if (clientInfo.isFamilyAccountForSimpleUser)
                                            paymentManager.options
                                                .getUsedFamilyBankCard(clientInfo.paymentGateOwnerId, clientInfo.id)
                                        else paymentManager.options.usedBankCard)?.number ?: ""
                                    )
                                    showClientSecondPaymentLine(
                                        orderClientSbpFormat.trim(),
                                        formatCost(params.cardSum),
                                        clientInfo
                                    )
                                } else {
                                    showClientSecondPaymentLine(
                                        getPaySystemLabel(params),
                                        formatCost(params.cardSum),
                                        clientInfo
                                    )
                                }
                            }
                        }
                    } else {
                        setSecondaryPaymentText(getPaySystemLabel(params), formatCost(params.cardSum))
                    }
                }
            }
            // Row two is shown in every card case, whatever text was written above.
            paymentSecondLineTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.VISIBLE

            // A positive commission goes on row three, but row three becomes visible only when
            // useSberPay is off. Both format modes call formatCost, which chooses the amount or
            // price format itself.
            if (params.cardCommission > 0.0) {
                val cardCommissionAmount = if (OrderManager2.getInstance().useAmountFormat()) {
                    formatCost(params.cardCommission)
                } else {
                    formatCost(params.cardCommission)
                }
                setTertiaryPaymentLine(
                    R.string.order_statistics_card_commission,
                    cardCommissionAmount
                )
                val options = paymentManager.options
                if (options != null && !options.useSberPay()) {
                    paymentThirdLineTextView.visibility = View.VISIBLE
                    paymentThirdValueTextView.visibility = View.VISIBLE
                }
            } else {
                paymentThirdLineTextView.visibility = View.GONE
                paymentThirdValueTextView.visibility = View.GONE
            }

            // Non-standard systems keep row three's line visible, unless useSberPay is on, for the
            // method name and use combo2 for the cost. Standard systems hide row three, including
            // any commission set just above, and use the single combo cell.
            if (isNonStandardPaySystem(params)) {

                paymentComboValueTextView.visibility = View.GONE
                paymentCombo2ValueTextView.visibility = View.VISIBLE
                val options = paymentManager.options
                if (options != null && !options.useSberPay()) {
                    paymentThirdLineTextView.visibility = View.VISIBLE
                }

            } else {
                paymentThirdLineTextView.visibility = View.GONE
                paymentThirdValueTextView.visibility = View.GONE
                paymentComboValueTextView.visibility = View.VISIBLE
            }
        } else if (params.cashSum > 0.0 && params.cashlessSum > 0.0) {

            // Cash and cashless both positive: cash goes on row two, and cashless on row three,
            // labelled with the client name or the generic cashless label.
            val cashAmount = if (OrderManager2.getInstance().useAmountFormat()) {
                formatCost(params.cashSum)
            } else {
                formatCost(params.cashSum)
            }
            setSecondaryPaymentLine(
                R.string.order_statistics_cash,
                cashAmount
            )
            paymentSecondLineTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.VISIBLE

            setTertiaryPaymentText(getCashlessLabel(params.clientName), formatCost(params.cashlessSum))
            paymentThirdLineTextView.visibility = View.VISIBLE
            paymentThirdValueTextView.visibility = View.VISIBLE
            paymentComboValueTextView.visibility = View.VISIBLE
        } else if (params.cashlessSum > 0.0) {

            // Cashless only. With a client, row two gets the client type and row three the client
            // name, with the cost in combo2. Without a client, row two shows the cashless label
            // and amount.
            val clientInfo = orderClientInfo
            if (clientInfo != null) {
                val cashlessAmount = formatCost(params.cashlessSum)
                showClientPaymentFallbackLine(
                    params.clientName ?: "",
                    cashlessAmount,
                    clientInfo
                )
            } else {
                setSecondaryPaymentText(getCashlessLabel(params.clientName), formatCost(params.cashlessSum))
            }

            if (clientInfo != null) {
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
                paymentFirstValueTextView.visibility = View.VISIBLE
                paymentComboValueTextView.visibility = View.GONE
                paymentThirdLineTextView.visibility = View.VISIBLE
                paymentCombo2ValueTextView.visibility = View.VISIBLE
            } else {
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
                paymentComboValueTextView.visibility = View.GONE
            }

            // Row two's top padding goes back to 0, undoing the small_margin that the non-bonus QR
            // or SBER_PAY case may have set on an earlier pass.
            paymentSecondLineTextView.setPadding(paymentSecondLineTextView.paddingLeft, 0, paymentSecondLineTextView.paddingRight, paymentSecondLineTextView.paddingBottom)
        } else {

            // Neither card nor cashless: row two shows cash when it is positive; otherwise rows
            // two and three are hidden and only bonuses remain.
            if (params.cashSum > 0.0) {
                val cashAmount = formatCost(params.cashSum)
                setSecondaryPaymentLine(R.string.order_statistics_cash, cashAmount)
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
                paymentThirdLineTextView.visibility = View.GONE
                paymentThirdValueTextView.visibility = View.GONE
            } else {
                paymentSecondLineTextView.visibility = View.GONE
                paymentSecondValueTextView.visibility = View.GONE
                paymentThirdLineTextView.visibility = View.GONE
                paymentThirdValueTextView.visibility = View.GONE
            }
            paymentComboValueTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Covers the same cases as the bonus variant, one row higher. Card rows start on row one, and
     * client titles go there through showClientFirstPaymentLine. The final branch always runs when
     * earlier ones fail, because showCashLine is true, so a zero order still shows a cash row.
     */
    private fun setPaymentOptionsWithoutBonus(params: OrderStatisticsView.InvoiceParams) {
        val paymentManager = PaymentManager.getInstance()
        if (params.cardSum > 0.0) {

            val clientInfo = orderClientInfo
            if (clientInfo != null) {
                if (OrderManager2.getInstance().useAmountFormat()) {

                    if (isNonStandardPaySystem(params)) {
                        showClientFirstPaymentLine(
                            getPaySystemLabel(params),
                            formatCost(params.cardSum),
                            clientInfo
                        )
                    } else {
                        setSecondaryPaymentText(getPaySystemLabel(params), formatCost(params.cardSum))
                    }
                } else {

                    // Under useSberPay or useSbpPay, row one's label and value are cleared and the
                    // method with its cost goes on row two. The other cases write client rows
                    // through showClientFirstPaymentLine.
                    if (isNonStandardPaySystem(params)) {
                        val options = paymentManager.options
                        if (options != null && options.useSberPay()) {

                            paymentFirstLineTextView.text = null
                            paymentFirstValueTextView.text = null
                            setSecondaryPaymentText("SberPay", formatCost(params.cardSum))
                        } else {
                            val options2 = paymentManager.options
                            if (options2 != null && options2.useSbpPay()) {

                                paymentFirstLineTextView.text = null
                                paymentFirstValueTextView.text = null
                                val sbpSecondFormat = String.format(
                                    context.getString(R.string.sbp_payment_option_title),
                                    paymentManager.options.usedBankCard?.number ?: ""
                                )
                                setSecondaryPaymentText(
                                    sbpSecondFormat.trim(),
                                    formatCost(params.cardSum)
                                )
                            } else {
                                if (paymentManager.options.isSbpPaymentSystem) {
                                    val orderClientSbpThirdFormat = String.format(
                                        context.getString(R.string.sbp_payment_option_title),
                                        (if (clientInfo.isFamilyAccountForSimpleUser)
                                            paymentManager.options
                                                .getUsedFamilyBankCard(clientInfo.paymentGateOwnerId, clientInfo.id)
                                        else paymentManager.options.usedBankCard)?.number ?: ""
                                    )
                                    showClientFirstPaymentLine(
                                        orderClientSbpThirdFormat.trim(),
                                        formatCost(params.cardSum),
                                        clientInfo
                                    )
                                } else {
                                    showClientFirstPaymentLine(
                                        getPaySystemLabel(params),
                                        formatCost(params.cardSum),
                                        clientInfo
                                    )
                                }
                            }
                        }
                    } else {
                        setSecondaryPaymentText(getPaySystemLabel(params), formatCost(params.cardSum))
                    }
                }
            }

            // Row one shows only when useSberPay is off. For client rows it carries the client
            // type title.
            val options = paymentManager.options
            if (options != null && !options.useSberPay()) {
                paymentFirstLineTextView.visibility = View.VISIBLE
                paymentFirstValueTextView.visibility = View.VISIBLE
            } else {
                paymentFirstLineTextView.visibility = View.GONE
                paymentFirstValueTextView.visibility = View.GONE
            }

            // A commission goes on row two. Without one, non-standard systems still show row two
            // for the method name and hide row one's value, because the cost sits in the combo
            // cell. Standard systems hide row two.
            if (params.cardCommission > 0.0) {
                val commissionAmount = if (OrderManager2.getInstance().useAmountFormat()) {
                    formatCost(params.cardCommission)
                } else {
                    formatCost(params.cardCommission)
                }
                setSecondaryPaymentLine(
                    R.string.order_statistics_card_commission,
                    commissionAmount
                )
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
            } else if (isNonStandardPaySystem(params)) {
                paymentFirstValueTextView.visibility = View.GONE
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
            } else {
                paymentSecondLineTextView.visibility = View.GONE
                paymentSecondValueTextView.visibility = View.GONE
            }

            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            paymentComboValueTextView.visibility = View.VISIBLE

            // QR and SBER_PAY override the steps above. Row one is hidden, row two is shown with
            // small_margin top padding on both label and value, and both combo cells are cleared,
            // so the amount appears only as row two's value. Other systems reset that padding to
            // 0.
            if (params.paySystem == OrdersHistoryItem.PaySystem.QR || params.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY) {

                paymentFirstLineTextView.visibility = View.GONE
                paymentFirstValueTextView.visibility = View.GONE
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
                paymentComboValueTextView.text = null
                paymentCombo2ValueTextView.text = null
                val paddingTop = context.resources.getDimension(R.dimen.small_margin).toInt()
                paymentSecondLineTextView.setPadding(
                    paymentSecondLineTextView.paddingLeft, paddingTop,
                    paymentSecondLineTextView.paddingRight,
                    paymentSecondLineTextView.paddingBottom
                )
                paymentSecondValueTextView.setPadding(
                    paymentSecondValueTextView.paddingLeft,
                    paddingTop,
                    paymentSecondValueTextView.paddingRight,
                    paymentSecondValueTextView.paddingBottom
                )
            } else {

                paymentSecondLineTextView.setPadding(paymentSecondLineTextView.paddingLeft, 0, paymentSecondLineTextView.paddingRight, paymentSecondLineTextView.paddingBottom)
                paymentSecondValueTextView.setPadding(paymentSecondValueTextView.paddingLeft, 0, paymentSecondValueTextView.paddingRight, paymentSecondValueTextView.paddingBottom)
            }
        } else if (params.cashSum > 0.0 && params.cashlessSum > 0.0) {

            // Cash and cashless: cash on row one, cashless on row two. Both format branches make
            // the same calls, and formatCost chooses the format itself.
            if (OrderManager2.getInstance().useAmountFormat()) {
                setPrimaryPaymentLine(
                    R.string.order_statistics_cash,
                    formatCost(params.cashSum)
                )
            } else {
                setPrimaryPaymentLine(R.string.order_statistics_cash, formatCost(params.cashSum))
            }
            paymentFirstLineTextView.visibility = View.VISIBLE
            paymentFirstValueTextView.visibility = View.VISIBLE
            if (OrderManager2.getInstance().useAmountFormat()) {
                setSecondaryPaymentText(getCashlessLabel(params.clientName), formatCost(params.cashlessSum))
            } else {
                setSecondaryPaymentText(getCashlessLabel(params.clientName), formatCost(params.cashlessSum))
            }
            paymentSecondLineTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.VISIBLE
            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            paymentComboValueTextView.visibility = View.VISIBLE
        } else if (params.cashlessSum > 0.0) {

            // Cashless only. With a client, row one gets the client type and row two the client
            // name. The cost goes in the combo cell, and row two's own value is hidden. Without a
            // client, the cashless label and amount are written to row two.
            val clientInfo = orderClientInfo
            if (clientInfo != null) {
                val cashlessAmount = if (OrderManager2.getInstance().useAmountFormat()) {
                    formatCost(params.cashlessSum)
                } else {
                    formatCost(params.cashlessSum)
                }
                showClientFirstPaymentLine(
                    params.clientName ?: "",
                    cashlessAmount,
                    clientInfo
                )
            } else {
                if (OrderManager2.getInstance().useAmountFormat()) {
                    setSecondaryPaymentText(getCashlessLabel(params.clientName), formatCost(params.cashlessSum))
                } else {
                    setSecondaryPaymentText(getCashlessLabel(params.clientName), formatCost(params.cashlessSum))
                }
            }

            paymentFirstLineTextView.visibility = View.VISIBLE
            paymentFirstValueTextView.visibility = View.VISIBLE

            if (clientInfo != null) {
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.GONE
                paymentFirstValueTextView.visibility = View.GONE
                paymentComboValueTextView.visibility = View.VISIBLE
            } else {
                paymentSecondLineTextView.visibility = View.GONE
                paymentSecondValueTextView.visibility = View.GONE
                paymentComboValueTextView.visibility = View.GONE
            }
            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            paymentSecondLineTextView.setPadding(paymentSecondLineTextView.paddingLeft, 0, paymentSecondLineTextView.paddingRight, paymentSecondLineTextView.paddingBottom)
        } else if (params.cashSum > 0.0 || showCashLine) {

            // Reached for cash only and, through showCashLine, for no amount at all. Cash is
            // written to row one, and formatCost renders a zero sum like any other.
            if (OrderManager2.getInstance().useAmountFormat()) {
                setPrimaryPaymentLine(
                    R.string.order_statistics_cash,
                    formatCost(params.cashSum)
                )
            } else {
                setPrimaryPaymentLine(R.string.order_statistics_cash, formatCost(params.cashSum))
            }
            paymentFirstLineTextView.visibility = View.VISIBLE
            paymentFirstValueTextView.visibility = View.VISIBLE
            paymentSecondLineTextView.visibility = View.GONE
            paymentSecondValueTextView.visibility = View.GONE
            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            paymentComboValueTextView.visibility = View.VISIBLE
        }
    }

    /**
     * True for a positive card sum whose pay system is none of the five listed, for example CARD
     * or null. Such systems get the client-type title row and a separate method row.
     */
    private fun isNonStandardPaySystem(params: OrderStatisticsView.InvoiceParams): Boolean {
        return params.cardSum > 0.0 &&
                params.paySystem != OrdersHistoryItem.PaySystem.GOOGLE_PAY &&
                params.paySystem != OrdersHistoryItem.PaySystem.APPLE_PAY &&
                params.paySystem != OrdersHistoryItem.PaySystem.QR &&
                params.paySystem != OrdersHistoryItem.PaySystem.SBER_PAY &&
                params.paySystem != OrdersHistoryItem.PaySystem.SBP_PAY
    }

    /**
     * Prefers the client name. A null or empty name falls back to the cashless resource with
     * colons removed, so a label like "Cashless:" becomes "Cashless".
     */
    private fun getCashlessLabel(clientName: String?): String {
        if (!clientName.isNullOrEmpty()) {
            return clientName
        }
        return resources.getString(R.string.order_statistics_cashless).replace(":", "")
    }

    /**
     * The client title is chosen by type: entity first, then family (a simple user, or a super
     * user with employees), else individual. The method name goes on row two. The cost goes in the
     * combo cell only when costs are visible.
     */
    private fun showClientFirstPaymentLine(
        methodName: String,
        cost: String,
        client: ClientInfo
    ) {
        if (client.isEntityClientType) {
            paymentFirstLineTextView.setText(R.string.activity_balance_item_client_type_entity)
        } else if (client.isFamilyAccountForSimpleUser ||
            (client.isFamilyAccountForSuperUser && client.hasEmployees())
        ) {
            paymentFirstLineTextView.setText(R.string.nav_item_favorites_family_msg)
        } else {
            paymentFirstLineTextView.setText(R.string.activity_balance_item_client_type_individual)
        }
        paymentSecondLineTextView.text = methodName
        paymentComboValueTextView.text = if (OrderManager2.getInstance().isCostVisible()) cost else null
    }

    /**
     * Works like showClientFirstPaymentLine one row lower: the title on row two, the method on row
     * three and the cost in combo2.
     */
    private fun showClientSecondPaymentLine(
        methodName: String,
        cost: String,
        client: ClientInfo
    ) {
        if (client.isEntityClientType) {
            paymentSecondLineTextView.setText(R.string.activity_balance_item_client_type_entity)
        } else if (client.isFamilyAccountForSimpleUser ||
            (client.isFamilyAccountForSuperUser && client.hasEmployees())
        ) {
            paymentSecondLineTextView.setText(R.string.nav_item_favorites_family_msg)
        } else {
            paymentSecondLineTextView.setText(R.string.activity_balance_item_client_type_individual)
        }
        paymentThirdLineTextView.text = methodName
        paymentCombo2ValueTextView.text = if (OrderManager2.getInstance().isCostVisible()) cost else null
    }

    /**
     * Writes the same views as showClientSecondPaymentLine. The bonus cashless-only case passes
     * the client name as the method text.
     */
    private fun showClientPaymentFallbackLine(
        methodName: String,
        cost: String,
        client: ClientInfo
    ) {
        if (client.isEntityClientType) {
            paymentSecondLineTextView.setText(R.string.activity_balance_item_client_type_entity)
        } else if (client.isFamilyAccountForSimpleUser ||
            (client.isFamilyAccountForSuperUser && client.hasEmployees())
        ) {
            paymentSecondLineTextView.setText(R.string.nav_item_favorites_family_msg)
        } else {
            paymentSecondLineTextView.setText(R.string.activity_balance_item_client_type_individual)
        }
        paymentThirdLineTextView.text = methodName
        paymentCombo2ValueTextView.text = if (OrderManager2.getInstance().isCostVisible()) cost else null
    }

    /**
     * The label comes from a resource with colons stripped. The value is blanked when estimates
     * are hidden or the value is null.
     */
    private fun setSecondaryPaymentLine(labelResId: Int, value: String?) {
        val paymentLabel = resources.getString(labelResId).replace(":", "")
        setPaymentLineTexts(
            paymentSecondLineTextView,
            paymentSecondValueTextView,
            paymentLabel,
            if (shouldShowEstimate() && value != null) value else ""
        )
    }

    private fun setTertiaryPaymentLine(labelResId: Int, value: String?) {
        val paymentLabel = resources.getString(labelResId).replace(":", "")
        setPaymentLineTexts(
            paymentThirdLineTextView,
            paymentThirdValueTextView,
            paymentLabel,
            if (shouldShowEstimate()) (value ?: "") else ""
        )
    }

    /**
     * Row-one counterpart of setSecondaryPaymentLine; it also strips colons from the label and
     * blanks the value when estimates are hidden.
     */
    private fun setPrimaryPaymentLine(labelResId: Int, value: String?) {
        val paymentLabel = resources.getString(labelResId).replace(":", "")
        setPaymentLineTexts(
            paymentFirstLineTextView,
            paymentFirstValueTextView,
            paymentLabel,
            if (shouldShowEstimate() && value != null) value else ""
        )
    }

    /**
     * The only point where isCostVisible hides payment amounts. The label is always written; the
     * value only when costs are visible, otherwise it is set to null.
     */
    private fun setPaymentLineTexts(
        labelTextView: TextView,
        valueTextView: TextView,
        label: String,
        value: String
    ) {
        labelTextView.text = label
        if (OrderManager2.getInstance().isCostVisible()) {
            valueTextView.text = value
        } else {
            valueTextView.text = null
        }
    }

    /**
     * Takes a ready label instead of a resource id; a null label becomes empty.
     */
    private fun setSecondaryPaymentText(label: String?, value: String?) {
        setPaymentLineTexts(
            paymentSecondLineTextView,
            paymentSecondValueTextView,
            label ?: "",
            if (shouldShowEstimate() && value != null) value else ""
        )
    }

    private fun setTertiaryPaymentText(label: String?, value: String?) {
        setPaymentLineTexts(
            paymentThirdLineTextView,
            paymentThirdValueTextView,
            label ?: "",
            if (shouldShowEstimate() && value != null) value else ""
        )
    }

    /**
     * Returns "" when estimates are hidden, so callers write an empty value. Otherwise it adds "~"
     * for non-final estimates and formats with formatAmount or formatPriceLabel according to the
     * amount-format flag. Example: not final, amount format off, 300.0 gives "~" followed by
     * formatPriceLabel(300.0).
     */
    private fun formatCost(cost: Double): String {
        val isCurrencyFormatUsed = OrderManager2.getInstance().useAmountFormat()
        val paymentManager = PaymentManager.getInstance()
        if (shouldShowEstimate()) {
            val prefix = if (isEstimateFinal()) "" else "~"
            return if (isCurrencyFormatUsed) {
                prefix + paymentManager.formatAmount(cost)
            } else {
                prefix + paymentManager.formatPriceLabel(cost)
            }
        }
        return ""
    }

    /**
     * Draws from the edit's usedAttrs. The edit icon shows only for an active, owned order with a
     * present, unlocked listener. Without lines, a lone dash shows if the crew type has
     * requirements and editing is on; otherwise the section is hidden. With no edit nothing
     * changes.
     */
    private fun updateRequirementsViews() {
        val updated = OrderManager2.getInstance().getUpdatedOrder()
        val hasActiveOrder = OrderManager2.getInstance().isOrderEditingEnabled()

        if (updated != null) {
            val requirementLabels = buildRequirementLines(updated.usedAttrs)
            // Rows are rebuilt from scratch on every pass, so the old ones are removed before the
            // list case and the dash case alike.
            requirementsLayout.removeAllViews()

            if (requirementLabels != null && requirementLabels.isNotEmpty()) {

                for (label in requirementLabels) {
                    val textView = createRequirementTextView(context)
                    textView.text = label
                    requirementsLayout.addView(textView)
                }
                requirementsLayout.visibility = View.VISIBLE
                requirementsTitleTextView.visibility = View.VISIBLE
                requirementsEditImageView.visibility =
                    (if (hasActiveOrder && isOrderOwner() && listener?.isEditLocked() == false) View.VISIBLE else View.INVISIBLE)
                requirementsDivider.visibility = View.VISIBLE
            } else {
                // A null crewGroupId becomes 0, which still passes the >= 0 test. An id unknown to
                // CrewTypeManager falls back to FakeCrewType.
                val crewTypeId = updated.crewGroupId ?: 0

                if (crewTypeId >= 0) {
                    val requirements = RequirementsManager.getInstance()
                        .getRequirementsCopy(
                            CrewTypeManager.getInstance().getCrewType(crewTypeId)
                                ?: FakeCrewType()
                        )
                    if (requirements != null && requirements.isNotEmpty() && hasActiveOrder) {

                        val emptyTextView = createRequirementTextView(context)
                        emptyTextView.text = "—"
                        requirementsLayout.addView(emptyTextView)

                        requirementsLayout.visibility = View.VISIBLE
                        requirementsTitleTextView.visibility = View.VISIBLE
                        requirementsEditImageView.visibility =
                            (if (hasActiveOrder && isOrderOwner() && listener?.isEditLocked() == false) View.VISIBLE else View.INVISIBLE)
                        requirementsDivider.visibility = View.VISIBLE
                    } else {

                        requirementsLayout.visibility = View.GONE
                        requirementsTitleTextView.visibility = View.GONE
                        requirementsEditImageView.visibility = View.GONE
                        requirementsDivider.visibility = View.GONE

                    }
                }
            }
        }
    }

    /**
     * Walks the full requirement catalogue rather than the states, so lines follow catalogue
     * order. Each requirement is matched to its state and formatted by value type. Returns null
     * for null or empty states or a missing catalogue, and may return an empty list.
     */
    private fun buildRequirementLines(requirementStates: List<RequirementState>?): List<String>? {
        if (requirementStates != null && requirementStates.isNotEmpty()) {
            val lines = ArrayList<String>()
            val listRequirements = RequirementsManager.getInstance().listRequirements ?: return null
            val requirements = listRequirements.requirements ?: return null
            for (requirement in requirements) {
                // Acceleration requirements, requirements without a valueType and requirements
                // with no matching state produce no line.
                if (requirement.isAcceleration) continue
                val value = requirement.value
                val valueType = value.valueType ?: continue

                val sameRequirement = OrdersHistoryItem.getTheSameRequirementForState(requirementStates, requirement) ?: continue
                when (valueType) {
                    // Only a non-empty string produces "name - value"; a null or empty string adds
                    // nothing.
                    Requirement.ValueType.STR -> {
                        val valueStr = sameRequirement.stringValue
                        if (valueStr.isNullOrEmpty().not()) {
                            lines.add(String.format("%1\$s - %2\$s", requirement.name, valueStr))
                        }
                    }
                    // Only a true value adds a line, and the line is just the name; false and null
                    // add nothing.
                    Requirement.ValueType.BOOL -> {
                        val valueBool = sameRequirement.booleanValue
                        if (valueBool != null && valueBool) {
                            lines.add(requirement.name)
                        }
                    }
                    // numberValue is an index into typeStrListValues and defaults to 0. Example:
                    // index 1.0 with variants [a, b] gives "name - b". A null variant adds
                    // nothing, and an empty one prints a dash.
                    Requirement.ValueType.ENUM -> {
                        val enumValueIndex = sameRequirement.numberValue ?: 0.0
                        val enumVariants = value.typeStrListValues ?: continue
                        // The comparison uses the double index and the read truncates it. With
                        // size 2, index 1.5 passes and reads variant 1, while 2.0 is skipped.
                        if (enumVariants.size <= enumValueIndex) {
                            continue
                        }
                        val enumValue = enumVariants[enumValueIndex.toInt()]
                        if (enumValue != null) {
                            val name = requirement.name
                            lines.add(String.format("%1\$s - %2\$s", name, if (enumValue.isNullOrEmpty()) "—" else enumValue))
                        }
                    }
                    // Decimal values keep their own fraction digits. Whole ones (no fraction
                    // digits) print through integerFormat, so 4.0 shows as "name - 4".
                    Requirement.ValueType.NUM -> {
                        val valueNum = sameRequirement.numberValue ?: 0.0
                        val asString = valueNum.toString()
                        if (value.isDecimalValue) {
                            if (!TextUtils.isEmpty(asString)) {
                                val numFloat = valueNum.toFloat()
                                if (NumberUtils.getFractionDigits(numFloat) > 0) {
                                    val precision = NumberUtils.getFractionDigits(numFloat)
                                    // fractionFormat lives in the companion object, so this
                                    // setting is shared by every instance and later calls. It is
                                    // set again before each use.
                                    fractionFormat.minimumFractionDigits = precision
                                    val amountFormatter = AmountFormatter(fractionFormat, precision)
                                    val amountText = amountFormatter.format(asString, valueNum)

                                    val separator = fractionFormat.decimalFormatSymbols.decimalSeparator
                                    // If the separator is missing, indexOf gives -1, which makes
                                    // precisionStartIdx 0 and generatedPrecision the full text
                                    // length.
                                    val precisionStartIdx = amountText.indexOf(separator) + 1
                                    val generatedPrecision = amountText.length - precisionStartIdx

                                    val expectedSeparator = NumberUtils.getDecimalSeparator()
                                    // Example: precision 2 and text ending at the separator, such
                                    // as "3,", get two zeros appended to give "3,00".
                                    if (amountText.endsWith(expectedSeparator)) {
                                        val formattedValue = amountText + SpanUtils.repeat("0", precision)
                                        lines.add(String.format("%1\$s - %2\$s", requirement.name, formattedValue))
                                    } else if (generatedPrecision < precision) {
                                        val pad = SpanUtils.repeat("0", precision - generatedPrecision)
                                        val formattedValue = amountText + pad
                                        lines.add(String.format("%1\$s - %2\$s", requirement.name, formattedValue))
                                    } else {
                                        lines.add(String.format("%1\$s - %2\$s", requirement.name, amountFormatter.format(asString, valueNum)))
                                    }
                                } else {
                                    lines.add(String.format("%1\$s - %2\$s", requirement.name, integerFormat.format(valueNum.toLong())))
                                }
                            }
                        } else {
                            // Integer requirements are listed only when the truncated chosen value
                            // differs from the requirement's truncated decimalValue. With
                            // decimalValue 1, a chosen 3 prints "name - 3" and a chosen 1 prints
                            // nothing.
                            val requirementValue = value.decimalValue
                            val requirementValueLong = requirementValue.toLong()
                            if (requirementValueLong != valueNum.toLong()) {
                                lines.add(String.format("%1\$s - %2\$s", requirement.name, integerFormat.format(valueNum.toLong())))
                            }
                        }
                    }
                    Requirement.ValueType.NUM_LIST -> {
                        val valueNum = sameRequirement.numberValue ?: 0.0
                        // Whole values compare exactly with decimalValue. Fractional ones compare
                        // truncated parts, so 2.5 against 2.0 is skipped and 2.5 against 3.0 is
                        // listed with its own fraction digits.
                        if (valueNum - valueNum.toInt() == 0.0) {
                            if (value.decimalValue != valueNum) {
                                val listValueFormatted = integerFormat.format(valueNum.toLong())
                                lines.add(String.format("%1\$s - %2\$s", requirement.name, listValueFormatted))
                            }
                        } else {
                            if (value.decimalValue.toLong() != valueNum.toLong()) {
                                val asString = valueNum.toString()
                                if (!TextUtils.isEmpty(asString)) {
                                    val numFloat = valueNum.toFloat()
                                    val precision = NumberUtils.getFractionDigits(numFloat)
                                    val amountFormatter = AmountFormatter(fractionFormat, precision)
                                    lines.add(String.format("%1\$s - %2\$s", requirement.name, amountFormatter.format(asString, valueNum)))
                                }
                            }
                        }
                    }
                    // numberValue holds Unix seconds; zero or negative values are skipped. DATE
                    // shows the day only. DATE_TIME adds minutes, and seconds when the
                    // requirement's value asks for them.
                    Requirement.ValueType.DATE_TIME, Requirement.ValueType.DATE -> {
                        val unixTime = (sameRequirement.numberValue ?: 0.0).toLong()
                        if (unixTime > 0) {
                            // The formatter's time offset is subtracted in seconds before the
                            // result is multiplied by 1000 into the milliseconds Date expects.
                            val date = Date((unixTime - DateFormatter.getInstance().getTimeOffset()) * 1000)
                            val dateStr = if (valueType == Requirement.ValueType.DATE) {
                                DateFormatter.getInstance().format(date, "dd.MM.yyyy")
                            } else {
                                val formatString = if (requirement.value.isUseSecondsForDateTime) "dd.MM.yyyy HH:mm:ss" else "dd.MM.yyyy HH:mm"
                                DateFormatter.getInstance().format(date, formatString)
                            }
                            if (dateStr.isNullOrEmpty().not()) {
                                lines.add(String.format("%1\$s - %2\$s", requirement.name, dateStr))
                            }
                        }
                    }
                    else -> {}
                }
            }
            return lines
        }
        return null
    }

    /**
     * Rows fill the width and wrap their height. They use the regular sans-serif face (style 0 is
     * Typeface.NORMAL) and the secondary text size in pixels, and ellipsize at the end after
     * MAX_REQUIREMENT_TEXT_LINES lines.
     */
    private fun createRequirementTextView(context: Context): EllipsizedTextView {
        val textView = EllipsizedTextView(context)
        textView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textView.typeface = Typeface.create("sans-serif", 0)
        textView.setTextColor(ContextCompat.getColor(context, R.color.disabled_marker_color))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.secondary_text_size))

        textView.maxLines = MAX_REQUIREMENT_TEXT_LINES
        textView.ellipsize = TextUtils.TruncateAt.END

        return textView
    }

    /**
     * Every scroll change recomputes both directions and reports them to the host.
     */
    private fun setupScrollListener() {
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> updateScrollButtons() })
    }

    /**
     * When content cannot scroll either way, it reports down true and up false. Otherwise it
     * reports the real directions: at the top of long content down true and up false, at the
     * bottom down false and up true.
     */
    private fun updateScrollButtons() {
        val canScrollDown = scrollView.canScrollVertically(1)
        val canScrollUp = scrollView.canScrollVertically(-1)
        listener?.onScrollStateChanged(if (canScrollDown || canScrollUp) canScrollDown else true, canScrollUp)
    }

    /**
     * A host that hides crew info wins. Whenever crewInfoView is hidden, its divider is shown in
     * its place. Otherwise the created order's assigned crew fills crewInfoView, and its own
     * content update runs before it is shown.
     */
    private fun updateCrewInfo() {
        if (listener != null && listener!!.isCrewInfoHidden()) {
            crewInfoView.visibility = View.GONE
            crewInfoDivider.visibility = View.VISIBLE
            return
        }

        val updated = OrderManager2.getInstance().getCreatedOrder()
        if (updated != null) {
            val crew = updated.assignedCrew
            if (crew != null) {
                crewInfoView.setAvailableCrew(crew)
                crewInfoView.onContentReady()
                crewInfoView.visibility = View.VISIBLE
                crewInfoDivider.visibility = View.GONE
            } else {
                crewInfoView.visibility = View.GONE
                crewInfoDivider.visibility = View.VISIBLE
            }
        } else {
            crewInfoView.visibility = View.GONE
            crewInfoDivider.visibility = View.VISIBLE
        }
    }

    /**
     * True when the created order has an assigned crew with non-empty driver or partner info, or
     * when its crew type uses a client agreement. No order or no crew gives false.
     */
    private fun hasAssignedCrewDetails(): Boolean {
        val updated = OrderManager2.getInstance().getCreatedOrder() ?: return false

        val crew = updated.assignedCrew ?: return false

        val driverInfo = crew.driverInfo
        val partnerInfo = crew.partnerInfo
        val crewTypeId = updated.crewGroupId
        val crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId)

        return ((driverInfo != null) && (driverInfo.length > 0)) ||
                ((partnerInfo != null) && (partnerInfo.length > 0)) ||
                crewType != null && crewType.isUseClientAgreement
    }

    /**
     * Has two jobs. With a selected crew type, it redoes the requirements section's visibility and
     * the track row's enablement. Then, while editing is enabled, the created order's state
     * decides editEnabled and the icon set. With editing disabled, the default icons apply
     * whatever the state.
     */
    private fun updateRequirementsAndTrackEditing() {
        val updated = OrderManager2.getInstance().getUpdatedOrder()
        val hasActiveOrder = OrderManager2.getInstance().isOrderEditingEnabled()
        val selectedCrewType = selectedCrewType

        if (selectedCrewType != null) {
            val requirements = RequirementsManager.getInstance()
                .getRequirementsCopy(selectedCrewType)
            val requirementStates = updated?.requirementsStates

            // The section shows if the type has requirements and editing is on, or if the edit
            // holds a state that matches a non-acceleration requirement of the type. So with
            // editing off, a requirement chosen in the edit still keeps the section visible.
            val hasRequirements = (requirements != null && requirements.isNotEmpty()) && hasActiveOrder ||
                    (requirementStates != null && requirementStates.isNotEmpty() && matchesRequirementStates(requirementStates, requirements))

            if (hasRequirements) {
                requirementsTitleTextView.visibility = View.VISIBLE
                requirementsEditImageView.visibility =
                    if (hasActiveOrder && isOrderOwner() && listener != null && !listener!!.isEditLocked()) View.VISIBLE else View.INVISIBLE
                requirementsLayout.visibility = View.VISIBLE
                requirementsDivider.visibility = View.VISIBLE
                requirementsClickable.visibility = View.VISIBLE
            } else {
                requirementsTitleTextView.visibility = View.GONE
                requirementsEditImageView.visibility = View.GONE
                requirementsLayout.visibility = View.GONE
                requirementsDivider.visibility = View.GONE
                requirementsClickable.visibility = View.GONE
            }

            // Types outside the four editable kinds, or a failing canEditTrack, disable the track
            // row. Its icon is hidden in a posted runnable, so this runs after the state-based
            // icon updates below, which may have shown it.
            if ((!selectedCrewType.isNormalOrBusType && !selectedCrewType.isSuperGroup && !selectedCrewType.isHidden && !selectedCrewType.isDeliveryType) || !canEditTrack()) {
                trackClickable.isEnabled = false
                trackEditImageView.post { hideTrackEditIcon() }
            } else {
                trackEditImageView.post {
                    trackEditImageView.visibility
                    if (canEditTrack()) {
                        listener?.isEditLocked()
                    }
                }
            }
        }
        // A state string outside the listed ones changes nothing.
        if (hasActiveOrder) {
            when (OrderManager2.getInstance().getCreatedOrder()?.state) {
                "moving_to_source_address", "crew_assigned" -> {
                    editEnabled = false
                    updateIconsForCrewAssigned()
                }
                "crew_at_place" -> {
                    editEnabled = false
                    updateIconsForCrewAtPlace()
                }
                "in_queue" -> {
                    editEnabled = false
                    updateIconsForInQueue()
                }
                "new" -> {
                    editEnabled = true
                    updateIconsForNew()
                }
                "client_inside" -> {
                    editEnabled = false
                    updateIconsForClientInside()
                }
                "driver_refused" -> {
                    // driver_refused leaves editEnabled unchanged and shows the "new" icon set
                    // only when editing was already enabled.
                    if (editEnabled) {
                        updateIconsForNew()
                    }
                }
                else -> {}
            }
        } else {
            updateIconsForDefault()
        }
    }

    /**
     * Returns true on the first state whose matching requirement exists and is not an
     * acceleration. Empty or null inputs give false.
     */
    private fun matchesRequirementStates(requirementStates: List<RequirementState>, requirements: List<Requirement>?): Boolean {
        if (requirementStates.isEmpty() || requirements == null || requirements.isEmpty()) return false
        for (state in requirementStates) {
            val sameRequirement = state.getTheSameRequirement(requirements)
            if (((sameRequirement != null) && !sameRequirement.isAcceleration)) return true
        }
        return false
    }

    /**
     * Title, row, divider and arrow always show or hide together. A host that hides crew info
     * hides the partner row as well.
     */
    private fun updatePartnerVisibility() {
        if (listener != null && listener!!.isCrewInfoHidden()) {
            partnerTitleTextView.visibility = View.GONE
            partnerClickable.visibility = View.GONE
            partnerDivider.visibility = View.GONE
            partnerInfoImageView.visibility = View.GONE
            return
        }

        val updated = OrderManager2.getInstance().getCreatedOrder()
        if (updated != null && hasAssignedCrewDetails()) {
            partnerTitleTextView.visibility = View.VISIBLE
            partnerClickable.visibility = View.VISIBLE
            partnerDivider.visibility = View.VISIBLE
            partnerInfoImageView.visibility = View.VISIBLE
        } else {
            partnerTitleTextView.visibility = View.GONE
            partnerClickable.visibility = View.GONE
            partnerDivider.visibility = View.GONE
            partnerInfoImageView.visibility = View.GONE
        }
    }

    /**
     * The arrow icon is set once at construction.
     */
    private fun updatePartnerIcon() {
        partnerInfoImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more))
    }

    /**
     * Driven by the edit's isPrior. The time text is refreshed only when departure time and
     * timezone are both present; otherwise the last text stays. With no edit nothing changes.
     */
    private fun updatePreOrderViews() {
        val updated = OrderManager2.getInstance().getUpdatedOrder() ?: return
        if (updated.isPrior) {
            val departureTimeStr = updated.departureTimeInStringFormat
            val timezone = updated.departureTimezone

            if (departureTimeStr != null && timezone != null) {
                preOrderDateTimeTextView.text = DateUtils.formatOrderTime(updated, true)
            }

            preOrderTitleTextView.visibility = View.VISIBLE
            preOrderTimeEditImageView.visibility = if (canEditPreOrderTime()) View.VISIBLE else View.INVISIBLE
            preOrderDateTimeTextView.visibility = View.VISIBLE
            preOrderDivider.visibility = View.VISIBLE
        } else {
            preOrderTitleTextView.visibility = View.GONE
            preOrderTimeEditImageView.visibility = View.GONE
            preOrderDateTimeTextView.visibility = View.GONE
            preOrderDivider.visibility = View.GONE
        }
    }

    /**
     * Needs editing enabled, a created order and ownership, plus a prior order that is either
     * really prior or has no assigned crew yet.
     */
    private fun canEditPreOrderTime(): Boolean {
        val hasActive =
            OrderManager2.getInstance().isOrderEditingEnabled()
        if (!hasActive) return false
        val updated = OrderManager2.getInstance().getCreatedOrder()
        return updated != null && isOrderOwner() && (updated.isPrior && updated.isReallyPrior || updated.isPrior && updated.assignedCrew == null)
    }

    /**
     * Removes every ellipsis character from the hint so it reads as a title; a hint like
     * "Comment…" becomes "Comment".
     */
    private val commentTitle: String
        get() {
            val hint = resources.getString(R.string.finish_order_comment_hint)
            return if (hint.contains("…")) Regex("…").replace(hint, "") else hint
        }

    /**
     * The comment comes from the edit and falls back to the created order's when the edit's is
     * null; an empty result shows a dash. The clickable is only ever hidden here;
     * updateIconsForDefault is where it is shown again.
     */
    private fun updateCommentViews() {
        if (OrderManager2.getInstance().isCommentAllowed()) {
            val updated = OrderManager2.getInstance().getUpdatedOrder() ?: return
            val comment = updated.comment ?: OrderManager2.getInstance().getCreatedOrder()?.comment
            commentContentTextView.text = if (!comment.isNullOrEmpty()) {
                comment
            } else {
                "—"
            }
            commentTitleTextView.visibility = View.VISIBLE
            commentContentTextView.visibility = View.VISIBLE
            commentEditImageView.visibility = if (isOrderOwner() && listener != null && !listener!!.isEditLocked()) View.VISIBLE else View.INVISIBLE
            commentDivider.visibility = View.VISIBLE
        } else {
            commentTitleTextView.visibility = View.GONE
            commentContentTextView.visibility = View.GONE
            commentEditImageView.visibility = View.GONE
            commentDivider.visibility = View.GONE
            commentClickable.visibility = View.GONE
        }
    }

    /**
     * Shows the phone to dial only when it differs from the app's configured phone. The number is
     * formatted by mask and followed by a space and the passenger name; otherwise a dash is shown.
     * The divider shows only for prior edits. With the feature on but no edit, nothing changes.
     */
    private fun updatePhoneViews() {
        val data = OrderManager2.getInstance().isOtherPhoneAvailable()
        if (data) {
            val updated = OrderManager2.getInstance().getUpdatedOrder()
            val orderPhone = ConfigManager.getInstance().getPhone()
            if (updated != null) {

                if (updated.phoneToDial != null && updated.phoneToDial!!.isNotEmpty() && orderPhone != null && orderPhone.isNotEmpty() && updated.phoneToDial != orderPhone) {
                    val passenger = updated.passenger ?: ""

                    val formattedPhone: String = formatPhone(updated.phoneToDial ?: "") + " " + passenger

                    phoneContentTextView.text = formattedPhone
                } else {
                    phoneContentTextView.text = "—"
                }

                phoneTitleTextView.visibility = View.VISIBLE
                phoneEditImageView.visibility = if (isOrderOwner() && listener != null && !listener!!.isEditLocked()) View.VISIBLE else View.INVISIBLE
                phoneContentTextView.visibility = View.VISIBLE

                if (updated.isPrior) {
                    phoneDivider.visibility = View.VISIBLE
                } else {
                    phoneDivider.visibility = View.GONE
                }
            }
        } else {
            phoneTitleTextView.visibility = View.GONE
            phoneEditImageView.visibility = View.GONE
            phoneContentTextView.visibility = View.GONE
            phoneDivider.visibility = View.GONE
            phoneClickable.visibility = View.GONE
        }
    }

    /**
     * Once editing is over and the edit has no flight number, the row is hidden and the method
     * stops. Otherwise the row shows only when the feature is on and the created order is prior,
     * with a dash for a missing number. Its icon needs editing, ownership and canEditFlightNumber.
     */
    private fun updateFlightNumberViews() {

        val orderManager = OrderManager2.getInstance()

        val updated = orderManager.getUpdatedOrder()

        if (!orderManager.isOrderEditingEnabled() && updated != null) {
            val flightNumber = updated.flightNumber
            if (flightNumber.isNullOrEmpty()) {
                flightNumberIcon.visibility = View.GONE
                flightNumberTitleTextView.visibility = View.GONE
                flightNumberNumberTextView.visibility = View.GONE
                flightNumberClickableView.visibility = View.GONE
                return
            }
        }

        if (orderManager.isFlightNumberEnabled()) {
            if (!isPriorOrder()) {
                flightNumberIcon.visibility = View.GONE
                flightNumberTitleTextView.visibility = View.GONE
                flightNumberNumberTextView.visibility = View.GONE
                flightNumberClickableView.visibility = View.GONE
            } else {
                if (updated != null) {
                    flightNumberTitleTextView.setText(R.string.menu_select_flight_number_title)
                    flightNumberNumberTextView.text = if (!updated.flightNumber.isNullOrEmpty()) updated.flightNumber else "—"
                }
                flightNumberIcon.visibility = if (orderManager.isOrderEditingEnabled() && isOrderOwner() && canEditFlightNumber()) View.VISIBLE else View.INVISIBLE
                flightNumberTitleTextView.visibility = View.VISIBLE
                flightNumberNumberTextView.visibility = View.VISIBLE
                flightNumberClickableView.visibility = View.VISIBLE
            }
        } else {
            flightNumberIcon.visibility = View.GONE
            flightNumberTitleTextView.visibility = View.GONE
            flightNumberNumberTextView.visibility = View.GONE
            flightNumberClickableView.visibility = View.GONE
        }
    }

    /**
     * For client_inside, the tariff, comment, phone and requirements icons become INVISIBLE and
     * keep their space. The pre-order icon is INVISIBLE for prior orders and GONE otherwise. The
     * track and payment icons still follow canEditTrack and the payment checks.
     */
    private fun updateIconsForClientInside() {

        val paymentManager = PaymentManager.getInstance()
        val orderManager = OrderManager2.getInstance()
        val supportsCardPayment = paymentManager.isCardPaymentEnabled
        val data = orderManager.getCreatedOrder()

        trackEditImageView.visibility = if (canEditTrack()) View.VISIBLE else View.INVISIBLE
        tariffEditImageView.visibility = View.INVISIBLE

        preOrderTimeEditImageView.visibility =
            if (data != null && data.isPrior) View.INVISIBLE else View.GONE

        if (orderManager.isCommentAllowed()) {
            commentEditImageView.visibility = View.INVISIBLE
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (orderManager.isOtherPhoneAvailable()) {
            phoneEditImageView.visibility = View.INVISIBLE
        } else {
            phoneEditImageView.visibility = View.GONE
        }

        if (supportsCardPayment) {
            if (canEditPayment() && orderManager.isPaymentEditEnabled()) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }

        requirementsEditImageView.visibility = View.INVISIBLE
    }

    /**
     * Payment can change only with cashless payment enabled and on a non-auction order; callers
     * also check isPaymentEditEnabled.
     */
    private fun canEditPayment(): Boolean {
        return PaymentManager.getInstance().isCashlessEnabled() && !isAuctionOrder()
    }

    /**
     * Produces the same icon set as updateIconsForClientInside and updateIconsForCrewAtPlace; only
     * the order of the steps differs.
     */
    private fun updateIconsForCrewAssigned() {

        val paymentManager = PaymentManager.getInstance()
        val orderManager = OrderManager2.getInstance()
        val supportsCardPayment = paymentManager.isCardPaymentEnabled
        val data = orderManager.getCreatedOrder()

        trackEditImageView.visibility = if (canEditTrack()) View.VISIBLE else View.INVISIBLE

        if (supportsCardPayment) {
            if (canEditPayment() && orderManager.isPaymentEditEnabled()) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }
        tariffEditImageView.visibility = View.INVISIBLE
        preOrderTimeEditImageView.visibility =
            if (data != null && data.isPrior) View.INVISIBLE else View.GONE

        if (orderManager.isCommentAllowed()) {
            commentEditImageView.visibility = View.INVISIBLE
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (orderManager.isOtherPhoneAvailable()) {
            phoneEditImageView.visibility = View.INVISIBLE
        } else {
            phoneEditImageView.visibility = View.GONE
        }

        requirementsEditImageView.visibility = View.INVISIBLE
    }

    /**
     * Same result as updateIconsForCrewAssigned, applied for crew_at_place.
     */
    private fun updateIconsForCrewAtPlace() {

        val paymentManager = PaymentManager.getInstance()
        val orderManager = OrderManager2.getInstance()
        val supportsCardPayment = paymentManager.isCardPaymentEnabled
        val data = orderManager.getCreatedOrder()

        trackEditImageView.visibility = if (canEditTrack()) View.VISIBLE else View.INVISIBLE
        tariffEditImageView.visibility = View.INVISIBLE
        preOrderTimeEditImageView.visibility =
            if (data != null && data.isPrior) View.INVISIBLE else View.GONE

        if (orderManager.isCommentAllowed()) {
            commentEditImageView.visibility = View.INVISIBLE
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (orderManager.isOtherPhoneAvailable()) {
            phoneEditImageView.visibility = View.INVISIBLE
        } else {
            phoneEditImageView.visibility = View.GONE
        }

        if (supportsCardPayment) {
            if (canEditPayment() && orderManager.isPaymentEditEnabled()) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }

        requirementsEditImageView.visibility = View.INVISIBLE
    }

    /**
     * For in_queue, the track icon follows canEditTrack. The tariff, comment and phone icons are
     * visible for an owner with an unlocked listener. The pre-order icon is GONE, and the payment
     * divider shows when card payment is on. The requirements icon keeps what the requirements
     * updates set.
     */
    private fun updateIconsForInQueue() {

        val paymentManager = PaymentManager.getInstance()
        val orderManager = OrderManager2.getInstance()
        val supportsCardPayment = paymentManager.isCardPaymentEnabled

        trackEditImageView.visibility = if (canEditTrack()) View.VISIBLE else View.INVISIBLE

        if (isOrderOwner() && listener != null && !listener!!.isEditLocked()) {
            tariffEditImageView.visibility = View.VISIBLE
        } else {
            tariffEditImageView.visibility = View.INVISIBLE
        }

        preOrderTimeEditImageView.visibility = View.GONE

        if (orderManager.isCommentAllowed()) {
            if (isOrderOwner() && listener != null && !listener!!.isEditLocked()) {
                commentEditImageView.visibility = View.VISIBLE
            } else {
                commentEditImageView.visibility = View.INVISIBLE
            }
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (orderManager.isOtherPhoneAvailable()) {
            if (isOrderOwner() && listener != null && !listener!!.isEditLocked()) {
                phoneEditImageView.visibility = View.VISIBLE
            } else {
                phoneEditImageView.visibility = View.INVISIBLE
            }
        } else {
            phoneEditImageView.visibility = View.GONE
        }

        if (supportsCardPayment) {
            if (canEditPayment() && orderManager.isPaymentEditEnabled()) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }
            paymentDivider.visibility = View.VISIBLE
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }
    }

    /**
     * For new, like in_queue, with three differences. The tariff icon also needs at least one
     * non-hidden crew type. The track icon also needs an unlocked listener. The pre-order icon
     * follows canEditPreOrderTime for prior edits.
     */
    private fun updateIconsForNew() {

        val paymentManager = PaymentManager.getInstance()
        val orderManager = OrderManager2.getInstance()
        val data = orderManager.getUpdatedOrder()
        val supportsCardPayment = paymentManager.isCardPaymentEnabled

        val crewTypes = CrewTypeManager.getInstance().getCrewTypes()?.crewTypes
            ?.filter { !it.isHidden }

        trackEditImageView.visibility =
            if (canEditTrack() && listener != null && !listener!!.isEditLocked()) View.VISIBLE else View.INVISIBLE

        tariffEditImageView.visibility =
            if (crewTypes != null && crewTypes.isNotEmpty() && isOrderOwner() && listener != null && !listener!!.isEditLocked()) View.VISIBLE else View.INVISIBLE

        if (supportsCardPayment) {
            if (canEditPayment() && orderManager.isPaymentEditEnabled()) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }
            paymentDivider.visibility = View.VISIBLE
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }

        if (data != null && data.isPrior) {
            preOrderTimeEditImageView.visibility =
                if (canEditPreOrderTime()) View.VISIBLE else View.INVISIBLE
        } else {
            preOrderTimeEditImageView.visibility = View.GONE
        }

        if (orderManager.isCommentAllowed()) {
            if (isOrderOwner() && listener != null && !listener!!.isEditLocked()) {
                commentEditImageView.visibility = View.VISIBLE
            } else {
                commentEditImageView.visibility = View.INVISIBLE
            }
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (orderManager.isOtherPhoneAvailable()) {
            if (isOrderOwner() && listener != null && !listener!!.isEditLocked()) {
                phoneEditImageView.visibility = View.VISIBLE
            } else {
                phoneEditImageView.visibility = View.INVISIBLE
            }
        } else {
            phoneEditImageView.visibility = View.GONE
        }
    }

    /**
     * Used when editing is disabled. Edit icons are INVISIBLE, and the track icon also requires
     * editing to be enabled.
     */
    private fun updateIconsForDefault() {

        val paymentManager = PaymentManager.getInstance()
        val orderManager = OrderManager2.getInstance()
        val data = orderManager.getUpdatedOrder()
        val supportsCardPayment = paymentManager.isCardPaymentEnabled
        val hasActiveOrder = orderManager.isOrderEditingEnabled()

        trackEditImageView.visibility =
            if (canEditTrack() && hasActiveOrder) View.VISIBLE else View.INVISIBLE
        tariffEditImageView.visibility = View.INVISIBLE
        preOrderTimeEditImageView.visibility = View.INVISIBLE

        // An edit with an empty comment hides the whole comment section. With no edit or a
        // non-empty comment, the section and its clickable are shown again, read-only.
        if (data != null && data.comment.isNullOrEmpty()) {
            commentTitleTextView.visibility = View.GONE
            commentEditImageView.visibility = View.GONE
            commentContentTextView.visibility = View.GONE
            commentClickable.visibility = View.GONE
            commentDivider.visibility = View.GONE
        } else {
            commentTitleTextView.visibility = View.VISIBLE
            commentEditImageView.visibility = View.INVISIBLE
            commentContentTextView.visibility = View.VISIBLE
            commentClickable.visibility = View.VISIBLE
            commentDivider.visibility = View.VISIBLE
        }

        val ownPhone = ConfigManager.getInstance().getPhone()
        // The phone section hides when the edit's number is empty or equals the app's phone.
        // Otherwise it shows read-only with the clickable GONE; with no edit it is shown.
        if (data != null && data.phoneToDial.isNullOrEmpty()) {
            phoneEditImageView.visibility = View.GONE
            phoneTitleTextView.visibility = View.GONE
            phoneContentTextView.visibility = View.GONE
            phoneClickable.visibility = View.GONE
            phoneDivider.visibility = View.GONE
        } else if (data == null || data.phoneToDial == null || data.phoneToDial != ownPhone) {
            phoneEditImageView.visibility = View.INVISIBLE
            phoneTitleTextView.visibility = View.VISIBLE
            phoneContentTextView.visibility = View.VISIBLE
            phoneClickable.visibility = View.GONE
            phoneDivider.visibility = View.VISIBLE
        } else {
            phoneEditImageView.visibility = View.GONE
            phoneTitleTextView.visibility = View.GONE
            phoneContentTextView.visibility = View.GONE
            phoneClickable.visibility = View.GONE
            phoneDivider.visibility = View.GONE
        }

        if (supportsCardPayment) {
            if (canEditPayment() && orderManager.isPaymentEditEnabled()) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }
    }

    /**
     * Each edit event is logged with an empty Bundle, so only the event name is sent.
     */
    private fun sendAddressEditEvent() {
        Analytics.getInstance().logEvent("on_order_address_edit", Bundle())
    }

    private fun sendCrewTypeEditEvent() {
        Analytics.getInstance().logEvent("on_order_crew_type_edit", Bundle())
    }

    private fun sendTimeEditEvent() {
        Analytics.getInstance().logEvent("on_order_time_edit", Bundle())
    }

    private fun sendPaymentEditEvent() {
        Analytics.getInstance().logEvent("on_order_crew_type_edit", Bundle())
    }

    private fun sendRequirementsEditEvent() {
        Analytics.getInstance().logEvent("on_order_requirements_edit", Bundle())
    }

    /**
     * Passes the handler straight to crewInfoView.
     */
    fun setImagesClickHandler(handler: CrewInfoView.OnCrewInfoListener) {
        crewInfoView.setListener(handler)
    }

    private fun hideTrackEditIcon() {
        trackEditImageView.setVisibility(View.INVISIBLE)
    }

    /**
     * The created order's addresses without null or empty entries. When a created order exists,
     * its addresses must be non-null, or the !! below throws.
     */
    private val trimmedAddresses: List<AddressAfterCreating>?
        get() {
            val updatedOrder = OrderManager2.getInstance().getCreatedOrder() ?: return null

            val addresses: MutableList<AddressAfterCreating> = ArrayList()

            val orderAddresses = updatedOrder.addresses
            for (address in orderAddresses!!) {
                if (address == null || address.isEmptyAddress) continue

                addresses.add(address)
            }
            return addresses
        }

    /**
     * Resolves the edit's crewGroupId, using 0 when it is null. The result is null with no edit or
     * an id unknown to CrewTypeManager. updateTariffName reads the created order instead.
     */
    private val selectedCrewType: CrewType?
        get() {
            val updatedOrder = OrderManager2.getInstance().getUpdatedOrder()
            if (updatedOrder != null) {
                val crewTypeId = updatedOrder.crewGroupId ?: 0
                val crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId)
                return crewType
            }
            return null
        }

    /**
     * Uses the configured phone mask with PhoneMaskSymbols.oldSymbol replaced by newSymbol,
     * ignoring case, so UnderscoreDigitSlotsParser can read it. Without a mask it uses the
     * library's RUS_PHONE_NUMBER slots. A terminated mask stops at its last slot. Empty input
     * returns null.
     */
    private fun formatPhone(phoneNumber: String): String? {
        var formattedPhone: String? = null
        if (!TextUtils.isEmpty(phoneNumber)) {
            val phoneMask = ConfigManager.getInstance().getPhoneMask()
            val slots = if (phoneMask == null) {
                PredefinedSlots.RUS_PHONE_NUMBER
            } else {
                UnderscoreDigitSlotsParser().parseSlots(
                    phoneMask.replace(
                        PhoneMaskSymbols.oldSymbol.toString(),
                        PhoneMaskSymbols.newSymbol.toString(),
                        true
                    )
                )
            }
            val mask: MaskImpl = MaskImpl.createTerminated(slots)
            mask.insertFront(phoneNumber)
            formattedPhone = mask.toString()
        }
        return formattedPhone
    }

    /**
     * The is* queries are polled on every refresh and tap, and the on* calls only ask the host to
     * open an editor.
     */
    interface Listener {
        fun onRequirementsEditRequested()
        fun onTrackEditRequested()
        fun onCrewTypeEditRequested()
        fun onPaymentEditRequested()
        fun onTimeEditRequested()
        fun onCommentEditRequested()
        fun onPhoneEditRequested()
        fun onPartnerInfoClicked()
        fun isEditLocked(): Boolean
        fun isAutoSearchActive(): Boolean
        fun isCrewInfoHidden(): Boolean
        fun onScrollStateChanged(canScrollDown: Boolean, canScrollUp: Boolean)
        fun onFlightNumberRequested()
    }

    private val autoSearchMessage: String
        get() {
            // Wraps before reading, so with N message types the indexes run 0 to N-1 and then
            // restart; each read advances by one. Example: 3 types give 0, 1, 2, 0.
            if (autoSearchIndex == MessagesPager.MessageType.values().size.toLong()) {
                autoSearchIndex = 0L
            }
            val message = messagesPager.getMessageText(MessagesPager.MessageType.fromInt(autoSearchIndex.toInt()))
            autoSearchIndex += 1L
            return message
        }

    /**
     * defer with fromCallable makes each tick read the getter when flatMap subscribes, rather than
     * once when the chain is built.
     */
    private val autoSearchMessageFlowable: Flowable<String>
        get() = Flowable.defer { Flowable.fromCallable { autoSearchMessage } }

    companion object {
        /**
         * Both formatters are shared by all instances, and buildRequirementLines changes
         * fractionFormat's minimum fraction digits before each use.
         */
        private val integerFormat: DecimalFormat = DistanceUtils.createIntegerFormat()
        private val fractionFormat: DecimalFormat = DistanceUtils.createDecimalFormat()
        private const val MAX_REQUIREMENT_TEXT_LINES = 2
    }

    /**
     * Hands the host's CompositeDisposable to crewInfoView's presenter.
     */
    fun setDisposable(disposable: CompositeDisposable) {
        crewInfoView.initPresenter(disposable)
    }
}
