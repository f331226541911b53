/*
 * Keeps an array of titles and a selected index, and builds a row of TextViews from the titles
 * only when onContentReady runs; refreshTabs then restyles every tab by comparing its position
 * with the selected index. setSelectedTab restyles without calling the listener, while a tap both
 * restyles and invokes it. setTabTitles builds nothing, so new titles appear only after
 * onContentReady runs again.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

import app.ui.base.OverscrollDisabledLayout;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A row of rounded tabs of equal width, one selected at a time. Set the titles, then
 * {@link #onContentReady()} builds the row; a tap selects its tab and reports the tab's index.
 */
public class CustomTabLayout extends OverscrollDisabledLayout {

    private final LinearLayout tabsRoot;
    private String[] tabTitles = new String[0];
    private int selectedTab;
    @Nullable
    private Function1<? super Integer, Unit> listener;

    public CustomTabLayout(Context context) {
        this(context, null);
    }

    public CustomTabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_custom_tab_layout, this);
        tabsRoot = findViewById(R.id.custom_tabs_root);
    }

    public void setListener(@Nullable Function1<? super Integer, Unit> listener) {
        this.listener = listener;
    }

    public String[] getTabTitles() {
        return tabTitles;
    }

    public void setTabTitles(String[] tabTitles) {
        // Null becomes an empty array; a selection past the new end drops to 0, e.g. selected 3
        // with two new titles gives 0.
        this.tabTitles = tabTitles != null ? tabTitles : new String[0];
        if (selectedTab >= this.tabTitles.length) {
            selectedTab = 0;
        }
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /** Selects the tab without reporting it. */
    public void setSelectedTab(int index) {
        // An index outside the titles is ignored, leaving the current selection.
        if (index >= 0 && index < tabTitles.length) {
            selectedTab = index;
            refreshTabs();
        }
    }

    @Override
    public void onContentReady() {
        // Clearing first keeps a repeated call from adding a second set of tabs.
        tabsRoot.removeAllViews();
        for (int i = 0; i < tabTitles.length; i++) {
            // A final copy of the loop index lets each tab's listener report its own position.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(tabTitles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            int padding = getResources().getDimensionPixelSize(R.dimen.custom_tab_padding);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(v -> {
                selectedTab = index;
                refreshTabs();
                if (listener != null) {
                    listener.invoke(index);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the row's width.
            tabsRoot.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // New tabs have no background or colour until this pass styles them.
        refreshTabs();
    }

    private void refreshTabs() {
        for (int i = 0; i < tabsRoot.getChildCount(); i++) {
            TextView tab = (TextView) tabsRoot.getChildAt(i);
            boolean selected = i == selectedTab;
            tab.setSelected(selected);
            tab.setBackgroundResource(selected ? R.drawable.custom_tab_selected_background : R.drawable.custom_tab_unselected_background);
            tab.setTextColor(ContextCompat.getColor(getContext(),
                    selected ? R.color.custom_tab_selected_text : R.color.custom_tab_unselected_text));
        }
    }
}
