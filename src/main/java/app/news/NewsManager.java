package app.news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.news_provider.internal.NewsItemParser;
import com.zenrenix.taxophone.provider.news_provider.internal.NewsItemRepository;
import com.zenrenix.taxophone.provider.news_provider.internal.NewsLoader;
import com.zenrenix.taxophone.provider.news_provider.internal.UnreadNewsCounter;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import city.CityRepository;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import logging.ErrorLogger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Process-wide news holder. The three flags describe the last list produced by refreshNews or
 * loadAsync, and cacheVersion and cacheKey are only kept here for callers to read.
 */
public class NewsManager
{
    private final NewsLoader loader;
    private final NewsItemRepository repository;
    private final NewsItemParser parser;
    private Long cacheVersion;
    private String cacheKey;
    private boolean hasActions;
    private boolean hasItems;
    private boolean paused;
    private boolean hasEntries;
    private static NewsManager instance;

    /**
     * Конструктор
     */
    private NewsManager()
    {
        super();
        this.loader = new NewsLoader();
        this.repository = new NewsItemRepository();
        this.parser = new NewsItemParser();
    }
    
    public long getUnreadCount(final String city)
    {
        return UnreadNewsCounter.getUnreadCount(city);
    }

    /** The current city's unread count, now and after each change. */
    public Observable<Integer> observeUnreadCount() {
        return UnreadNewsCounter.observeUnreadCount(() -> CityRepository.getInstance().getCityCode())
                .map(Long::intValue)
                .distinctUntilChanged();
    }
    
    private List parseNews(final JsonObject json) {
        final String city = CityRepository.getInstance().getCityCode();
        List result;
        if (this.isVersionEmpty(json)) {
            result = null;
        }
        else {
            final List items = this.parser.parseItems(json, city);
            if (items != null) {
                for (final NewsItem item : (List<NewsItem>) items) {
                    if (item.isAction()) {
                        this.hasActions = true;
                    }
                    else {
                        this.hasItems = true;
                    }
                }
            }
            result = items;
            // This reflects only the parsed items; refreshNews overwrites it from the merged list.
            this.hasEntries = (items != null && !items.isEmpty());
        }
        return result;
    }
    
    private List refreshNews(final String city, final JsonObject json) throws NoSuchMethodException, InvocationTargetException {
        // Flags are cleared before parsing, so parseNews and the loops below can only set them.
        // Each ends true if any parsed or resulting item is of that kind.
        this.hasActions = false;
        this.hasItems = false;
        // Arguments run left to right, so stored items are read before the response is parsed. A
        // null parse result means nothing is merged.
        final List merged = this.mergeItems(this.repository.getItems(city), this.parseNews(json), city);
        List<NewsItem> items;
        List result;
        // Both branches recount the flags and refresh the city's unread count. The second re-reads
        // the repository when the merge gave null.
        if (merged != null) {
            items = merged;
            for (final NewsItem item : items) {
                if (item.isAction()) {
                    this.hasActions = true;
                }
                else {
                    this.hasItems = true;
                }
            }
            this.hasEntries = !items.isEmpty();
            this.repository.updateUnreadCount(city);
            result = items;
        }
        else {
            items = this.repository.getItems(city);
            for (final NewsItem item : items) {
                if (item.isAction()) {
                    this.hasActions = true;
                }
                else {
                    this.hasItems = true;
                }
            }
            this.hasEntries = !items.isEmpty();
            this.repository.updateUnreadCount(city);
            result = items;
        }
        return result;
    }
    
    /**
     * Ответ без объекта "data", без версии или с версией -100 не разбирается.
     */
    private boolean isVersionEmpty(final JsonObject json) {
        boolean empty = false;
        final JsonElement data = json.get("data");
        // A missing, JSON-null or non-object "data" counts as an empty response.
        if (data != null && data.isJsonObject() && !data.isJsonNull()) {
            final JsonElement version;
            // Breaking out keeps empty false. Falling through means "data" has no primitive
            // "version".
            findVersion: {
                final JsonObject dataObject = data.getAsJsonObject();
                if (dataObject != null && dataObject.isJsonObject() && !dataObject.isJsonNull()) {
                    final JsonElement versionElement = dataObject.get("version");
                    if (versionElement != null && versionElement.isJsonPrimitive() && !versionElement.isJsonNull()) {
                        version = versionElement;
                        break findVersion;
                    }
                }
                empty = true;
                version = null;
            }
            if (version != null) {
                // Gson getAsInt throws on a non-numeric primitive. A version of 5 is parsed, while
                // -100 means empty.
                empty = (version.getAsInt() == -100);
            }
        }
        else {
            empty = true;
        }
        return empty;
    }
    
    /**
     * Lazily created once; the class lock keeps two threads from both constructing.
     */
    public static NewsManager getInstance() {
        if (NewsManager.instance == null) {
            synchronized (NewsManager.class) {
                if (NewsManager.instance == null) {
                    NewsManager.instance = new NewsManager();
                }
            }
        }
        return NewsManager.instance;
    }
    
