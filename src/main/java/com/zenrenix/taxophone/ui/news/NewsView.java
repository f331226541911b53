/*
 * Declares the news view. It sets up the title bar, shows items with their tabs, listeners and
 * callbacks, shows progress and a badge carrying a long count, and reports whether it is
 * refreshing or empty.
 */
package com.zenrenix.taxophone.ui.news;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;

import actions.Action;

import newsfeed.NewsCallback;

public interface NewsView {

    void setupTitleBar(TopBarView topBar, Action action, String title, boolean hasTabs);

    void setProgressVisible(boolean value);

    void setLoadingState(boolean value, Function0 completion);

    void updateBadge(boolean value, long count);

    /**
     * items and tabs are raw Lists, so the compiler does not check their element types.
     */
    void showNewsItems(List items,
                       List tabs,
                       NewsListWrapperView.ItemListener itemListener,
                       Function1 errorCallback,
                       NewsCallback hideCallback);

    void setOnRetry(Function0 value);

    boolean isRefreshing();
    boolean isListEmpty();

    void reloadNews();

    void setSelectedTab(int value);
}
