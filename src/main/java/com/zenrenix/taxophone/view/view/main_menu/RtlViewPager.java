/*
 * Makes a ViewPager follow the layout direction: when the layout is right-to-left at the moment an
 * adapter is set, the pager shows a ReversingAdapter that lists the caller's pages last to first,
 * and every position crossing the public API is mirrored back. getCurrentItem, setCurrentItem and
 * the wrapped page listeners all go through reverse, so callers only ever see the adapter's own
 * order. The listeners map pairs each caller listener with its wrapper so it can be removed again.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

/**
 * A ViewPager that follows the reading direction: in a right-to-left layout the first page is on
 * the right and swiping left goes back. Page numbers seen by callers (adapter positions, the current
 * item, page listeners) stay in the adapter's order either way.
 */
public class RtlViewPager extends ViewPager {

    /**
     * Keyed by the caller's listener; the value is the wrapper actually registered with the base
     * pager.
     */
    private final Map<OnPageChangeListener, ReversingListener> listeners = new HashMap<>();

    public RtlViewPager(@NonNull Context context) {
        super(context);
    }

    public RtlViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        // The direction is read only here, when the adapter is set; a null adapter is passed
        // through unwrapped.
        super.setAdapter(adapter != null && isRtl() ? new ReversingAdapter(adapter) : adapter);
        if (adapter != null && isRtl()) {
            // Reversed, the adapter's first page sits at the last shown index; for a count of 4
            // that is index 3, which reverse maps back to 0.
            super.setCurrentItem(adapter.getCount() - 1, false);
        }
    }

    @Nullable
    @Override
    public PagerAdapter getAdapter() {
        PagerAdapter adapter = super.getAdapter();
        // Unwrapping hands callers the adapter they set, never the internal wrapper.
        return adapter instanceof ReversingAdapter ? ((ReversingAdapter) adapter).inner : adapter;
    }

    private int reverse(int position) {
        // Uses the base getAdapter because the overridden one unwraps and would hide the
        // ReversingAdapter.
        PagerAdapter adapter = super.getAdapter();
        if (!(adapter instanceof ReversingAdapter)) return position;
        // Mirrors within the count: with 5 pages, 1 becomes 3 and 3 becomes 1. With no pages, 0 -
        // 1 - 0 = -1, which max turns into 0.
        return Math.max(0, adapter.getCount() - 1 - position);
    }

    @Override
    public int getCurrentItem() {
        return reverse(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(reverse(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(reverse(item), smoothScroll);
    }

    @Override
    public void addOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        ReversingListener reversing = new ReversingListener(listener);
        listeners.put(listener, reversing);
        super.addOnPageChangeListener(reversing);
    }

    @Override
    public void removeOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        ReversingListener reversing = listeners.remove(listener);
        super.removeOnPageChangeListener(reversing != null ? reversing : listener);
    }

    /** Reports positions in the adapter's order. */
    private class ReversingListener implements OnPageChangeListener {
        private final OnPageChangeListener inner;

        ReversingListener(OnPageChangeListener inner) {
            this.inner = inner;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // With 5 pages, shown page 1 at offset 0.25 sits between shown pages 1 and 2, which
            // are adapter pages 3 and 2. The listener gets position reverse(2) = 2 and offset
            // 0.75, measured from the adapter's earlier page.
            if (RtlViewPager.super.getAdapter() instanceof ReversingAdapter && positionOffset > 0f) {
                // Between two shown pages the one on the left is the later adapter page.
                inner.onPageScrolled(reverse(position + 1), 1f - positionOffset, getWidth() - positionOffsetPixels);
            } else {
                inner.onPageScrolled(reverse(position), positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // onPageScrollStateChanged needs no mapping, because the scroll states carry no
            // position.
            inner.onPageSelected(reverse(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            inner.onPageScrollStateChanged(state);
        }
    }

    /** Shows the wrapped adapter's pages last to first. */
    private static class ReversingAdapter extends PagerAdapter {
        final PagerAdapter inner;

        ReversingAdapter(PagerAdapter inner) {
            this.inner = inner;
            // Forwards the wrapped adapter's change notice so that the pager, which watches only
            // the wrapper, refreshes too.
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    ReversingAdapter.this.notifyDataSetChanged();
                }
            });
        }

        private int map(int position) {
            // Mirroring is its own inverse, so the same formula turns shown positions into wrapped
            // ones and back.
            return inner.getCount() - 1 - position;
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            return inner.instantiateItem(container, map(position));
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            inner.destroyItem(container, map(position), object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            inner.setPrimaryItem(container, map(position), object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return inner.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            int position = inner.getItemPosition(object);
            // Negative results are the PagerAdapter markers POSITION_UNCHANGED and POSITION_NONE,
            // so they pass through unmirrored.
            return position >= 0 ? map(position) : position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return inner.getPageTitle(map(position));
        }

        @Override
        public float getPageWidth(int position) {
            return inner.getPageWidth(map(position));
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
            inner.startUpdate(container);
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            inner.finishUpdate(container);
        }

        @Nullable
        @Override
        public Parcelable saveState() {
            return inner.saveState();
        }

        @Override
        public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {
            inner.restoreState(state, loader);
        }
    }
}
