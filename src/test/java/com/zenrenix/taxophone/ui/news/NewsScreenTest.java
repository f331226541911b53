/*
 * Loads a city's news from the stub server into the news screen. It checks the unread count that
 * NewsManager keeps per city id before and after opening an entry.
 */
package com.zenrenix.taxophone.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.news.NewsManager;
import city.CityRepository;
import harness.AppDriver;
import stubserver.TaxiServerStub;

/** The news screen: the city's news loaded and shown, and an entry opened is read. */
@RunWith(RobolectricTestRunner.class)
public class NewsScreenTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void showsTheCityNewsAndMarksAnOpenedEntryRead() throws Exception {
        AppDriver.startServer();
        // The items are cleared first, so the unread count comes only from this load.
        NewsManager.getInstance().clearItems();
        CityInfo city = new CityInfo();
        // City id 1 is the key whose news is loaded, and unread counts are looked up by the string
        // "1".
        city.setGeoObjectId(1);
        CityRepository.getInstance().setCurrentCity(city);

        AppDriver driver = new AppDriver();
        driver.start(NewsActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class));
        driver.wait(2000);
        // Two entries are unread after the load.
        driver.waitFor(() -> driver.texts().contains("Night rides in Moscow") && NewsManager.getInstance().getUnreadCount("1") == 2L, 15000);
        assertTrue(driver.texts().toString(), driver.texts().contains("Night rides in Moscow"));
        assertEquals(2L, NewsManager.getInstance().getUnreadCount("1"));

        // Opening one entry lowers the unread count from 2 to 1.
        driver.step("tapText:Night rides in Moscow");
        driver.wait(1000);
        driver.waitFor(() -> NewsManager.getInstance().getUnreadCount("1") == 1L, 15000);
        assertEquals(1L, NewsManager.getInstance().getUnreadCount("1"));
    }
}
