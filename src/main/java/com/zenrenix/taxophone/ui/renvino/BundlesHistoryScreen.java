/*
 * Declares the contract for a bundle-history screen's controller. It holds a PreviewAdapter,
 * exposes a filter repository, reports whether any bundles exist, reloads them, toggles progress,
 * and takes a single-method Callback to run on retry.
 */
package com.zenrenix.taxophone.ui.renvino;

import mvp.BasePresenterView;

import presenter.ScreenPresenter;

import preview.PreviewAdapter;

import app.jaldato.JaldaToRepository;

public interface BundlesHistoryScreen extends BasePresenterView {

    PreviewAdapter getBundlesAdapter();

    void setBundlesAdapter(PreviewAdapter value);
    JaldaToRepository getBundlesFilter();

    boolean hasBundles();

    void reloadBundles();
    void setRetryListener(Callback value);

    ScreenPresenter getPresenter();

    void showProgress();
    void hideProgress();

    public interface Callback {
        void call();
    }
}
