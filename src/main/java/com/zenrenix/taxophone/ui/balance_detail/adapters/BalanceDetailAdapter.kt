/*
 * RecyclerView adapter for a balance history list built from header, content and divider rows,
 * which also serves as the sticky-header callbacks for that list. Callers replace the whole item
 * list through setItems. Each item's ViewType ordinal becomes the row's view type,
 * onCreateViewHolder maps it to one of three layouts, and a single holder class binds whichever
 * views that layout contains. Header dates and content times are shifted into the departure time
 * zone of OrderManager2's uncreated order before formatting, so both depend on that order's state
 * at bind time.
 */
package com.zenrenix.taxophone.ui.balance_detail.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import balance.BalanceListItem
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.StickyHeaders
import payment.PaymentManager
import logging.ErrorLogger
import time.DateFormatter
import locale.isDotDateFormat
import locale.LocaleManager
import numbers.orValueIfZeroOrNull
import recycler.BaseAdapter
import orders.OrderManager2
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

class BalanceDetailAdapter : BaseAdapter<RecyclerView.ViewHolder>(), StickyHeaders.Callbacks {

    /**
     * The ordinals of these constants are used as RecyclerView view type ints by both
     * getItemViewType and onCreateViewHolder, so reordering them changes the ints but keeps the
     * two sides consistent.
     */
    @Keep
    enum class ViewType {
        HEADER,
        CONTENT,
        DIVIDER
    }

    @Inject
    lateinit var context: Context

    @Inject
    lateinit var localeProvider: LocaleManager

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    /**
     * setItems only swaps this reference and calls no notify method, so nothing here refreshes the
     * list; whoever sets the items must trigger the redraw.
     */
    private var items: List<BalanceListItem> = ArrayList()

    init {
        // Property initializers and init blocks run in declaration order, so injection happens
        // after items is set and before the formatters below are built.
        TaxophoneApplication.getInstance().getAppComponent().getPresenterComponent().inject(this)
    }

    /**
     * Both formatters are built once, from the locale current at construction, with a dot or slash
     * separator chosen by isDotDateFormat; a later locale or format change only takes effect in a
     * new adapter.
     */
    private var dateFormat: SimpleDateFormat = SimpleDateFormat(if (isDotDateFormat()) "dd.MM.yyyy" else "dd/MM/yyyy", LocaleManager.getInstance().locale)
    private var timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm", LocaleManager.getInstance().locale)

    fun getItemsList() = items

    fun setItems(itemsList: List<BalanceListItem>) { items = itemsList }

    // Item time converted to the departure time zone, or the current time when the item has none
    private fun computeDate(item: BalanceListItem): Date {
        // The time zone is read again on every call, so the displayed times follow whatever
        // departure time zone the uncreated order holds when the row binds.
        val timeZone = OrderManager2.getInstance().uncreatedOrder.departureTimezone
        return item.calendar?.time?.let {
            DateFormatter.getInstance().toTimeZone(it, timeZone).time
        } ?: Calendar.getInstance().time
    }

    override fun isHeader(position: Int): Boolean {
        // The bounds check lets findHeaderPosition probe positions below zero or past the end
        // without throwing.
        return position < items.size && position >= 0 && items[position].viewType == ViewType.HEADER
    }

    override fun getHeaderLayout(position: Int): Int {
        return R.layout.balance_list_item_header
    }

    override fun bindHeader(view: View, position: Int) {
        val item = items[position]
        val headerTitleView = view.findViewById<TextView>(R.id.balance_list_item_header_value)

        // Date
        val date = computeDate(item)

        // Mirrors
        ConstraintSet().run {
            (view as ConstraintLayout).run {
                // Header views are reused, so each branch first clears the opposite horizontal
                // constraint before connecting one side. Otherwise a view bound earlier under the
                // other format would stay pinned to both edges. The cast requires the header
                // layout's root to be a ConstraintLayout.
                clone(this)
                if (isDotDateFormat()) {
                    clear(R.id.balance_list_item_header_value, ConstraintSet.END)
                    val medium = this@BalanceDetailAdapter.context.resources.getDimension(R.dimen.medium_margin).toInt()
                    connect(R.id.balance_list_item_header_value, ConstraintSet.START, R.id.balance_list_item_header_root, ConstraintSet.START, medium)
                } else {
                    clear(R.id.balance_list_item_header_value, ConstraintSet.START)
                    val medium = this@BalanceDetailAdapter.context.resources.getDimension(R.dimen.medium_margin).toInt()
                    connect(R.id.balance_list_item_header_value, ConstraintSet.END, R.id.balance_list_item_header_root, ConstraintSet.END, medium)
                }
                applyTo(this)
                requestLayout()
            }
        }

        // Display
        try {
            // If formatting throws, the error is logged and the title keeps whatever text it had
            // before.
            headerTitleView.text = dateFormat.format(date)
            if (headerTitleView.visibility != View.VISIBLE) headerTitleView.visibility = View.VISIBLE
        } catch (e: IllegalArgumentException) {
            loggingProvider.log(e)
        }
    }

