package ordersdisplay;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import actions.Action;
import callbacks.Callback;
import recycler.BaseAdapter;

/**
 * The current orders screen's view: the client's orders still going on (or the special transport
 * bundles), a button for a new order, and a loading state.
 */
public interface OrdersView {

    /** Puts the title on the top bar and makes its back button run the action. */
    void setup(TopBarView topBar, Action backAction, String title);

    /** The orders; a tap on one tells its position. */
    void showOrders(List<Order> orders, BaseAdapter.ItemClickListener clickListener);

    /** The bundles, one line each; a tap on one tells its position. */
    void showBundles(List<String> bundles, BaseAdapter.ItemClickListener clickListener);

    void setLoading(boolean loading);

    /** The "new order" button; no handler hides it. */
    void setNewOrderHandler(Callback handler);
}
