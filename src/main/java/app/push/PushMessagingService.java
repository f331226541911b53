package app.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the app's pushes and hands each to {@link PushNotifier}, which shows the notification.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private final PushNotifier notifier = new PushNotifier();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        notifier.onMessageReceived(remoteMessage);
    }
}
