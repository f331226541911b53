/*
 * Adds a second service to the server's vtms table by copying city-taxi under a new key and title,
 * and simulates a location far from the cities. Start-up then shows the service list. After the
 * first service is chosen, the test checks the stored program key and restarts at InitialActivity,
 * which then offers the city list. Choosing Kazan must lead to the main screen, with the
 * repository and the prefs both holding the choice. Last, it signs in, picks Moscow and expects
 * the crew types row to show Delivery.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupPrefs;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import city.CityRepository;
import harness.AppDriver;
import stubserver.TaxiServerStub;

/**
 * The start-up offers the city list to a user located outside every city, and the
 * service list when the company has several services; the choices are kept and loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCityActivityTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void choosesTheServiceThenTheCityAtStartUp() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        Map<String, JsonObject> vtms = server.table("vtms");
        // A deep copy lets the new entry take its own key and title without changing city-taxi's
        // object.
        JsonObject second = vtms.get("city-taxi").deepCopy();
        second.addProperty("key", "night-taxi");
        second.addProperty("title", "Night Taxi");
        vtms.put("night-taxi", second);
        // The device stands far from both cities.
        Application app = RuntimeEnvironment.getApplication();
        // The location permissions are granted before the simulated fix, so the app may read it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(55.03);
        far.setLongitude(82.92);
        far.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(far);

        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(4000);
        driver.waitFor(() -> driver.current() instanceof SelectVtmActivity, 15000);
        assertEquals(SelectVtmActivity.class, driver.current().getClass());
        driver.step("item:select_vtm_list=0"); // City Taxi
        driver.wait(4000);
        driver.step("tapText:Not now"); // the guides of the first start
        // The stored key is checked before the restart that follows.
        assertEquals("city-taxi", VtmGroupPrefs.getLastProgramKey());

        // Start-up runs again from InitialActivity; with a service kept, this run is expected to
        // offer the city list instead.
        driver.start(InitialActivity.class, new android.content.Intent(app, InitialActivity.class));
        driver.wait(4000);
        driver.waitFor(() -> driver.current() instanceof SelectCityActivity, 15000);
        assertEquals(SelectCityActivity.class, driver.current().getClass());
        driver.step("tapText:Kazan");
        driver.wait(4000);
        // The wait holds until all four conditions are true, since the screen may appear before
        // the repository and the prefs are set; the asserts that follow repeat them to show which
        // one failed.
        driver.waitFor(() -> driver.current() instanceof MainActivity
                && CityRepository.getInstance().getCurrentVtm() != null && "city-taxi".equals(CityRepository.getInstance().getCurrentVtm().getKey())
                && CityRepository.getInstance().getCurrentCity() != null && "Kazan".equals(CityRepository.getInstance().getCurrentCity().getName())
                && "Kazan".equals(VtmGroupPrefs.getSelectedCityName()), 15000);
        assertEquals(MainActivity.class, driver.current().getClass());
        assertEquals("city-taxi", CityRepository.getInstance().getCurrentVtm().getKey());
        assertEquals("Kazan", CityRepository.getInstance().getCurrentCity().getName());
        assertEquals("Kazan", VtmGroupPrefs.getSelectedCityName());

        // Signed in, the crew types row takes the next city's types (Delivery is Moscow's only).
        com.zenrenix.taxophone.ui.settings.SettingsActivityTest.signIn(driver, "79005550011");
        driver.wait(3000);
        // The city list is opened again, now signed in, so that choosing Moscow loads that city's
        // crew types.
        driver.step("start:SelectCityActivity");
        driver.step("tapText:Moscow");
        driver.wait(3000);
        // Delivery is looked for among all texts on the screen; with Kazan chosen it would be
        // absent.
        driver.waitFor(() -> driver.texts().contains("Delivery"), 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Delivery"));
    }
}
