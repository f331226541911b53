/*
 * Turns push data maps into Android notifications, choosing a channel, group, id, title, text,
 * sound and actions from the map's "type" and related keys. Messages enter through
 * onMessageReceived or showPush, and both reach dispatchPush. For picture pushes dispatchPush
 * loads a bitmap with Glide first; for all others it posts straight to the main looper.
 * showNotification or showPictureNotification then builds the notification, posts it under
 * notificationId and vibrates the device, while createChannel creates or updates the channel on
 * each build and deleteStaleChannels, guarded by a PushProvider flag, removes order channels so
 * they can be recreated with bundled sounds. The cancel methods remove notifications by the fixed
 * ids that notificationId hands out.
 */
package app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatUtilService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import com.zenrenix.taxophone.view.activities.load.PushActivity;

import text.ScreenUtils;
import text.NumberUtils;

import image.ImageOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import push.PushProvider;

import client.ClientManager;

import app.news.NewsManager;

import logging.ErrorLogger;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

public class PushNotifier {

    /**
     * Passed to setVibrate, where the first entry is a delay before vibrating and the following
     * entries alternate on and off times in milliseconds: wait 1 s, vibrate 1 s, pause 1 s.
     */
    private static final long[] VIBRATE_PATTERN = {1000, 1000, 1000};

    /**
     * Client, client order and promo code messages use "msg" and fall back to the app name when it
     * is null or empty. News uses "msg" as is, even when null. Chat messages get a fixed chat
     * title, and every other type, including a missing one, gets the app name.
     */
    private String buildTitle(Context context, Map data) {
        String title;
        if (isClientType(data) || isClientMessage(data) || isClientOrderMessage(data) || isPromoCodeMessage(data)) {
            String message = (String) data.get("msg");
            title = !TextUtils.isEmpty(message) ? message : context.getString(R.string.app_name);
        } else {
            if (isClientNews(data)) {
                title = (String) data.get("msg");
            } else {
                if (isChatMessage(data)) {
                    title = context.getString(R.string.chat_msg_push_title);
                } else {
                    title = context.getString(R.string.app_name);
                }
            }
        }
        return title;
    }

    /**
     * Keeps the low 28 bits of the current time in milliseconds, so the id is never negative and
     * stays below 268435456; for example 0x18FABCDEF12 ms yields 0xBCDEF12. Values repeat about
     * every 74.6 hours, and two calls in the same millisecond return the same id.
     */
    private static int createTimeBasedId() {
        return (int) (System.currentTimeMillis() & 0xFFFFFFF);
    }

    /**
     * True when at least one of the four bundled raw sounds is present; createNotificationGroup
     * then leaves order pushes ungrouped.
     */
    private boolean hasCustomSounds(Context context) {
        return hasAcceptedSound(context) || hasInplaceSound(context) || hasQueueSound(context) || hasAuctionSound(context);
    }

    private boolean isBalanceChanged(Map data) {
        return TextUtils.equals((String) data.get("type"), "balance_changed");
    }

    /**
     * Requires type "orderState" plus a positive "order_bundle_id"; a missing or empty id stays 0
     * and makes this false. notificationId keeps id 10 for these states, while other order states
     * use 0.
     */
    private static boolean isActiveOrderState(Map data) {
        String s_order_bundle_id = (String) data.get("order_bundle_id");
        int order_bundle_id = 0;
        if (s_order_bundle_id != null && !s_order_bundle_id.isEmpty()) {
            order_bundle_id = NumberUtils.parseInt(s_order_bundle_id);
        }
        return TextUtils.equals((String) data.get("type"), "orderState") && (order_bundle_id > 0);
    }

