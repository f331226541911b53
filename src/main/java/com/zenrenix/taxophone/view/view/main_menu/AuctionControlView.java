package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;

import payment.PaymentManager;

/**
 * The auction control under the order button: the price the client offers in an auction, which
 * the client taps to change.
 */
public class AuctionControlView extends LinearLayout {

    private final TextView priceText;

    public AuctionControlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.main_menu_padding);
        setPadding(padding, padding, padding, padding);
        TextView label = new TextView(context);
        label.setText(R.string.auction_control_label);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        priceText = new TextView(context);
        addView(priceText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
    }

    /** Shows the offered price, or a prompt while the client has offered none. */
    public void updateAllViews() {
        PaymentManager payment = PaymentManager.getInstance();
        double cost = payment.getAuctionCost();
        if (payment.isAuction() && cost > 0) {
            priceText.setText(payment.formatPriceLabel(cost));
        } else {
            priceText.setText(R.string.auction_control_set_price);
        }
    }

    /** The part of the control that reacts to taps. */
    public View getClickableView() {
        return this;
    }
}
