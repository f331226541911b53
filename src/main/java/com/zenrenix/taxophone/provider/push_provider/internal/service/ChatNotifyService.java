/*
 * Handles a reply typed into a chat notification: it reads the RemoteInput text, takes the order
 * id from the push map carried in the intent, and sends the text through OrderManager2 on an io
 * thread. The notification is removed after a successful send, or at once when the text is blank;
 * a failed send only logs the error. Every path stops the service with its own startId, and
 * onDestroy disposes any send still pending.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import java.util.Map;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import orders.OrderManager2;

/**
 * Answer action of a chat push: sends the text typed into the notification ("MESSAGE_TO_DRIVER")
 * to the driver as a chat message, then removes the notification.
 */
public class ChatNotifyService extends Service {

    static final String KEY_MESSAGE = "MESSAGE_TO_DRIVER";

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // -1 when the intent carries no notification id; cancelNotification ignores negative ids,
        // so nothing is cancelled then.
        final int notifyId = intent.getIntExtra(ChatUtilService.EXTRA_NOTIFY_ID, -1);
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = input != null ? input.getCharSequence(KEY_MESSAGE) : null;
        // The isEmpty check on text comes first so that toString is never called on null;
        // whitespace-only replies send nothing but still dismiss the notification.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.toString().trim())) {
            ChatUtilService.cancelNotification(this, notifyId);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The answer goes to the push's order, which need not be the one on the order screen.
        Map<?, ?> push = (Map<?, ?>) intent.getSerializableExtra(ChatUtilService.EXTRA_PUSH);
        // A push without a parseable "order_id" gives 0 here.
        long orderId = SendRequestFromNotifyService.parseOrderId(push != null ? push.get("order_id") : null);
        disposables.add(OrderManager2.getInstance().sendPendingMessage(orderId, new ChatMessage(text.toString()))
                .subscribeOn(Schedulers.io())
                .subscribe(sent -> {
                    ChatUtilService.cancelNotification(this, notifyId);
                    // stopSelf(startId) stops the service only if no newer start has arrived, so a
                    // second reply delivered meanwhile is not cut off.
                    stopSelf(startId);
                }, error -> {
                    ErrorLogger.getInstance().log(error);
                    // On failure the notification is left in place.
                    stopSelf(startId);
                }));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Disposing here keeps the callbacks above from running after the service is destroyed.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
