/*
 * Fills list rows for a mix of placed orders and not-yet-placed order drafts, each row showing a
 * header time, employee, price estimate, departure, stops, destination, status text and assigned
 * crew. onCreateViewHolder inflates a row and saves the first parent's Context into the adapter
 * field that every holder later uses for strings, drawables, dimensions and stop-row inflation, so
 * it has to run before any bind. onBindViewHolder takes the order at the given position from the
 * orders list and passes it to OrderViewHolder.bind, which dispatches on the order's subtype to a
 * fixed sequence of bind or hide helpers. Because holders are recycled across positions, those
 * helpers mostly overwrite or clear the text and visibility they own instead of trusting earlier
 * state. Settings and lookups come from shared singletons for crew types, order settings, payment
 * formatting and order formatting, and they are read again on every bind.
 */
package app.orders

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder
import com.zenrenix.taxophone.utils.BitmapUtils
import history.OrderFormatter
import time.DateFormatter
import locale.LocaleManager
import payment.PaymentManager
import recycler.BaseAdapter
import text.DateUtils
import crewtypes.CrewTypeManager
import orders.OrderManager2
import java.util.ArrayList
import java.util.Date

/**
 * Row adapter over the orders list. The saved context field is shared by all view holders, since
 * they are inner classes.
 */
class OrderListAdapter() : BaseAdapter<OrderListAdapter.OrderViewHolder>() {

    /**
     * The row count comes straight from the current orders list. Assigning a new list changes what
     * later binds read.
     */
    override fun getItemCount(): Int {
        return orders.size
    }

    /**
     * Reads the order by index, so the position must be within the orders list that is current at
     * bind time. The position is also passed on for setupItemView.
     */
    override fun onBindViewHolder(holder: OrderViewHolder, i: Int) {
        val order = orders[i]
        holder.bind(order, i)
    }

    /**
     * Used only for drafts. Their estimate visibility depends on the crew type currently selected
     * in CrewTypeManager, not on the draft's own crew group. When nothing is selected, a
     * FakeCrewType stands in so callers never get null.
     */
    private fun findCurrentCrewType(): CrewType {
        val selectedCrewType = CrewTypeManager.getInstance().selectedCrewType
        return selectedCrewType ?: FakeCrewType()
    }

    /**
     * Resolves a placed order's crew type through its crewGroupId. A null order, an id of zero or
     * less, or an id the manager does not know all fall back to FakeCrewType. For example,
     * crewGroupId 0 skips the lookup entirely and returns the fallback.
     */
    private fun findCrewTypeForOrder(order: CreatedOrder?): CrewType {
        if (order != null) {
            val crewTypeId = order.crewGroupId
            if (crewTypeId > 0) {
                val orderCrewType = CrewTypeManager.getInstance().getCrewType(crewTypeId)
                if (orderCrewType != null) {
                    return orderCrewType
                }
            }
        }
        return FakeCrewType()
    }

    /**
     * Captures the Context once, from the first parent that arrives. Later parents do not replace
     * it, so every holder uses that first Context for resources and inflation.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): OrderViewHolder {

        //save current context
        if (context == null) {
            context = parent.context
        }

        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the row's layout params be resolved against the list.
        val itemView = layoutInflater.inflate(R.layout.list_item_orders, parent, false)
        return OrderViewHolder(itemView)
    }

    /**
     * Holds the view references for one row. bind routes each order through the subtype-specific
     * helpers below. Being an inner class, it reads the adapter's saved context and calls the
     * adapter's crew-type lookups.
     */
    inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * All views are looked up once per holder. Each field has a non-null type, so
         * list_item_orders must contain every one of these ids, or building the holder fails.
         */
        private val itemContainer: ViewGroup = itemView.findViewById(R.id.item_orders_view)
        private val employeeView: TextView = itemView.findViewById(R.id.order_consumer)
        private val orderIdView: TextView = itemView.findViewById(R.id.order_item_id)
        private val headerView: TextView = itemView.findViewById(R.id.order_item_header)
        private val totalAmountView: TextView = itemView.findViewById(R.id.total_amount)
        private val departureIcon: ImageView = itemView.findViewById(R.id.departure_icon)
        private val destinationIcon: ImageView = itemView.findViewById(R.id.destination_icon)
        private val departureTitle: TextView = itemView.findViewById(R.id.departure_title)
        private val departureSubtitle: TextView = itemView.findViewById(R.id.departure_subtitle)
        private val departurePlaceholder: TextView = itemView.findViewById(R.id.departure_placeholder)
        private val arrivalTitle: TextView = itemView.findViewById(R.id.arrival_title)
        private val arrivalSubtitle: TextView = itemView.findViewById(R.id.arrival_subtitle)
        private val arrivalPlaceholder: TextView = itemView.findViewById(R.id.arrival_placeholder)
        private val stopsBlock: LinearLayout = itemView.findViewById(R.id.stops_block)
        private val statusView: TextView = itemView.findViewById(R.id.order_status)
        private val assignedCrewView: TextView = itemView.findViewById(R.id.assigned_crew)
        private val assignedCrewNumberView: TextView = itemView.findViewById(R.id.assigned_crew_number)
        private val combinedBackground: View = itemView.findViewById(R.id.combined_order_background)
        private val combinedIcon: ImageView = itemView.findViewById(R.id.combined_order_icon)
        private val combinedMessage: TextView = itemView.findViewById(R.id.combined_order_msg)

