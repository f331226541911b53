/*
 * Shows a one-line loading placeholder: the constructor inflates the layout and colors its line
 * with the placeholder color. onContentReady does nothing, so no content is ever shown.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;

public class SingleLineViewPlaceholder extends OverscrollDisabledLayout {
    private TextView line;

    public SingleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.layout_order_state_single_line_view_placeholder, this, true);

        findViews();
        // Must follow findViews, since line is null until it is looked up.
        applyPlaceholderColor();
    }

    private void findViews() {
        line = findViewById(R.id.ph_line);
    }

    private void applyPlaceholderColor() {
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.wrapForPlaceholder(line), R.color.placeholder_color);
    }

    @Override
    protected void onContentReady() {

    }
}
