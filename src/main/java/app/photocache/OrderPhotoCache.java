/*
 * Caches crew info and order history items as files under keys built from the object's simple
 * class name plus its ids, keeps the lists of crews and orders in ListStorage, and saves order
 * photos as PNG files. For example, a CrewInfo with id 5 and driver id 7 gets the key
 * "CrewInfo_5_7", an OrdersHistoryItem with order id 42 gets "OrdersHistoryItem_42", and its photo
 * 3 is stored as "photo_42_3.png". Objects of any other type share one key per class.
 */
package app.photocache;

import android.graphics.Bitmap;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import storage.FileCache;
import storage.ListStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.core.Single;

public class OrderPhotoCache {

    private final FileCache fileCache = new FileCache();
    private final ListStorage listStore = new ListStorage();

    /**
     * The argument serves only to build the key; a null crew throws NullPointerException in
     * cacheKey.
     */
    public CrewInfo loadCrew(CrewInfo crew) {
        return fileCache.readCrew(cacheKey(crew));
    }

    /**
     * A null or empty stored list is replaced by a new empty list that ListStorage does not hold.
     */
    public List getCrewList() {
        List list = listStore.getCrews();
        return list != null && !list.isEmpty() ? list : new ArrayList();
    }

    /**
     * The file is read at call time, not on subscription.
     */
    public Single getOrderItem(OrdersHistoryItem item) {
        return Single.just(fileCache.read(cacheKey(item)));
    }

    public List getOrderList() {
        List list = listStore.getOrders();
        return list != null && !list.isEmpty() ? list : new ArrayList();
    }

    /**
     * Returns null when the item is null or the id is 0 or below.
     */
    public String getPhotoPath(OrdersHistoryItem orderItem, int id) {
        return orderItem != null && id > 0 ? fileCache.getFilePath(photoFileName(orderItem, id)) : null;
    }

    /**
     * A match needs both the crew id and the driver id to be equal; null entries never match, and
     * the loop stops at the first match. Entries are cast to CrewInfo, and crew must be non-null.
     */
    public boolean containsCrew(CrewInfo crew, List list) {
        if (list == null || list.isEmpty()) {
            return false;
        }

        boolean result = false;

        Iterator iterator = list.iterator();

        while (iterator.hasNext() && !result) {
            CrewInfo item = (CrewInfo)iterator.next();

            result =
                    item != null &&
                    item.getId() == crew.getId() &&
                    item.getDriverId() == crew.getDriverId();
        }

        return result;
    }

    /**
     * The crew is added to the stored list only when that list exists and holds no match, but its
     * file is written every time, so re-adding refreshes the cached copy.
     */
    public void addCrew(CrewInfo crew) {
        if (crew == null) {
            return;
        }
        List list = listStore.getCrews();

        if (list != null && !containsCrew(crew, list)) {
            list.add(crew);
        }
        fileCache.write(crew, cacheKey(crew));
    }

    /**
     * Returns the result of saveBitmap, or null when the bitmap is missing or empty, the item is
     * missing, or the id is 0 or below.
     */
    public String savePhoto(Bitmap photo, OrdersHistoryItem orderItem, int photoId) {
        return (photo != null && photo.getByteCount() > 0 && orderItem != null && photoId > 0) ? fileCache.saveBitmap(photo, photoFileName(orderItem, photoId)) : null;
    }

    public void saveList(List list) {
        listStore.save(list);
    }

    public void removeObject(Object object) {
        listStore.remove(object);
    }

    public void storeObject(Object object) {
        fileCache.write(object, cacheKey(object));
    }

    public void clearFileCache() {
        fileCache.clear();
    }

    public void clearFileIndex() {
        fileCache.clearIndex();
    }

    public void clearListCache() {
        listStore.clear();
    }

    /**
     * A null object gives a Single of true instead of an error.
     */
    public Single loadObject(Object object) {
        if (object != null) {
            return Single.just(fileCache.read(cacheKey(object)));
        }
        return Single.just(true);
    }

    private String cacheKey(Object key) {
        String cacheKey = key.getClass().getSimpleName();
        if (key instanceof OrdersHistoryItem) {
            OrdersHistoryItem orderItem = (OrdersHistoryItem) key;
            cacheKey += "_" + orderItem.getOrderId();
        } else if (key instanceof CrewInfo) {
            CrewInfo crew = (CrewInfo)key;
            cacheKey += "_" + crew.getId() + "_" + crew.getDriverId();
        }
        return cacheKey;
    }

    private String photoFileName(OrdersHistoryItem orderItem, int id) {
        return String.format(Locale.US, "photo_%d_%d.png", orderItem.getOrderId(), id);
    }
}
