package app.jaldato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.jaldato.JaldaToRepository;
import harness.AppDriver;
import stubserver.TaxiServerStub;

/**
 * A special transport bundle requested as a user does from the start: signed in, the crew-type
 * switch turned to special transport, the request filled in on the main screen's menu (a request
 * without hours is refused first), a vehicle type added to the vehicles offered, and made, then
 * followed on its status screen.
 */
@RunWith(RobolectricTestRunner.class)
public class JaldaToRequestScreenTest {
    private static final String PHONE = "79005554433";

    @After
    public void stopServer() {
        JaldaToRepository.getInstance().reset();
        JaldaToRepository.getInstance().clearBundle();
        TaxiServerStub.stop();
    }

    private static void run(AppDriver driver, String steps) throws Exception {
        for (String step : steps.split(";")) {
            driver.step(step);
        }
    }

    @Test
    public void requestedThroughTheSwitchOpensItsStatusScreen() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        // The company shows the switch; the client's account may order special transport.
        run(driver, "gps:55.7576,37.6134;server:app_settings.crew_switch_enabled=true;server:account_defaults.can_use_jalda_to=true"
                + ";wait:4000;tapText:Not now;start:com.zenrenix.taxophone.ui.auth.AuthActivity;type:auth_phone_input=" + PHONE
                + ";tap:auth_submit_button;wait:1500;code:auth_code_input=" + PHONE + ";tap:auth_submit_button;wait:1500"
                + ";dialog:Anna;tap:auth_submit_button;wait:3000;start:com.zenrenix.taxophone.view.activities.load.InitialActivity;wait:5000");
        // The place is picked first; the switch keeps it for the bundle.
        run(driver, "tap:current_location_button_clickable;wait:6000;tapText:Special;wait:2000");
        assertTrue(driver.texts().toString(), driver.texts().contains("Choose the kind of work"));

        run(driver, "tap:work_type_hint_clickable;wait:2000;tapText:Truck crane;tap:footer_button;wait:2000"
                + ";tap:date_time_clickable_area;wait:500;date:+1 10:00;wait:2000"
                + ";tap:work_attrs_hint_clickable;wait:1000;tapText:Boom length, m;wait:500;dialog:21;tap:footer_button;wait:1000"
                + ";tap:comment_hint_clickable;wait:500;type:menu_comment=Gate 3;tap:footer_button;wait:1000;tap:footer_button;wait:2000");
        assertTrue(driver.texts().toString(), driver.texts().contains("Truck crane"));

        // No hours: the request stays on the main screen and nothing is made.
        run(driver, "type:duration=;tap:footer_button;wait:2000;tap:footer_button;wait:2000");
        assertEquals("Enter the hours of work", ShadowToast.getTextOfLatestToast());
        Map<String, JsonObject> bundles = server.table("bundles");
        assertTrue(bundles.isEmpty());

        // The vehicles offered (a crane); the add button's pager adds the type of the page shown (tow trucks).
        run(driver, "type:duration=3;tap:footer_button;wait:2000");
        assertTrue(driver.view("add_tech").isShown());
        run(driver, "tap:add_tech;wait:2000;item:crew_types_pager=3;tap:footer_button;wait:3000");
        // Two vehicles offered: the footer below them keeps its room.
        assertTrue(driver.view("footer_button").getHeight() > 20);
        run(driver, "tap:footer_button;wait:8000");
        assertEquals(BundlesStatusActivity.class, driver.current().getClass());
        assertEquals(1, bundles.size());
        JsonObject bundle = bundles.values().iterator().next();
        Map<String, JsonObject> orders = server.table("bundle_orders");
        assertEquals(2, orders.size());
        assertTrue(orders.values().stream().anyMatch(o -> o.getAsJsonObject("crew_info").get("crew_group_id").getAsInt() == 11));
        assertEquals(2, bundle.get("order_bundle_type_id").getAsInt());
        assertEquals(3, bundle.get("duration").getAsInt());
        assertEquals("Gate 3", bundle.get("comment").getAsString());
        assertEquals(21.0, bundle.getAsJsonArray("requirements").get(0).getAsJsonObject().get("num_value").getAsDouble(), 0.0);
        assertTrue(bundle.get("start_time_iso8601").getAsString().contains("T10:00"));
    }
}
