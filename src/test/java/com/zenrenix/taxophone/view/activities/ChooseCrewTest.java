package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * The order screen opened from the main screen makes the order at once and lists
 * the free crews near the pickup with their photos; the client picks the second nearest and
 * confirms, and the server's order goes to that crew (submitAuction).
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseCrewTest {

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void theConfirmedCrewTakesTheMadeOrder() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("order_timing").put("new", 600L);
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.step("wait:3000");
        SignedIn.as("79001234572");
        driver.step("prepare:55.7575,37.6130>55.7520,37.5930");
        driver.step("wait:4000");
        driver.waitFor(() -> server.<JsonObject>table("orders").values().stream().anyMatch(o -> "new".equals(o.get("state").getAsString()))
                && driver.texts().contains("A101AA") && driver.texts().contains("B202BB")
                && ((ImageView) driver.view("available_crews_recycler_view/driver_photo")).getDrawable() instanceof RoundedBitmapDrawable, 15000);
        Map<String, JsonObject> orders = server.table("orders");
        JsonObject order = orders.values().iterator().next();
        assertEquals("new", order.get("state").getAsString());
        assertTrue(driver.texts().toString(), driver.texts().contains("A101AA") && driver.texts().contains("B202BB"));
        assertFalse(driver.texts().toString(), String.join("|", driver.texts()).contains("A crew has been chosen"));
        assertTrue(((ImageView) driver.view("available_crews_recycler_view/driver_photo")).getDrawable() instanceof RoundedBitmapDrawable);

        driver.step("item:available_crews_recycler_view=1");
        driver.step("wait:1000");
        driver.step("tap:confirm_button/order_button_clickable_back");
        driver.step("wait:7000");
        driver.waitFor(() -> order.has("_crew_id") && order.get("_crew_id").getAsInt() == 102 && "crew_assigned".equals(order.get("state").getAsString())
                && driver.view("available_crews_info_view").isShown() && driver.texts().contains("B202BB") && driver.texts().contains("Oleg"), 15000);
        assertEquals(102, order.get("_crew_id").getAsInt());
        assertEquals("crew_assigned", order.get("state").getAsString());
        // The order's content comes back with the confirmed crew's card.
        assertTrue(driver.view("available_crews_info_view").isShown());
        // The card's clickable area covers the card, within its padding.
        android.view.View card = driver.view("available_crews_info_view/root");
        assertEquals(card.getHeight() - card.getPaddingTop() - card.getPaddingBottom(), driver.view("available_crews_info_view/clickable_area").getHeight());
        assertTrue(driver.texts().toString(), driver.texts().contains("B202BB") && driver.texts().contains("Oleg"));
        // The "No car yet" hint waits for a long search and is not left open once a crew came.
        assertNull(((FragmentActivity) driver.current()).getSupportFragmentManager().findFragmentByTag("ACCELERATION_HINT_DIALOG_TAG"));
    }
}
