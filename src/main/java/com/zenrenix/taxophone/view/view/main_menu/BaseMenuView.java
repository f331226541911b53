package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import androidx.annotation.NonNull;

import app.ui.base.OverscrollDisabledLayout;

/**
 * Base of the menu's tab bars. updateAllViews rebuilds what the bar shows from the managers'
 * state; a bar either overrides it or fills in updateContent. Nothing is rebuilt before the bar is
 * attached to a window.
 */
public abstract class BaseMenuView extends OverscrollDisabledLayout {

    public BaseMenuView(@NonNull Context context) {
        super(context);
    }

    public void updateAllViews() {
        if (isReadyToUpdate()) {
            updateContent();
        }
    }

    /**
     * Rebuilds the bar's content. By default the bar is only laid out again.
     */
    protected void updateContent() {
        requestLayout();
    }

    protected boolean isReadyToUpdate() {
        return getContext() != null && isAttachedToWindow();
    }

    /**
     * Called once the bar is attached and laid out: brings it up to date.
     */
    @Override
    public void onContentReady() {
        updateAllViews();
    }
}
