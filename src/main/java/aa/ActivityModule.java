/*
 * Keeps one orders history activity and passes it to a new presenter or a new view on each call.
 * The two provide methods share nothing else, so they can be called in any order or more than
 * once, and each call gives a distinct object.
 */
package aa;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryScreen;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryView;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryViewImpl;

/** Makes the orders history screen's presenter and view for its activity. */
public class ActivityModule {

    private final OrdersHistoryActivity activity;

    public ActivityModule(OrdersHistoryActivity activity) {
        this.activity = activity;
    }

    public OrdersHistoryScreen providePresenter() {
        return new OrdersHistoryPresenter(activity);
    }

    public OrdersHistoryView provideView() {
        return new OrdersHistoryViewImpl(activity);
    }
}
