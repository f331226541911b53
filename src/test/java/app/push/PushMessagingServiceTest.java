/*
 * Drives the app's push service the way the messaging library does: it starts the service with a
 * messaging-event intent whose extras are the push's data pairs, then looks at what was posted.
 * The first test checks that four push types each produce a notification carrying the push's msg
 * text. The second runs the whole app through AppDriver steps to sign in, place an order and leave
 * its screen, then answers and taps notifications. It checks the effects on the server's tables
 * and which activity ends up in front.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.view.view.CustomTabLayout;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** Pushes handed to the app's messaging service (as the messaging SDK does) become notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /**
     * pairs is read as key, value, key, value, so it needs an even count; with an odd count the
     * last key would index past the end of the array.
     */
    private static void push(String... pairs) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        // startCommand hands the intent to the service. Idling the main looper afterwards runs the
        // work the service posted there, so the notifications exist before the test reads them.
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
            // Only notifications that have content text are counted, so a count of exactly four
            // means one per push, whatever else the manager holds.
            if (shadowOf(n).getContentText() != null) {
                texts.add(String.valueOf(shadowOf(n).getContentText()));
            }
        }
        assertEquals(texts.toString(), 4, texts.size());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("White Kia Rio, A101AA", "I'm at the pickup",
                "Night tariff from Monday", "Your balance is 500")));
    }

    @Test
    public void tappingANotificationOrItsActionsReachesTheDriverOrOpensItsScreen() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("order_timing").put("new", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        // The script is split on ';' and each step runs in order. It signs in, places one order
        // and ends with back, so the pushes that follow arrive while the order screen is not in
        // front.
        for (String step : ("wait:3000;start:com.zenrenix.taxophone.ui.auth.AuthActivity;type:auth_phone_input=79001234567;"
                + "tap:auth_submit_button;wait:1500;code:auth_code_input=79001234567;tap:auth_submit_button;wait:1500;"
                + "dialog:Ivan;tap:auth_submit_button;wait:1500;order:55.7575,37.6130>55.7520,37.5930;wait:1000;back;wait:1000").split(";")) {
            driver.step(step);
        }
        // After the script the stub holds the one order just placed, so the first key of the
        // orders table is its id.
        String orderId = server.<JsonObject>table("orders").keySet().iterator().next();

        // The client has left the order screen. "I'm coming" tells the driver; "Reply" sends the
        // typed answer to the chat of the push's order.
        driver.step("push:type=orderState&state=crew_at_place&order_id=" + orderId + "&msg=The car is waiting");
        // The text before '>' picks the notification by its text, and the text after it names the
        // action to tap. In the Reply step below, the part after '=' is the text typed into the
        // reply.
        driver.step("notify:The car is waiting>I'm coming");
        driver.step("push:type=chat_message&order_id=" + orderId + "&msg=Where are you");
        driver.step("notify:Where are you>Reply=Coming out");
        driver.step("wait:1500");
        // Polls for up to 15000 ms until the order's driver notice count is 1 and the chat holds
        // the reply. The assertions after it report which of the two conditions failed.
        driver.waitFor(() -> { List<JsonObject> messages = server.<List<JsonObject>>table("chat_messages").get(orderId); return Integer.valueOf(1).equals(server.<Integer>table("driver_notices").get(orderId)) && messages.stream().anyMatch(m -> m.get("text").getAsString().equals("Coming out")); }, 15000);
        assertEquals(Integer.valueOf(1), server.<Integer>table("driver_notices").get(orderId));
        List<JsonObject> chat = server.<List<JsonObject>>table("chat_messages").get(orderId);
        assertTrue(String.valueOf(chat), chat.stream().anyMatch(m -> m.get("text").getAsString().equals("Coming out")));

        // The notification itself opens what it is about: the order screen, the news.
        driver.step("push:type=orderState&state=crew_at_place&order_id=" + orderId + "&msg=Still waiting");
        driver.step("notify:Still waiting");
        driver.step("wait:4000");
        driver.waitFor(() -> driver.current() instanceof SelectCrewActivity, 15000);
        assertTrue(String.valueOf(driver.current()), driver.current() instanceof SelectCrewActivity);
        // Tapped while the order screen is open, it brings that screen back, not a second one over it.
        Activity orderScreen = driver.current();
        driver.step("push:type=orderState&state=crew_at_place&order_id=" + orderId + "&msg=Come out");
        driver.step("notify:Come out");
        driver.step("wait:4000");
        assertSame(orderScreen, driver.current());
        // A promotion's push opens the news on the Promotions tab.
        driver.step("push:type=client_news&header=Night rides in Moscow&msg=News&is_action=true");
        driver.step("notify:Night rides in Moscow");
        driver.step("wait:4000");
        // is_action=true marks the push as a promotion, and the selected tab index of 1 is what
        // the test expects for a promotion.
        driver.waitFor(() -> driver.current() instanceof NewsActivity && ((CustomTabLayout) driver.current().findViewById(R.id.news_tabs)).getSelectedTab() == 1, 15000);
        assertTrue(String.valueOf(driver.current()), driver.current() instanceof NewsActivity);
        assertEquals(1, ((CustomTabLayout) driver.current().findViewById(R.id.news_tabs)).getSelectedTab());
        // A handled push is not opened again: a later start goes to the order.
        driver.step("start:com.zenrenix.taxophone.view.activities.load.InitialActivity");
        driver.step("wait:6000");
        driver.waitFor(() -> driver.current() instanceof SelectCrewActivity, 15000);
        assertTrue(String.valueOf(driver.current()), driver.current() instanceof SelectCrewActivity);
    }
}