    /**
     * Walks backwards to the nearest header at or before position. For items [H, C, C, H, C],
     * position 2 checks 2, then 1, then 0 and returns 0, while position 4 returns 3. With no
     * header found, including on an empty list, the loop stops below zero and returns 0.
     */
    override fun findHeaderPosition(position: Int): Int {
        var res = position
        while (!isHeader(res)) {
            if (--res < 0) {
                res = 0
                break
            }
        }
        return res
    }

    override fun getItemCount(): Int = items.size

    /**
     * Any type other than HEADER or DIVIDER falls through to the content layout in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType.ordinal

    /**
     * The cast holds because onCreateViewHolder only ever creates BalanceItemViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindItem(holder as BalanceItemViewHolder, position)

    fun bindItem(holder: BalanceItemViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BalanceItemViewHolder {
        val view =
        when (viewType) {
            ViewType.HEADER.ordinal -> LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_header, parent, false)
            ViewType.DIVIDER.ordinal -> LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_divider, parent, false)
            else -> LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_content, parent, false)
        }
        return BalanceItemViewHolder(view)
    }

    inner class BalanceItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * One holder class serves all three layouts, so a view whose id is absent from the
         * inflated layout is null, and every ?. call below skips it.
         */
        private val headerView: TextView? = itemView.findViewById(R.id.balance_list_item_header_value)
        private val iconView: ImageView? = itemView.findViewById(R.id.balance_list_item_content_icon)
        private val titleView: TextView? = itemView.findViewById(R.id.balance_list_item_content_title)
        private val timeView: TextView? = itemView.findViewById(R.id.balance_list_item_content_time)
        private val valueView: TextView? = itemView.findViewById(R.id.balance_list_item_content_value)

        private fun bindIcon(item: BalanceListItem) {
            // REFERRAL reuses the referrer icon, and OTHER and any unlisted kind get the same
            // generic icon. Every branch applies the same tint.
            when (item.operationKind) {
                AccountHistoryItem.OperationKind.REPLENISH_BALANCE -> {
                    iconView?.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_add_balance, R.color.order_history_header_text_color))
                }
                AccountHistoryItem.OperationKind.ORDER_PAYMENT -> {
                    iconView?.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_order_payment, R.color.order_history_header_text_color))
                }
                AccountHistoryItem.OperationKind.REFERRER -> {
                    iconView?.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_referrer, R.color.order_history_header_text_color))
                }
                AccountHistoryItem.OperationKind.PROMO_CODE -> {
                    iconView?.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_promo_code, R.color.order_history_header_text_color))
                }
                AccountHistoryItem.OperationKind.OTHER -> {
                    iconView?.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_other, R.color.order_history_header_text_color))
                }
                AccountHistoryItem.OperationKind.REFERRAL -> {
                    iconView?.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_referrer, R.color.order_history_header_text_color))
                }
                AccountHistoryItem.OperationKind.CANCEL_ORDER_PENALTY -> {
                    iconView?.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_cancel_order_penalty, R.color.order_history_header_text_color))
                }
                AccountHistoryItem.OperationKind.ORDER_EXTRA_OPERATIONS -> {
                    iconView?.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_order_extra_operations, R.color.order_history_header_text_color))
                }
                else -> {
                    iconView?.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_other, R.color.order_history_header_text_color))
                }
            }
        }

        private fun bindHeaderDate(item: BalanceListItem) {
            // An in-list header with no calendar shows blank text. The sticky header in bindHeader
            // calls computeDate directly, which falls back to the current time.
            item.calendar?.let {
                val date = this@BalanceDetailAdapter.computeDate(item)
                try {
                    headerView?.text = dateFormat.format(date)
                } catch (e: IllegalArgumentException) {
                    loggingProvider.log(e)
                }
            } ?: run {
                headerView?.text = null
            }
        }

        private fun bindContent(item: BalanceListItem) {
            titleView?.text = item.title(context)

            item.calendar?.let {
                val date = this@BalanceDetailAdapter.computeDate(item)
                timeView?.text = timeFormat.format(date)
            }

            // Only EXPENSE gets a minus sign; every other operation type is shown with a plus.
            // With a %.2f amount format, an expense of 150.0 would read -150.00.
            val prefix = if (item.operationType == AccountHistoryItem.OperationType.EXPENSE) "-" else "+"
            val sumFormat = paymentProvider.getAmountFormat()

            // The pattern returned by getAmountFormat is the format string, applied with the locale
            // from localeProvider.
            valueView?.text = prefix + String.format(localeProvider.locale, sumFormat, item.sum.orValueIfZeroOrNull(0.0))

            // The colour follows the same EXPENSE test as the sign, so the two always agree.
            valueView?.setTextColor(
                    if (item.operationType == AccountHistoryItem.OperationType.EXPENSE)
                        ContextCompat.getColor(context, R.color.order_history_text_color)
                    else
                        ContextCompat.getColor(context, R.color.check_mark_color))
        }

        fun bind(position: Int) {
            // Out-of-range positions are ignored, and DIVIDER rows match neither branch, so their
            // views are left as inflated.
            if (position >= 0 && position < items.size) {
                val item = items[position]
                if (item.viewType == ViewType.HEADER) {
                    bindHeaderDate(item)
                } else if (item.viewType == ViewType.CONTENT) {
                    bindContent(item)
                    bindIcon(item)
                }
            }
        }
    }

}
