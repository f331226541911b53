/*
 * Declares view operations for showing or hiding content, returning an Analytics instance and
 * reporting selected menu item ids to a MenuListener.
 */
package com.zenrenix.taxophone.ui.about;

import analytics.Analytics;
import mvp.BasePresenterView;

public interface AboutView extends BasePresenterView {

    void setMenuListener(MenuListener menuListener);
    void showContent();

    void hideContent();

    Analytics getRouter();

    interface MenuListener {
        void onMenuItemSelected(int id);
    }
}
