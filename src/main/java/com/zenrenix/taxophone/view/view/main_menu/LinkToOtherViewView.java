package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

import app.ui.base.OverscrollDisabledLayout;

/**
 * A row that leads to another screen or editor: a title, an optional subtitle (the current value)
 * and an arrow. Clicks are taken by {@link #getClickable()}.
 */
public class LinkToOtherViewView extends OverscrollDisabledLayout {

    /** Where the row is shown; decides its text sizes. */
    public enum DisplayMode {
        /** A settings row. */
        SETTINGS,
        /** A row of the order's requirements list (comment, other phone). */
        REQUIREMENT
    }

    private final TextView titleView;
    private final TextView subtitleView;
    private final ImageView arrowView;
    private final View clickable;
    private DisplayMode displayMode = DisplayMode.SETTINGS;

    public LinkToOtherViewView(@NonNull Context context) {
        this(context, null);
    }

    public LinkToOtherViewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_link_to_other_view, this, true);
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        clickable = findViewById(R.id.clickable);
        // A list binds the subtitle's text straight into it: it shows whenever it has some.
        subtitleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                subtitleView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
            }
        });
    }

    /** The part of the row that takes clicks. */
    public View getClickable() {
        return clickable;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode != null ? displayMode : DisplayMode.SETTINGS;
        applyStyle();
    }

    /** Applies the text sizes of the display mode. */
    public void applyStyle() {
        boolean requirement = displayMode == DisplayMode.REQUIREMENT;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, requirement ? 15 : 16);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, requirement ? 12 : 13);
    }

    /**
     * The row's label. It stays shown (as the title's hint) when a list binds an empty name into
     * the title, as the requirements list does for its comment and phone rows.
     */
    public void setTextResource(@StringRes int text) {
        titleView.setText(text);
        titleView.setHint(text);
        titleView.setHintTextColor(titleView.getTextColors());
    }

    public void setTextColor(@ColorRes int color) {
        titleView.setTextColor(ContextCompat.getColor(getContext(), color));
        titleView.setHintTextColor(titleView.getTextColors());
    }

    public void setArrowColor(@ColorRes int color) {
        arrowView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), color)));
    }

    public void setSubtitle(@Nullable String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    /** Shows the subtitle only when there is one. */
    @Override
    public void onContentReady() {
        subtitleView.setVisibility(TextUtils.isEmpty(subtitleView.getText()) ? GONE : VISIBLE);
    }
}
