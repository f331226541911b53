package com.zenrenix.taxophone.ui.orders_history.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

/**
 * The transporter (carrier) details of a past order, expanded in place under its link row. When
 * the details are taller than the room they get (three quarters of the screen), the view is
 * capped and its content scrolls, with a scroll bar; when they fit, nothing scrolls.
 */
public class OrdersHistoryTransporterInfoView extends NestedScrollView {

    public OrdersHistoryTransporterInfoView(@NonNull Context context) {
        super(context);
    }

    public OrdersHistoryTransporterInfoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** fits: the whole content is shown, so it neither scrolls nor shows a scroll bar. */
    public void setFitsScreen(boolean fits) {
        setNestedScrollingEnabled(!fits);
        setVerticalScrollBarEnabled(!fits);
        setOverScrollMode(fits ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
        if (fits) {
            scrollTo(0, 0);
        }
    }
}
