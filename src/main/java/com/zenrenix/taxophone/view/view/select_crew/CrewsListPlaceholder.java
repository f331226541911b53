/*
 * Inflates the placeholder for the crew list; it has no fields or bound views, and its
 * onContentReady hook does nothing, so it stays static once built.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.ui.base.OverscrollDisabledLayout;

import com.zenrenix.taxophone.R;

public class CrewsListPlaceholder extends OverscrollDisabledLayout {

    public CrewsListPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.layout_crew_list_placeholder,
                this,
                true
        );
    }

    /**
     * Left empty because the placeholder has no content to refresh.
     */
    @Override
    protected void onContentReady() {

    }
}
