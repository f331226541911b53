/*
 * Loads and shows the current city's news in two steps: the stored entries first, then, only once
 * they have arrived, a server load whose result replaces them. Both results go into the shared
 * items list. Every change (a load, a tab switch, a filter) goes through render, which filters the
 * list by mode, passes it to the view and recounts the unread badge. All subscriptions sit in one
 * CompositeDisposable, so detachView drops pending loads, and render, the progress and the badge
 * do nothing once the view is gone.
 */
package com.zenrenix.taxophone.ui.news;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.news_provider.internal.NewsItemRepository;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.news.NewsManager;
import city.CityRepository;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import logging.ErrorLogger;
import newsfeed.NewsCallback;
import orders.OrderManager2;

/**
 * Drives the news screen: shows the city's stored news at once, then loads new ones from the
 * server and merges them (NewsManager); the tabs split plain news from promotions; an entry
 * opened counts as read.
 */
public class NewsPresenter implements NewsScreen {

    private final Context context;
    private final NewsItemRepository repository = new NewsItemRepository();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private NewsView view;
    private NewsFilter.Mode mode = NewsFilter.Mode.NEWS;
    private NewsCallback newsCallback;
    private List<?> items = new ArrayList<>();
    private boolean hasTabs = true;

    public NewsPresenter(Context context) {
        this.context = context;
    }

    public void attachView(NewsView view, boolean hasTabs) {
        this.view = view;
        this.hasTabs = hasTabs;
        // Retry and pull-to-refresh both rerun the full two-step load.
        view.setOnRetry(() -> {
            showNewsList();
            return Unit.INSTANCE;
        });
        // Tab changes are heard only from NewsViewImpl; with any other NewsView the mode changes
        // only through setNewsFilter or setSelectedTab.
        if (view instanceof NewsViewImpl) {
            ((NewsViewImpl) view).setTabListener(tab -> {
                mode = NewsFilter.modeOfTab(tab);
                render();
            });
        }
    }

    public void detachView() {
        disposables.clear();
        view = null;
    }

    private String city() {
        return CityRepository.getInstance().getCityCode();
    }

    /** Shows what is stored, then loads new entries from the server. */
    @Override
    public void showNewsList() {
        disposables.add(((Single<?>) NewsManager.getInstance().loadAsync(city()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stored -> {
                    items = (List<?>) stored;
                    render();
                    // The server load starts only after the stored entries are rendered, so the
                    // list is empty during it only when nothing was stored.
                    loadFromServer();
                }, this::onError));
    }

    private void loadFromServer() {
        // The large progress shows only over an empty list. When stored entries are visible, the
        // user sees them while the server answers.
        if (view != null && view.isListEmpty()) {
            showProgress();
        }
        disposables.add(((Single<?>) NewsManager.getInstance().loadNews())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    hideProgress();
                    // The server result replaces the whole list rather than being added to it.
                    items = (List<?>) loaded;
                    render();
                }, this::onError));
    }

    private void render() {
        if (view == null) {
            return;
        }
        // Ends any pull-to-refresh and runs its stored completion before the new list goes in.
        view.setLoadingState(false, null);
        List<String> tabs = hasTabs ? Arrays.asList(context.getString(R.string.news_tab_news),
                context.getString(R.string.news_tab_actions)) : null;
        // Without tabs, every entry is shown whatever the mode is.
        List<NewsItem> shown = NewsFilter.apply(items, hasTabs ? mode : NewsFilter.Mode.ALL);
        // The item listener passed here does nothing. Marking read happens through the last
        // argument, and a runtime error thrown by either is logged.
        view.showNewsItems(shown, tabs, item -> { }, error -> {
            ErrorLogger.getInstance().log((Throwable) error);
            return Unit.INSTANCE;
        }, this::markRead);
        if (hasTabs) {
            view.setSelectedTab(NewsFilter.tabOf(mode));
        }
        setEmptyVisible(shown.isEmpty());
        refreshBadge();
    }

    private void markRead(NewsItem item) {
        // Stores the read flag. The count below uses the in-memory flag, which the list's tap has
        // already set.
        repository.markReadAsync(item);
        if (newsCallback != null) {
            newsCallback.onNewsRead(item);
        }
        refreshBadge();
    }

    private void refreshBadge() {
        long unread = 0;
        // The count covers all items, not only the current tab's, so the badge is the same on both
        // tabs. Example: three entries with one read give 2, so updateBadge(true, 2) is called.
        for (Object o : items) {
            if (o instanceof NewsItem && !((NewsItem) o).isWasRead()) {
                unread++;
            }
        }
        if (view != null) {
            view.updateBadge(unread > 0, unread);
        }
    }

    private void onError(Throwable error) {
        hideProgress();
        ErrorLogger.getInstance().log(error);
        showNetworkError();
    }

    @Override
    public void showNetworkError() {
        // Only NewsViewImpl can show the error text; any other view just ends its refresh.
        if (view instanceof NewsViewImpl) {
            ((NewsViewImpl) view).showError(context.getString(R.string.news_load_error));
        } else if (view != null) {
            view.setLoadingState(false, null);
        }
    }

    @Override
    public void setNewsFilter(NewsFilter.Mode filterMode) {
        // Null falls back to NEWS. Without a view, only the mode is stored, and it is applied at
        // the next render.
        mode = filterMode != null ? filterMode : NewsFilter.Mode.NEWS;
        if (view != null) {
            view.setSelectedTab(NewsFilter.tabOf(mode));
            render();
        }
    }

    /** The order state the news screen leaves untouched (it is read by screens opened from news). */
    @Override
    public OrderManager2 getNewsState() {
        return OrderManager2.getInstance();
    }

    @Override
    public void setNewsCallback(NewsCallback callback) {
        newsCallback = callback;
    }

    @Override
    public void showProgress() {
        if (view != null) {
            view.setProgressVisible(true);
        }
    }

    @Override
    public void hideProgress() {
        if (view != null) {
            view.setProgressVisible(false);
        }
    }

    @Override
    public void setEmptyVisible(boolean isVisible) {
        if (view instanceof NewsViewImpl) {
            ((NewsViewImpl) view).showEmpty(isVisible);
        }
    }

    @Override
    public void setLoadingVisible(boolean isVisible) {
        if (view != null) {
            view.setLoadingState(isVisible, null);
        }
    }

    @Override
    public void setSelectedTab(int value) {
        setNewsFilter(NewsFilter.modeOfTab(value));
    }

    @Override
    public String getSelectedTabName() {
        return context.getString(mode == NewsFilter.Mode.ACTIONS ? R.string.news_tab_actions : R.string.news_tab_news);
    }
}
