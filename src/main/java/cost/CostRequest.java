package cost;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import orders.OrderManager2;

/**
 * A request for the preliminary cost: the order as it is being edited, and the info the request
 * was made from.
 */
public class CostRequest {

    private final OrderPreliminaryInfo info;
    private final UpdatedOrder order;

    public CostRequest(OrderPreliminaryInfo info) {
        this.info = info;
        this.order = OrderManager2.getInstance().getUpdatedOrder();
    }

    public OrderPreliminaryInfo getInfo() {
        return info;
    }

    public UpdatedOrder getOrder() {
        return order;
    }
}
