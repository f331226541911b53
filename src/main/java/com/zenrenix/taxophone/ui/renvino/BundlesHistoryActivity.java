/*
 * Hosts the bundle history as two stacked containers: the list fragment and a detail view created
 * here. It switches between them by visibility, not by fragment transactions, with the page field
 * recording which one is shown. Opening a bundle stores it in the JaldaToRepository singleton,
 * which the detail view reads back. The bundle's orders are then loaded off the main thread and
 * passed to the detail view. Back first leaves requirements mode, then leaves the detail page and
 * clears the repository's item and order, and only then leaves the screen.
 */
package com.zenrenix.taxophone.ui.renvino;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.taxophone.ui.renvino.views.BundlesHistoryDetailView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.List;

import app.jaldato.JaldaToRepository;
import base.BaseActivity2;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import renvino.BundlesHistoryBinder;
import renvino.BundlesHistoryPage;
import renvino.BundlesHistoryView;
import topbar.BackgroundType;

/**
 * The history of the client's special-transport bundles: the list of past bundles, and one bundle
 * in detail with the orders it had. Back from a bundle returns to the list.
 */
public class BundlesHistoryActivity extends BaseActivity2 {

    /**
     * Tag of the list fragment, so a recreated activity finds the fragment the fragment manager
     * restored instead of adding a second one.
     */
    private static final String LIST_TAG = "BUNDLES_HISTORY_LIST";

    public BundlesHistoryView bundlesHistoryView;
    /**
     * Used for the progress shown while a bundle's orders load; showBundleDetail and back from the
     * detail page call it without a null check, so it must be set by then.
     */
    public BundlesHistoryScreen bundlesHistoryScreen;

    private BundlesHistoryPage page = BundlesHistoryPage.BUNDLES_LIST;
    private BundlesHistoryDetailView detailView;
    private View listContainer;
    private View detailContainer;
    /**
     * Pending orders load for the opened bundle; it is disposed before a new load, on back from
     * the detail page and on destroy, so a late result cannot reach a bundle no longer shown.
     */
    private Disposable ordersDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles_history);

        TopBarView topBar = findViewById(R.id.standard_top_bar);
        topBar.setClickListener(v -> onBackPressed());
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackButtonVisibility(true, false);
        topBar.setTitle(getString(R.string.renvino_menu_title));
        topBar.setShouldShowTitle(true);
        topBar.onContentReady();

        listContainer = findViewById(R.id.bundles_history_list_container);
        detailContainer = findViewById(R.id.bundles_history_detail_container);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(LIST_TAG);
        if (!(fragment instanceof BundlesHistoryFragment)) {
            fragment = new BundlesHistoryFragment();
            // commitNow runs the transaction before the next line, so the fragment passed to the
            // binder is already added under LIST_TAG.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.bundles_history_list_container, fragment, LIST_TAG)
                    .commitNow();
        }
        BundlesHistoryBinder.injectHistoryModel(this, (BundlesHistoryFragment) fragment);

        // One detail view is built once and reused for every bundle opened; the list page is the
        // first one shown.
        detailView = new BundlesHistoryDetailView(this);
        showContentView(R.id.bundles_history_detail_container, detailView);
        showPage(BundlesHistoryPage.BUNDLES_LIST);
    }

    /**
     * Opens the bundle: it becomes the repository's history item, and its orders are loaded for
     * the crews and tracks. Orders that can't be loaded leave the bundle shown without them.
     */
    public void showBundleDetail(BundlesHistoryItem item) {
        JaldaToRepository repository = JaldaToRepository.getInstance();
        // The repository is written first because showBundle and onContentReady read the bundle
        // from its history item, not from a parameter.
        repository.setHistoryItem(item);
        repository.setLastOrder(null);
        // Each bundle opens on its crews; the empty list shows the bundle's own fields with no
        // orders until the load returns.
        detailView.setDisplayMode(BundlesHistoryDetailView.DisplayMode.STATE);
        detailView.showBundle(new ArrayList<>());
        showPage(BundlesHistoryPage.BUNDLE_DETAIL);

        // Drops a load still running for an earlier bundle, so its result cannot overwrite this
        // one.
        disposeOrders();
        bundlesHistoryScreen.showProgress();
        // Loads on an io thread and delivers on the main thread, because both callbacks touch
        // views.
        ordersDisposable = repository.loadBundleOrders(item.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orders -> onOrdersLoaded((List<JaldaToOrder>) orders), error -> onOrdersError((Throwable) error));
    }

    private void onOrdersLoaded(List<JaldaToOrder> orders) {
        bundlesHistoryScreen.hideProgress();
        detailView.showBundle(orders);
    }

    /**
     * The detail view keeps the empty order list set in showBundleDetail, so the bundle stays
     * shown without crews or tracks.
     */
    private void onOrdersError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        bundlesHistoryScreen.hideProgress();
        showMessage(getRootView(), R.string.renvino_orders_load_error, false);
    }

    private void showPage(BundlesHistoryPage page) {
        this.page = page;
        listContainer.setVisibility(page == BundlesHistoryPage.BUNDLES_LIST ? View.VISIBLE : View.GONE);
        detailContainer.setVisibility(page == BundlesHistoryPage.BUNDLE_DETAIL ? View.VISIBLE : View.GONE);
    }

    private void disposeOrders() {
        if (ordersDisposable != null) {
            ordersDisposable.dispose();
            ordersDisposable = null;
        }
    }

    /** From a bundle back to the list (showing the requirements, back to the crews first). */
    @Override
    public void onBackPressed() {
        // Example: on a bundle showing requirements, the first back switches to crews and the
        // second returns to the list; on the list, back leaves the screen.
        if (page == BundlesHistoryPage.BUNDLE_DETAIL) {
            if (detailView.getDisplayMode() == BundlesHistoryDetailView.DisplayMode.ATTRS) {
                detailView.setDisplayMode(BundlesHistoryDetailView.DisplayMode.STATE);
                return;
            }
            // Stops the orders load and clears the repository so the next bundle opened starts
            // with no leftover item or order.
            disposeOrders();
            bundlesHistoryScreen.hideProgress();
            JaldaToRepository.getInstance().setHistoryItem(null);
            JaldaToRepository.getInstance().setLastOrder(null);
            showPage(BundlesHistoryPage.BUNDLES_LIST);
            return;
        }
        super.onBackPressed();
    }

    /** Leaving the history forgets what it loaded. */
    @Override
    protected void onDestroy() {
        // The load is always stopped; the repository history is cleared only when finishing, so a
        // recreation such as a rotation keeps what was loaded.
        disposeOrders();
        if (isFinishing()) {
            JaldaToRepository.getInstance().clearHistory();
        }
        super.onDestroy();
    }
}
