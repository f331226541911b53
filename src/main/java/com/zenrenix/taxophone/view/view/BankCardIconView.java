/*
 * Builds a small compound icon by inflating a layout into itself that holds two image views, one
 * for the card artwork and one for a star badge. Callers set the card image through setIcon, which
 * also loads the star drawable each time, and may shrink the card icon's bottom margin.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.ui.base.OverscrollDisabledLayout;

public class BankCardIconView extends OverscrollDisabledLayout
{
    private ImageView cardIconView;
    private ImageView starIconView;


    public BankCardIconView(Context context)
    {
        super(context);
        initViews();
    }

    private void initViews()
    {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_bank_card_icon, this, true);

        cardIconView = findViewById(R.id.card_icon);
        starIconView = findViewById(R.id.star_icon);
    }

    @Override
    protected void onContentReady()
    {
    }

    public void resetBottomMargin()
    {
        // If the card icon has no layout params yet, the method returns without any change.
        // Otherwise the bottom margin becomes 1 pixel and a new layout pass is requested.
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)cardIconView.getLayoutParams();
        if (layoutParams == null) return;

        layoutParams.bottomMargin = 1;

        cardIconView.setLayoutParams(layoutParams);
        cardIconView.requestLayout();
    }

    public void setIcon(@DrawableRes int iconResId)
    {
        cardIconView.setImageResource(iconResId);
        Drawable starDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_card_star);
        starIconView.setImageDrawable(starDrawable);
    }
}
