/*
 * Abstract pager view for crew groups. setupPager inflates the pager layout into this view, builds
 * the fragment adapter, registers a page listener and sets page spacing and overscroll mode. Each
 * page selection records the index and goes to handleSwipe, which vibrates briefly when attached
 * and logs an analytics event. It then blocks further handling until a 500 ms RxJava timer on the
 * io scheduler turns it back on. The listener is held here and reaches the adapter whether it is
 * set before or after the adapter exists.
 */
package app.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.ui.adapters.CrewGroupPagerAdapter;

import analytics.Analytics;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Completable;

import io.reactivex.rxjava3.disposables.Disposable;

import events.OrderEvent;

public abstract class CrewGroupPagerView extends OverscrollDisabledLayout {

    protected ViewPager pager;
    protected CrewGroupPagerAdapter pagerAdapter;
    protected int currentPage;
    protected CrewGroupPagerListener listener;
    protected CrewType selectedCrewType;
    protected TabLayout indicator;
    protected Disposable disposable;
    private Vibrator vibrator;
    /**
     * Volatile because enableSwipe runs on an io scheduler thread, while handleSwipe reads and
     * writes the flag on the thread that delivers page callbacks.
     */
    private volatile boolean swipeEnabled = true;

    public CrewGroupPagerView(@NonNull Context context) {
        super(context);
    }

    public CrewGroupPagerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    protected void setupPageListener() {
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // currentPage is updated on every selection, even while the swipe feedback is
                // suppressed.
                currentPage = position;
                onPageSettled(CrewGroupPagerView.this);
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        pager.setAdapter(pagerAdapter);
    }

    protected void setupPagerAdapter() {
        // The adapter needs a support FragmentManager. In any other context pagerAdapter stays
        // null, and the pager is given a null adapter.
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();
            pagerAdapter = new CrewGroupPagerAdapter(activity.getSupportFragmentManager());
            pagerAdapter.setListener(listener);
        }
    }

    private void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(15);
        }
    }

    // Повторная обработка свайпа разрешается через 500 мс
    private void subscribeSwipeTimer() {
        disposable = Completable.timer(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::enableSwipe, ErrorLogger.getInstance()::log);
    }

    protected void setupPager() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        final View root = layoutInflater.inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true);
        pager = root.findViewById(R.id.crew_types_pager);

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        setupPagerAdapter();
        setupPageListener();

        // Turning off padding clipping lets pages draw into the pager's padding, so neighbouring
        // pages can show at the edges.
        pager.setClipToPadding(false);

        // getDimension returns pixels, and the cast truncates them. The value is used as the gap
        // between pages.
        final int pageWidth = (int) getContext().getResources().getDimension(R.dimen.crew_groups_page_margin);

        pager.setPageMargin(pageWidth);

        disableOverScroll(pager);
    }

    static void onPageSettled(CrewGroupPagerView viewPager) {
        viewPager.handleSwipe();
    }

    private void handleSwipe() {
        if (swipeEnabled) {
            // Cleared before the feedback, so a selection within the next 500 ms gets no vibration
            // or analytics event. The timer then sets it back through enableSwipe. Only one timer
            // can be pending, because a new one starts only while the flag is set.
            swipeEnabled = false;

            if (isAttachedToWindow()) {
                vibrate();
            }

            final Analytics analyticsProvider = Analytics.getInstance();
            analyticsProvider.logEvent("on_crew_group_swipe", new Bundle());

            subscribeSwipeTimer();
        }
    }

    private void enableSwipe() {
        swipeEnabled = true;
    }

    protected void styleIndicatorTabs() {
        // The tab strip is taken as the TabLayout's first child, so tabs must already be added for
        // this to have any effect.
        if (indicator != null) {
            // Space out the indicator tabs and disable them
            ViewGroup tabStrip = (ViewGroup) indicator.getChildAt(0);
            // The loop stops one short of the last tab. Every tab but the last gets a 12 px end
            // margin and is disabled, and the last tab's params stay as they were.
            for (int i = 0; i < tabStrip.getChildCount() - 1; i++) {
                View tabView = tabStrip.getChildAt(i);

                LinearLayout.LayoutParams margin = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                margin.setMarginEnd(12);
                tabView.setLayoutParams(margin);

                tabView.setEnabled(false);
            }
            indicator.requestLayout();
        }
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    /**
     * Works whether called before or after setupPager: setupPagerAdapter picks up a stored
     * listener, and a later one is pushed into the existing adapter.
     */
    public void setListener(CrewGroupPagerListener listener) {
        this.listener = listener;
        if (pagerAdapter != null) {
            pagerAdapter.setListener(listener);
        }
    }

    public void setSelectedCrewType(CrewType selectedCrewType) {
        this.selectedCrewType = selectedCrewType;
    }

    /**
     * Callbacks handed on to the pager adapter; this class only stores and forwards them.
     */
    public interface CrewGroupPagerListener {
        void onClosed();
        void onCrewSelected(OrderEvent orderEvent);
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
    }
}
