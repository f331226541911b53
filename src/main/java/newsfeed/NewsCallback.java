package newsfeed;

import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/** Told that a news entry was read (opened by the client), so it stops counting as unread. */
public interface NewsCallback {
    void onNewsRead(NewsItem item);
}