        @SuppressLint("SetTextI18n")
        fun bind(order: Order?, position: Int) {
            // Only CreatedOrder and UncreatedOrder are handled. Any other value, including null,
            // leaves the recycled row exactly as the previous bind left it.
            when (order) {
                is CreatedOrder -> {
                    bindCombinedState(order)
                    bindCreateTime(order)
                    bindEmployee(order)
                    bindEstimate(order)
                    bindDeparture(order)
                    // Stops are bound between departure and destination. For placed orders,
                    // bindDestination never hides the stops block, so the stops stay as
                    // bindStopsOfOrder set them.
                    bindStopsOfOrder(order)
                    bindDestination(order)
                    bindStatus(order)
                    bindAssignedCrew(order)

                    setupItemView(itemContainer, position)
                }
                is UncreatedOrder -> {
                    // Drafts have no combined state, creation time or crew, so those parts are
                    // hidden explicitly to clear data left over from a placed order bound earlier
                    // in this holder.
                    hideCombinedOrder()
                    hideCreateTime()
                    // Passing null makes bindEmployee hide the employee view for drafts.
                    bindEmployee(null)
                    bindUncreatedEstimate(order)
                    bindUncreatedStatus()
                    hideAssignedCrew()
                    bindUncreatedDeparture(order)
                    // Order matters here. bindUncreatedDestination runs after the stops and hides
                    // the stops block whenever arrival is disabled or a delivery crew type is
                    // selected, which overrides what bindUncreatedStops just showed.
                    bindUncreatedStops(order)
                    bindUncreatedDestination(order)

                    setupItemView(itemContainer, position)
                }
            }
        }

        private fun bindCombinedState(order: CreatedOrder) {
            // The combined banner appears only when the order reports that it can be combined.
            // Otherwise it is hidden and cleared.
            if (order.isCanBeCombined) showCombinedOrder() else hideCombinedOrder()
        }

