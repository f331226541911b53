/*
 * Opens the news screen through a static starter that packs four extras, which onCreate reads back
 * with matching defaults. onCreate then wires the screen in a fixed order: the view goes into the
 * content container, the top bar is set up, the presenter is attached, the filter is chosen and
 * the list is loaded. onDestroy detaches the presenter so its pending loads are dropped.
 */
package com.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import base.BaseActivity2;
import config.ConfigManager;

/**
 * The news and promotions of the client's city. Opened with: whether the tabs (news,
 * promotions) are shown; the tab to open (-1: the one the category asks for); the category
 * (1: promotions, else news); and whether it was opened by itself at the app's start, in which
 * case the news count as shown.
 */
public class NewsActivity extends BaseActivity2 {

    private static final String EXTRA_HAS_TABS = "has_tabs";
    private static final String EXTRA_TAB = "tab";
    private static final String EXTRA_CATEGORY = "category";
    private static final String EXTRA_ON_START = "on_start";

    private NewsPresenter presenter;

    public static void start(Context context, boolean hasTabs, int tab, int category, boolean onStart) {
        // A null context makes start do nothing instead of failing.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra(EXTRA_HAS_TABS, hasTabs);
        intent.putExtra(EXTRA_TAB, tab);
        intent.putExtra(EXTRA_CATEGORY, category);
        intent.putExtra(EXTRA_ON_START, onStart);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        TopBarView topBar = findViewById(R.id.standard_top_bar);
        ViewGroup container = findViewById(R.id.content_container);

        Intent intent = getIntent();
        // With no intent at all the tabs are shown, and every other value takes the same default a
        // missing extra would.
        boolean hasTabs = intent == null || intent.getBooleanExtra(EXTRA_HAS_TABS, true);
        int tab = intent != null ? intent.getIntExtra(EXTRA_TAB, -1) : -1;
        int category = intent != null ? intent.getIntExtra(EXTRA_CATEGORY, -1) : -1;
        boolean onStart = intent != null && intent.getBooleanExtra(EXTRA_ON_START, false);

        NewsViewImpl view = new NewsViewImpl(this);
        showContentView(container.getId(), view);
        presenter = new NewsPresenter(this);
        view.setupTitleBar(topBar, this::onBackPressed, getString(R.string.news_title), hasTabs);
        // Attaching must come before setNewsFilter, because that method only selects a tab and
        // renders while a view is attached.
        presenter.attachView(view, hasTabs);
        // An explicit tab wins; otherwise category 1 opens promotions and anything else, including
        // the default -1, opens news. Example: tab 1 gives ACTIONS whatever the category, and tab
        // -1 with category 1 also gives ACTIONS.
        presenter.setNewsFilter(tab >= 0 ? NewsFilter.modeOfTab(tab)
                : (category == 1 ? NewsFilter.Mode.ACTIONS : NewsFilter.Mode.NEWS));
        presenter.showNewsList();
        if (onStart) {
            // The news are marked as shown as soon as the screen is created, whether or not the
            // load later succeeds.
            ConfigManager.getInstance().markNewsShown();
        }
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
