package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** Issue 8 job 8: pushes handed to the app's messaging service (as the messaging SDK does) become notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    private static void push(String... pairs) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        Robolectric.buildService(PushMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void orderChatNewsAndBalancePushesAreShown() throws Exception {
        AppDriver.startServer();
        push("type", "orderState", "state", "crew_at_place", "header", "Your car is here", "msg", "White Kia Rio, A101AA");
        push("type", "chat_message", "header", "Ivan", "msg", "I'm at the pickup");
        push("type", "client_news", "header", "Night tariff from Monday", "msg", "News");
        push("type", "balance_changed", "header", "Balance", "msg", "Your balance is 500");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        List<String> texts = new ArrayList<>();
        for (Notification n : shown) {
            if (shadowOf(n).getContentText() != null) {
                texts.add(String.valueOf(shadowOf(n).getContentText()));
            }
        }
        assertEquals(texts.toString(), 4, texts.size());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("White Kia Rio, A101AA", "I'm at the pickup",
                "Night tariff from Monday", "Your balance is 500")));
    }
}