        private fun showCombinedOrder() {
            combinedBackground.visibility = View.VISIBLE
            combinedIcon.visibility = View.VISIBLE
            combinedMessage.visibility = View.VISIBLE
            // The icon is tinted with the accent button text color at bind time, using the
            // adapter's saved context.
            combinedIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_combined, R.color.accent_button_text_color))
            combinedMessage.setText(R.string.combined_trip_view_title)
        }

        private fun hideCombinedOrder() {
            combinedBackground.visibility = View.GONE
            combinedIcon.visibility = View.GONE
            combinedMessage.visibility = View.GONE
            // The drawable and text are released as well as hidden, so a recycled row that later
            // shows the banner starts from a clean state.
            combinedIcon.setImageDrawable(null)
            combinedMessage.text = null
        }

        /**
         * Stops of a placed order are already AddressAfterCreating values, so they only need their
         * null entries removed.
         */
        private fun bindStopsOfOrder(order: CreatedOrder) {
            val addressesSrc = order.stopsAddress
            if (addressesSrc.isEmpty()) {
                stopsBlock.visibility = View.GONE
            } else {
                val addresses = ArrayList<AddressAfterCreating>()
                // Null entries are dropped. For example, a source of [null, A] becomes [A], and a
                // source of only nulls hides the block just as an empty one does.
                for (purpose in addressesSrc) {
                    if (purpose != null) {
                        addresses.add(purpose)
                    }
                }
                if (addresses.isEmpty()) {
                    stopsBlock.visibility = View.GONE
                } else {
                    bindStops(addresses)
                }
            }
        }

        /**
         * Draft stops are raw addresses. Each is wrapped as AddressAfterCreating with the flag
         * true, so that bindStops and the title helpers can work with a single type.
         */
        private fun bindUncreatedStops(order: UncreatedOrder) {
            val addressesSrc = order.stopsAddress
            if (addressesSrc.isEmpty()) {
                stopsBlock.visibility = View.GONE
            } else {
                val addresses = ArrayList<AddressAfterCreating>()
                for (addressSrc in addressesSrc) {
                    if (addressSrc != null) {
                        addresses.add(AddressAfterCreating(addressSrc, true))
                    }
                }
                if (addresses.isEmpty()) {
                    stopsBlock.visibility = View.GONE
                } else {
                    bindStops(addresses)
                }
            }
        }

        @SuppressLint("SetTextI18n")
        private fun bindStops(addresses: List<AddressAfterCreating>) {
            stopsBlock.visibility = View.VISIBLE
            // Rows added by an earlier bind of this recycled holder are removed first. Without
            // this step, stops would pile up across rebinds.
            if (stopsBlock.childCount > 0) stopsBlock.removeAllViews()
            for (address in addresses) {
                // A new row view is inflated for every stop, and nothing is reused. A null
                // inflation result just skips that stop.
                val stopViewCurrent = inflateStopView() ?: continue

                val stopViewCurrentPlaceholder = stopViewCurrent.findViewById<TextView>(R.id.address_placeholder)
                val stopViewCurrentTitle = stopViewCurrent.findViewById<TextView>(R.id.address_title)
                val stopViewCurrentSubtitle = stopViewCurrent.findViewById<TextView>(R.id.address_subtitle)
                val stopStart = stopViewCurrent.findViewById<TextView>(R.id.stop_time_start)
                val stopEnd = stopViewCurrent.findViewById<TextView>(R.id.stop_time_end)

                // The trim removes every character at or below a space, which covers whitespace
                // and control characters. Then a single trailing comma is cut, but only when the
                // text is longer than one character. For example, "Main St 5, " becomes "Main St
                // 5," and then "Main St 5". A lone "," is kept as it is.
                var currentAddressTitle = address.getAddressTitle(AddressAfterCreating.AddressType.ARRIVAL, " ").trim { it <= ' ' }
                if (currentAddressTitle.length > 1 && currentAddressTitle.endsWith(",")) {
                    currentAddressTitle = currentAddressTitle.substring(0, currentAddressTitle.length - 1)
                }

                // Without a subtitle, the stop shows as one placeholder line and the title and
                // subtitle views are cleared. With a subtitle, the placeholder is cleared and the
                // title and subtitle views are filled instead.
                if (TextUtils.isEmpty(address.addressSubtitle)) {

                    var currentAddressTotalTitle = address.getAddressTitle(AddressAfterCreating.AddressType.ARRIVAL, " ").trim { it <= ' ' }
                    if (currentAddressTotalTitle.length > 1 && currentAddressTotalTitle.endsWith(",")) {
                        currentAddressTotalTitle = currentAddressTotalTitle.substring(0, currentAddressTotalTitle.length - 1)
                    }

                    // If trimming leaves nothing, getStrangeAddress builds the fallback text,
                    // joined with ", ".
                    if (currentAddressTotalTitle.isEmpty()) {
                        currentAddressTotalTitle = AddressAfterCreating.getStrangeAddress(address, AddressAfterCreating.AddressType.ARRIVAL, ", ")
                    }

                    stopViewCurrentTitle.text = null
                    stopViewCurrentSubtitle.text = null
                    stopViewCurrentPlaceholder.text = currentAddressTotalTitle
                } else {
                    if (currentAddressTitle.isEmpty()) {
                        currentAddressTitle = AddressAfterCreating.getStrangeAddress(address, AddressAfterCreating.AddressType.ARRIVAL, ", ")
                    }
                    stopViewCurrentPlaceholder.text = null
                    stopViewCurrentTitle.text = currentAddressTitle
                    stopViewCurrentSubtitle.text = address.addressSubtitle
                }

                // The row is added before its views are adjusted. Adjusting after the add still
                // takes effect, because these are the same view objects.
                stopsBlock.addView(stopViewCurrent)
                // Stop start and end times are hidden for every stop in this list.
                stopStart.visibility = View.GONE
                stopEnd.visibility = View.GONE

                // The title's left margin is set from the small_margin dimension. The float is
                // truncated, so 8.5 px becomes 8. When no context is saved, the margin is 0. The
                // cast requires the row's title to sit inside a ConstraintLayout.
                val layoutParams = stopViewCurrentTitle.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.leftMargin = (context?.resources?.getDimension(R.dimen.small_margin)
                        ?: 0).toInt()
                stopViewCurrentTitle.layoutParams = layoutParams
            }
        }

        @SuppressLint("InflateParams")
        private fun inflateStopView(): View? {
            // The cast throws if no context is saved yet. onCreateViewHolder saves one before any
            // holder can exist. The layout is inflated with no parent, so its root's layout params
            // are not applied until addView supplies defaults.
            val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return inflater.inflate(R.layout.layout_order_history_detail_single_address, null)
        }

        private fun bindEstimate(order: CreatedOrder?) {
            // An estimate is shown only when it is not hidden globally and the order's own crew
            // type asks for it. If those checks pass but the order is null, the view is left
            // untouched.
            val isEstimateEnabled = !OrderManager2.getInstance().isEstimateHidden

            if (isEstimateEnabled && findCrewTypeForOrder(order).needToShowEstimate()) {
                if (order != null) {
                    // The display switches between the payment manager's amount formatting of
                    // totalSum and formatTotal's price-format string with an estimate prefix.
                    totalAmountView.text = if (OrderManager2.getInstance().useAmountFormat()) {
                        PaymentManager.getInstance().formatAmount(order.totalSum)
                    } else {
                        formatTotal(order)
                    }
                    totalAmountView.visibility = View.VISIBLE
                }
            } else {
                totalAmountView.text = null
                // INVISIBLE rather than GONE, so the row keeps the estimate's space when there is
                // no price.
                totalAmountView.visibility = View.INVISIBLE
            }
        }

        /**
         * Whether a draft's estimate may appear depends on the currently selected crew type, but
         * the price itself comes from the crew type found by the draft's crewGroupId. If that
         * lookup fails, no price is shown.
         */
        private fun bindUncreatedEstimate(order: UncreatedOrder) {
            val isEstimateEnabled = !OrderManager2.getInstance().isEstimateHidden

            if (isEstimateEnabled && findCurrentCrewType().needToShowEstimate()) {
                val paymentManager = PaymentManager.getInstance()
                val crewTypeId = order.crewGroupId
                val crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId)
                val preliminaryInfo = OrderManager2.getInstance().preliminaryInfo

                // Preferred path: the preliminary cost for this crew group. The "~" prefix marks
                // an approximate price. It is left off when the crew type marks its estimate as
                // final, or when the cost is zero or below. For example, a cost of 350 that is not
                // final shows as "~" followed by the formatted 350, while a cost of 0 shows with
                // no prefix.
                if (preliminaryInfo != null && crewType != null) {
                    val estimateCostForCrewGroup = preliminaryInfo.getCostForCrewGroup(crewType)
                    val isEstimateIsFinal = crewType.isEstimateIsFinal
                    val estimatePrefix = if (isEstimateIsFinal || estimateCostForCrewGroup.cost <= 0) "" else "~"

                    if (OrderManager2.getInstance().useAmountFormat()) {
                        val totalSum = estimatePrefix + paymentManager.formatAmount(estimateCostForCrewGroup.cost)
                        totalAmountView.text = totalSum
                        totalAmountView.visibility = View.VISIBLE
                    } else {
                        val totalSum = estimatePrefix + paymentManager.formatPriceLabel(estimateCostForCrewGroup.cost)
                        totalAmountView.text = totalSum
                        totalAmountView.visibility = View.VISIBLE
                    }
                    return
                } else {
                    // Without preliminary info, a "from" minimum-cost message is shown instead. In
                    // amount format it appears even when minCost is 0. In price-label format it
                    // appears only when minCost is above 0.
                    if (OrderManager2.getInstance().useAmountFormat() && crewType != null) {
                        val prefix = TaxophoneApplication.getInstance().getString(R.string.available_crew_minimal_cost_format_from)
                        val fullMessage = String.format(prefix, paymentManager.formatAmount(crewType.minCost))
                        totalAmountView.text = fullMessage
                        totalAmountView.visibility = View.VISIBLE
                        return
                    } else if (crewType != null) {
                        if (crewType.minCost > 0) {
                            val prefix = TaxophoneApplication.getInstance().getString(R.string.available_crew_minimal_cost_format_from)
                            val fullMessage = String.format(prefix, paymentManager.formatPriceLabel(crewType.minCost))
                            totalAmountView.text = fullMessage
                            totalAmountView.visibility = View.VISIBLE
                            return
                        }
                    }
                }

            }

            // Reached when the estimate is disabled, the crew type does not need an estimate, or
            // no price source applies. Each branch that shows a price returns before this point.
            totalAmountView.text = null
            totalAmountView.visibility = View.INVISIBLE
        }

        /**
         * Hides the order number and header date for drafts, which have neither. INVISIBLE keeps
         * their space in the row.
         */
        private fun hideCreateTime() {
            orderIdView.text = null
            orderIdView.visibility = View.INVISIBLE
            headerView.text = null
            headerView.visibility = View.INVISIBLE
        }

        private fun bindCreateTime(order: CreatedOrder) {
            val orderFormatter = OrderFormatter.getInstance()
            // When order numbers are turned off, the id view is GONE. This differs from drafts,
            // where it is INVISIBLE.
            if (OrderFormatter.getInstance().isOrderNumberVisible) {
                orderIdView.text = orderFormatter.formatOrderId(order)
                orderIdView.visibility = View.VISIBLE
            } else {
                orderIdView.text = null
                orderIdView.visibility = View.GONE
            }
            // The header text is createTime parsed by OrderFormatter and then formatted as a date
            // header.
            val orderDate = orderFormatter.parseDate(order.createTime)
            val orderCreateTime = orderFormatter.formatDateHeader(orderDate)
            headerView.text = orderCreateTime
            headerView.visibility = View.VISIBLE
        }

        @SuppressLint("SetTextI18n")
        private fun bindUncreatedDestination(order: UncreatedOrder) {
            val orderManager = OrderManager2.getInstance()
            if (orderManager.isArrivalEnabled && !isDeliveryCrew) {
                destinationIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_arrival, R.color.accent))
                arrivalTitle.visibility = View.VISIBLE
                arrivalSubtitle.visibility = View.VISIBLE
                arrivalPlaceholder.visibility = View.VISIBLE
                destinationIcon.visibility = View.VISIBLE

                val destinationSrc = order.destinationAddress
                if (destinationSrc != null) {
                    // The raw address is wrapped with the flag true, as for stops, to reach the
                    // AddressAfterCreating title helpers.
                    val destination = AddressAfterCreating(destinationSrc, true)
                    val subtitle = destination.addressSubtitle
                    if (!TextUtils.isEmpty(subtitle)) {
                        // With a subtitle, the title is joined with " ", and getStrangeAddress
                        // joined with ", " fills in when the title is empty.
                        var title = destination.getAddressTitle(AddressAfterCreating.AddressType.ARRIVAL, " ")
                        if (title.isEmpty()) {
                            title = AddressAfterCreating.getStrangeAddress(destination, AddressAfterCreating.AddressType.ARRIVAL, ", ")
                        }

                        arrivalPlaceholder.text = null
                        arrivalTitle.text = title
                        arrivalSubtitle.text = subtitle
                    } else {
                        // Without a subtitle, one line is built with ", ". If that is empty, the
                        // address's own title is used instead.
                        var singLine = destination.getAddressTitle(AddressAfterCreating.AddressType.ARRIVAL, ", ")
                        if (singLine.isEmpty()) {
                            singLine = destination.getTitle()
                        }
                        arrivalTitle.text = null
                        arrivalSubtitle.text = null
                        arrivalPlaceholder.text = singLine
                    }
                } else {
                    // A missing destination shows the empty-address string in the placeholder, not
                    // a blank row.
                    arrivalPlaceholder.setText(R.string.orders_activity_empty_address)
                    arrivalTitle.text = null
                    arrivalSubtitle.text = null
                }
            } else {
                arrivalTitle.text = null
                arrivalSubtitle.text = null
                arrivalPlaceholder.text = null
                destinationIcon.setImageDrawable(null)

                arrivalTitle.visibility = View.GONE
                arrivalSubtitle.visibility = View.GONE
                arrivalPlaceholder.visibility = View.GONE
                destinationIcon.visibility = View.GONE
                stopsBlock.visibility = View.GONE
            }
        }

        /**
         * Derived from the currently selected crew type, not from the order. With no selection,
         * the result is false.
         */
        private val isDeliveryCrew: Boolean
            get() {
                val selectedCrewType = CrewTypeManager.getInstance().selectedCrewType
                return selectedCrewType != null && selectedCrewType.isDeliveryType
            }

        @SuppressLint("SetTextI18n")
        private fun bindDestination(order: CreatedOrder) {
            destinationIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_arrival, R.color.accent))
            arrivalTitle.visibility = View.VISIBLE
            arrivalSubtitle.visibility = View.VISIBLE
            arrivalPlaceholder.visibility = View.VISIBLE
            destinationIcon.visibility = View.VISIBLE

            if (order.destinationAddress != null) {
                val subtitle = order.destinationAddress.addressSubtitle
                if (!TextUtils.isEmpty(subtitle)) {
                    // Same layout rules as the draft destination: the title is joined with " "
                    // when there is a subtitle, or one ", " line with a getTitle fallback when
                    // there is not.
                    var title = order.destinationAddress.getAddressTitle(AddressAfterCreating.AddressType.ARRIVAL, " ")
                    if (title.isEmpty()) {
                        title = AddressAfterCreating.getStrangeAddress(order.destinationAddress, AddressAfterCreating.AddressType.ARRIVAL, ", ")
                    }

                    arrivalPlaceholder.text = null
                    arrivalTitle.text = title
                    arrivalSubtitle.text = subtitle
                } else {
                    var singLine = order.destinationAddress.getAddressTitle(AddressAfterCreating.AddressType.ARRIVAL, ", ")
                    if (singLine.isEmpty()) {
                        singLine = order.destinationAddress.getTitle()
                    }
                    arrivalTitle.text = null
                    arrivalSubtitle.text = null
                    arrivalPlaceholder.text = singLine
                }
            } else {
                arrivalTitle.text = null
                arrivalSubtitle.text = null
                arrivalPlaceholder.text = null
            }
        }

        /**
         * A null order counts as the user's own order.
         */
        private fun isOwnOrder(order: CreatedOrder?): Boolean {
            return order?.isOrderOwner ?: true
        }

        /**
         * True only for orders owned by someone else that are waiting for confirmation or refused
         * by the driver. bindAssignedCrew then hides the crew details.
         */
        private fun isWaitingOrRefused(order: CreatedOrder): Boolean {
            val state = order.state
            return !isOwnOrder(order) && state != null &&
                    (state == "waiting_confirm" || state == "driver_refused")
        }

        private fun bindEmployee(order: CreatedOrder?) {
            if (order != null) {
                val employeeName = order.employeeName
                // The employee is shown only when the name is non-empty and employeeId is
                // positive. For example, a name with employeeId 0 stays hidden. Drafts pass null
                // and are always hidden.
                if (!TextUtils.isEmpty(employeeName) && order.employeeId > 0) {
                    employeeView.text = employeeName
                    employeeView.visibility = View.VISIBLE
                } else {
                    employeeView.text = null
                    employeeView.visibility = View.INVISIBLE
                }
            } else {
                employeeView.text = null
                employeeView.visibility = View.INVISIBLE
            }
        }

        @SuppressLint("SetTextI18n")
        private fun bindAssignedCrew(order: CreatedOrder) {
            val crewOrNull = order.assignedCrew
            // Crew details are hidden when no crew is assigned, and also for another user's order
            // in a waiting or refused state, even if a crew object is present.
            if (crewOrNull == null || isWaitingOrRefused(order)) {
                assignedCrewView.text = null
                assignedCrewView.visibility = View.GONE
                assignedCrewNumberView.text = null
                assignedCrewNumberView.visibility = View.GONE
            } else {
                // Car color and the title without color are joined with one space.
                val assignedCrewText = String.format("%s %s", crewOrNull.carColor, crewOrNull.titleWithoutColor)
                if (assignedCrewText.isNotEmpty()) {
                    assignedCrewView.text = assignedCrewText
                    assignedCrewView.visibility = View.VISIBLE
                } else {
                    assignedCrewView.text = null
                    assignedCrewView.visibility = View.GONE
                }
                val carNumber = crewOrNull.carNumber
                // The number view is shown only for a non-null, non-empty car number. Otherwise it
                // is GONE, like the crew line.
                if (carNumber != null && carNumber.isNotEmpty()) {
                    assignedCrewNumberView.text = carNumber
                    assignedCrewNumberView.visibility = View.VISIBLE
                } else {
                    assignedCrewNumberView.text = null
                    assignedCrewNumberView.visibility = View.GONE
                }
            }
        }

        /**
         * Drafts never have a crew, so both crew views are cleared and collapsed.
         */
        private fun hideAssignedCrew() {
            assignedCrewView.text = null
            assignedCrewView.visibility = View.GONE
            assignedCrewNumberView.text = null
            assignedCrewNumberView.visibility = View.GONE
        }

        /**
         * Sets only icon and text. Departure views are never shown or hidden here, so their
         * visibility stays as the layout or earlier code left it.
         */
        private fun bindDeparture(order: CreatedOrder) {
            departureIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_departure, R.color.accent))
            if (order.departureAddress != null) {
                val subtitle = order.departureAddress.addressSubtitle
                if (!TextUtils.isEmpty(subtitle)) {
                    // Unlike the destination, the departure title is joined with ", " even when a
                    // subtitle is present.
                    var title = order.departureAddress.getAddressTitle(AddressAfterCreating.AddressType.DEPARTURE, ", ")
                    if (title.isEmpty()) {
                        title = AddressAfterCreating.getStrangeAddress(order.departureAddress, AddressAfterCreating.AddressType.DEPARTURE, ", ")
                    }

                    departurePlaceholder.text = null
                    departureTitle.text = title
                    departureSubtitle.text = subtitle
                } else {
                    var singLine = order.departureAddress.getAddressTitle(AddressAfterCreating.AddressType.DEPARTURE, ", ")
                    if (singLine.isEmpty()) {
                        singLine = order.departureAddress.getTitle()
                    }
                    departureTitle.text = null
                    departureSubtitle.text = null
                    departurePlaceholder.text = singLine
                }
            } else {
                departureTitle.text = null
                departureSubtitle.text = null
                departurePlaceholder.text = null
            }
        }

        @SuppressLint("SetTextI18n")
        private fun bindUncreatedDeparture(order: UncreatedOrder) {
            departureIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_departure, R.color.accent))
            if (order.departureAddress != null) {
                val departure = AddressAfterCreating(order.departureAddress, true)
                val subtitle = departure.addressSubtitle
                if (!TextUtils.isEmpty(subtitle)) {
                    var title = departure.getAddressTitle(AddressAfterCreating.AddressType.DEPARTURE, ", ")
                    if (title.isEmpty()) {
                        title = AddressAfterCreating.getStrangeAddress(departure, AddressAfterCreating.AddressType.DEPARTURE, ", ")
                    }

                    departurePlaceholder.text = null
                    departureTitle.text = title
                    departureSubtitle.text = subtitle
                } else {
                    var singLine = departure.getAddressTitle(AddressAfterCreating.AddressType.DEPARTURE, ", ")
                    if (singLine.isEmpty()) {
                        singLine = departure.title
                    }
                    departureTitle.text = null
                    departureSubtitle.text = null
                    departurePlaceholder.text = singLine
                }
            } else {
                departureTitle.text = null
                departureSubtitle.text = null
                departurePlaceholder.text = null
            }
        }

        @SuppressLint("SetTextI18n")
        private fun bindStatus(order: CreatedOrder) {
            val isAuction = order.isAuction
            // Only the owner sees the auction text, and only while no crew is assigned.
            if (isAuction && !order.isCrewAssigned && order.isOrderOwner) {
                statusView.text = context?.getString(R.string.order_list_state_auto_auction)
            } else {
                statusView.text = null
                // Prior (pre-booked) orders show either the aborted text, or an accepted message
                // with the order time once both the driver's arrival time and the departure
                // timezone are known. In any other case the status stays empty.
                if (order.isPrior) {
                    val state = order.state
                    if (state != null) {
                        when (state) {
                            "aborted" -> statusView.text = context?.getString(R.string.special_transport_work_status_client_aborted)
                            else -> {
                                val timeThatDriverSetAsArrival = order.timeThatDriverSetAsArrival
                                val timezone = order.departureTimezone
                                if (timeThatDriverSetAsArrival != null && timezone != null) {
                                    val message = context?.getString(R.string.pre_order_accepted_message, DateUtils.formatOrderTime(order, true))
                                    statusView.text = message
                                }
                            }
                        }
                    }
                } else {
                    val state = order.state
                    if (state != null) {
                        when (state) {
                            "new" -> {
                                // New orders show the suggested-crew message or the auto-search
                                // message, depending on the OrderManager2 setting.
                                val isSuggestedCrewEnabled = OrderManager2.getInstance().isSuggestedCrewEnabled
                                statusView.text = if (isSuggestedCrewEnabled) {
                                    context?.getString(R.string.suggested_crew_msg)
                                } else {
                                    context?.getString(R.string.order_list_state_auto_search)
                                }
                            }

                            "in_queue" -> {
                                statusView.text = context?.getString(R.string.order_in_queue)
                            }

                            "pay_type_defined" -> statusView.text = context?.getString(R.string.order_state_pay_type_defined_desc)
                            "calc_completed" -> statusView.text = context?.getString(R.string.order_state_pay_type_defined_desc)
                            "finished" -> statusView.text = context?.getString(R.string.order_list_state_complete)
                            "driver_refused" -> statusView.text = if (isOwnOrder(order)) {
                                context?.getString(R.string.order_state_driver_refused_desc)
                            } else {
                                context?.getString(R.string.order_list_state_auto_search)
                            }

                            "moving_to_source_address" -> statusView.text = context?.getString(R.string.available_crews_time_to_arrive_now_2)
                            "crew_at_place" -> statusView.text = context?.getString(R.string.available_crews_status_crew_arrived_to_departure_address)
                            "client_inside" -> statusView.text =
                                context?.getString(R.string.available_crews_status_on_the_way)

                            "aborted" -> statusView.text = context?.getString(R.string.special_transport_work_status_client_aborted)

                            "waiting_confirm" -> if (isOwnOrder(order)) {
                                statusView.text = context?.getString(R.string.available_crews_status_checking_availability)
                            } else {
                                statusView.text = context?.getString(R.string.order_list_state_auto_search)
                            }

                            "crew_assigned" -> {
                                // If the time left equals the "arriving now" text, ignoring case,
                                // it is shown alone. Otherwise the elapsed-time label is added
                                // before it, unless the order reports less than a minute left, in
                                // which case an empty label is used. For example, a 5-minute gap
                                // gives the label, a space, then the 5-minute text.
                                val timeToArrived = formatTimeLeft(order)
                                val searchingStatusText = context?.getString(R.string.available_crews_time_to_arrive_now_2)
                                if (timeToArrived.equals(searchingStatusText, ignoreCase = true)) {
                                    statusView.text = formatTimeLeft(order)
                                } else {
                                    val unformattedTitle =
                                        if (order.isTimeLeftBeforeArrivalLessThenMinute) "" else context?.getString(R.string.available_crews_status_elapsed_time)
                                    // A null time-left becomes "". When the label is empty, the
                                    // result starts with a single space.
                                    val title = String.format("%s %s", unformattedTitle, formatTimeLeft(order) ?: "")
                                    statusView.text = title
                                }
                            }

                            else -> statusView.text = context?.getString(R.string.order_list_state_auto_search)
                        }
                    }
                }
            }
        }

        @SuppressLint("SetTextI18n")
        private fun bindUncreatedStatus() {
            statusView.text = context?.getString(R.string.order_list_state_uncreated)
            statusView.visibility = View.VISIBLE
        }

        /**
         * The arrival time (timeThatDriverSetAsArrival) is a date string with its zone, not a duration. It is read as a
         * moment on the device's clock, so it is compared with the device's now. For example, a gap of 150000
         * ms gives 2 minutes, since whole minutes round down. A gap of 60 s or less, including a
         * past arrival, gives the "now" text. An empty value returns null.
         */
        private fun formatTimeLeft(order: CreatedOrder): String? {
            var formattedTimeLeft: String? = null
            val timeLeftCurrent = order.timeThatDriverSetAsArrival
            if (!TextUtils.isEmpty(timeLeftCurrent)) {
                val dateFormatter = DateFormatter.getInstance()
                val arrivalTime = DateUtils.parseDate(timeLeftCurrent)
                val now = dateFormatter.getNow(false)
                val timeLeft = arrivalTime.time - now.time
                // The threshold is strict: a gap of exactly 60000 ms takes the "now" branch.
                if (timeLeft > (1000 * 60).toLong()) {
                    val minutes = timeLeft / (1000 * 60)
                    formattedTimeLeft = context?.getString(R.string.time_minutes_abbr, minutes)
                } else {
                    formattedTimeLeft = context?.getString(R.string.available_crews_time_to_arrive_now_2)
                }
            }
            return formattedTimeLeft
        }

        /**
         * Price text for placed orders in the non-amount format. It looks up the crew type by
         * crewGroupId and returns "" when that lookup fails.
         */
        private fun formatTotal(order: CreatedOrder): String {
            var totalSum = ""
            val crewTypeId = order.crewGroupId
            val crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId)
            if (crewType != null) {
                // The "~" prefix depends only on whether the crew type's estimate is final. Unlike
                // drafts, a zero total still gets the prefix.
                val estimatePrefix = if (!crewType.isEstimateIsFinal) "~" else ""
                // totalSum is formatted with the PaymentManager price pattern in the LocaleManager
                // locale, so the pattern's placeholder has to accept totalSum's type.
                totalSum = estimatePrefix + String.format(LocaleManager.getInstance().locale,
                    PaymentManager.getInstance().priceFormat, order.totalSum)
            }
            return totalSum
        }
    }

    /**
     * Rows are read from this list by index. A new list is supplied by assigning this property.
     */
    var orders: List<Order> = ArrayList()

    /**
     * Set by the first onCreateViewHolder call and never cleared afterwards. Holders use it for
     * strings, drawables, the margin dimension and inflating stop rows.
     */
    private var context: Context? = null

    companion object
}
