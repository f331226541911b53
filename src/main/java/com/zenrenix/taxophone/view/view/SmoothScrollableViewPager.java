package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.view.view.main_menu.RtlViewPager;

import java.lang.reflect.Field;

import logging.ErrorLogger;

/**
 * SmoothScrollableViewPager is an extension of the ViewPager. It uses a custom scroller
 * with a fixed scroll duration.
 * <p>
 * It also allows to enable/disable scrolling through touch gestures.
 */
public class SmoothScrollableViewPager extends RtlViewPager {

    private boolean scrollable = true;

    public SmoothScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Replaces the scroller of the ViewPager with a FixedSpeedScroller via reflection.
     */
    private void initScroller() {
        // Get `mScroller` field of ViewPager
        Field scroller = null;
        try {
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            // Set the `mScroller` field of ViewPager to the FixedSpeedScroller we created.
            FixedSpeedScroller scrollerTemp = new FixedSpeedScroller(getContext());
            scroller.set(this, scrollerTemp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // When scrolling is off, super is not called and nothing is intercepted. An
            // IllegalArgumentException from super is logged and treated as not intercepted.
            return scrollable && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            ErrorLogger.getInstance().log(e);

            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When scrolling is off, touches are not consumed, so swipes do not move pages.
        return scrollable && super.onTouchEvent(event);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    //---------------------------------------------------------------------------------------------
    // CLASSES
    //---------------------------------------------------------------------------------------------

    /**
     * Scroller that ignores the requested duration and always scrolls for 400 ms.
     */
    public static class FixedSpeedScroller extends Scroller {

        FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is ignored, whatever the distance.
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }
}
