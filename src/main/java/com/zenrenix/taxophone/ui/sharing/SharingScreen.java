package com.zenrenix.taxophone.ui.sharing;

import app.sharing.SharingView;

/** Drives the sharing screen: fills its view and shares the client's invitation code. */
public interface SharingScreen {

    void attachView(SharingView view);

    void detachView();
}
