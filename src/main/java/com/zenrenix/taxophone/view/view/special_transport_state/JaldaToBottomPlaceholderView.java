/*
 * Loading placeholder for the special-transport bottom button bar, with three placeholder slots:
 * order cancel, driver call and back to history. It runs a placeholder animation on the icon and
 * text of the slots that match its display type. Animations start once in the constructor, while
 * displayType is still null, and again on each setDisplayType call; onContentReady decides slot
 * visibility separately. Whether the driver call slot is used depends on BundleCallHelper
 * reporting a VTM or driver phone, the same test the real bar uses.
 */
package com.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.base.OverscrollDisabledLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;

/**
 * Placeholder counterpart of JaldaToBottomView, using the same DisplayType values and the
 * same phone check.
 */
public class JaldaToBottomPlaceholderView extends OverscrollDisabledLayout {
    private ConstraintLayout orderCancelPlaceholder;
    private ConstraintLayout driverCallPlaceholder;
    private ConstraintLayout backHistoryPlaceholder;

    private JaldaToBottomView.DisplayType displayType;

    public JaldaToBottomPlaceholderView(Context context) {
        super(context);
        initView();
    }

    /**
     * Returns null when the slot is null. That null then goes straight to
     * AnimationUtils.preparePlaceholder, as does a null from a failed child lookup.
     */
    private ImageView findImageView(ViewGroup placeholder) {
        if (placeholder != null) {
            return placeholder.findViewById(R.id.order_button_image);
        } else {
            return null;
        }
    }
    private TextView findTextView(ViewGroup placeholder) {
        if (placeholder != null) {
            return placeholder.findViewById(R.id.button_text);
        } else {
            return null;
        }
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_sp_transport_bottom_view_placeholder, this, true);

        findViews();
        // Runs from the constructor, before setDisplayType can be called (the placeholder shows
        // while the bundle loads); setDisplayType runs it again for the type given.
        startPlaceholderAnimations();
    }

    private void findViews() {
        orderCancelPlaceholder = findViewById(R.id.order_cancel_button_placeholder);
        driverCallPlaceholder = findViewById(R.id.driver_call_button_placeholder);
        backHistoryPlaceholder = findViewById(R.id.back_history_button_placeholder);
    }

    /**
     * Any type other than HISTORY, including null and ATTRS, takes the order branch. That branch
     * always animates the cancel slot and animates the call slot only when a phone is available.
     * For example, displayType is null during the constructor call, so the order slots animate
     * even if HISTORY is set afterwards.
     */
    private void startPlaceholderAnimations() {
        if (displayType == JaldaToBottomView.DisplayType.HISTORY) {
            AnimationUtils.animatePlaceholder(getContext(), AnimationUtils.preparePlaceholder(findImageView(backHistoryPlaceholder)), R.color.placeholder_color);
            AnimationUtils.animatePlaceholder(getContext(), AnimationUtils.preparePlaceholder(findTextView(backHistoryPlaceholder)), R.color.placeholder_color);
        } else {
            if (BundlesStatusActivity.BundleCallHelper.hasVtmPhone() || BundlesStatusActivity.BundleCallHelper.hasDriverPhone()) {
                AnimationUtils.animatePlaceholder(getContext(), AnimationUtils.preparePlaceholder(findImageView(driverCallPlaceholder)), R.color.placeholder_color);
                AnimationUtils.animatePlaceholder(getContext(), AnimationUtils.preparePlaceholder(findTextView(driverCallPlaceholder)), R.color.placeholder_color);
            }

            AnimationUtils.animatePlaceholder(getContext(), AnimationUtils.preparePlaceholder(findImageView(orderCancelPlaceholder)), R.color.placeholder_color);
            AnimationUtils.animatePlaceholder(getContext(), AnimationUtils.preparePlaceholder(findTextView(orderCancelPlaceholder)), R.color.placeholder_color);
        }
    }

    private void showHistoryPlaceholder() {
        backHistoryPlaceholder.setVisibility(VISIBLE);
        driverCallPlaceholder.setVisibility(GONE);
        orderCancelPlaceholder.setVisibility(GONE);
    }

    /**
     * The call slot is shown only when a VTM or driver phone exists. Otherwise GONE takes it out
     * of the layout, so it leaves no empty gap beside the cancel slot.
     */
    private void showOrderPlaceholder() {
        orderCancelPlaceholder.setVisibility(VISIBLE);

        if (BundlesStatusActivity.BundleCallHelper.hasVtmPhone() || BundlesStatusActivity.BundleCallHelper.hasDriverPhone()) {
            driverCallPlaceholder.setVisibility(VISIBLE);
        } else {
            driverCallPlaceholder.setVisibility(GONE);
        }

        backHistoryPlaceholder.setVisibility(GONE);
    }

    /**
     * Only ORDER and HISTORY change visibility. With ATTRS or no type set, every slot keeps the
     * visibility it was inflated with.
     */
    @Override
    protected void onContentReady() {
        if (displayType == JaldaToBottomView.DisplayType.ORDER) {
            showOrderPlaceholder();
        } else if (displayType == JaldaToBottomView.DisplayType.HISTORY) {
            showHistoryPlaceholder();
        }
    }

    public void setDisplayType(JaldaToBottomView.DisplayType displayType) {
        this.displayType = displayType;
        startPlaceholderAnimations();
    }
}
