package com.zenrenix.taxophone.ui.news;

import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.ArrayList;
import java.util.List;

/** Picks the news entries a tab shows: all, plain news, or promotions ("actions"). */
public final class NewsFilter {

    public enum Mode {
        ALL,
        NEWS,
        ACTIONS
    }

    private NewsFilter() {
    }

    /** The tab of the mode: 0 news, 1 promotions; ALL shows on the news tab. */
    public static int tabOf(Mode mode) {
        return mode == Mode.ACTIONS ? 1 : 0;
    }

    public static Mode modeOfTab(int tab) {
        return tab == 1 ? Mode.ACTIONS : Mode.NEWS;
    }

    public static List<NewsItem> apply(List<?> items, Mode mode) {
        List<NewsItem> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (Object o : items) {
            if (!(o instanceof NewsItem)) {
                continue;
            }
            NewsItem item = (NewsItem) o;
            if (mode == Mode.ALL || (mode == Mode.ACTIONS) == item.isAction()) {
                result.add(item);
            }
        }
        return result;
    }
}
