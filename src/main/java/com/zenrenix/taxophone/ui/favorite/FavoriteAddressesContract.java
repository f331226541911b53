package com.zenrenix.taxophone.ui.favorite;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import sf.DialogHelper;

import favorite.AddressEditMode;

import mvp.BasePresenterView;

import presenter.ScreenPresenter;

public interface FavoriteAddressesContract extends BasePresenterView {

    void setCallbacks(FavoriteCallbacks callbacks);

    boolean isSaveEnabled();
    boolean isShortcutsSupported();
    boolean hasFavorites();

    ScreenPresenter getPresenter();

    void refresh();
    void setSearchVisible(boolean isVisible);
    void createShortcuts(ShortcutManager manager);

    void clearList();
    void refreshList();

    void showEmptyState();
    void showProgress();
    void hideProgress();

    void reset();

    void setEditMode(AddressEditMode mode);

    AddressEditMode getEditMode();

    void saveAddress();

    /**
     * There are six abstract methods, so this cannot be a lambda. Implementers must supply all of
     * them, including getIntentForId, which returns an Intent for a long id.
     */
    public interface FavoriteCallbacks {
        void onSaved();
        void call();

        void onShowKeyboard(View view);
        void onHideKeyboard(View view);
        void showDialog(DialogHelper dialogHelper, String locationTagName);
        Intent getIntentForId(long id);
    }
}
