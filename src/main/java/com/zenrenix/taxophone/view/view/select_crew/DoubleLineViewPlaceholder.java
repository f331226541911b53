/*
 * Shows a two-line loading placeholder: it inflates its layout into itself and gives both lines
 * the placeholder color, all in the constructor. No data is ever bound, because onContentReady is
 * left empty.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;

public class DoubleLineViewPlaceholder extends OverscrollDisabledLayout {
    private TextView line0;
    private TextView line1;

    public DoubleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater li = LayoutInflater.from(getContext());
        // With attachToRoot set to true, the layout's views become children of this view, so
        // findViews can look up the lines straight after.
        li.inflate(R.layout.layout_order_state_double_line_view_placeholder, this, true);

        findViews();
        // This must run after findViews, because it reads line0 and line1, which are null until
        // the lookup.
        applyPlaceholderColors();
    }

    private void findViews() {
        line0 = findViewById(R.id.ph_line_0);
        line1 = findViewById(R.id.ph_line_1);
    }

    private void applyPlaceholderColors() {
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.wrapForPlaceholder(line0), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.wrapForPlaceholder(line1), R.color.placeholder_color);
    }

    @Override
    protected void onContentReady() {

    }
}
