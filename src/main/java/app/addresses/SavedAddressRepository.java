/*
 * Persists saved addresses, a capped history and a capped favorites list, through the
 * history-address DAO from DatabaseProvider. The public write methods validate input when called
 * and return an already-failed Completable on bad input. Otherwise they wrap a private helper in a
 * Single whose database work runs on the io scheduler, and only once subscribed. The public read
 * methods call the DAO synchronously on the caller's thread. The helpers reuse getHistory and
 * getFavorites for trimming and duplicate checks, and use findByHash to tell an existing record
 * from a new one.
 */
package app.addresses;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import database.DatabaseProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

public abstract class SavedAddressRepository {
    /**
     * Cap shared by both lists: history is trimmed against it before a new address is added, and
     * saveFavorite refuses a new favorite once the favorites count reaches it.
     */
    public static final int MAX_HOSTORY_ADDRESS = 30;

    /**
     * Validation failures come back as an error Completable rather than a thrown exception, so
     * callers only see them on subscribe.
     */
    public static Completable saveToHistory(HistoryAddress address) {

        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        // Clearing the name keeps a history entry from carrying a favorite name; this changes the
        // caller's own object.
        address.setName(null);
        // The lambda argument is the same object as address, since the Single emits it;
        // ignoreElement drops the helper's result, so subscribers see only completion or the
        // helper's exception.
        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(emptyValue -> updateHistoryAddress(address, emptyValue)).ignoreElement();
    }

    /**
     * Unlike saveToHistory, this keeps the name and stores the object through the DAO insert
     * instead of the field-by-field addAddress.
     */
    public static Completable addHistoryAddress(HistoryAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(emptyValue -> insertHistoryAddress(address, emptyValue)).ignoreElement();
    }

    /**
     * Удаление из БД всех записей из истории и запись в нее заданного списка.
     * @param historyList - список адресов.
     * @return Completable.
     */
    public static Completable replaceAllHistory(List historyList) {
        // An empty list is rejected as well as null, so the clear-then-insert never runs with
        // nothing to insert.
        if (historyList == null || historyList.isEmpty()) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        return Single.just(historyList)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(emptyValue -> replaceHistoryList(historyList, emptyValue)).ignoreElement();
    }

