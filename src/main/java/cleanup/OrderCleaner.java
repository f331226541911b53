/*
 * Creates one shared cleaner on first request; its clear call empties the order cache, resets
 * auto-search, drops the pending chat message and cancels order notifications.
 */
package cleanup;

import autosearch.AutoSearchManager;
import cache.OrderCache;
import chat.ChatManager;
import notifications.OrderNotifications;

/**
 * Clears what is kept about an order once it is finished.
 */
public class OrderCleaner {

    private static OrderCleaner instance;

    /**
     * Synchronized, so threads that call this at the same time still get one instance.
     */
    public static synchronized OrderCleaner getInstance() {
        if (instance == null) {
            instance = new OrderCleaner();
        }
        return instance;
    }

    public void clear() {
        OrderCache.clearAll();
        AutoSearchManager.getInstance().reset();
        ChatManager.getInstance().setPendingMessage(null);
        OrderNotifications.getInstance().cancelAll();
    }
}
