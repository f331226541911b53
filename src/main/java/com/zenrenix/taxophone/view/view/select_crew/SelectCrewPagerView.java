/*
 * Shows a tab bar over a ViewPager of crew-list fragments. The number of pages and their titles
 * come from the AppConfig flags. The adapter takes the host's support FragmentManager, so the
 * context must be an AppCompatActivity. As the fragments' CrewListListener, the view passes their
 * load, lock and scroll events on to an optional PagerListener. Page selections are turned into
 * OrderContentView tab constants for that listener.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.fragments.CrewListFragment;

import app.ui.adapters.CrewListPagerAdapter;

import config.AppConfig;

import app.ui.base.OverscrollDisabledLayout;

public class SelectCrewPagerView extends OverscrollDisabledLayout implements CrewListFragment.CrewListListener, ViewPager.OnPageChangeListener {
    private TabLayout tabLayout;
    private ViewPager pager;
    private CrewListPagerAdapter adapter;

    /**
     * Optional; every callback checks it for null, so events are dropped while it is unset.
     */
    private PagerListener listener;

    @Keep
    public enum FragmentType {
        NEAREST, FEATURED, FAVORITE
    }

    public SelectCrewPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void disableTabLongClicks() {
        for (View tabView : tabLayout.getTouchables()) {
            tabView.setOnLongClickListener(SelectCrewPagerView::consumeLongClick);
        }
    }

    /**
     * The favorite title goes to TAB_FAVOURITE when the most-rated tab exists, otherwise to
     * TAB_MOST_RATED. pagesCount must come from getTotalPagerPagesCount so every TAB_ index used fits
     * the array.
     */
    private String[] createTabTitles(int pagesCount) {
        String[] pageTitles = new String[pagesCount];
        // The nearest tab always gets a title; the other entries depend on the config flags.
        pageTitles[OrderContentView.TAB_NEAREST] = getContext().getString(R.string.select_crew_view_tab_nearest);
        if (AppConfig.getInstance().isMostRatedEnabled()) {
            pageTitles[OrderContentView.TAB_MOST_RATED] = getContext().getString(R.string.select_crew_view_tab_most_rated);
        }
        if (AppConfig.getInstance().isFavouriteEnabled()) {
            if (AppConfig.getInstance().isMostRatedEnabled())
                pageTitles[OrderContentView.TAB_FAVOURITE] = getContext().getString(R.string.select_crew_view_tab_favorite);
            else
                pageTitles[OrderContentView.TAB_MOST_RATED] = getContext().getString(R.string.select_crew_view_tab_favorite);
        }

        return pageTitles;
    }

    private void init() {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.layout_select_crew_pager_view, this, true);

        findViews();
        // The order matters. findViews must supply tabLayout and pager first. The tab views that
        // disableTabLongClicks and tintTabRipples work on exist only after setupTabs has called
        // setupWithViewPager.
        setupTabs();
        disableTabLongClicks();
        tintTabRipples();
        // From API level 31 upward the pager always shows its overscroll effect; on older versions
        // it shows none.
        if (Build.VERSION.SDK_INT > 30) {
            pager.setOverScrollMode(OVER_SCROLL_ALWAYS);
        } else {
            pager.setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    private void setupTabs() {
        int pagesCount = getTotalPagerPagesCount();
        String[] pageTitles = createTabTitles(pagesCount);

        // The cast throws ClassCastException if the view is inflated with any other kind of
        // context.
        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        adapter = new CrewListPagerAdapter(fm, pageTitles, this, pagesCount);
        pager.setAdapter(adapter);
        // Creates one tab per adapter page, titled from pageTitles, and keeps the tab bar and the
        // pager selection in sync.
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(this);
    }

    private void findViews() {
        tabLayout = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
    }

    /**
     * Returning true consumes the long click, so no other long-click handling runs on the tabs.
     */
    private static boolean consumeLongClick(View view) {
        return true;
    }

    private void tintTabRipples() {
        int tabsCount = tabLayout.getTabCount();
        int tintColor = ContextCompat.getColor(getContext(), R.color.st_transport_indicator_dots_color);

        for (int i = 0; i < tabsCount; i++) {
            // Treats the TabLayout's first child as the group that holds the tab views and takes
            // tab i from it. Tabs whose background is not a RippleDrawable keep their color.
            View tabLayoutChild = tabLayout.getChildAt(0);
            if (tabLayoutChild instanceof ViewGroup) {
                View tabGroupChild = ((ViewGroup) tabLayoutChild).getChildAt(i);
                if (tabGroupChild != null && tabGroupChild.getBackground() instanceof RippleDrawable) {
                    ((RippleDrawable) tabGroupChild.getBackground()).setColor(ColorStateList.valueOf(tintColor));
                }
            }
        }
    }

    private void releaseAdapter() {
        if (adapter != null) {
            // Runs on each onContentReady; nothing happens if the adapter has not been created.
            adapter.updateFragments();
        }
    }

    private int getTotalPagerPagesCount() {
        // Nearest always counts as one page, and each enabled flag adds one, so the result is 1 to
        // 3; with both flags on it is 3.
        int result = AppConfig.getInstance().isMostRatedEnabled() ? 2 : 1;
        result += AppConfig.getInstance().isFavouriteEnabled() ? 1 : 0;

        return result;
    }

    @Override
    protected void onContentReady() {
        releaseAdapter();
    }

    public interface PagerListener {
        void onScrollStateChanged(boolean canScrollHorizontal, boolean canScrollVertical);

        void selectTab(Integer position);

        void setPagerSwipeEnabled(boolean enabled);

        void onScrollRequested();
    }

    @Override
    public void onLoadStateChanged(boolean isLoading, boolean isLoadError) {
        if (listener != null) {
            // The load and error flags are passed, in that order, as the listener's two scroll
            // booleans.
            listener.onScrollStateChanged(isLoading, isLoadError);
        }
    }

    @Override
    public void onPagerLocked() {
        if (listener != null) {
            // A locking fragment turns off swiping between pages, and onPagerUnlocked turns it
            // back on.
            listener.setPagerSwipeEnabled(false);
        }
    }

    @Override
    public void onPagerUnlocked() {
        if (listener != null) {
            listener.setPagerSwipeEnabled(true);
        }
    }

    @Override
    public void onScrollRequested() {
        if (listener != null) {
            listener.onScrollRequested();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //empty
    }

    @Override
    public void onPageSelected(int position) {
        // Positions the adapter cannot map give null and are ignored. FEATURED is reported as
        // TAB_MOST_RATED.
        FragmentType type = adapter.getFragmentType(position);
        if (type != null) {
            if (listener != null) {
                switch (type) {
                    case NEAREST:
                        listener.selectTab(OrderContentView.TAB_NEAREST);
                        break;
                    case FAVORITE:
                        listener.selectTab(OrderContentView.TAB_FAVOURITE);
                        break;
                    case FEATURED:
                        listener.selectTab(OrderContentView.TAB_MOST_RATED);
                        break;
                    default:
                        listener.selectTab(OrderContentView.TAB_NEAREST);
                        break;
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //empty
    }

    /**
     * Returns the adapter's maximum item height as is; no pixel conversion is done here.
     */
    public int getItemHeight() {
        return adapter.getMaxItemHeight();
    }

    /**
     * Delegates to the adapter; init always sets the adapter, so this works any time after
     * construction.
     */
    public void refresh() {
        adapter.refreshFragments();
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }
}
