package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;

/**
 * Placeholder of OrderStatusView's button bar, shown under the status until the order's buttons
 * are known: the cancel and call buttons' icon and label lines pulse in the placeholder colour.
 * OrderStatusView hides it (GONE) as soon as it lays out real buttons.
 */
public class BottomsPlaceholderView extends OverscrollDisabledLayout {
    private ViewGroup cancelPlaceholder;
    private ViewGroup callPlaceholder;

    public BottomsPlaceholderView(Context context) {
        super(context);
        init();
    }

    public BottomsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_status_bottom_placeholder, this, true);
        cancelPlaceholder = findViewById(R.id.order_cancel_button_placeholder);
        callPlaceholder = findViewById(R.id.driver_call_button_placeholder);
        animateButton(cancelPlaceholder);
        animateButton(callPlaceholder);
    }

    private void animateButton(ViewGroup button) {
        AnimationUtils.animatePlaceholder(getContext(),
                AnimationUtils.preparePlaceholder(button.findViewById(R.id.order_button_image)), R.color.placeholder_color);
        AnimationUtils.animatePlaceholder(getContext(),
                AnimationUtils.preparePlaceholder(button.findViewById(R.id.button_text)), R.color.placeholder_color);
    }

    @Override
    protected void onContentReady() {
        // Both button placeholders stay visible while the placeholder is shown.
        cancelPlaceholder.setVisibility(VISIBLE);
        callPlaceholder.setVisibility(VISIBLE);
    }
}
