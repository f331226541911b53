/*
 * A single row in a payment options list, inflated from a layout that holds an icon, title,
 * comment, amount, check mark, progress spinner and remove-card button. Callers configure it
 * through setters. setIconDrawable also resizes the icon and shifts the title depending on whether
 * the option is the Google Pay entry. Each time the row is attached to a window it rewrites its
 * own bottom margin, which requires its parent to use LinearLayout params.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

public class PaymentOptionsItemView extends ConstraintLayout
{
    private View container;
    private ImageView iconView;
    private TextView titleView;
    protected TextView commentView;
    private TextView amountView;
    private ImageView checkView;
    private ProgressBar cardProgress;
    private ImageView removeCardView;

    /**
     * This overload treats the int as a string resource id.
     */
    public void setTitle(int titleId)
    {
        titleView.setText(titleId);
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }

    public PaymentOptionsItemView(Context context)
    {
        super(context);
        initViews();
    }

    private void initViews()
    {
        LayoutInflater.from(getContext())
                .inflate(R.layout.list_item_payment_options, this, true);

        container = findViewById(R.id.item_payment_options_view);
        iconView = findViewById(R.id.item_payment_options_icon);
        titleView = findViewById(R.id.item_payment_options_title);
        commentView = findViewById(R.id.item_payment_options_comment);
        amountView = findViewById(R.id.item_payment_options_amount);
        checkView = findViewById(R.id.item_payment_options_check);
        cardProgress = findViewById(R.id.item_payment_options_cards_progress);
        removeCardView = findViewById(R.id.item_payment_card_remove);
    }

    /**
     * Google Pay icons are scaled to 115% of the standard item size. With a standard height of 40
     * px, for example, the height becomes (int)(40 * 1.15f) = 46. They also lose their padding and
     * use their own start margin, while other icons get nano_margin padding on every side. The
     * scale type is chosen separately by the center-crop flag: CENTER when set, CENTER_INSIDE
     * otherwise.
     */
    private void applyIconSize(boolean isGooglePay, boolean isGPayCenterCrop)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)iconView.getLayoutParams();

        float iconHeight = getResources()
                .getDimension(R.dimen.payment_item_height);
        params.height = (int)(iconHeight * (isGooglePay ? 1.15f : 1f));

        float iconWidth = getResources()
                .getDimension(R.dimen.payment_item_width);
        params.width = (int)(iconWidth * (isGooglePay ? 1.15f : 1f));

        if (isGooglePay)
        {
            iconView.setPadding(0, 0, 0, 0);
            params.leftMargin = (int)getResources().getDimension(R.dimen.gpay_options_start_margin);
        }
        else
        {
            int margin = (int)getResources().getDimension(R.dimen.nano_margin);
            iconView.setPadding(margin, margin, margin, margin);
            params.leftMargin = (int)getResources().getDimension(R.dimen.payment_options_start_margin);
        }
        iconView.setScaleType(isGPayCenterCrop ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE);

        iconView.setLayoutParams(params);
        iconView.requestLayout();
    }

    /**
     * The cast assumes the parent is a LinearLayout. With no layout params yet, nothing changes;
     * otherwise the bottom margin is set to micro_margin.
     */
    private void resetBottomMargin()
    {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)getLayoutParams();
        if (layoutParams == null) return;

        layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.micro_margin);

        setLayoutParams(layoutParams);
        requestLayout();
    }

    /**
     * A null or empty comment gives the title a small_margin bottom gap. Any other text drops the
     * gap to zero, so the title and comment sit together.
     */
    private void updateTitleMargin(String comment)
    {
        ViewGroup.MarginLayoutParams layoutParams;
        if (comment == null || comment.isEmpty())
        {
            layoutParams = (ViewGroup.MarginLayoutParams)titleView.getLayoutParams();
            layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.small_margin);
            titleView.setLayoutParams(layoutParams);
            return;
        }

        layoutParams = (ViewGroup.MarginLayoutParams)titleView.getLayoutParams();
        layoutParams.bottomMargin = 0;

        titleView.setLayoutParams(layoutParams);
    }

    /**
     * The title start margin follows the same Google Pay choice as the icon:
     * gpay_options_title_start_margin for that entry, normal_margin for the rest.
     */
    private void setTitleLayout(boolean isGooglePay)
    {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)titleView.getLayoutParams();

        layoutParams.leftMargin = (int)(isGooglePay
                ? getResources().getDimension(R.dimen.gpay_options_title_start_margin)
                : getResources().getDimension(R.dimen.normal_margin));

        titleView.setLayoutParams(layoutParams);
        titleView.requestLayout();
    }

    public void setRippleNoShadow()
    {
        container.setBackgroundResource(R.drawable.payment_ripple_no_shadow_background);
    }

    /**
     * Runs on every attach, so any bottom margin the parent assigned earlier is replaced here.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        resetBottomMargin();
    }

    public void setIconDrawable(Drawable drawable, boolean isGooglePay, boolean isGPayCenterCrop)
    {
        iconView.setImageDrawable(drawable);
        applyIconSize(isGooglePay, isGPayCenterCrop);
        setTitleLayout(isGooglePay);
    }


    /**
     * Active rows use the primary text color, inactive ones the secondary color.
     */
    public void setActiveAmount(boolean isActive)
    {
        @ColorRes int textColor;
        if (isActive) textColor = R.color.primary_text_color;
        else textColor = R.color.secondary_text_color;
        amountView.setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    public void setActiveTitle(boolean isActive)
    {
        @ColorRes int textColor;
        if (isActive) textColor = R.color.primary_text_color;
        else textColor = R.color.secondary_text_color;
        titleView.setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    public void setAmount(String amount)
    {
        amountView.setText(amount);
    }

    public void setCardProgress(boolean isProgress)
    {
        cardProgress.setVisibility(isProgress ? VISIBLE : GONE);
    }

    public void setCheckIcon(Drawable drawable)
    {
        checkView.setImageDrawable(drawable);
    }

    public void setClickListener(View.OnClickListener listener)
    {
        container.setOnClickListener(listener);
    }

    /**
     * Clickability is applied to the inner container, which carries the click listener, and
     * focusability follows it. The row's own clickable flag is left untouched because super is not
     * called.
     */
    @Override
    public void setClickable(boolean clickable)
    {
        container.setFocusable(clickable);
        container.setClickable(clickable);
    }

    /**
     * The comment view becomes visible even for a null or empty comment; only the title margin
     * reacts to emptiness.
     */
    public void setComment(String comment)
    {
        commentView.setText(comment);
        commentView.setVisibility(View.VISIBLE);
        updateTitleMargin(comment);
    }

    public void setIcon(@DrawableRes int iconResId)
    {
        iconView.setImageResource(iconResId);
    }

    public void setRemoveCardClickListener(View.OnClickListener listener)
    {
        removeCardView.setOnClickListener(listener);
    }

    public void setRemoveCardImageVisibility(boolean isVisible)
    {
        removeCardView.setVisibility(isVisible ? VISIBLE : GONE);
    }
}
