/*
 * Moves a view into a container, found by ID or passed in, after detaching it from any current
 * parent, since Android throws when adding a view that already has one. The plain variants keep
 * the container's other children and throw on a null or non-ViewGroup container. The "Safely"
 * variants clear the container so the child is its only child, and they log errors instead of
 * throwing.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import logging.ErrorLogger;

public abstract class ViewSwapActivity extends FragmentsActivity {

    protected void attachViewById(int parentId, View child) {
        ViewGroup viewGroup = (ViewGroup) findViewById(parentId);
        replaceViewInGroup(viewGroup, child);
    }

    /**
     * After the old parent has released the child, removing it from viewGroup changes nothing, and
     * the child is added as the last child. requestLayout and invalidate then make the group
     * measure and redraw.
     */
    protected void replaceViewInGroup(ViewGroup viewGroup, View child) {
        ViewParent oldParent = child.getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(child);
        }
        viewGroup.removeView(child);
        viewGroup.addView(child);
        viewGroup.requestLayout();
        viewGroup.invalidate();
    }

    protected void clearViewGroup(ViewGroup vg) {
        if (vg.getChildCount() > 0) vg.removeAllViews();
    }

    /**
     * A ClassCastException from an ID that is not a ViewGroup is caught and logged here. A missing
     * ID gives null, which attachViewToGroupSafely skips.
     */
    protected void attachViewByIdSafely(int parentId, View child) {
        try {
            ViewGroup viewGroup = (ViewGroup) findViewById(parentId);
            attachViewToGroupSafely(viewGroup, child);
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    protected void attachViewToGroupSafely(ViewGroup viewGroup, View child) {
        if (child == null) return;
        if (viewGroup == null) return;

        try {
            ViewParent oldParent = child.getParent();
            if (oldParent instanceof ViewGroup)
                ((ViewGroup) oldParent).removeView(child);

            // Every existing child is removed first, so the container ends with only this child.
            viewGroup.removeAllViews();
            viewGroup.addView(child);
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }
    }
}
