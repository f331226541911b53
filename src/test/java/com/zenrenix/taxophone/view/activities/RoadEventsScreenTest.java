/*
 * Enables road events in the server's app settings, signs in through the API client and stores the
 * token, then launches the app. It waits until VelvaDexManager's cache is valid, then long-presses
 * the main screen's map. In the creation dialog it picks the second event type and a comment, and
 * confirms. It checks that the server's road_events table holds one event with that type's id and
 * comment.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import api.PaymentApiClient;
import config.ConfigManager;
import dialogs.ListenerContract;
import harness.AppDriver;
import stubserver.AuthArea;
import stubserver.TaxiServerStub;
import velvadex.VelvaDexManager;

/** Road events on the main screen's map: their kinds loaded, and one reported by a long press. */
@RunWith(RobolectricTestRunner.class)
public class RoadEventsScreenTest {
    private static final String PHONE = "79007778800";

    @After
    public void stopServer() {
        // The token lives on the shared ConfigManager, so it is cleared before the server stops,
        // and the next test starts signed out.
        ConfigManager.getInstance().setAuthToken(null);
        TaxiServerStub.stop();
    }

    @Test
    public void reportsAnEventByALongPressOnTheMap() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.<Object>table("app_settings").put("road_events_enabled", Boolean.TRUE);
        // Sign-in skips the screens: startAuth, then endAuth with the code the server issued to
        // this phone; the token sits at data.token in the answer.
        PaymentApiClient.getApi().startAuth(PHONE);
        JsonObject answer = PaymentApiClient.getApi().endAuth(PHONE, AuthArea.issuedCode(PHONE)).body();
        ConfigManager.getInstance().setAuthToken(answer.getAsJsonObject("data").get("token").getAsString());

        AppDriver driver = new AppDriver();
        driver.launch();
        driver.wait(4000);
        driver.step("tapText:Not now");
        driver.wait(2000);
        // The event types are read from VelvaDexManager below, so its cache must be valid before
        // the press.
        driver.waitFor(() -> VelvaDexManager.getInstance().isCacheValid(), 15000);
        assertTrue(VelvaDexManager.getInstance().isCacheValid());

        MainActivity main = (MainActivity) driver.current();
        // The press goes straight to the activity as one ACTION_DOWN event at x 160, y 240.
        main.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160f, 240f, 0));
        driver.wait(1000);
        // The dialog fragment is found by its tag and cast to ListenerContract to reach its
        // AlertDialog.
        ListenerContract creation = (ListenerContract) main.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG");
        AlertDialog dialog = (AlertDialog) creation.getDialog();
        ((ListView) dialog.findViewById(R.id.road_event_types)).setItemChecked(1, true);
        ((EditText) dialog.findViewById(R.id.road_event_comment)).setText("a pit");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.wait(1500);
        // The confirm posts the event asynchronously, so the test waits until the table holds one
        // row.
        driver.waitFor(() -> server.table("road_events").size() == 1, 15000);

        Map<String, JsonObject> events = server.table("road_events");
        assertEquals(1, events.size());
        JsonObject event = events.values().iterator().next();
        // Index 1 here is the same position checked in the dialog's list, so the ids must match.
        RoadEventType second = (RoadEventType) VelvaDexManager.getInstance().getRoadEventTypes().get(1);
        assertEquals(second.getId(), event.get("type_id").getAsInt());
        assertEquals("a pit", event.get("comment").getAsString());
    }
}
