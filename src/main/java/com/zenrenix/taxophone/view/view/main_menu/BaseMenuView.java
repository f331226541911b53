package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.ui.base.OverscrollDisabledLayout;
import client.ClientManager;
import payment.PaymentManager;

/**
 * Base of the menu's tab bars. updateAllViews rebuilds what the bar shows from the managers'
 * state; a bar either overrides it or fills in updateContent. Nothing is rebuilt before the bar is
 * attached to a window. Both bars show the chosen way to pay with the same icons (card brands drawn
 * once and kept) and read the same facts about the client and the payment.
 */
public abstract class BaseMenuView extends OverscrollDisabledLayout {

    /** The Visa-with-bonus icon, drawn once. */
    protected Bitmap visaBonusBitmap;
    protected Drawable visaBonusDrawable;
    /** The icon of the other card kinds (MasterCard with bonus, SberPay, SBP), drawn once. */
    protected Bitmap masterCardBitmap;
    protected Drawable masterCardDrawable;

    public BaseMenuView(@NonNull Context context) {
        super(context);
    }

    public void updateAllViews() {
        if (isReadyToUpdate()) {
            updateContent();
        }
    }

    /**
     * Rebuilds the bar's content. By default the bar is only laid out again.
     */
    protected void updateContent() {
        requestLayout();
    }

    protected boolean isReadyToUpdate() {
        return getContext() != null && isAttachedToWindow();
    }

    /**
     * Draws the payment icon into a bitmap the height of the payment tab's icon; a wide logo keeps
     * its proportions and gets as wide as they make it.
     */
    protected Bitmap createBitmap(@DrawableRes int drawableRes, boolean wide) {
        Drawable drawable = BitmapUtils.getDrawable(getContext(), drawableRes);
        int height = getResources().getDimensionPixelSize(R.dimen.payment_item_icon_size);
        int width = height;
        if (wide && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            width = Math.max(height, height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());
        }
        return BitmapUtils.drawableToBitmap(drawable, width, height);
    }

    protected static PaymentOptions paymentOptions() {
        return PaymentManager.getInstance().getOptions();
    }

    /** The order is paid partly with bonuses. */
    protected static boolean isBonusApplicable() {
        PaymentOptions options = paymentOptions();
        return options != null && options.useBonus();
    }

    /** The client pays as a company. */
    protected static boolean isBusinessBonus() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isEntityClientType();
    }

    /** The client pays as a private person. */
    protected static boolean isIndividualBonus() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isIndividualClientType();
    }

    protected static boolean isSberPayMode() {
        PaymentOptions options = paymentOptions();
        return options != null && options.useSberPay();
    }

    protected static boolean isSbpMode() {
        PaymentOptions options = paymentOptions();
        return options != null && options.useSbpPay();
    }

    /** The chosen card is an SBP account: its subtitle is the SBP title with the number. */
    protected static boolean isSbpSubtitle() {
        PaymentOptions options = paymentOptions();
        CardForStorage card = options != null ? options.getUsedBankCard() : null;
        return card != null && card.isSbp();
    }

    /**
     * Called once the bar is attached and laid out: brings it up to date.
     */
    @Override
    public void onContentReady() {
        updateAllViews();
    }
}
