package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A ConstraintLayout that can take the touches meant for its children: while interceptable, every
 * touch goes to the layout itself (its touch listener), which then routes it on, e.g. so a panel
 * with a list in it can be dragged by any point of the list.
 */
public class InterceptableConstraintLayoutLayout extends ConstraintLayout {

    private boolean interceptable;

    public InterceptableConstraintLayoutLayout(Context context) {
        super(context);
    }

    public InterceptableConstraintLayoutLayout(Context context, @Nullable AttributeSet attrs) {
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
