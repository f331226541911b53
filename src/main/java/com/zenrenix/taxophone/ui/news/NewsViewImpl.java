/*
 * Hosts the news list wrapper together with a progress bar, the empty text, an error text and a
 * retry button, and puts the title and an unread count into the top bar. The presenter pushes
 * state in through the NewsView methods. The view calls back through the retry function, which
 * both the retry button and pull-to-refresh reach by way of reloadNews. A completion given when
 * refreshing starts is held until refreshing is switched off. The error and empty texts never show
 * together: showing the error hides the empty text, and the empty text stays hidden while an error
 * is visible.
 */
package com.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.List;

import actions.Action;
import app.ui.base.OverscrollDisabledLayout;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import newsfeed.NewsCallback;
import topbar.BackgroundType;

/**
 * The news screen's view: the tabbed news list, a progress, the empty text and a network error
 * with a retry button; the top bar shows the title and the number of unread entries.
 */
public class NewsViewImpl extends OverscrollDisabledLayout implements NewsView {

    private final NewsListWrapperView listView;
    private final ProgressBar progress;
    private final TextView emptyView;
    private final TextView errorView;
    private final Button retryButton;
    @Nullable
    private TopBarView topBar;
    private String title;
    @Nullable
    private Function0 retry;
    @Nullable
    private Function0 refreshDone;

    public NewsViewImpl(Context context) {
        super(context);
        inflate(context, R.layout.layout_news_view, this);
        listView = findViewById(R.id.news_list_wrapper);
        progress = findViewById(R.id.news_progress);
        emptyView = findViewById(R.id.news_empty);
        errorView = findViewById(R.id.news_error);
        retryButton = findViewById(R.id.news_retry);
        retryButton.setOnClickListener(v -> reloadNews());
        listView.setOnRefreshListener(this::reloadNews);
    }

    @Override
    protected void onContentReady() {
        // Shows the empty text for an empty list unless an error is visible; showNewsItems calls
        // this after filling the list.
        emptyView.setVisibility(listView.getItemCount() == 0 && errorView.getVisibility() != VISIBLE ? VISIBLE : GONE);
    }

    /** The "no news" text. */
    public void showEmpty(boolean empty) {
        emptyView.setVisibility(empty && errorView.getVisibility() != VISIBLE ? VISIBLE : GONE);
    }

    /** The tab listener: the presenter's way to hear of tab changes. */
    public void setTabListener(NewsListWrapperView.TabListener listener) {
        listView.setTabListener(listener);
    }

    public int getSelectedTab() {
        return listView.getSelectedTab();
    }

    @Override
    public void setupTitleBar(TopBarView topBar, Action action, String title, boolean hasTabs) {
        this.topBar = topBar;
        this.title = title;
        // A click anywhere the top bar reports one runs the action, which the activity sets to the
        // back handler.
        topBar.setClickListener(v -> {
            if (action != null) {
                action.call();
            }
        });
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackButtonVisibility(true, false);
        topBar.setTitles(title, null);
        topBar.setShouldShowTitle(true);
        topBar.onContentReady();
        // Without tabs, the strip is hidden once here. After that the presenter passes no titles,
        // and showNewsItems leaves the strip alone.
        if (!hasTabs) {
            listView.setTabs(null, 0);
        }
    }

    @Override
    public void setProgressVisible(boolean value) {
        progress.setVisibility(value ? VISIBLE : GONE);
    }

    /** Pull-to-refresh state; when it ends the completion runs. */
    @Override
    public void setLoadingState(boolean value, Function0 completion) {
        listView.setRefreshing(value);
        // Starting stores the completion. Stopping runs the completion passed now, or else the
        // stored one, at most one of them, and clears the stored one. Example:
        // setLoadingState(true, a) followed by setLoadingState(false, null) runs a once, and a
        // second stop runs nothing.
        if (value) {
            refreshDone = completion;
        } else if (refreshDone != null || completion != null) {
            Function0 done = completion != null ? completion : refreshDone;
            refreshDone = null;
            done.invoke();
        }
    }

    @Override
    public void updateBadge(boolean value, long count) {
        if (topBar != null) {
            // The count is shown only when value is true and count is above zero; otherwise the
            // subtitle is cleared.
            topBar.setTitles(title, value && count > 0 ? getContext().getString(R.string.news_unread_count, count) : null);
            topBar.onContentReady();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void showNewsItems(List items, List tabs, NewsListWrapperView.ItemListener itemListener,
                              Function1 errorCallback, NewsCallback hideCallback) {
        // New content first clears any error and hides the retry button.
        errorView.setVisibility(GONE);
        retryButton.setVisibility(GONE);
        List<String> titles = new ArrayList<>();
        if (tabs != null) {
            for (Object tab : tabs) {
                titles.add(String.valueOf(tab));
            }
        }
        // The tabs are rebuilt only when a titles list was given, keeping the current selection; a
        // null list leaves the strip as it is.
        if (titles.size() > 1 || tabs != null) {
            listView.setTabs(titles, listView.getSelectedTab());
        }
        List<NewsItem> news = new ArrayList<>();
        if (items != null) {
            // Entries that are not NewsItem instances are skipped.
            for (Object item : items) {
                if (item instanceof NewsItem) {
                    news.add((NewsItem) item);
                }
            }
        }
        listView.setItems(news);
        // A runtime exception from the item listener or the read callback goes to the error
        // callback instead of escaping the click; without an error callback it is dropped.
        listView.setItemListener(item -> {
            try {
                if (itemListener != null) {
                    itemListener.onItemClick(item);
                }
                if (hideCallback != null && item != null) {
                    hideCallback.onNewsRead(item);
                }
            } catch (RuntimeException e) {
                if (errorCallback != null) {
                    errorCallback.invoke(e);
                }
            }
        });
        onContentReady();
    }

    @Override
    public void setOnRetry(Function0 value) {
        retry = value;
    }

    /** The network error with its retry button. */
    public void showError(String message) {
        listView.setRefreshing(false);
        errorView.setText(message);
        errorView.setVisibility(VISIBLE);
        // The retry button appears only once a retry function has been set.
        retryButton.setVisibility(retry != null ? VISIBLE : GONE);
        emptyView.setVisibility(GONE);
    }

    @Override
    public boolean isRefreshing() {
        return listView.isRefreshing();
    }

    @Override
    public boolean isListEmpty() {
        return listView.getItemCount() == 0;
    }

    @Override
    public void reloadNews() {
        errorView.setVisibility(GONE);
        retryButton.setVisibility(GONE);
        // Without a retry function, a pull-to-refresh is ended at once so the spinner does not
        // keep turning.
        if (retry != null) {
            listView.setRefreshing(true);
            retry.invoke();
        } else {
            listView.setRefreshing(false);
        }
    }

    @Override
    public void setSelectedTab(int value) {
        listView.setSelectedTab(value);
    }
}
