/*
 * Shows the available crews as swipeable pages and tracks which crew is selected. setItems loads a
 * list, defaults the selection to the first crew if none is set, rebuilds the adapter pages and
 * moves to a clamped index. Swipes update the selected crew and notify the listener, but only
 * while the view is visible. setSelectedItem goes the other way and moves the pager to the crew
 * equal to the one given. originalHeight is only stored here, for callers to read back.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.ClickableViewPager;

import java.util.List;

import app.ui.adapters.AvailableCrewPagerAdapter;

import app.ui.base.OverscrollDisabledLayout;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class SelectCrewSwipePagerView extends OverscrollDisabledLayout implements ViewPager.OnPageChangeListener {
    private ClickableViewPager crewsPager;
    private AvailableCrewPagerAdapter adapter;

    private int originalHeight;

    /**
     * A raw list; each entry is cast to CrewInfo when read.
     */
    private List items;

    private SelectionListener listener;

    private CrewInfo selectedItem;

    private int selectedIndex;

    public SelectCrewSwipePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.layout_select_crew_swipe_pager_view, this, true);

        findViews();
        setupAdapter();
    }

    private void setupAdapter() {
        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        adapter = new AvailableCrewPagerAdapter(fm, new CompositeDisposable());
        crewsPager.setAdapter(adapter);
        crewsPager.addOnPageChangeListener(this);
    }

    private void findViews() {
        crewsPager = findViewById(R.id.crews_pager);
        if (Build.VERSION.SDK_INT > 30) {
            crewsPager.setOverScrollMode(OVER_SCROLL_ALWAYS);
        } else {
            crewsPager.setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    private void setSelectedPosition(CrewInfo selectedItem) {
        // Jumps to the first crew equal to the given one. If none matches, or the list is null or
        // empty, the pager and selectedIndex stay as they were.
        if (items != null && !items.isEmpty() && selectedItem != null) {
            int itemsCount = items.size();

            for (int i = 0; i < itemsCount; i++) {
                CrewInfo info = (CrewInfo) items.get(i);
                if (info != null && info.equals(selectedItem)) {
                    crewsPager.setCurrentItem(i);
                    this.selectedIndex = i;
                    break;
                }
            }
        }
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //empty
    }

    @Override
    public void onPageSelected(int position) {
        // Page changes while the view is INVISIBLE or GONE are ignored, so a move made while
        // hidden does not change the selection.
        if (getVisibility() == VISIBLE) {

            boolean hasItems = items != null && !items.isEmpty();

            if (hasItems) {
                selectedItem = (CrewInfo) items.get(position);
            }

            // The listener is told even when there are no items and selectedItem did not change.
            if (listener != null) {
                listener.onPositionChanged();
            }

            selectedIndex = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //empty
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public CrewInfo getSelectedItem() {
        return selectedItem;
    }

    public void refresh() {
        adapter.stopFragments();
    }

    public void setItems(List<CrewInfo> items) {
        this.items = items;

        // An existing selection is kept even if the new list does not contain it.
        if (selectedItem == null && items != null && !items.isEmpty()) {
            selectedItem = (CrewInfo) this.items.get(0);
        }

        if (adapter != null) {
            // The adapter is cleared and set on the pager again, so the pager rebuilds its pages
            // from the new crews.
            adapter.clearFragments();
            adapter.setCrews(this.items);
            crewsPager.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (this.items != null) {
                // Clamps the index to the last page: an index of 5 with 3 crews becomes 2, and an
                // empty list gives -1.
                selectedIndex = selectedIndex < this.items.size() - 1 ? selectedIndex : this.items.size() - 1;
                crewsPager.setCurrentItem(selectedIndex);
            }
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setOnViewPagerClickListener(ClickableViewPager.PagerClickListener listener) {
        crewsPager.setOnViewPagerClickListener(listener);
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    /**
     * The item is stored even when no page matches it.
     */
    public void setSelectedItem(CrewInfo selectedItem) {
        this.selectedItem = selectedItem;
        setSelectedPosition(selectedItem);
    }

    public interface SelectionListener {
        void onPositionChanged();
    }
}
