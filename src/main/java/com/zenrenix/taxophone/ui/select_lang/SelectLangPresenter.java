/*
 * Shows the language list and applies the pick: start hands the view the offered codes with
 * onLanguageSelected as the handler, and the pick goes to SelectLangState.select. The constructor
 * hands the state the analytics, locale manager and error logger singletons through
 * SelectLangStateInjector before anything reads the state. attachView must come before start,
 * which uses the view.
 */
package com.zenrenix.taxophone.ui.select_lang;

import android.app.Activity;

import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import analytics.Analytics;
import locale.LocaleManager;
import logging.ErrorLogger;
import selectlang.SelectLangStateInjector;
import selectlang.SelectLangView;

/**
 * Lists the app's languages; picking another one stores it and restarts the app in it.
 */
public class SelectLangPresenter {
    private final Activity activity;
    private final SelectLangState state = new SelectLangState();
    private SelectLangView view;

    public SelectLangPresenter(Activity activity) {
        this.activity = activity;
        SelectLangStateInjector.setLanguageModel(state, Analytics.getInstance());
        SelectLangStateInjector.setLanguageHandler(state, LocaleManager.getInstance());
        SelectLangStateInjector.setErrorLogger(state, ErrorLogger.getInstance());
    }

    public void attachView(SelectLangView view, TopBarView topBarView, Action onBack) {
        this.view = view;
        view.bindTopBar(topBarView, onBack);
    }

    public void start() {
        view.showLanguages(state.getLanguages(), this::onLanguageSelected);
    }

    public String getCurrentLanguage() {
        return state.getCurrentLanguage();
    }

    /**
     * Whatever is picked, the screen closes; only a known language different from the one in use
     * also relaunches InitialActivity. With "ru" in use, picking "en" relaunches and closes, while
     * picking "ru" just closes.
     */
    private void onLanguageSelected(String language) {
        if (state.select(language)) {
            InitialActivity.launch(activity);
        }
        activity.finish();
    }
}