    /**
     * Favorites need a non-empty name as well as a title; the limit and duplicate checks happen
     * later, inside saveFavorite, on the io thread.
     */
    public static Completable addFavorite(HistoryAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getName())) {
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
        }

        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(emptyValue -> saveFavorite(address, emptyValue)).ignoreElement();
    }

    /**
     * oldId is the row an edit replaces; it may be null, in which case nothing is deleted before
     * the write.
     */
    public static Completable editFavorite(HistoryAddress address, Integer oldId) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getName())) {
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
        }

        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(emptyValue -> saveEditedFavorite(address, oldId, emptyValue)).ignoreElement();
    }

    /**
     * Unlike the other writes, this returns a Single that emits true once the DAO clear has run.
     */
    public static Single clearHistory() {
        return Single.just(true)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(SavedAddressRepository::clearHistoryRecords);
    }

    /**
     * Blocking call: the DAO query runs on the calling thread, unlike the Completable-based
     * writes.
     */
    public static List searchAddresses(String query) throws NoSuchMethodException, InvocationTargetException {
        return DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().findByText(query);
    }

    public static List getAllAddresses() throws NoSuchMethodException, InvocationTargetException {
        return DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().getAll();
    }

    public static HistoryAddress getAddressById(long id) throws IOException, NoSuchMethodException, InvocationTargetException {
        // Ids of zero or below fail before the database is touched; this throws directly instead
        // of returning an error stream.
        if (id <= 0) {
            throw new IOException("Saved address must be grate than 0");
        }

        return DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().getById(id);
    }

    public static List getHistory() throws NoSuchMethodException, InvocationTargetException {
        List history = DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().getHistory();

        // Sorts in place the list the DAO returned; trimHistory relies on this order to choose
        // which entries to drop.
        Collections.sort(history, new HistoryAddress.HistoryComparator());
        return history;
    }

    public static List getFavorites() throws NoSuchMethodException, InvocationTargetException {
        // Favorites come from the DAO's getRecent query and are ordered by FavoritesComparator.
        List favorites = DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().getRecent();

        Collections.sort(favorites, new HistoryAddress.FavoritesComparator());
        return favorites;
    }

    // region Private helpers

    private static HistoryAddress saveEditedFavorite(HistoryAddress address, Integer oldId, HistoryAddress emptyValue)
            throws IOException, NoSuchMethodException, InvocationTargetException {
        List<HistoryAddress> favorites = getFavorites();

        // A favorite whose name matches case-insensitively blocks the edit unless it is the edited
        // record (same id) or the one being replaced (oldId); for example, renaming "Home" to
        // "home" on the same id passes.
        for (HistoryAddress favorite : favorites) {
            if (favorite != null && favorite.getName() != null &&
                    favorite.getName().equalsIgnoreCase(address.getName()) &&
                    !favorite.getId().equals(address.getId()) &&
                    !favorite.getId().equals(oldId)) {
                throw new IOException("Item with the same name exists");
            }
        }

        // The same-location check excludes only a favorite with the edited record's own id.
        for (HistoryAddress favorite : favorites) {
            if (favorite != null && favorite.isTheSameAddress(address) && !favorite.getId().equals(address.getId())) {
                throw new IOException("Item with the same address exists");
            }
        }

        // Deleting the old row first and then writing with address's id replaces the entry; when
        // oldId equals that id, the same key is simply rewritten.
        if (oldId != null) {
            DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().deleteById(oldId);
        }
        DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().addAddress(address.getTitle(),
                address.getSubtitle(),
                address.getEntranceNumber(),
                address.getLat(),
                address.getLon(),
                address.getObtainedFrom(),
                address.getCount(),
                address.getLastTripDate(),
                address.getHash(),
                address.getName(),
                address.getIsPoi(),
                address.getId());

        return emptyValue;
    }

    private static HistoryAddress saveFavorite(HistoryAddress address, HistoryAddress emptyValue)
            throws IOException, NoSuchMethodException, InvocationTargetException {
        List<HistoryAddress> favorites = getFavorites();
        HistoryAddress existingAddress;
        // With 30 or more favorites the call fails before any duplicate check runs.
        if (favorites.size() >= MAX_HOSTORY_ADDRESS) {
            throw new IOException("Favorites list limit reached");
        } else {
            for (HistoryAddress f : favorites) {
                if (f != null && f.getName() != null && f.getName().equalsIgnoreCase(address.getName())) {
                    throw new IOException("Item with the same name exists");
                }
            }
            for (HistoryAddress f : favorites) {
                if (f != null && f.isTheSameAddress(address)) {
                    throw new IOException("Item with the same address exists");
                }
            }
            // A record stored with the same hash means this location is already saved in some
            // form.
            existingAddress = findByHash(address);

            if (existingAddress != null) {
                // A named match is refused; an unnamed one, such as an entry written by
                // saveToHistory (which clears the name), is promoted by naming it and rewriting it
                // under its existing id, so no second row is created.
                if (!TextUtils.isEmpty(existingAddress.getName())) {
                    throw new IOException("Item with the same name exists");
                } else {
                    // emptyValue is the same object as address, so this copies the requested
                    // favorite name.
                    existingAddress.setName(emptyValue.getName());
                    DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().addAddress(
                            existingAddress.getTitle(),
                            existingAddress.getSubtitle(),
                            existingAddress.getEntranceNumber(),
                            existingAddress.getLat(),
                            existingAddress.getLon(),
                            existingAddress.getObtainedFrom(),
                            existingAddress.getCount(),
                            existingAddress.getLastTripDate(),
                            existingAddress.getHash(),
                            existingAddress.getName(),
                            existingAddress.getIsPoi(),
                            existingAddress.getId());
                    return existingAddress;
                }
            } else {
                // With no hash match, the favorite is inserted as a fresh row and returned.
                DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().insertNew(emptyValue);
                return emptyValue;
            }
        }
    }

    private static HistoryAddress findByHash(HistoryAddress address) throws NoSuchMethodException, InvocationTargetException {
        return DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().getByHash(address.getHash());
    }

    private static HistoryAddress insertHistoryAddress(HistoryAddress address, HistoryAddress emptyValue)
            throws NoSuchMethodException, InvocationTargetException {
        // A repeat address raises the stored count by one on the object about to be written (a
        // stored count of 4 becomes 5); a new address first makes room by trimming.
        HistoryAddress existingAddress = findByHash(address);

        if (existingAddress != null) {
            address.setCount(existingAddress.getCount() + 1);
        } else {
            trimHistory();
        }

        // emptyValue is address itself, so the updated count is what gets inserted.
        DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().insert(emptyValue);
        return emptyValue;
    }

    private static List replaceHistoryList(List historyList, List Emptyvalue)
            throws NoSuchMethodException, InvocationTargetException {
        // Clearing before insertAll means the given list replaces what clear removed instead of
        // merging with it.
        DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().clear();
        DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().insertAll(historyList);
        return historyList;
    }

    private static HistoryAddress updateHistoryAddress(HistoryAddress address, HistoryAddress emptyValue)
            throws NoSuchMethodException, InvocationTargetException {
        HistoryAddress existingAddress = findByHash(address);

        if (existingAddress != null) {
            address.setCount(existingAddress.getCount() + 1);
        } else {
            trimHistory();
        }
        // Writes field by field with address's own id and name, which saveToHistory has already
        // set to null.
        DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().addAddress(address.getTitle(),
                address.getSubtitle(),
                address.getEntranceNumber(),
                address.getLat(),
                address.getLon(),
                address.getObtainedFrom(),
                address.getCount(),
                address.getLastTripDate(),
                address.getHash(),
                address.getName(),
                address.getIsPoi(),
                address.getId());

        return emptyValue;
    }

    private static void trimHistory() throws NoSuchMethodException, InvocationTargetException {
        List historyItems = getHistory();
        // Acts only at 30 or more entries. It deletes every entry from sorted index 29 onward,
        // leaving 29, so the caller's addition brings the count back to 30; with 32 entries,
        // indices 29, 30 and 31 are deleted.
        if (historyItems.size() >= MAX_HOSTORY_ADDRESS) {
            for (int i = 0; i < historyItems.size(); i++) {
                if (i >= MAX_HOSTORY_ADDRESS - 1) {
                    HistoryAddress item = (HistoryAddress) historyItems.get(i);
                    DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().delete(item);
                }
            }
        }
    }

    /**
     * The Boolean argument is ignored; it exists only so the method fits map on the Single of
     * Boolean.
     */
    private static Boolean clearHistoryRecords(Boolean emptyValue) throws NoSuchMethodException, InvocationTargetException {
        DatabaseProvider
                .getInstance()
                .getDatabase()
                .getHistoryAddressDao()
                .clear();
        return true;
    }

    // endregion
}
