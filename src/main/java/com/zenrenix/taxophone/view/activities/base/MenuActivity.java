package com.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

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

    /**
     * The side menu of a screen whose layout has one (a DrawerLayout at its root, the menu at the
     * start edge); null for screens without it.
     */
    protected DrawerLayout drawerLayout;

    /** Whether the side menu was left open on the last menu screen; the next one shown follows. */
    private static boolean menuOpen;

    /** Sets the screen's layout and binds its side menu, when the layout has one. */
    protected void setContentLayout(@LayoutRes int layoutId) {
        setContentView(layoutId);
        ViewGroup content = findViewById(android.R.id.content);
        View root = content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
        drawerLayout = root instanceof DrawerLayout ? (DrawerLayout) root : null;
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    menuOpen = true;
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    menuOpen = false;
                }
            });
        }
    }

    protected boolean isMenuShown() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** Opens the side menu; a screen without one, or with its menu locked, stays as it is. */
    protected void showMenu() {
        if (drawerLayout != null
                && drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    protected void hideMenu() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /** The menu was left open: this screen shows its menu too. */
    protected void syncMenuVisible() {
        if (!isMenuShown()) {
            showMenu();
        }
    }

    /** The menu was left closed: this screen closes its menu too. */
    protected void syncMenuHidden() {
        if (isMenuShown()) {
            hideMenu();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (menuOpen) {
            syncMenuVisible();
        } else {
            syncMenuHidden();
        }
    }
}