    private List readItems(final String city) throws NoSuchMethodException, InvocationTargetException {
        return this.getItems(city);
    }
    
    /**
     * Recomputes all three flags from the list. For an empty list all three end false.
     */
    private List updateFlags(final List items) {
        this.hasActions = false;
        this.hasItems = false;
        this.hasEntries = !items.isEmpty();
        for (final NewsItem item : (List<NewsItem>) items) {
            if (item.isAction()) {
                this.hasActions = true;
            }
            else {
                this.hasItems = true;
            }
        }
        return items;
    }
    
    /**
     * Merge rule: a loaded item without an id is looked up as -1. A stored item with the same id
     * is replaced only when both versions are set and the loaded one is strictly newer. For
     * example, stored 3 and loaded 4 replaces it, while 4 and 4 keeps the stored one. Unknown ids
     * are inserted, and a null or empty loaded list just re-reads the repository.
     */
    private List mergeItems(final List storedItems, final List loadedItems, final String city) throws NoSuchMethodException, InvocationTargetException {
        if (loadedItems != null && !loadedItems.isEmpty()) {
            for (final NewsItem item : (List<NewsItem>) loadedItems) {
                long itemId;
                if (item.getItemId() != null) {
                    itemId = item.getItemId();
                }
                else {
                    itemId = -1L;
                }
                final NewsItem storedItem = this.loader.findItemByNewsId(storedItems, itemId);
                if (storedItem != null) {
                    if (storedItem.getVersion() == null || item.getVersion() == null || storedItem.getVersion() >= item.getVersion()) {
                        continue;
                    }
                    long removedId;
                    if (item.getItemId() != null) {
                        removedId = item.getItemId();
                    }
                    else {
                        removedId = 0L;
                    }
                    // The old row is removed before the insert so the id keeps only the newer
                    // version.
                    this.repository.removeById((int)removedId);
                    this.repository.insertItem(item);
                }
                else {
                    this.repository.insertItem(item);
                }
            }
        }
        return this.repository.getItems(city);
    }

    /**
     * Загружает новости и объединяет их с сохранёнными.
     */
    public Single loadNews() {
        ErrorLogger.getInstance().log(NewsManager.class, "LOADING", "I started");
        // The city is taken at call time, so the fetched data is merged into the city the request
        // was made for.
        final String city = CityRepository.getInstance().getCityCode();
        return Single.fromCallable(() -> {
            return this.loader.fetchNews(city);
        }).map(json -> this.refreshNews(city, (JsonObject) json));
    }

    /**
     * Stores value as the current city's unread count, clamped at 0 (-3 becomes 0). It does
     * nothing when there is no current city.
     */
    public void deleteOlderThan(final long value) {
        final String city = CityRepository.getInstance().getCityCode();
        if (city != null && !city.isEmpty()) {
            UnreadNewsCounter.setUnreadCount(Math.max(value, 0L), city);
        }
    }

    public void setPaused(final boolean b) {
        this.paused = b;
    }

    public void setCacheInfo(final Long version, final String key) {
        this.cacheVersion = version;
        this.cacheKey = key;
    }

    public NewsItem parseItem(final Map data) {
        return this.parser.mapToItem(data);
    }
    
    /**
     * Only decrements the unread counter of the city.
     */
    public void removeCache(final String city) {
        UnreadNewsCounter.decrementUnreadCount(city);
    }
    
    public void removeItem(final NewsItem item) {
        this.repository.deleteAsync(item);
    }

    public synchronized void addItem(final NewsItem item) {
        this.repository.undoReadAsync(item);
    }
    
    public void clearItems() throws NoSuchMethodException, InvocationTargetException {
        this.repository.clearAll();
    }
    
    public void removeItemById(final int id) throws NoSuchMethodException, InvocationTargetException {
        this.repository.removeById(id);
    }

    public void clear() {
        this.repository.clear();
    }
    
    public void removeByKey(final String key) throws NoSuchMethodException, InvocationTargetException {
        this.repository.removeByVtmKey(key);
    }
    
    /**
     * Reads stored items for the city and recomputes the flags from them, with no fetch.
     */
    public Single loadAsync(final String city) {
        return Single.fromCallable(() -> {
            return this.readItems(city);
        }).map(items -> this.updateFlags((List) items));
    }
    
    public List getItems(final String city) throws NoSuchMethodException, InvocationTargetException {
        return this.repository.getItems(city);
    }
    
    public Long getCacheVersion() {
        return this.cacheVersion;
    }
    
    public String getCacheKey() {
        return this.cacheKey;
    }

    public BehaviorSubject getCacheInfo() {
        return this.repository.getStore();
    }

    public boolean hasActions() {
        return this.hasActions;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean hasEntries() {
        return this.hasEntries;
    }

    public boolean hasItems() {
        return this.hasItems;
    }
}
