/*
 * Declares the storage operations for news items, scoped by a vtmKey string: list reads filtered
 * by read state, a single lookup by item id, bulk insert, three kinds of delete and marking one
 * item read. NewsDao_Impl supplies the SQL.
 */
package app.news2;

import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.List;

public abstract class NewsDao {

    public abstract List<NewsItem> getByVtmKey(String vtmKey, boolean wasRead);

    public abstract NewsItem getByItemIdAndVtmKey(Long itemId, String vtmKey);

    public abstract List<NewsItem> getByVtmKeyOrdered(String vtmKey, boolean wasRead);

    public abstract void insertAll(NewsItem... newsItems);

    public abstract void deleteByVtmKey(String VtmKey);

    public abstract void deleteAll();

    public abstract void deleteById(int itemId);

    public abstract void markAsRead(Long newsItemId, String vtmKey);
}
