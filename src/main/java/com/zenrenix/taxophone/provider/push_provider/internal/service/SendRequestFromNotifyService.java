/*
 * Handles the "client is coming" notification action: it pulls the push map from the intent,
 * parses its "order_id", and runs OrderManager.sendDriverNotification on an io thread. The
 * notification is cancelled only after that call completes; an error is logged and leaves it in
 * place. parseOrderId is also used by ChatNotifyService.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;

import java.util.Map;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;

/**
 * "Client is coming" action of an order push: tells the driver of the push's order ("order_id")
 * that the client is on the way, then removes the notification.
 */
public class SendRequestFromNotifyService extends Service {

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Map<?, ?> push = intent != null ? (Map<?, ?>) intent.getSerializableExtra(ChatUtilService.EXTRA_PUSH) : null;
        Object orderIdValue = push != null ? push.get("order_id") : null;
        final long orderId = parseOrderId(orderIdValue);
        // A missing, unparseable or non-positive id ends the service without any request, and the
        // notification stays.
        if (orderId <= 0) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // intent is non-null here: a null intent yields orderId 0 and returns above.
        final int notifyId = intent.getIntExtra(ChatUtilService.EXTRA_NOTIFY_ID, -1);
        // fromAction wraps the call so subscribeOn can move it off the main thread that
        // onStartCommand runs on.
        disposables.add(Completable.fromAction(() -> new OrderManager().sendDriverNotification(orderId))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                    ChatUtilService.cancelNotification(this, notifyId);
                    stopSelf(startId);
                }, error -> {
                    ErrorLogger.getInstance().log(error);
                    stopSelf(startId);
                }));
        return START_NOT_STICKY;
    }

    /**
     * Takes any value whose text is a whole number after trimming: " 42 " or Long 42 give 42,
     * while null, "42.0" or "abc" give 0.
     */
    static long parseOrderId(Object value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
