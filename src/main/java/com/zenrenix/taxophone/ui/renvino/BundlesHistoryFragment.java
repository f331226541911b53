/*
 * Shows the list page of the bundle history, loading it through the injected JaldaToRepository:
 * work types first, then the bundles, on an io thread, with results delivered to a PreviewAdapter.
 * Each load hides the empty text and error group and shows the progress; a success shows the list
 * or the empty text, and a failure shows the error group with its retry button. The binder fills
 * the public fields in onAttach, loading starts in onViewCreated, and onDestroyView disposes it. A
 * new view therefore loads again, while the adapter and its items outlive the view. Clicks are
 * passed to BundlesHistoryActivity, which also drives the progress through showProgress and
 * hideProgress.
 */
package com.zenrenix.taxophone.ui.renvino;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;

import java.util.List;

import analytics.Analytics;
import app.jaldato.JaldaToRepository;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import orders.OrderManager2;
import presenter.ScreenPresenter;
import preview.PreviewAdapter;
import renvino.BundlesHistoryFragmentBinder;
import time.DateFormatter;

/**
 * The list page of the bundle history: the client's past bundles, newest as the server sends
 * them, with a progress while they load, a text when there are none and a retry when loading
 * failed. A click on a bundle opens it on the history screen.
 */
public class BundlesHistoryFragment extends Fragment implements BundlesHistoryScreen {

    /**
     * These public fields are filled by the binder calls in onAttach, each with a singleton,
     * before any view exists.
     */
    public JaldaToRepository jaldaToRepository;
    public Analytics analytics;
    public ErrorLogger errorLogger;
    public OrderManager2 orderManager;
    public DateFormatter dateFormatter;

    /**
     * The adapter survives onDestroyView, where only listView is dropped, so a recreated view
     * reuses it and its items.
     */
    private PreviewAdapter bundlesAdapter;
    /**
     * Default retry action; setRetryListener can replace it or set it to null, which makes the
     * retry button do nothing.
     */
    private Callback retryListener = this::reloadBundles;
    /**
     * Current list load; a new load disposes it first so two responses cannot race to fill the
     * list.
     */
    private Disposable loadDisposable;

    private RecyclerView listView;
    private TextView emptyView;
    private View errorGroup;
    private ProgressBar progressView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        BundlesHistoryFragmentBinder.injectPreferences(this, JaldaToRepository.getInstance());
        BundlesHistoryFragmentBinder.injectAnalytics(this, Analytics.getInstance());
        BundlesHistoryFragmentBinder.injectLocation(this, ErrorLogger.getInstance());
        BundlesHistoryFragmentBinder.injectCrewRepository(this, OrderManager2.getInstance());
        BundlesHistoryFragmentBinder.injectDataSource(this, DateFormatter.getInstance());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_bundles_history_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.bundles_history_list);
        emptyView = view.findViewById(R.id.bundles_history_empty);
        errorGroup = view.findViewById(R.id.bundles_history_error);
        progressView = view.findViewById(R.id.bundles_history_progress);
        view.findViewById(R.id.bundles_history_retry).setOnClickListener(v -> {
            if (retryListener != null) {
                retryListener.call();
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Reuses the kept adapter after the view is recreated; going through the setter attaches
        // the click listener and the new RecyclerView.
        setBundlesAdapter(bundlesAdapter != null ? bundlesAdapter : new PreviewAdapter());
        // false asks for the list without forcing a refresh, unlike reloadBundles.
        loadBundles(false);
    }

    @Override
    public void onDestroyView() {
        // Disposing stops a result from arriving after the view it would update is gone.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        // With listView null, setBundlesAdapter called between views only stores the adapter.
        listView = null;
        super.onDestroyView();
    }

    @Override
    public PreviewAdapter getBundlesAdapter() {
        return bundlesAdapter;
    }

    /** The list shows through this adapter; a click on a row opens that bundle. */
    @Override
    public void setBundlesAdapter(PreviewAdapter value) {
        bundlesAdapter = value;
        if (value != null) {
            // The click listener is set on every adapter passed in, so replacing the adapter keeps
            // clicks working.
            value.setOnItemClickListener(this::onBundleClick);
        }
        if (listView != null) {
            listView.setAdapter(value);
        }
    }

    @Override
    public JaldaToRepository getBundlesFilter() {
        return jaldaToRepository;
    }

    @Override
    public boolean hasBundles() {
        // False both with no adapter and with an empty one; onBundlesLoaded uses it to choose the
        // empty text.
        return bundlesAdapter != null && bundlesAdapter.getItemCount() > 0;
    }

    /** Loads the list from the server again, not from what was kept. */
    @Override
    public void reloadBundles() {
        loadBundles(true);
    }

    /** What the retry button does; by default the list is loaded again. */
    @Override
    public void setRetryListener(Callback value) {
        retryListener = value;
    }

    @Override
    public ScreenPresenter getPresenter() {
        return analytics;
    }

    @Override
    public void showProgress() {
        // Null-checked because the activity can call this when the fragment has no view.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * The work types are loaded first: the history names each bundle's work type from them.
     */
    private void loadBundles(boolean refresh) {
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        // Only the progress is visible while loading; the list keeps its previous items.
        errorGroup.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        showProgress();
        // loadOrders starts only after getWorkTypes emits; its value is not used here, and a
        // getWorkTypes failure reaches onLoadError without loading bundles.
        loadDisposable = jaldaToRepository.getWorkTypes()
                .flatMap(workTypes -> jaldaToRepository.loadOrders(refresh))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bundles -> onBundlesLoaded((List<BundlesHistoryItem>) bundles), error -> onLoadError((Throwable) error));
    }

    private void onBundlesLoaded(List<BundlesHistoryItem> bundles) {
        hideProgress();
        bundlesAdapter.setItems(bundles);
        // Example: an empty list gives getItemCount 0, so hasBundles is false and the empty text
        // shows.
        emptyView.setVisibility(hasBundles() ? View.GONE : View.VISIBLE);
    }

    private void onLoadError(Throwable throwable) {
        errorLogger.log(throwable);
        hideProgress();
        // The error group stays visible until the next loadBundles hides it.
        errorGroup.setVisibility(View.VISIBLE);
    }

    private void onBundleClick(int position) {
        BundlesHistoryItem item = bundlesAdapter.getItem(position);
        // Nothing happens for a missing item, or when the host is not BundlesHistoryActivity.
        if (item != null && getActivity() instanceof BundlesHistoryActivity) {
            ((BundlesHistoryActivity) getActivity()).showBundleDetail(item);
        }
    }
}
