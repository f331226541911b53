/*
 * Checks that loading news for the chosen city fetches it from the server, stores it per city id,
 * and keeps an unread count and whether any entry is a promotion. Each test picks a city through
 * the city repository before calling loadNews, which takes no argument, and then reads the results
 * back by the same id given as a string. Stored items are cleared before each test because the
 * manager is a shared singleton, and the server is stopped after each test. The last test shows
 * that stored news survives a reload that fails.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import city.CityRepository;
import harness.AppDriver;
import stubserver.HistoryArea;
import stubserver.TaxiServerStub;

/** The city's news loaded from the server, stored in the app database, and counted unread. */
@RunWith(RobolectricTestRunner.class)
public class NewsManagerTest {
    @Before
    public void clearStoredNews() throws Exception {
        // The manager instance outlives a single test, so without this a previous test's entries
        // would change results such as the unread count of 2 or hasEntries.
        NewsManager.getInstance().clearItems();
    }

    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    /**
     * Only the geo object id is set, and the tests pass that same number as a string to getItems
     * and getUnreadCount, for example 1 and "1".
     */
    private static void chooseCity(int id) {
        CityInfo city = new CityInfo();
        city.setGeoObjectId(id);
        CityRepository.getInstance().setCurrentCity(city);
    }

    /**
     * Items come back as an untyped List<?>, so each one is cast to NewsItem, and any other
     * element type would throw ClassCastException.
     */
    private static List<String> headers(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object item : items) {
            out.add(((NewsItem) item).getHeader());
        }
        return out;
    }

    /**
     * Builds one server-side news entry in the JSON shape put on the stub. create_time is in
     * seconds (milliseconds / 1000), and version decides whether a reload replaces the stored
     * entry with the same id.
     */
    private static JsonObject newsItem(long id, String header, int version) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("header", header);
        item.addProperty("body", "text");
        item.addProperty("create_time", System.currentTimeMillis() / 1000L);
        item.addProperty("is_action", false);
        item.addProperty("version", version);
        return item;
    }

    @Test
    public void loadsAndStoresTheCityNewsWithTheUnreadCount() throws Exception {
        AppDriver.startServer();
        chooseCity(1);
        NewsManager news = NewsManager.getInstance();

        List<?> loaded = (List<?>) news.loadNews().blockingGet();

        // The returned list and the stored list are checked separately, so the result and the
        // database write are both covered; nothing has been read yet, so both entries count as
        // unread.
        assertEquals(2, loaded.size());
        assertTrue(headers(loaded).toString(), headers(loaded).contains("Bring a friend"));
        assertTrue(headers(news.getItems("1")).contains("Night rides in Moscow"));
        assertEquals(2L, news.getUnreadCount("1"));
        assertTrue(news.hasActions());
        assertTrue(news.hasItems());
        // Only city 1 was loaded, so city "2" has nothing stored: items are kept per city id.
        assertTrue(news.getItems("2").isEmpty());
    }

    @Test
    public void replacesAStoredEntryOnlyByANewerVersion() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        chooseCity(1);
        NewsManager news = NewsManager.getInstance();
        news.loadNews().blockingGet();

        // Entry 1 moves to version 2 and must replace its stored text. Entry 2 keeps version 1, so
        // its new text must be ignored: with a size of 2 and both other headers present, that text
        // cannot be in the list.
        HistoryArea.putNews(server, "1", newsItem(1, "Night rides: 20% off", 2));
        HistoryArea.putNews(server, "1", newsItem(2, "Same version, new text", 1));
        List<String> after = headers((List<?>) news.loadNews().blockingGet());

        assertTrue(after.toString(), after.contains("Night rides: 20% off"));
        assertFalse(after.toString(), after.contains("Night rides in Moscow"));
        assertTrue(after.toString(), after.contains("Bring a friend"));
        assertEquals(2, after.size());
    }

    @Test
    public void aCityWithoutNewsStoresNothing() throws Exception {
        AppDriver.startServer();
        // The stub has no news for city 777, so the load returns an empty list rather than
        // failing, and the unread count stays 0.
        chooseCity(777);
        NewsManager news = NewsManager.getInstance();

        assertTrue(((List<?>) news.loadNews().blockingGet()).isEmpty());
        assertEquals(0L, news.getUnreadCount("777"));
        assertFalse(news.hasEntries());
    }

    @Test
    public void keepsTheStoredNewsWhenTheServerIsDown() throws Exception {
        AppDriver.startServer();
        chooseCity(2);
        NewsManager news = NewsManager.getInstance();
        news.loadNews().blockingGet();
        // The first load succeeded before the stop, so the database already holds city 2's entry
        // when the reload fails.
        TaxiServerStub.stop();

        try {
            news.loadNews().blockingGet();
            fail("news loaded without a server");
        } catch (RuntimeException expected) {
            // the request's failure reaches the caller
        }
        // loadAsync reads what is stored for the given city id without the server, which shows the
        // failed reload did not wipe it.
        List<?> stored = (List<?>) news.loadAsync("2").blockingGet();
        assertEquals("[City Taxi in Kazan]", headers(stored).toString());
        assertEquals(1L, news.getUnreadCount("2"));
    }
}
