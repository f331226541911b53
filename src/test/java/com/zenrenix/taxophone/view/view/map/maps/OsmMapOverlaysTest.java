package com.zenrenix.taxophone.view.view.map.maps;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * The map on the default setting, osmdroid: the main screen draws the stand-in's
 * free crews near the pin as markers and, once a destination is chosen, the route the cost came
 * with as a line (the company routes its orders); the order screen builds its map too.
 */
@RunWith(RobolectricTestRunner.class)
public class OsmMapOverlaysTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void crewsAsMarkersAndTheRouteAsALine() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        server.table("customization").put("routing_enabled", Boolean.TRUE);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("launched", true).commit();
        SignedIn.as("79001234567");
        AppDriver.gps(55.7576, 37.6134);
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);

        // The crews come with a poll once the pickup is known (every 10 s).
        Map<String, JsonObject> crews = server.table("crews");
        int crewMarkers = 0;
        for (int i = 0; i < 100 && crewMarkers == 0; i++) {
            driver.wait(250);
            crewMarkers = crewMarkers(driver.map(), crews);
        }
        MapView map = driver.map();
        assertTrue("crew markers: " + crewMarkers, crewMarkers > 0);
        assertTrue(count(map, Polyline.class) == 0);

        driver.step("tap:clickable_area");
        driver.step("tapText:Where to");
        driver.step("type:arrival_address_container/address_name=Арбат 10");
        driver.wait(3000);
        driver.step("item:address_recycler=0");
        // The main screen runs the route as an animation: its pieces are drawn one by one, again
        // and again.
        int lines = 0;
        for (int i = 0; i < 40 && lines == 0; i++) {
            driver.wait(250);
            lines = count(driver.map(), Polyline.class);
        }
        assertTrue(lines > 0);

        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.step("tap:footer_button");
        driver.wait(2000);
        driver.step("tap:footer_button");
        driver.wait(5000);
        driver.waitFor(() -> driver.current().getClass().getSimpleName().equals("SelectCrewActivity") && count(driver.map(), Marker.class) > 0, 15000);
        assertTrue(driver.current().getClass().getSimpleName(), driver.current().getClass().getSimpleName().equals("SelectCrewActivity"));
        assertTrue(count(driver.map(), Marker.class) > 0);
    }

    private static int crewMarkers(MapView map, Map<String, JsonObject> crews) {
        int n = 0;
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                for (JsonObject crew : crews.values()) {
                    if (Math.abs(((Marker) overlay).getPosition().getLatitude() - crew.get("lat").getAsDouble()) < 1e-6
                            && Math.abs(((Marker) overlay).getPosition().getLongitude() - crew.get("lon").getAsDouble()) < 1e-6) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    private static int count(MapView map, Class<? extends Overlay> type) {
        int n = 0;
        for (Overlay overlay : map.getOverlays()) {
            if (type.isInstance(overlay)) {
                n++;
            }
        }
        return n;
    }
}
