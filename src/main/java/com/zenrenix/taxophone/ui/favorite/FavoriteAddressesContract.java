/*
 * Declares the contract for a favourite-addresses screen controller. It attaches a view, takes a
 * FavoriteCallbacks owner for keyboard, dialog, shortcut and change events, and tracks an
 * AddressEditMode alongside flags for search, unsaved changes and list changes. The owner builds
 * each shortcut's Intent through createShortcutIntent.
 */
package com.zenrenix.taxophone.ui.favorite;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import sf.DialogHelper;

import favorite.AddressEditMode;
import favorite.FavoriteAddressView;

import mvp.BasePresenterView;

import presenter.ScreenPresenter;

public interface FavoriteAddressesContract extends BasePresenterView {

    void attachView(FavoriteAddressView view);
    void detachView();

    void setCallbacks(FavoriteCallbacks callbacks);

    boolean isSearchActive();
    boolean hasUnsavedChanges();
    boolean wasListChanged();

    ScreenPresenter getPresenter();

    void applyMode();
    void hideSearch();
    /**
     * ShortcutManager is the Android launcher-shortcut service, which exists only from API level
     * 25, so callers can supply it only on devices that have it.
     */
    void createShortcuts(ShortcutManager manager);

    void showTopBarAnimated();
    void bindView();

    void showDataLossDialog();
    void logOpenFavoritesEvent();
    void logOpenFavoritesScreen();

    void onBackPressed();

    void setMode(AddressEditMode mode);

    AddressEditMode getMode();

    void setSyncErrorShown(boolean shown);

    /**
     * There are six abstract methods, so this cannot be a lambda. Implementers must supply all of
     * them, including createShortcutIntent, which returns an Intent for a favourite's id.
     */
    public interface FavoriteCallbacks {
        void onFavoritesChanged();
        void call();

        void onShowKeyboard(View view);
        void onHideKeyboard(View view);
        void showDialog(DialogHelper dialogHelper, String locationTagName);
        Intent createShortcutIntent(int id);
    }
}
