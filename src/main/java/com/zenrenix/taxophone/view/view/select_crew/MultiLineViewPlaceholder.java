/*
 * Shows a placeholder of one or two lines from its own layout, colored at construction. Callers
 * can hide both lines or pick double or single mode. Single mode hides the first line and keeps
 * the second.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;

public class MultiLineViewPlaceholder extends OverscrollDisabledLayout {
    private TextView line0;
    private TextView line1;

    public MultiLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.layout_order_state_double_line_view_placeholder2, this, true);

        findViews();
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

    /**
     * Uses GONE, so the lines take no space; they stay hidden until setDoubleLineMode shows them
     * again.
     */
    public void hideLines() {
        line0.setVisibility(GONE);
        line1.setVisibility(GONE);
    }

    /**
     * True shows both lines. False removes line0 from the layout and shows only line1.
     */
    public void setDoubleLineMode(boolean value) {
        if (value) {
            line0.setVisibility(VISIBLE);
            line1.setVisibility(VISIBLE);
        } else {
            line0.setVisibility(GONE);
            line1.setVisibility(VISIBLE);
        }
    }
}
