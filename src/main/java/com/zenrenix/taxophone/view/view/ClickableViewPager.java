package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that reports single taps to a listener and leaves swipes to the pager. The touch
 * listener feeds every event to a GestureDetector and returns false, so the ViewPager still gets
 * each event for paging. onSingleTapConfirmed fires only after the double-tap timeout passes
 * without a second tap, so a double tap never counts as a click.
 */
public class ClickableViewPager extends CustomViewPager {

    public interface PagerClickListener {
        void onPagerClick(ViewPager clickedPager);
    }

    private PagerClickListener listener;

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    private void initGestureDetector() {
        GestureDetector gestureDetector = new GestureDetector(getContext(), new TapGestureListener());
        setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            // Returning true here would consume the event and stop the pager from swiping.
            return false;
        });
    }

    public void setOnViewPagerClickListener(PagerClickListener listener) {
        this.listener = listener;
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (listener != null) {
                listener.onPagerClick(ClickableViewPager.this);
            }
            // Consumes the confirmed tap even when no listener is set.
            return true;
        }

    }

}
