package com.zenrenix.taxophone.view.activities.base;

import logging.ErrorLogger;

/**
 * Screens reachable from the side menu: each tells which one it is, so the menu knows where the
 * user stands.
 */
public abstract class MenuActivity extends ViewSwapActivity {

    /** The screens the menu tells apart. */
    public enum ScreenType {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }

    private ScreenType screenType;

    protected void setScreenType(ScreenType type) {
        if (type != screenType) {
            screenType = type;
            ErrorLogger.getInstance().log(getClass(), "Menu", "screen " + type);
        }
    }
}
