package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * A row of the payment list that leads elsewhere (bonus, promo code): icon, title, subtitle, a
 * value on the right (or a spinner while it loads) and an arrow.
 */
public class LinkItemView extends ConstraintLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView valueView;
    private final ProgressBar progressView;
    private final ImageView linkIconView;

    public LinkItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_item_link, this, true);
        iconView = findViewById(R.id.link_item_icon);
        titleView = findViewById(R.id.link_item_title);
        subtitleView = findViewById(R.id.link_item_subtitle);
        valueView = findViewById(R.id.link_item_value);
        progressView = findViewById(R.id.link_item_progress);
        linkIconView = findViewById(R.id.link_item_link_icon);
    }

    public void setTitle(@StringRes int titleId) {
        titleView.setText(titleId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(@StringRes int subtitleId) {
        subtitleView.setText(subtitleId);
        subtitleView.setVisibility(VISIBLE);
    }

    public void setSubtitleTypeFaceBold(boolean bold) {
        subtitleView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /** Pads the icon on every side by the dimension. */
    public void setIconPadding(@DimenRes int paddingId) {
        int padding = getResources().getDimensionPixelSize(paddingId);
        iconView.setPadding(padding, padding, padding, padding);
    }

    public void setLinkIcon(Drawable icon) {
        linkIconView.setImageDrawable(icon);
    }

    /** A tap on the row; null makes the row inert. */
    public void setClickListener(BaseActivity.ClickListener listener) {
        setOnClickListener(listener == null ? null : v -> listener.onClick());
        setClickable(listener != null);
    }

    /** The value on the right; null or empty hides it. Setting a value ends the spinner. */
    public void setValue(String value) {
        valueView.setText(value);
        valueView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        if (!TextUtils.isEmpty(value)) {
            progressView.setVisibility(GONE);
        }
    }

    /** A spinner in place of the value while it loads. */
    public void setProgress(boolean inProgress) {
        progressView.setVisibility(inProgress ? VISIBLE : GONE);
        if (inProgress) {
            valueView.setVisibility(GONE);
        } else if (!TextUtils.isEmpty(valueView.getText())) {
            valueView.setVisibility(VISIBLE);
        }
    }
}
