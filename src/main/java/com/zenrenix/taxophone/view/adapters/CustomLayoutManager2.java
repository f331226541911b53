/*
 * A LinearLayoutManager whose smooth scroll brings the target item's leading edge to the start of
 * the RecyclerView. smoothScrollToPosition creates a new StartSmoothScroller for each call, sets
 * the position and starts it.
 */
package com.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLayoutManager2 extends LinearLayoutManager {


    public CustomLayoutManager2(Context context) {
        super(context);
    }

    public CustomLayoutManager2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new StartSmoothScroller(
                recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    // Возвращаем для скроллинга не центр, а начальную точку
    private static class StartSmoothScroller extends LinearSmoothScroller {

        StartSmoothScroller(Context context) {
            super(context);
        }

        /**
         * Only the start edges count. For example, boxStart 0 and viewStart 250 give -250, which
         * moves the view back so it begins at the box start; an item longer than the box still
         * aligns by its start.
         */
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            return (boxStart) - viewStart;
        }

        /**
         * 50 ms per inch, slower than the centering scroller: at 400 dpi a pixel takes 0.125 ms.
         */
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return 50f / displayMetrics.densityDpi;
        }
    }
}
