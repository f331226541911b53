/*
 * Holds a lazily created, process-wide instance. Its one instance method clears notifications
 * through the system NotificationManager, which it gets from the application object.
 */
package notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * The app's notifications about the followed order.
 */
public class OrderNotifications {

    private static OrderNotifications instance;

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized OrderNotifications getInstance() {
        if (instance == null) {
            instance = new OrderNotifications();
        }
        return instance;
    }

    /** Removes every notification the app has shown. */
    public void cancelAll() {
        NotificationManager manager = (NotificationManager) TaxophoneApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null. In that case nothing is cleared and no error is
        // raised.
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
