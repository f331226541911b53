/*
 * Hosts a view pager of menu pages whose adapter depends on workMode: FAST uses
 * MainMenuPagerAdapter2 and FULL uses MenuPagerAdapter, built in onContentReady from the listeners
 * set beforehand. Page selections pass through two debounced streams. The pager's selection goes
 * to fastSubject, which after 100 ms notifies the listener, marks the active page and forwards the
 * index to slowSubject. After a further 250 ms, slowSubject runs onTabSelected, which logs
 * analytics events depending on page, order mode and payment or requirements state. Most public
 * methods dereference pagerAdapter, which stays null until onContentReady has run with a work mode
 * set.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import analytics.Analytics;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.SmoothScrollableViewPager;

import payment.PaymentManager;

import app.requirements.RequirementsManager;

import app.ui.adapters.MainMenuPagerAdapter;
import app.ui.adapters.MainMenuPagerAdapter2;
import app.ui.adapters.MenuPagerAdapter;

import app.ui.base.OverscrollDisabledLayout;

import io.reactivex.rxjava3.subjects.PublishSubject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import orders.OrderManager2;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainMenuPagerView extends OverscrollDisabledLayout {
    /**
     * Raw subjects; the values are page indices, cast back to Integer by the subscribers.
     */
    private final PublishSubject fastSubject = PublishSubject.create();
    private final PublishSubject slowSubject = PublishSubject.create();
    private SmoothScrollableViewPager viewPager;
    @Nullable
    private PagerListener listener;
    private PagerMode workMode;
    private MainMenuPagerAdapter pagerAdapter;
    /**
     * Forces a new adapter on the next applyPagerAdapter even if the type matches; cleared once
     * rebuilt.
     */
    private boolean needsRebuild;
    private MainMenuView.MenuSelectRouteListener paymentOptionsListener;
    private RequirementsView.RequirementsListener requirementsListener;
    private MenuSelectRequirementsListView.Listener requirementsListListener;
    private MenuSelectPreOrderView.PreOrderListener preOrderListener;
    private Disposable fastSubscription;
    private Disposable slowSubscription;
    /**
     * The field initializer runs before the constructor body, so one fixed instance exists and can
     * be removed and re-added.
     */
    private final ViewPager.OnPageChangeListener fastPageChangeListener = getFastPageChangeListener();

    public MainMenuPagerView(Context context) {
        super(context);
        setupViewPager();
    }

    /**
     * Both subscriptions start here, once per view; releasePagers disposes them and nothing
     * recreates them.
     */
    private void setupViewPager() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View viewPagerContainer = inflater.inflate(R.layout.layout_main_activity_menu_pager, this, true);

        viewPager = viewPagerContainer.findViewById(R.id.menu_pager);

        subscribeFast();
        subscribeSlow();
        disableOverScroll(viewPager);
    }

    /**
     * Keeps the current adapter when its type matches the mode and no rebuild is pending.
     * Listeners set later therefore do not reach an existing adapter until markNeedsRebuild. init
     * runs on every call.
     */
    private void applyPagerAdapter() {
        switch (workMode) {
            case FAST: {
                if (!(pagerAdapter instanceof MainMenuPagerAdapter2) || needsRebuild) {
                    pagerAdapter = new MainMenuPagerAdapter2(getContext(), paymentOptionsListener, requirementsListener);
                    viewPager.setAdapter(pagerAdapter);
                    needsRebuild = false;
                }

                break;
            }

            case FULL: {
                if (!(pagerAdapter instanceof MenuPagerAdapter) || needsRebuild) {
                    pagerAdapter = new MenuPagerAdapter(getContext(),
                            paymentOptionsListener,
                            requirementsListListener,
                            preOrderListener);
                    viewPager.setAdapter(pagerAdapter);
                    needsRebuild = false;
                }

                break;
            }
        }

        pagerAdapter.init();
        // Removing before adding keeps a single registration across repeated onContentReady calls.
        viewPager.removeOnPageChangeListener(fastPageChangeListener);
        viewPager.addOnPageChangeListener(fastPageChangeListener);
    }

    /**
     * Without a listener, nothing happens: no slow forwarding and no active-page update either.
     */
    private void onFastPageSelected(Integer currentPage) {
        if (listener != null) {
            listener.onPageSelected(currentPage);
            slowSubject.onNext(currentPage);
            updateActivePage(currentPage);
        }
    }

    private ViewPager.OnPageChangeListener getFastPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions go into the debounced stream, so a quick run of swipes yields only the
                // last page once selection rests for 100 ms.
                fastSubject.onNext(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    /**
     * Compares the page index with the adapter's currentPage, leftPage and pageMode fields. In
     * full order mode on leftPage, the requirements tab decides: tab 0 logs via openSecondaryPanel
     * when requirements exist, else via openPrimaryPanel when cashless is allowed; tab 1 only does
     * the latter. Each open method only logs an analytics event.
     */
    private void onTabSelected(int currentPage) {
        boolean isCardPaymentEnabled = PaymentManager.getInstance().isCardPaymentEnabled();
        boolean hasAnyRequirements = RequirementsManager.getInstance().hasAnyRequirements();
        boolean isCashlessAllowed = OrderManager2.getInstance().isCashlessAllowed();

        if (OrderManager2.getInstance().isFullOrderMode()) {
            if (currentPage == pagerAdapter.currentPage && isCardPaymentEnabled) {
                openPanelAnimated();
            } else if (currentPage == pagerAdapter.leftPage) {
                int menuRequirementsAndPreOrderTimeViewTabIdx = getMenuRequirementsAndPreOrderTimeViewTabIdx();
                if (menuRequirementsAndPreOrderTimeViewTabIdx == 0) {
                    if (hasAnyRequirements) {
                        openSecondaryPanel();
                    } else if (isCashlessAllowed) {
                        openPrimaryPanel();
                    }
                } else if (menuRequirementsAndPreOrderTimeViewTabIdx == 1) {
                    if (isCashlessAllowed) {
                        openPrimaryPanel();
                    }
                }
            }
        } else if (!OrderManager2.getInstance().isFullOrderMode()) {
            if (currentPage == pagerAdapter.currentPage && isCardPaymentEnabled) {
                openPanelAnimated();
            } else if (currentPage == pagerAdapter.leftPage && hasAnyRequirements) {
                openSecondaryPanel();
            } else if (currentPage == pagerAdapter.pageMode && isCashlessAllowed) {
                openPrimaryPanel();
            }
        }
    }

    private void openPrimaryPanel() {
        Analytics.getInstance().logMenuOpened();
    }

    private void openPanelAnimated() {
        Analytics.getInstance().logPaymentPage(isPaymentPageEnabled());
    }

    private void openSecondaryPanel() {
        Analytics.getInstance().logMenuClosed();
    }

    /**
     * Only the page at the given index becomes active, and null entries are skipped. An
     * out-of-range index deactivates every page.
     */
    private void updateActivePage(int currentPage) {
        List<MenuPage> menuPages = pagerAdapter.getViews();

        if (menuPages != null && !menuPages.isEmpty()) {
            for (int i = 0, menuPagesSize = menuPages.size(); i < menuPagesSize; i++) {
                MenuPage page = menuPages.get(i);

                if (page != null) {
                    boolean isActive = i == currentPage;
                    page.setActive(isActive);
                }
            }
        }
    }

    @Override
    public void onContentReady() {
        // A no-op until setWorkMode has been called.
        if (workMode != null) {
            applyPagerAdapter();
        }
    }

    public void startPages() {
        pagerAdapter.stopCurrentPage();
    }

    public void stopPages() {
        pagerAdapter.refreshMenuViews();
    }

    /**
     * Reads the first MainMenuView among the pages; false when there is none.
     */
    public boolean isPaymentPageEnabled() {
        List<MenuPage> menuPages = pagerAdapter.getViews();

        if (menuPages != null && !menuPages.isEmpty()) {
            for (MenuPage page : menuPages) {
                if (page instanceof MainMenuView) {
                    return ((MainMenuView) page).isPaymentPageEnabled();
                }
            }
        }

        return false;
    }

    /**
     * Back is consumed only when a listener exists and isOpened is true; the listener then handles
     * it.
     */
    public boolean handleBackPressed() {
        if (listener != null && isOpened()) {
            listener.onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * Tab position of the first RequirementsView page, or 0 when there is none.
     */
    public int getMenuRequirementsAndPreOrderTimeViewTabIdx() {
        List<MenuPage> menuPages = pagerAdapter.getViews();

        if (menuPages != null && !menuPages.isEmpty()) {
            for (MenuPage page : menuPages) {
                if (page instanceof RequirementsView) {
                    return ((RequirementsView) page).getTabSelectedPosition();
                }
            }
        }

        return 0;
    }

    public MainMenuPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public void markNeedsRebuild() {
        needsRebuild = true;
    }

    public void releasePagers() {
        pagerAdapter.refreshAllPages();

        if (fastSubscription != null && !fastSubscription.isDisposed()) {
            fastSubscription.dispose();
        }

        if (slowSubscription != null && !slowSubscription.isDisposed()) {
            slowSubscription.dispose();
        }
    }

    public void resumePages() {
        pagerAdapter.onActivate();
    }

    public void pausePages() {
        pagerAdapter.onDeactivate();
    }

    public void onPagesShown() {
        pagerAdapter.activateCurrentPage();
    }

    public void onPagesHidden() {
        pagerAdapter.activateCurrentPageIfReady();
    }

    public void setListener(@Nullable PagerListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptionsListener(MainMenuView.MenuSelectRouteListener listener) {
        this.paymentOptionsListener = listener;
    }

    public void setPreOrderListener(MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        this.preOrderListener = preOrderListener;
    }

    public void setRequirementsListListener(RequirementsView.RequirementsListener listener) {
        this.requirementsListener = listener;
    }

    public void setRequirementsListener(MenuSelectRequirementsListView.Listener listener) {
        this.requirementsListListener = listener;
    }

    public void setRequirementsPreOrderListener(RequirementsView.RequirementsListener listener) {
        this.requirementsListener = listener;
    }

    /**
     * Touches the pager only when the value actually changes.
     */
    public void setScrollable(boolean scrollable) {
        if (viewPager.isScrollable() != scrollable) {
            viewPager.setScrollable(scrollable);
        }
    }

    /**
     * The pager moves only inside a range bounded by adapter fields: [currentPage, leftPage] in
     * full order mode, [leftPage, pageMode] otherwise. The active page and the slow stream update
     * either way. If leftPage were 1 and pageMode 2 in non-full mode, position 0 would not move
     * the pager, yet page 0 would be marked active and onTabSelected(0) would run after 250 ms.
     */
    public void setSelectedPage(int pagerPosition) {
        if (OrderManager2.getInstance().isFullOrderMode()) {
            if (pagerPosition >= pagerAdapter.currentPage && pagerPosition <= pagerAdapter.leftPage) {
                viewPager.setCurrentItem(pagerPosition);
            }
        } else if (!OrderManager2.getInstance().isFullOrderMode()) {
            if (pagerPosition >= pagerAdapter.leftPage && pagerPosition <= pagerAdapter.pageMode) {
                viewPager.setCurrentItem(pagerPosition);
            }
        }

        updateActivePage(pagerPosition);
        slowSubject.onNext(pagerPosition);
    }

    public void setWorkMode(PagerMode pagerMode) {
        this.workMode = pagerMode;
    }

    /**
     * debounce emits on RxJava's computation scheduler, hence observeOn the main thread before
     * views and listeners are touched.
     */
    private void subscribeFast() {
        fastSubscription = fastSubject
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(value -> onFastPageSelected((Integer) value))
                .subscribe();
    }

    private void subscribeSlow() {
        slowSubscription = slowSubject
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(value -> onTabSelected((Integer) value))
                .subscribe();
    }

    /**
     * onPageSelected receives debounced page indices; onBackPressed is called from
     * handleBackPressed.
     */
    public interface PagerListener {
        void onPageSelected(int currentPage);

        void onBackPressed();
    }

    public enum PagerMode {
        FAST,
        FULL
    }
}
