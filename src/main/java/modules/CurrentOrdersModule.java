/*
 * Builds the current orders screen's presenter and view around the stored activity. Nothing is
 * cached, so each call returns a new object.
 */
package modules;

import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersScreen;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersView;

import ordersdisplay.OrdersView;

/** Makes the current orders screen's presenter and view for its activity. */
public class CurrentOrdersModule {

    private final CurrentOrdersActivity activity;

    public CurrentOrdersModule(CurrentOrdersActivity activity) {
        this.activity = activity;
    }

    /**
     * Returned through the CurrentOrdersScreen contract, so callers see only that interface.
     */
    public CurrentOrdersScreen providePresenter() {
        return new CurrentOrdersPresenter(activity);
    }

    /**
     * Exposed as OrdersView rather than as CurrentOrdersView.
     */
    public OrdersView provideView() {
        return new CurrentOrdersView(activity);
    }
}
