/*
 * Checks the address history through SavedAddressRepository under Robolectric. An address must
 * survive a reopen of the database, the same place added twice must become one entry counted
 * twice, and an empty title or a null address must be refused with nothing stored. Each test
 * starts with the database closed and the history cleared, looks addresses up by filtering
 * getHistory on their title, and awaits every write before asserting.
 */
package app.addresses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenrenix.taxophone.provider.database_provider.models.AppDatabase;
import com.zenrenix.taxophone.provider.news_provider.internal.NewsItemRepository;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseProvider;

/** The address history kept in the app's Room database. */
@RunWith(RobolectricTestRunner.class)
public class SavedAddressRepositoryTest {
    @Before
    public void emptyHistory() throws Exception {
        restart(); // the database a former test opened lies in that test's folder
        // Clearing after the restart gives each test an empty history, which the last test's
        // isEmpty check relies on.
        SavedAddressRepository.clearHistory().blockingGet();
    }

    private static HistoryAddress place(String title, double lat, double lon) {
        AddressBeforeCreating address = new AddressBeforeCreating(title);
        address.setLatitude(lat);
        address.setLongitude(lon);
        // Only the title and coordinates are set on the address before it is wrapped.
        return new HistoryAddress(address);
    }

    /** As after a new start of the app: the open database is closed and opened again from its file. */
    private static void restart() throws Exception {
        AppDatabase open = DatabaseProvider.getInstance().getDatabase();
        open.close();
        // Sets NewsItemRepository's static database field to null through reflection;
        // setAccessible lets the test write it whatever its declared access.
        Field field = NewsItemRepository.class.getDeclaredField("database");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static List<HistoryAddress> historyTitled(String title) throws Exception {
        List<HistoryAddress> found = new ArrayList<>();
        // Items are cast one by one and matched by exact title, so a title that matches nothing
        // gives an empty list.
        for (Object item : SavedAddressRepository.getHistory()) {
            HistoryAddress address = (HistoryAddress) item;
            if (title.equals(address.getTitle())) {
                found.add(address);
            }
        }
        return found;
    }

    @Test
    public void anAddressUsedInAnOrderIsReadBackAfterARestart() throws Exception {
        SavedAddressRepository.addHistoryAddress(place("Lenina 1", 55.75, 37.61)).blockingAwait();
        restart();
        List<HistoryAddress> found = historyTitled("Lenina 1");
        assertEquals(1, found.size());
        // Coordinates are compared with a 1e-9 tolerance because they come back as doubles.
        assertEquals(55.75, found.get(0).getLat(), 1e-9);
        assertEquals(37.61, found.get(0).getLon(), 1e-9);
    }

    @Test
    public void thePlaceUsedAgainIsOneEntryCountedTwice() throws Exception {
        SavedAddressRepository.addHistoryAddress(place("Tverskaya 7", 55.76, 37.60)).blockingAwait();
        SavedAddressRepository.addHistoryAddress(place("Tverskaya 7", 55.76, 37.60)).blockingAwait();
        List<HistoryAddress> found = historyTitled("Tverskaya 7");
        // The message carries the count, so a duplicate row fails as, for example, entries: 2.
        assertEquals("entries: " + found.size(), 1, found.size());
        assertEquals(2, found.get(0).getCount());
    }

    @Test
    public void refusesAnAddressWithoutTitleOrNoAddressAtAll() throws Exception {
        // Both bad inputs, an empty title and null, go through the same loop. Each must throw a
        // RuntimeException whose cause is an IOException; if the call returns, fail names what was
        // saved.
        for (HistoryAddress bad : new HistoryAddress[] {place("", 55.7, 37.6), null}) {
            try {
                SavedAddressRepository.addHistoryAddress(bad).blockingAwait();
                fail("saved " + bad);
            } catch (RuntimeException expected) {
                assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof IOException);
            }
        }
        // Neither refused input may leave an entry behind.
        assertTrue(SavedAddressRepository.getHistory().isEmpty());
    }
}
