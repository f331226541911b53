package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * A container that can take the touches meant for its children: while interceptable, every touch
 * goes to the container itself (its touch listener), e.g. so a panel can be dragged by any point
 * of its content.
 */
public class InterceptableFrameLayout extends FrameLayout {

    private boolean interceptable;

    public InterceptableFrameLayout(Context context) {
        super(context);
    }

    public InterceptableFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    public boolean isInterceptable() {
        return interceptable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptable || super.onInterceptTouchEvent(ev);
    }
}
