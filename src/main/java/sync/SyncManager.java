package sync;

import io.reactivex.rxjava3.core.Completable;
import orders.OrderManager2;

/**
 * Brings the followed order up to date with the server before a status action runs.
 */
public class SyncManager {

    private static SyncManager instance;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public Completable sync() {
        return Completable.defer(() -> OrderManager2.getInstance().syncOrderStatus().ignoreElement());
    }
}
