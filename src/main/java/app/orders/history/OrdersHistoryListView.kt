/*
 * Shows an order history screen: a swipe-to-refresh list of orders, filter tabs and filter chips,
 * all inflated from one layout and bound to fields while the view is built. Callers must call
 * setupOrdersAdapter before setOrdersListContent. Pull-to-refresh gestures go to the optional
 * OnRefreshListener, and each new list of orders stops the refresh spinner.
 */
package app.orders.history

import adapters.OrdersAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.adapters.ChatAdapter
import app.ui.base.OverscrollDisabledLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.family.views.CustomChips
import com.zenrenix.taxophone.view.view.CustomTabLayout
import java.util.Collections

class OrdersHistoryListView: OverscrollDisabledLayout {
    constructor(context: Context) : super(context)

    /**
     * Kotlin runs initializers in declaration order, so this runs before itemDecoration and
     * ordersAdapter are set; initViews must not touch those two fields.
     */
    init {
        initViews()
    }

    private val itemDecoration = getItemDecoration()

    private val ordersAdapter = OrdersAdapter()

    lateinit var filterChips: CustomChips
    lateinit var filterTabs: CustomTabLayout
    lateinit var ordersRecyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Read on every refresh gesture, so it can be replaced at any time; null means refreshes are
     * ignored.
     */
    private var listener : OnRefreshListener? = null

    fun getListener(): OnRefreshListener? = listener

    fun setListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    /**
     * The layout must be inflated before bindViews can find its children, and both bound views
     * must exist before the next two calls use them.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_list_view, this, true)
        bindViews()
        disableOverScroll(ordersRecyclerView)
        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        swipeRefreshLayout.setOnRefreshListener {
            listener?.onRefresh()
        }
    }

    private fun bindViews() {
        filterTabs = findViewById(R.id.history_filter_tab)
        filterChips = findViewById(R.id.history_filter_chips)
        ordersRecyclerView = findViewById(R.id.history_recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
    }

    /**
     * The same dimension is used for both spacing values.
     */
    private fun getItemDecoration(): ChatAdapter.SpacingDecoration {
        val spacing = resources.getDimension(R.dimen.octa_1_margin).toInt()
        return ChatAdapter.SpacingDecoration(spacing, spacing)
    }

    /**
     * The handler is registered before the two titles are set and the tabs are refreshed.
     */
    fun setupStateFilterTabs(tabSelectHandler: (filter: Int) -> Unit) {
        filterTabs.setListener(tabSelectHandler)
        filterTabs.tabTitles = arrayOf(
            context.getString(R.string.layout_custom_rounded_tab_finished),
            context.getString(R.string.layout_custom_rounded_tab_canceled)
        )
        filterTabs.onContentReady()
    }

    /**
     * Sets up click handling, a vertical layout and the shared spacing decoration.
     */
    fun setupOrdersAdapter(itemClickHandler: (ordersListPosition: Int) -> Unit){
        ordersAdapter.setOnItemClickListener(itemClickHandler)

        ordersRecyclerView.adapter = ordersAdapter
        ordersRecyclerView.layoutManager = LinearLayoutManager(context)
        ordersRecyclerView.addItemDecoration(itemDecoration)
    }

    /**
     * Stops the refresh spinner, then replaces the whole item list and rebinds every row, so an
     * empty list clears the screen.
     */
    fun setOrdersListContent(orders: List<OrdersHistoryItem>){
        swipeRefreshLayout.isRefreshing = false
        ordersAdapter.items = orders
        ordersAdapter.notifyDataSetChanged()
    }

    /**
     * Builds chips with ids 0, 1 and 2, and only the chip whose id equals selectedFilterId is
     * marked selected. For example, 1 selects the second chip and a value outside 0..2 selects
     * none. The result is read-only.
     */
    private fun createFilterChips(selectedFilterId: Int): List<CustomChips.Chip> {
        return Collections.unmodifiableList(object : ArrayList<CustomChips.Chip>() {
            init {
                add(
                    CustomChips.Chip(
                        resources.getString(R.string.family_filter_all),
                        0,
                        selectedFilterId == 0
                    )
                )
                add(
                    CustomChips.Chip(
                        resources.getString(R.string.family_filter_owners),
                        1,
                        selectedFilterId == 1
                    )
                )
                add(
                    CustomChips.Chip(
                        resources.getString(R.string.family_filter_members),
                        2,
                        selectedFilterId == 2
                    )
                )
            }
        })
    }

    fun setSelectedFilter(filterId: Int) {
        filterChips.list = createFilterChips(filterId)
        filterChips.onContentReady()
    }

    /**
     * Defers the callback by 100 ms on the main looper. A null callback makes selection do
     * nothing.
     */
    class ChipSelectListener(private val callback: ((Int) -> Unit)?) :
        CustomChips.OnChipSelectedListener {
        override fun onChipSelected(selectedChipId: Int) {
            Handler(Looper.getMainLooper()).postDelayed({callback?.invoke(selectedChipId)}, 100)
        }
    }

    /**
     * Rebuilds the chips but keeps the chip the view reports as selected, and registers a listener
     * that fires after a delay.
     */
    fun showFilterChips(shouldShow: Boolean, listener: ((filterId: Int) -> Unit)?) {
        filterChips.visibility = if (shouldShow)  View.VISIBLE else View.GONE
        filterChips.list = createFilterChips(filterChips.getSelectedChip())
        filterChips.setListener(ChipSelectListener(listener))
        filterChips.onContentReady()
    }

    override fun onContentReady() {
    }

    interface OnRefreshListener {
        fun onRefresh()
    }

    companion object
}
