package com.zenrenix.taxophone.ui.favorite.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

import app.ui.base.OverscrollDisabledLayout;

/**
 * The address of the favourite being edited, shown like an input field: a small label over the
 * address and its city. Without an address the label text stands in its place, in the inactive
 * colour. The whole field is one click target (it opens the address search).
 */
public class FavoriteAddressTextView extends OverscrollDisabledLayout {

    private View clickableView;
    private TextView hintView;
    private TextView titleView;
    private TextView subtitleView;

    @Nullable
    private CharSequence hint;
    @Nullable
    private String title;
    @Nullable
    private String subtitle;

    public FavoriteAddressTextView(Context context) {
        super(context);
        initViews();
    }

    public FavoriteAddressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_favorite_address_text_view, this, true);
        clickableView = findViewById(R.id.favorite_address_text_clickable);
        hintView = findViewById(R.id.favorite_address_text_hint);
        titleView = findViewById(R.id.favorite_address_text_title);
        subtitleView = findViewById(R.id.favorite_address_text_subtitle);
    }

    /** Puts the stored hint, title and subtitle into the views. */
    @Override
    public void onContentReady() {
        if (TextUtils.isEmpty(title)) {
            hintView.setVisibility(GONE);
            titleView.setText(hint);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.favorite_inactive_text_color));
            subtitleView.setVisibility(GONE);
        } else {
            hintView.setText(hint);
            hintView.setVisibility(TextUtils.isEmpty(hint) ? GONE : VISIBLE);
            titleView.setText(title);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        }
    }

    public View getClickableView() {
        return clickableView;
    }

    public void setHint(@Nullable CharSequence hint) {
        this.hint = hint;
        onContentReady();
    }

    /** Takes effect on the next onContentReady. */
    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    /** Takes effect on the next onContentReady. */
    public void setSubtitle(@Nullable String subtitle) {
        this.subtitle = subtitle;
    }
}
