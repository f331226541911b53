/*
 * Dismisses a chat notification and holds the intent extra keys and the cancel helper that
 * ChatNotifyService and SendRequestFromNotifyService share.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Dismiss action of a chat push: removes the notification whose id comes in "NOTIFY ID".
 */
public class ChatUtilService extends Service {

    static final String EXTRA_NOTIFY_ID = "NOTIFY ID";
    static final String EXTRA_PUSH = "com.zenrenix.taxophone.push_extra";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Without an intent there is no id to cancel, but the service still stops.
            cancelNotification(this, intent.getIntExtra(EXTRA_NOTIFY_ID, -1));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void cancelNotification(Context context, int notifyId) {
        // Negative ids, such as the -1 callers read when the extra is missing, cancel nothing.
        if (notifyId >= 0) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(notifyId);
            }
        }
    }
}
