/*
 * Shows one scrolling list that holds either orders or bundle names, with an empty text, a
 * progress spinner and a new-order button around it. The view owns two adapters and swaps them on
 * the list. showOrders and showBundles each fill their own adapter, put it on the list only when
 * it is not there yet, refresh it and then call onContentReady to decide the empty text. setup
 * only configures the top bar passed in by the caller. setLoading and setNewOrderHandler each work
 * on their own.
 */
package com.zenrenix.taxophone.ui.current_orders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.List;

import actions.Action;
import app.orders.OrderListAdapter;
import app.ui.base.OverscrollDisabledLayout;
import callbacks.Callback;
import ordersdisplay.OrdersView;
import recycler.BaseAdapter;
import topbar.BackgroundType;

/** The current orders list (or bundles list) with its empty text, progress and new-order button. */
public class CurrentOrdersView extends OverscrollDisabledLayout implements OrdersView {

    private final RecyclerView list;
    private final TextView emptyView;
    private final ProgressBar progress;
    private final Button newOrderButton;
    /**
     * Both adapters are made once and kept. Switching the list to one adapter leaves the other
     * holding its last rows.
     */
    private final OrderListAdapter ordersAdapter = new OrderListAdapter();
    private final BundlesAdapter bundlesAdapter = new BundlesAdapter();

    public CurrentOrdersView(Context context) {
        super(context);
        inflate(context, R.layout.layout_current_orders_view, this);
        list = findViewById(R.id.current_orders_list);
        emptyView = findViewById(R.id.current_orders_empty);
        progress = findViewById(R.id.current_orders_progress);
        newOrderButton = findViewById(R.id.current_orders_new_order);
        list.setLayoutManager(new LinearLayoutManager(context));
        disableOverScroll(list);
    }

    @Override
    protected void onContentReady() {
        // Before any show call the list has no adapter, so the empty text is visible from the
        // start.
        emptyView.setVisibility(list.getAdapter() == null || list.getAdapter().getItemCount() == 0 ? VISIBLE : GONE);
    }

    @Override
    public void setup(TopBarView topBar, Action backAction, String title) {
        // The listener is set on the whole top bar. With a null backAction a click does nothing.
        topBar.setClickListener(v -> {
            if (backAction != null) {
                backAction.call();
            }
        });
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackButtonVisibility(true, false);
        topBar.setTitle(title);
        // The title is shown only when it is non-null and non-empty.
        topBar.setShouldShowTitle(title != null && !title.isEmpty());
        topBar.onContentReady();
    }

    @Override
    public void showOrders(List<Order> orders, BaseAdapter.ItemClickListener clickListener) {
        // A null list is shown as an empty one, so getItemCount is 0 and onContentReady shows the
        // empty text.
        ordersAdapter.setOrders(orders != null ? orders : new ArrayList<>());
        ordersAdapter.setOnItemClickListener(clickListener);
        // setAdapter is called only on a switch between orders and bundles. A repeat call of the
        // same kind keeps the adapter and only refreshes its rows.
        if (list.getAdapter() != ordersAdapter) {
            list.setAdapter(ordersAdapter);
        }
        ordersAdapter.notifyDataSetChanged();
        onContentReady();
    }

    @Override
    public void showBundles(List<String> bundles, BaseAdapter.ItemClickListener clickListener) {
        // The rows are replaced by assigning the field directly, and a null list becomes empty.
        bundlesAdapter.rows = bundles != null ? bundles : new ArrayList<>();
        bundlesAdapter.setOnItemClickListener(clickListener);
        if (list.getAdapter() != bundlesAdapter) {
            list.setAdapter(bundlesAdapter);
        }
        bundlesAdapter.notifyDataSetChanged();
        onContentReady();
    }

    @Override
    public void setLoading(boolean loading) {
        progress.setVisibility(loading ? VISIBLE : GONE);
    }

    @Override
    public void setNewOrderHandler(Callback handler) {
        // A null handler hides the button and removes its click listener. Any non-null handler
        // shows the button.
        newOrderButton.setVisibility(handler != null ? VISIBLE : GONE);
        newOrderButton.setOnClickListener(handler != null ? v -> handler.invoke() : null);
    }

    /** One text line a bundle. */
    private static class BundlesAdapter extends BaseAdapter<RecyclerView.ViewHolder> {
        List<String> rows = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // onBindViewHolder casts the root of this layout to TextView, so the layout's root
            // must stay a TextView.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history_route_point, parent, false);
            // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(rows.get(position));
            // Hands the row and its position to BaseAdapter's setupItemView after the text is set.
            setupItemView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
