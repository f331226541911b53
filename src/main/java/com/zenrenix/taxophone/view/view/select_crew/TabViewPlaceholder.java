package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;

public class TabViewPlaceholder extends OverscrollDisabledLayout {
    private TextView tab00;
    private TextView tab01;
    private TextView tab02;

    public TabViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.layout_tab_view_placeholder, this, true);

        findViews();
        // Must follow findViews, because the three tab fields are null until they are looked up.
        applyPlaceholderColors();
    }

    private void findViews() {
        tab00 = findViewById(R.id.tab00);
        tab01 = findViewById(R.id.tab01);
        tab02 = findViewById(R.id.tab02);
    }

    /**
     * Each of the three tabs is wrapped and colored the same way; a tab added to the layout needs
     * its own lookup and call here.
     */
    private void applyPlaceholderColors() {
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.wrapForPlaceholder(tab00), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.wrapForPlaceholder(tab01), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.wrapForPlaceholder(tab02), R.color.placeholder_color);
    }

    @Override
    protected void onContentReady() {

    }
}
