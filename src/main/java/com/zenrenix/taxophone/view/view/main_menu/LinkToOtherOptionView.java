package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zenrenix.taxophone.R;

/**
 * A row that leads to another screen or option: an icon, a title, an optional subtitle under it
 * and an arrow; the whole row is the clickable area.
 */
public class LinkToOtherOptionView extends FrameLayout {

    private final View clickable;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;

    public LinkToOtherOptionView(Context context) {
        this(context, null);
    }

    public LinkToOtherOptionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_link_to_other_option_view, this, true);
        clickable = findViewById(R.id.link_option_clickable);
        iconView = findViewById(R.id.link_option_icon);
        titleView = findViewById(R.id.link_option_title);
        subtitleView = findViewById(R.id.link_option_subtitle);
    }

    public void setTitle(@Nullable String title) {
        titleView.setText(title);
    }

    public void setTitle(@StringRes int title) {
        titleView.setText(title);
    }

    /** The subtitle line is shown only while it has text. */
    public void setSubtitle(@Nullable String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    /** No icon hides the icon place. */
    public void setIcon(@Nullable Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon == null ? GONE : VISIBLE);
    }

    /** The view that takes the row's clicks. */
    public View getClickable() {
        return clickable;
    }
}