    /**
     * Calls createChannel, so checking vibration also creates or updates the channel for this
     * data. Vibration is reported as on unless the channel exists with importance NONE, which
     * happens when notifications for that channel are turned off; an empty channel id or a missing
     * manager also leaves it on.
     */
    private boolean isVibrationEnabled(Context context, Map data) {
        String id_channel = createChannel(context, data);
        boolean isVibrate = true;
        if (!TextUtils.isEmpty(id_channel)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(id_channel);
                if (channel != null) {
                    channel.enableVibration(false);
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        isVibrate = false;
                    }
                }
            }
        }

        return isVibrate;
    }

    /**
     * Null or empty ids count as absent and never reach the manager lookup.
     */
    private boolean channelExists(NotificationManager manager, String channelId) {
        return manager != null && channelId != null && !channelId.isEmpty() && manager.getNotificationChannel(channelId) != null;
    }

    private boolean isChatMessage(Map data) {
        return TextUtils.equals((String) data.get("type"), "chat_message");
    }

    private boolean isClientMessage(Map data) {
        return TextUtils.equals((String) data.get("type"), "client_message");
    }

    private boolean isClientOrderMessage(Map data) {
        return TextUtils.equals((String) data.get("type"), "client_order_message");
    }

    private boolean isClientType(Map data) {
        return TextUtils.equals((String) data.get("type"), "client_order_message");
    }

    /**
     * These three types share one channel (EMPLOYEE_ORDER_CHANNEL_ID), one group (summary id 555)
     * and notification id 5.
     */
    private boolean isEmployeeEvent(Map data) {
        String type = (String) data.get("type");
        return TextUtils.equals(type, "employee_created_order") ||
                TextUtils.equals(type, "employee_finished_order") ||
                TextUtils.equals(type, "family_account_access_opened");
    }

    /**
     * Only the exact string "true" under "is_action" counts; "TRUE", "1", a missing key or a null
     * map give false.
     */
    private boolean isActionRequired(Map data) {
        if (data == null) {
            return false;
        } else {
            String isAction = (String) data.get("is_action");
            if (isAction != null && isAction.equals("true")) {
                return true;
            }
            return false;
        }
    }

    private boolean isClientNews(Map data) {
        return TextUtils.equals((String) data.get("type"), "client_news");
    }

    /**
     * Matches every order state push; isActiveOrderState additionally requires a positive bundle
     * id.
     */
    private boolean isOrderState(Map data) {
        return TextUtils.equals((String) data.get("type"), "orderState");
    }

    private boolean isPromoCodeMessage(Map data) {
        return TextUtils.equals((String) data.get("type"), "send_promo_code_to_client");
    }

    /**
     * getIdentifier returns 0 when no raw resource with this name exists, so each of these checks
     * detects whether a custom sound is bundled. Resources come from the application object while
     * the package name comes from the given context.
     */
    private boolean hasAcceptedSound(Context context) {
        return TaxophoneApplication.getApplication().getResources().getIdentifier("push_sound_accepted",
                "raw", context.getPackageName()) != 0;
    }

    private boolean hasAuctionSound(Context context) {
        return TaxophoneApplication.getApplication().getResources().getIdentifier("auction",
                "raw", context.getPackageName()) != 0;
    }

    private boolean hasInplaceSound(Context context) {
        return TaxophoneApplication.getApplication().getResources().getIdentifier("push_sound_inplace",
                "raw", context.getPackageName()) != 0;
    }

    private boolean hasQueueSound(Context context) {
        return TaxophoneApplication.getApplication().getResources().getIdentifier("push_sound_queue",
                "raw", context.getPackageName()) != 0;
    }

    /**
     * Runs on the main thread through dispatchPush. When buildNotification returns null because
     * the push has no content text, nothing is posted and the device does not vibrate.
     */
    private void showNotification(Context context, Map data) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification(context, data);
        if (notification != null) {
            if (notificationManager != null) {
                // For types with a fixed id, a new push replaces the earlier notification of the
                // same type instead of adding another.
                notificationManager.notify(notificationId(data), notification);
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // Vibrates for 1000 ms directly through the Vibrator, in addition to whatever
                    // the channel itself does.
                    if (isVibrationEnabled(context, data)) {
                        vibrator.vibrate(1000);
                    }
                }
            }
        }
    }

    private void showPictureNotification(Context context, Map data, Bitmap bitmap) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildPictureNotification(context, data, bitmap);

        // The news pause flag is updated before the null check, so it changes even when no
        // notification ends up being posted.
        boolean is_action_required = isActionRequired(data);
        if (is_action_required) {
            NewsManager.getInstance().setPaused(true);
        } else {
            NewsManager.getInstance().setPaused(false);
        }

        if (notification != null) {
            if (notificationManager != null) {
                notificationManager.notify(notificationId(data), notification);
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    if (isVibrationEnabled(context, data)) {
                        vibrator.vibrate(1000);
                    }
                }
            }
        }
    }

    private static void log(String message) {
        // Logging is disabled.
    }

    /**
     * Picture pushes go to Glide and appear once the bitmap is ready. All others are posted to the
     * main looper, so building and posting the notification runs on the main thread whichever
     * thread delivered the message.
     */
    private void dispatchPush(Map data) {
        if (PushProvider.getInstance().isPicturePush(data)) {
            loadPictureAndNotify(data);
        } else {
            final Context context = TaxophoneApplication.instance();
            new Handler(context.getMainLooper()).post(() -> {
                showNotification(context, data);
            });
        }
    }

    /**
     * Posts to the main looper, so the picture path builds and shows its notification on the same
     * thread as the plain path.
     */
    private void postPictureNotification(final Bitmap bitmap, final Map data) {
        final Context context = TaxophoneApplication.instance();
        new Handler(context.getMainLooper()).post(() -> {
            showPictureNotification(context, data, bitmap);
        });
    }

    /**
     * Called before dispatchPush in onMessageReceived, so ClientManager learns of a finished order
     * whether or not a notification is shown. Only type "orderState" with state "finished"
     * triggers it.
     */
    private void handleOrderFinished(Map data) {
        if (("orderState").equals(data.get("type"))) {
            String state = (String) data.get("state");
            if (("finished").equals(state)) {
                ClientManager.getInstance().onOrderFinished();
            }
        }
    }

    /**
     * Static bridge the Glide callback uses to reach the instance's private
     * postPictureNotification.
     */
    static void dispatchPicture(PushNotifier service, Bitmap bitmap, Map data) {
        service.postPictureNotification(bitmap, data);
    }

    /**
     * Does work only while PushProvider reports the channels as not updated, and sets that flag
     * before any deletion. An existing channel keeps the sound it was created with, so deleting it
     * lets a later createChannel call recreate it with the bundled sound. Each channel is deleted
     * only when its matching raw sound is present and the channel exists.
     */
    private void deleteStaleChannels(NotificationManager manager, Context context) {
        if (!PushProvider.getInstance().areChannelsUpdated()) {
            PushProvider.getInstance().markChannelsUpdated();

            if (hasAcceptedSound(context) && channelExists(manager, "ORDER_ACCEPTED_ID")) {
                deleteChannel(manager, "ORDER_ACCEPTED_ID");
            }

            if (hasInplaceSound(context) && channelExists(manager, "ORDER_INPLACE_ID")) {
                deleteChannel(manager, "ORDER_INPLACE_ID");
            }

            if (hasQueueSound(context) && channelExists(manager, "ORDER_QUEUE_ID")) {
                deleteChannel(manager, "ORDER_QUEUE_ID");
            }

            if (hasAuctionSound(context) && channelExists(manager, "AUCTION_DRIVERS_ID")) {
                deleteChannel(manager, "AUCTION_DRIVERS_ID");
            }
        }
    }

    /**
     * The group summary is posted before the content text is checked. When getContentText yields
     * null this returns null and no notification of its own is built.
     */
    private Notification buildNotification(Context context, Map data) {
        PendingIntent pending_empty_intent;
        pending_empty_intent = createEmptyIntent(context);
        String group_key = createNotificationGroup(context, pending_empty_intent, data); //create notification group
        String content_text = getContentText(data);
        if (content_text != null) {
            // createChannel creates or updates the channel and returns its id, so the channel
            // exists before this builder uses it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, createChannel(context, data));

            BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            builder.setLargeIcon(drawable != null ? drawable.getBitmap() : null)
                    .setContentTitle(buildTitle(context, data))
                    .setContentText(content_text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content_text))
                    .setContentIntent(createOpenActivityIntent(context, data))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setVibrate(VIBRATE_PATTERN)
                    .setAutoCancel(true);

            if (group_key != null) {
                builder.setGroup(group_key);
            }
            builder.setSmallIcon(R.drawable.ic_notification_small);
            // The client-coming action takes priority when PushProvider allows it. Otherwise chat
            // messages get a reply and a dismiss action, and every other push gets no buttons.
            if (PushProvider.getInstance().isClientComingAvailable(data)) {
                builder.addAction(buildComingAction(context, data));
            } else if (isChatMessage(data)) {
                builder.addAction(buildAnswerAction(context, data));
                builder.addAction(buildDismissAction(context, data));
            }

            return builder.build();

        } else {
            return null;
        }
    }

    /**
     * Same flow as buildNotification, but the title comes from "header" and the body is the big
     * picture. content_text only decides whether a notification is built at all, and no action
     * buttons are added.
     */
    private Notification buildPictureNotification(Context context, Map data, Bitmap image) {
        String group_key;
        PendingIntent empty_intent = createEmptyIntent(context);
        group_key = createNotificationGroup(context, empty_intent, data); //create notification group
        String content_text = getContentText(data);

        if (content_text != null) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, createChannel(context, data));
            BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);

            builder.setLargeIcon(drawable != null ? drawable.getBitmap() : null);
            builder.setContentTitle((CharSequence) data.get("header"));
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image));
            builder.setContentIntent(createOpenActivityIntent(context, data));
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setAutoCancel(true);
            builder.setVibrate(VIBRATE_PATTERN);
            builder.setSmallIcon(R.drawable.ic_notification_small);
            if (group_key != null) {
                builder.setGroup(group_key);
            }

            return builder.build();

        } else {
            return null;
        }
    }

    /**
     * Posts a summary notification for the push's group and returns the group key, or null when
     * the push fits no group. Each group has a fixed summary id (111 order, 222 news, 333 chat,
     * 555 employee, 666 balance and promo), so repeated pushes replace the same summary rather
     * than stacking. Order pushes get the order group only while none of the four bundled sounds
     * exists.
     */
    private String createNotificationGroup(Context context, PendingIntent empty_intent, Map data) {
        String group_key = null;
        if (!hasCustomSounds(context) && (isOrderState(data) || isActiveOrderState(data) || isClientOrderMessage(data))) {
            group_key = "ORDER_GROUP";
            NotificationCompat.Builder group_builder = new NotificationCompat.Builder(
                    context, "ORDER_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(group_key)
                    .setContentIntent(empty_intent);
            NotificationManagerCompat.from(context)
                    .notify(111, group_builder.build());
        } else if (isClientNews(data)) {
            group_key = "NEWS_GROUP";
            NotificationCompat.Builder group_builder = new NotificationCompat.Builder(
                    context, "NEWS_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(group_key)
                    .setContentIntent(empty_intent);
            NotificationManagerCompat.from(context)
                    .notify(222, group_builder.build());
        } else if (isChatMessage(data)) {
            group_key = "CHAT_GROUP";
            NotificationCompat.Builder group_builder = new NotificationCompat.Builder(
                    context, "CHAT_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(group_key)
                    .setContentIntent(empty_intent);
            NotificationManagerCompat.from(context)
                    .notify(333, group_builder.build());
        } else if (isEmployeeEvent(data)) {
            group_key = "EMPLOYEE_GROUP";
            NotificationCompat.Builder group_builder = new NotificationCompat.Builder(
                    context, "EMPLOYEE_ORDER_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(group_key)
                    .setContentIntent(empty_intent);
            NotificationManagerCompat.from(context).notify(555, group_builder.build());
        } else if (isBalanceChanged(data) || isPromoCodeMessage(data)) {
            group_key = "BALANCE_GROUP_KEY";
            NotificationCompat.Builder group_builder = new NotificationCompat.Builder(
                    context, "BALANCE_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(group_key)
                    .setContentIntent(empty_intent);
            NotificationManagerCompat.from(context).notify(666, group_builder.build());
        }
        log("group key " + group_key);
        return group_key;
    }

    /**
     * Ignores a null manager and null or empty ids.
     */
    private void deleteChannel(final NotificationManager manager, final String channel_type) {
        if (manager != null && channel_type != null && !channel_type.isEmpty()) {
            manager.deleteNotificationChannel(channel_type);
        }
    }

    /**
     * The requested size is the screen width by a fixed dimension, and override makes Glide decode
     * the image to that size. An empty or missing "picture_url" means no request and no
     * notification. Only onResourceReady continues the flow, so a failed load shows nothing.
     */
    private void loadPictureAndNotify(final Map data) {
        final String urlToImage = (String) data.get("picture_url");
        final int width = ScreenUtils.getScreenWidth();
        final int height = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.news_item_image_height);
        if (!TextUtils.isEmpty(urlToImage)) {
            Glide.with(TaxophoneApplication.instance())
                    .asBitmap()
                    .apply(ImageOptions.DEFAULT)
                    .load(urlToImage)
                    .override(width, height)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            try {
                                // Exceptions while posting are logged here rather than propagating
                                // into Glide's callback.
                                PushNotifier.dispatchPicture(PushNotifier.this, bitmap, data);
                            } catch (Exception ex) {
                                ErrorLogger.getInstance().log(ex);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    /**
     * Maps the push type to an id so pushes of one type replace each other: 0 or 10 for order
     * states, 2 chat, 3 needAuth, 4 unknown types, 5 employee events, 6 balance, 7 networkState
     * and 9 promo codes. News and referral codes get a time-based id, so each stays separate. Only
     * a missing type uses the counter.
     */
    private static int notificationId(Map data) {
        int notify_id = 10;
        String type = (String) data.get("type");

        int next_id = NotificationIdGenerator.nextId();

        if (type != null) {
            switch (type) {
                case "orderState": {
                    // Order bundles keep id 10, other order states share id 0
                    if (!isActiveOrderState(data)) {
                        notify_id = 0;
                    }
                    break;
                }
                case "needAuth": {
                    notify_id = 3;
                    break;
                }
                case "chat_message": {
                    notify_id = 2;
                    break;
                }
                case "client_news": {
                    notify_id = createTimeBasedId();
                    break;
                }
                case "send_promo_code_to_client": {
                    notify_id = 9;
                    break;
                }
                case "networkState": {
                    notify_id = 7;
                    break;
                }
                case "balance_changed": {
                    notify_id = 6;
                    break;
                }
                case "employee_created_order":
                case "employee_finished_order":
                case "family_account_access_opened": {
                    notify_id = 5;
                    break;
                }
                case "referralCode": {
                    notify_id = createTimeBasedId();
                    break;
                }
                default: {
                    notify_id = 4;
                    break;
                }
            }
        } else {
            // With no type the id comes from the counter: 5 on the first counter call, then 6, 7
            // and so on.
            notify_id = next_id;
        }

        log("notify id = " + notify_id);
        return notify_id;
    }

    /**
     * Button that starts SendRequestFromNotifyService with the push data and notification id.
     */
    private NotificationCompat.Action buildComingAction(Context context, Map data) {
        return new NotificationCompat.Action.Builder(R.drawable.ic_client_is_coming, context.getString(R.string.select_crew_status_view_client_is_coming),
                createSendRequestIntent(context, data)).build();
    }

    /**
     * The request code is the notification id and FLAG_CANCEL_CURRENT replaces any earlier intent
     * with that code, so the extras reflect the latest push of that type. The map is copied into a
     * HashMap because putExtra needs a Serializable value. On API 31 and above a mutability flag
     * is required; this intent is immutable.
     */
    private PendingIntent createSendRequestIntent(Context context, Map data) {
        Intent intent = new Intent(context, SendRequestFromNotifyService.class);
        int notify_id = notificationId(data);

        intent.putExtra("com.zenrenix.taxophone.push_extra", new HashMap(data));
        intent.putExtra("NOTIFY ID", notify_id);
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getService(context, notify_id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            return PendingIntent.getService(context, notify_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * The typed reply is delivered in the intent's RemoteInput results under the key
     * "MESSAGE_TO_DRIVER". The system may also offer generated replies.
     */
    private NotificationCompat.Action buildAnswerAction(Context context, Map data) {
        RemoteInput remoteInput = new RemoteInput.Builder("MESSAGE_TO_DRIVER")
                .setLabel(context.getString(R.string.chat_notification_answer_title))
                .build();

        return new NotificationCompat.Action.Builder(
                R.drawable.ic_answer_notify, context.getString(R.string.chat_notification_answer_title),
                createChatReplyIntent(context, data))
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();
    }

    /**
     * On API 31 and above this intent is mutable because the system adds the RemoteInput reply
     * text to it when the action fires.
     */
    private PendingIntent createChatReplyIntent(Context context, Map data) {
        Intent intent = new Intent(context, ChatNotifyService.class);
        int notify_id = notificationId(data);

        intent.putExtra("com.zenrenix.taxophone.push_extra", new HashMap(data));
        intent.putExtra("NOTIFY ID", notify_id);
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getService(context, notify_id, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            return PendingIntent.getService(context, notify_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Starts ChatUtilService with only the notification id, without the push data.
     */
    private NotificationCompat.Action buildDismissAction(Context context, Map data) {
        return new NotificationCompat.Action.Builder(
                R.drawable.ic_close_notify,
                context.getString(R.string.app_error_dialog_btn),
                createDismissIntent(context, data))
                .build();
    }

    /**
     * Uses the same request code scheme as the other action intents, so a newer chat push replaces
     * the previous dismiss intent.
     */
    private PendingIntent createDismissIntent(Context context, Map data) {
        Intent intent = new Intent(context, ChatUtilService.class);
        int id = notificationId(data);

        intent.putExtra("NOTIFY ID", id);
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Content intent for group summaries: request code 0 and an Intent with no component or
     * action. Each call replaces the previous one through FLAG_CANCEL_CURRENT.
     */
    private PendingIntent createEmptyIntent(Context context) {
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getActivity(
                    context, 0, new Intent(),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            return PendingIntent.getActivity(
                    context, 0, new Intent(),
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Pairs with buildTitle: client-type messages use "body", news uses "header" and all others
     * use "msg". A null result stops both builders. For example, showPush("client_message", "hi")
     * puts only "type" and "msg", so "body" is null and nothing is shown.
     */
    private String getContentText(Map data) {
        if (isClientType(data) || isClientMessage(data) || isClientOrderMessage(data) || isPromoCodeMessage(data)) {
            return (String) data.get("body");
        } else if (isClientNews(data)) {
            return (String) data.get("header");
        }
        else {
            return (String) data.get("msg");
        }
    }

    /**
     * Derives the channel id, name, description and importance from the type, then creates the
     * channel and returns its id. Chat and order state channels get high importance, all others
     * default. Creating a channel whose id already exists does not change its sound, so sound
     * settings apply only when the channel is first created or recreated after deletion.
     */
    private String createChannel(Context context, Map data) {
        String id_channel;

        String name;
        String description;
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationManager mNotificationManager =
                context.getSystemService(NotificationManager.class);

        String type = (String) data.get("type");
        if (type != null) {
            switch (type) {
                case "send_promo_code_to_client":
                case "balance_changed": {
                    id_channel = "BALANCE_CHANNEL_ID";
                    name = context.getString(R.string.push_channel_type_balance);
                    description = context.getString(R.string.push_channel_type_balance_desc);
                    break;
                }
                case "employee_finished_order":
                case "employee_created_order":
                case "family_account_access_opened": {
                    id_channel = "EMPLOYEE_ORDER_CHANNEL_ID";
                    name = context.getString(R.string.nav_item_favorites_family_msg);
                    description = context.getString(R.string.employee_order_channel_id_desc);
                    break;
                }
                case "chat_message": {
                    id_channel = "CHAT_CHANNEL_ID";
                    name = context.getString(R.string.push_provider_channel_name_chat);
                    description = context.getString(R.string.push_provider_channel_desc_chat);
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                }
                case "referralCode":
                case "client_news": {
                    id_channel = "NEWS_CHANNEL_ID";
                    name = context.getString(R.string.push_provider_channel_name_news);
                    description = context.getString(R.string.push_provider_channel_desc_news);
                    break;
                }
                case "orderState": {
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    String order_state = (String) data.get("state");
                    if (order_state != null && !order_state.isEmpty()) {
                        // Cleanup runs before a custom-sound channel is picked, so a deleted
                        // channel is recreated further down with its bundled sound.
                        deleteStaleChannels(mNotificationManager, context);
                        String sound = (String) data.get("sound");
                        sound = extractSoundName(sound);
                        // For example "sound" = "auction.wav" reduces to "auction" and picks the
                        // auction channel for any state. getSoundUri falls back to the default
                        // sound when no auction raw resource exists.
                        if (sound != null && sound.equals("auction")) {
                            id_channel = "AUCTION_DRIVERS_ID";
                            name = context.getString(R.string.push_provider_channel_name_auctions);
                            description = context.getString(R.string.push_provider_channel_desc_auctions);
                        } else {
                            switch (order_state) {
                                // A state gets its own channel only when its raw sound is bundled.
                                // For example, "crew_assigned" uses ORDER_ACCEPTED_ID when
                                // push_sound_accepted exists and the shared ORDER_CHANNEL_ID
                                // otherwise.
                                case "crew_assigned":
                                    if (hasAcceptedSound(context)) {
                                        id_channel = "ORDER_ACCEPTED_ID";
                                        name = context.getString(R.string.push_provider_channel_name_accepted);
                                        description = context.getString(R.string.push_provider_channel_desc_orders);
                                    } else {
                                        id_channel = "ORDER_CHANNEL_ID";
                                        name = context.getString(R.string.push_provider_channel_name_orders);
                                        description = context.getString(R.string.push_provider_channel_desc_orders);
                                    }
                                    break;

                                case "crew_at_place":
                                    if (hasInplaceSound(context)) {
                                        id_channel = "ORDER_INPLACE_ID";
                                        name = context.getString(R.string.push_provider_channel_name_inplace);
                                        description = context.getString(R.string.push_provider_channel_desc_orders);
                                    } else {
                                        id_channel = "ORDER_CHANNEL_ID";
                                        name = context.getString(R.string.push_provider_channel_name_orders);
                                        description = context.getString(R.string.push_provider_channel_desc_orders);
                                    }
                                    break;

                                case "in_queue":
                                    if (hasQueueSound(context)) {
                                        id_channel = "ORDER_QUEUE_ID";
                                        name = context.getString(R.string.push_provider_channel_name_queue);
                                        description = context.getString(R.string.push_provider_channel_desc_orders);
                                    } else {
                                        id_channel = "ORDER_CHANNEL_ID";
                                        name = context.getString(R.string.push_provider_channel_name_orders);
                                        description = context.getString(R.string.push_provider_channel_desc_orders);
                                    }
                                    break;

                                default:
                                    id_channel = "ORDER_CHANNEL_ID";
                                    name = context.getString(R.string.push_provider_channel_name_orders);
                                    description = context.getString(R.string.push_provider_channel_desc_orders);
                            }
                        }
                    } else {
                        // An order state push without "state" goes to the shared order channel but
                        // keeps high importance.
                        id_channel = "ORDER_CHANNEL_ID";
                        name = context.getString(R.string.push_provider_channel_name_orders);
                        description = context.getString(R.string.push_provider_channel_desc_orders);
                    }

                    break;
                }
                case "needAuth":
                case "networkState":
                default: {
                    id_channel = "ORDER_CHANNEL_ID";
                    name = context.getString(R.string.push_provider_channel_name_orders);
                    description = context.getString(R.string.push_provider_channel_desc_orders);
                }
            }
        } else {
            // A missing type uses the shared order channel at default importance.
            id_channel = "ORDER_CHANNEL_ID";
            name = context.getString(R.string.push_provider_channel_name_orders);
            description = context.getString(R.string.push_provider_channel_desc_orders);
        }

        NotificationChannel mChannel = new NotificationChannel(id_channel, name, importance);
        mChannel.setDescription(description);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // The sound comes from the push data even for shared channels, but it only takes effect
        // when the channel is created for the first time.
        mChannel.setSound(getSoundUri(context, data), audioAttributes);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }

        log("type = " + (String) data.get("type"));
        log("category id = " + id_channel);
        log(data.toString());
        log("*********************");
        return id_channel;
    }

    /**
     * Opens PushActivity with a copy of the whole push data. The request code is the notification
     * id, so each type keeps one live intent.
     */
    private PendingIntent createOpenActivityIntent(Context context, Map data) {
        int id = notificationId(data);

        Intent intent = new Intent(context, PushActivity.class);
        intent.putExtra("com.zenrenix.taxophone.push_extra", new HashMap(data));
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Returns the part before the first dot: "push_sound_queue.wav" gives "push_sound_queue" and
     * "a.b.c" gives "a". A name with no dot, a null value or an empty string gives null.
     */
    private String extractSoundName(String sound) {
        String sound_name = null;

        if (sound != null && !sound.isEmpty()) {
            final int index = sound.indexOf(".");
            if (index != -1) {
                sound_name = sound.substring(0, index);
            }
        }
        return sound_name;
    }

    /**
     * Builds an android.resource URI of the form scheme, package, "raw", entry name for one of
     * four known sound names that exist as raw resources. Unknown names, names without an
     * extension, missing resources or a failure while building the URI all fall back to the
     * default notification sound.
     */
    private Uri getSoundUri(Context context, Map data) {
        Resources resources = context.getResources();
        int resource_key = 0;

        String sound_key = (String) data.get("sound");
        String sound = extractSoundName(sound_key);
        if (sound != null && !sound.isEmpty()) {
            switch (sound) {
                case "push_sound_accepted": {
                    resource_key = resources.getIdentifier("push_sound_accepted",
                            "raw", context.getPackageName());
                    break;
                }
                case "push_sound_inplace": {
                    resource_key = resources.getIdentifier("push_sound_inplace",
                            "raw", context.getPackageName());
                    break;
                }
                case "push_sound_queue": {
                    resource_key = resources.getIdentifier("push_sound_queue",
                            "raw", context.getPackageName());
                    break;
                }
                case "auction": {
                    resource_key = resources.getIdentifier("auction",
                            "raw", context.getPackageName());
                    break;
                }
            }
            // resource_key stays 0 for names outside the four cases or when getIdentifier finds no
            // resource.
            if (resource_key != 0) {
                try {
                    return new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(resources.getResourcePackageName(resource_key))
                            .appendPath(resources.getResourceTypeName(resource_key))
                            .appendPath(resources.getResourceEntryName(resource_key))
                            .build();
                } catch (Throwable ex) {
                    ErrorLogger.getInstance().log(ex);
                }
            }
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Entry point for messages from Firebase Cloud Messaging. Only the data payload is used, and
     * order-finish handling runs before the notification is dispatched.
     */
    void onMessageReceived(RemoteMessage remoteMessage) {
        Map data = remoteMessage.getData();
        handleOrderFinished(data);
        dispatchPush(data);
    }

    /**
     * Shows a local push carrying only "type" and "msg". Types whose content text comes from
     * "body" or "header" get null text and show nothing. A null type gets a counter-based id.
     */
    void showPush(String type, String msg) {
        Map data = new HashMap<>();
        data.put("type", type);
        data.put("msg", msg);
        dispatchPush(data);
    }

    /**
     * Removes every notification this app has posted, group summaries included.
     */
    void cancelAllNotifications() {
        NotificationManager manager =
                (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * Negative ids are ignored; 0 is accepted and removes the shared order state notification.
     */
    void cancelNotification(int notify_id) {
        if (notify_id >= 0) {
            NotificationManager manager =
                    (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(notify_id);
            }
        }
    }

    /**
     * Id 10 is what notificationId gives an active order state, meaning type "orderState" with a
     * positive bundle id.
     */
    void cancelStatusNotification() {
        NotificationManager manager =
                (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(10);
        }
    }

    /**
     * Id 0 is used by order state pushes without a positive bundle id.
     */
    void cancelOrderStateNotification() {
        NotificationManager manager =
                (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(0);
        }
    }

    /**
     * Holder for a shared counter. It is abstract, so it is not instantiated. AtomicInteger keeps
     * ids distinct across threads, and starting at 4 makes the first nextId return 5.
     */
    private static abstract class NotificationIdGenerator {
        private final static AtomicInteger counter = new AtomicInteger(4);

        static int nextId() {
            return incrementId();
        }

        private static int incrementId() {
            return counter.incrementAndGet();
        }
    }
}
