/*
 * Walks the favourite-addresses screen through a scripted sequence of AppDriver steps. It adds one
 * favourite by search and one by the map's pin, then removes the first. It checks the refusal
 * dialog, the labels of the launcher's dynamic shortcuts, and the server's favorite_addresses
 * table.
 */
package com.zenrenix.taxophone.ui.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import config.ConfigManager;
import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * Favourite addresses: one added by search (a nameless save refused first), one by the map's pin,
 * the first removed; the launcher gets a shortcut for each, and the server keeps the synced list.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressesScreenTest {
    /**
     * The phone the user is signed in as for this test.
     */
    private static final String PHONE = "79001112266";

    @After
    public void stopServer() {
        ConfigManager.getInstance().setAuthToken(null);
        TaxiServerStub.stop();
    }

    @Test
    public void addsBySearchAndByPinRemovesAndSyncs() throws Exception {
        AppDriver.startServer();
        SignedIn.as(PHONE);
        AppDriver driver = new AppDriver();
        // The app starts to its main screen, which picks a crew type; the map picks no address without one.
        driver.launch();
        steps(driver, "wait:4000;tapText:Not now;wait:2000");
        driver.start(FavoriteActivity.class, new Intent(RuntimeEnvironment.getApplication(), FavoriteActivity.class));
        // Opens the add form, types an address, picks the first suggestion, and saves with no
        // name. That save must raise the refusal dialog.
        steps(driver, "tap:favorite_action_button;tap:favorite_address_text_clickable;wait:1000;"
                + "type:favorite_address_edit=Арбат 10;wait:3000;item:suggested_recycler=0;wait:1500;tap:favorite_action_button");
        // The latest dialog shown is the refusal checked below.
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals("Enter a name for the favourite", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());

        // "dialog:" closes the refusal. The first favourite is then saved as Home; a second is
        // placed by dragging the map layer and saved as Work.
        steps(driver, "dialog:;type:favorite_input_name=Home;tap:favorite_action_button;wait:2000;"
                + "tap:favorite_action_button;tap:favorite_address_text_clickable;wait:1000;tap:favorite_open_map;wait:3000;"
                + "drag:map_touchable_layer=100,100;wait:3000;tap:favorite_action_button;wait:2000;"
                + "type:favorite_input_name=Work;tap:favorite_action_button;wait:2000");
        // Both names and both resolved street addresses must be listed.
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("Home", "улица Арбат, 10, Москва", "Work", "Тверская улица, 7, Москва")));
        assertEquals(Set.of("Home", "Work"), shortcutLabels());

        // Deletes the first row through its delete button and confirms the dialog.
        steps(driver, "item:favorite_recycler=0/favorite_item_delete;dialog:;wait:2000");
        assertFalse(driver.texts().contains("Home"));
        // The removed favourite's launcher shortcut goes with it.
        assertEquals(Set.of("Work"), shortcutLabels());
        // The server holds one synced entry, and its addresses array must now hold only Work.
        Map<String, JsonObject> synced = TaxiServerStub.get().table("favorite_addresses");
        assertEquals(1, synced.size());
        JsonObject kept = synced.values().iterator().next();
        assertEquals(1, kept.getAsJsonArray("addresses").size());
        assertEquals("Work", kept.getAsJsonArray("addresses").get(0).getAsJsonObject().get("name").getAsString());
    }

    /**
     * Collects the short labels of the app's dynamic shortcuts as a set, so their order doesn't
     * matter.
     */
    private static Set<String> shortcutLabels() {
        Set<String> shortcuts = new HashSet<>();
        for (ShortcutInfo shortcut : RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            shortcuts.add(shortcut.getShortLabel().toString());
        }
        return shortcuts;
    }

    /**
     * Runs a ';'-separated script in order, so no single step can contain ';'.
     */
    private static void steps(AppDriver driver, String steps) throws Exception {
        for (String step : steps.split(";")) {
            driver.step(step);
        }
    }
}
