package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.ui.adapters.ChatAdapter;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** The driver writes from the pickup and the client answers from the order screen's chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatWithDriverTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theClientAnswersTheDriverAndABlankMessageIsNotSent() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        Map<String, Object> timing = server.table("order_timing");
        timing.put("new", 600L);
        timing.put("crew_assigned", 1L);
        timing.put("moving_to_source_address", 2L);
        timing.put("crew_at_place", 120L);
        AppDriver driver = new AppDriver();
        driver.launch();
        for (String step : ("wait:3000;start:com.zenrenix.taxophone.ui.auth.AuthActivity;type:auth_phone_input=79001234569;"
                + "tap:auth_submit_button;wait:1500;code:auth_code_input=79001234569;tap:auth_submit_button;wait:1500;"
                + "dialog:Ivan;tap:auth_submit_button;wait:1500;"
                + "order:55.7575,37.6130>55.7520,37.5930").split(";")) {
            driver.step(step);
        }
        // The search ends a second after the order is made, counted once its screen is open: a crew
        // found before the screen opens brings a notice over it, which a loaded machine would meet.
        timing.put("new", 1L);
        driver.step("wait:12000");
        driver.waitFor(() -> server.<List<JsonObject>>table("chat_messages").values().stream().anyMatch(m -> m.size() == 1)
                && driver.current() instanceof SelectCrewActivity && driver.view("chat_button/msg_count").getVisibility() == View.VISIBLE
                && "1".equals(((TextView) driver.view("chat_button/msg_count")).getText().toString()), 30000);
        Map<String, List<JsonObject>> chat = server.table("chat_messages");
        List<JsonObject> messages = chat.values().iterator().next();
        assertEquals(messages.toString(), 1, messages.size());
        assertEquals("driver", messages.get(0).get("sender_type").getAsString());
        // The closed chat's button counts the driver's unread message.
        TextView badge = (TextView) driver.view("chat_button/msg_count");
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The driver also sends where they are.
        JsonObject location = messages.get(0).deepCopy();
        location.addProperty("id", 900L);
        location.addProperty("text", "###{\"coords\":[55.7000,37.5000]}###");
        messages.add(location);
        double zoom = driver.map().getZoomLevelDouble();
        for (String step : "tap:chat_button/chat_button_clickable;wait:2000;type:message_txt=   ;tap:send_message;wait:1000".split(";")) {
            driver.step(step);
        }
        // The chat keeps the map's zoom.
        assertEquals(zoom, driver.map().getZoomLevelDouble(), 0.01);
        assertEquals(messages.toString(), 2, messages.size());

        driver.step("type:message_txt=Coming out in a minute");
        driver.step("tap:send_message");
        driver.step("wait:2000");
        driver.waitFor(() -> messages.size() == 3, 15000);
        assertEquals(messages.toString(), 3, messages.size());
        assertEquals("client", messages.get(2).get("sender_type").getAsString());
        assertEquals("Coming out in a minute", messages.get(2).get("text").getAsString());

        // The driver's location, tapped, shows the crew at that place on the map.
        // Each redraw adds the crew's marker anew and places it a moment later, so the map is looked at a few times.
        driver.step("tapText:Location");
        boolean shown = false;
        for (int look = 0; look < 40 && !shown; look++) {
            driver.wait(250);
            for (Overlay overlay : driver.map().getOverlays()) {
                shown |= overlay instanceof Marker && ((Marker) overlay).getPosition().getLatitude() == 55.7
                        && ((Marker) overlay).getPosition().getLongitude() == 37.5;
            }
        }
        assertTrue(shown);
        driver.wait(3000);
        // Done goes back to the chat and sends nothing; the chat's own location button opens the
        // map, whose Done sends the place set there.
        for (String step : "tap:geocoding_finish;wait:2000;tap:get_current_location;wait:2000;drag:select_crew_activity_map_touchable_layer=40,40;wait:2000;tap:geocoding_finish;wait:3000".split(";")) {
            driver.step(step);
        }
        driver.waitFor(() -> messages.size() == 4, 15000);
        assertEquals(messages.toString(), 4, messages.size());
        assertTrue(messages.get(3).get("text").getAsString().startsWith("###{\"coords\""));
        // Closed, the chat gives the pickup's status row back whole, "I'm coming" too.
        driver.step("back");
        driver.step("wait:1000");
        driver.waitFor(() -> driver.current() instanceof SelectCrewActivity && driver.view("client_coming_button").isShown(), 15000);
        assertTrue(driver.view("client_coming_button").isShown());
        // A message typed while the last one is on its way: the sent one shows in the chat.
        for (String step : "tap:chat_button/chat_button_clickable;wait:2000;type:message_txt=On my way;tap:send_message;type:message_txt=Two minutes;wait:2000".split(";")) {
            driver.step(step);
        }
        driver.waitFor(() -> {
            if (!chatShown(driver)) {
                return false;
            }
            List<?> items = ((ChatAdapter) ((RecyclerView) driver.view("messages_recycler")).getAdapter()).getItems(false);
            return items != null && !items.isEmpty() && items.get(items.size() - 1) instanceof ChatMessage
                    && "On my way".equals(((ChatMessage) items.get(items.size() - 1)).getText());
        }, 15000);
        List<?> listed = ((ChatAdapter) ((RecyclerView) driver.view("messages_recycler")).getAdapter()).getItems(false);
        assertEquals("On my way", ((ChatMessage) listed.get(listed.size() - 1)).getText());

        // The client gets in: the open chat closes with the order's new state.
        timing.put("crew_at_place", 0L);
        timing.put("client_inside", 600L);
        for (int look = 0; look < 60 && chatShown(driver); look++) {
            driver.wait(250);
        }
        assertFalse(chatShown(driver));
        // Opened again in that state, the chat stays through the screen's next redraw of it (as the
        // order's updates redraw it), the state not having changed again.
        driver.step("tap:chat_button/chat_button_clickable");
        driver.step("wait:1000");
        driver.waitFor(() -> chatShown(driver), 15000);
        assertTrue(chatShown(driver));
        ((SelectCrewActivity) driver.current()).refreshOrderState();
        driver.step("wait:1000");
        assertTrue(chatShown(driver));
    }

    private static boolean chatShown(AppDriver driver) {
        try {
            return driver.view("messages_recycler").isShown();
        } catch (IllegalArgumentException none) {
            return false;
        }
    }
}
