/*
 * Fills the four lines and the action of a SharingView from the client's referral code and the
 * promo code manager, and shares the code with ACTION_SEND. attachView reads everything once.
 * share reads the code again at tap time, and both the action button and the share view call it.
 */
package com.zenrenix.taxophone.ui.sharing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import app.sharing.SharingView;
import client.ClientManager;
import logging.ErrorLogger;
import payment.PaymentManager;
import promo.PromoCodeManager;

/**
 * The sharing screen's content: the client's own invitation code, what it brings (the referral
 * bonus), the friend's code the client used, if any; sharing sends the code through the app the
 * client picks.
 */
public class SharingPresenter implements SharingScreen {

    private final Context context;
    private final PromoCodeManager promoCodeManager;
    private final PaymentManager paymentManager;
    private SharingView view;

    public SharingPresenter(Context context, PromoCodeManager promoCodeManager, PaymentManager paymentManager) {
        this.context = context;
        this.promoCodeManager = promoCodeManager;
        this.paymentManager = paymentManager;
    }

    /**
     * Null when no client info is loaded.
     */
    private String code() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null ? client.getRefCodeForSharing() : null;
    }

    @Override
    public void attachView(SharingView view) {
        this.view = view;
        String code = code();
        boolean canShare = !TextUtils.isEmpty(code);
        int bonus = promoCodeManager.getReferralBonus();
        view.setFirstLineValue(context.getString(R.string.sharing_title));
        // A bonus above zero is shown inside the bonus text, formatted by the payment manager;
        // zero or less gives the plain text.
        view.setSecondLineValue(bonus > 0
                ? context.getString(R.string.sharing_bonus_text, paymentManager.formatAmount(bonus))
                : context.getString(R.string.sharing_text));
        view.setThirdLineValue(canShare ? code : context.getString(R.string.sharing_no_code));
        String friendCode = promoCodeManager.getReferralCode();
        // No friend code gives null, which hides the fourth line; otherwise the code is shown with
        // the used or not-yet-used wording.
        view.setFourLineValue(TextUtils.isEmpty(friendCode) ? null
                : context.getString(promoCodeManager.isReferralCodeUsed()
                        ? R.string.sharing_friend_code_used : R.string.sharing_friend_code, friendCode));
        view.setActionLine(context.getString(R.string.sharing_action), this::share);
        // Called after setActionLine, so without a code the button is disabled and loses its click
        // listener.
        view.setActionEnabled(canShare, this::share);
        view.setShareClickHandler(this::share);
    }

    @Override
    public void detachView() {
        view = null;
    }

    /** Opens the system's share sheet with the invitation text. */
    private void share() {
        String code = code();
        // Tapping does nothing without a code; this also covers the share view, whose handler is
        // always set.
        if (TextUtils.isEmpty(code)) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharing_message, code));
        Intent chooser = Intent.createChooser(send, context.getString(R.string.sharing_action));
        // NEW_TASK lets the chooser start from a context that is not an Activity; with no app to
        // handle it, the error is only logged.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.getInstance().log(e);
        }
    }
}
