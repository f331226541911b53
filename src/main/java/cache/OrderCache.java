package cache;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import io.reactivex.rxjava3.core.Completable;

/**
 * The order the crew screen follows and the one waiting to be created, kept between screens.
 */
public class OrderCache {

    private static OrderCache instance;

    private CreatedOrder currentOrder;
    private CreatedOrder pendingOrder;
    private boolean autoSearchCancelled;

    public static synchronized OrderCache getInstance() {
        if (instance == null) {
            instance = new OrderCache();
        }
        return instance;
    }

    public synchronized CreatedOrder getCurrentOrder() {
        return currentOrder;
    }

    public synchronized void setCurrentOrder(CreatedOrder order) {
        currentOrder = order;
    }

    public synchronized void clearCurrentOrder() {
        currentOrder = null;
    }

    public synchronized void setPendingOrder(CreatedOrder order) {
        pendingOrder = order;
    }

    /** Drops the order waiting to be created; completes once it is gone. */
    public Completable clearPendingOrder() {
        return Completable.fromAction(() -> {
            synchronized (OrderCache.this) {
                pendingOrder = null;
            }
        });
    }

    public synchronized boolean isAutoSearchCancelled() {
        return autoSearchCancelled;
    }

    public synchronized void setAutoSearchCancelled(boolean cancelled) {
        autoSearchCancelled = cancelled;
    }

    synchronized void clear() {
        currentOrder = null;
        pendingOrder = null;
        autoSearchCancelled = false;
    }

    /** Empties the cache; used when an order is finished. */
    public static void clearAll() {
        getInstance().clear();
    }
}
