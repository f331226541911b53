package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import payment.PaymentManager;

/**
 * A row for a cashless account (the company's or the client's own): icon, title, the account's
 * name, a comment, the balance (or a spinner while it loads), an "add funds" button, a check mark
 * and, for the family owner, a button that edits the family.
 */
public class BalanceItemView extends ConstraintLayout {
    private final View container;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView commentView;
    private final TextView amountView;
    private final ProgressBar progressView;
    private final ImageView checkView;
    private final View addFundsView;
    private final View familyEditView;

    public BalanceItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_item_balance, this, true);
        container = findViewById(R.id.balance_item_view);
        iconView = findViewById(R.id.balance_item_icon);
        titleView = findViewById(R.id.balance_item_title);
        subtitleView = findViewById(R.id.balance_item_subtitle);
        commentView = findViewById(R.id.balance_item_comment);
        amountView = findViewById(R.id.balance_item_amount);
        progressView = findViewById(R.id.balance_item_progress);
        checkView = findViewById(R.id.balance_item_check);
        addFundsView = findViewById(R.id.balance_item_add_funds);
        familyEditView = findViewById(R.id.balance_item_family_edit);
    }

    public void setTitle(@StringRes int titleId) {
        titleView.setText(titleId);
    }

    /** The account's name under the title; null or empty hides the line. */
    public void setSubTitle(String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    /** A note under the name (e.g. the credit limit); null or empty hides it. */
    public void setComment(String comment) {
        commentView.setText(comment);
        commentView.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
    }

    /** The balance text; null hides it. Setting a balance ends the spinner. */
    public void setAmount(String amount) {
        amountView.setText(amount);
        amountView.setVisibility(amount == null ? GONE : VISIBLE);
        if (amount != null) {
            progressView.setVisibility(GONE);
        }
    }

    /** A spinner in place of the balance while it loads. */
    public void setProgress(boolean inProgress) {
        progressView.setVisibility(inProgress ? VISIBLE : GONE);
        if (inProgress) {
            amountView.setVisibility(GONE);
        } else if (amountView.getText() != null && amountView.getText().length() > 0) {
            amountView.setVisibility(VISIBLE);
        }
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setCheckIcon(Drawable icon) {
        checkView.setImageDrawable(icon);
    }

    /** The title in the active colour when the account is the chosen way to pay. */
    public void setActiveTitle(boolean active) {
        titleView.setTextColor(ContextCompat.getColor(getContext(),
                active ? R.color.payment_item_title_active : R.color.payment_item_title_inactive));
    }

    public void setClickListener(View.OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    public void setAddFundsClickListener(View.OnClickListener listener) {
        addFundsView.setOnClickListener(listener);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        container.setClickable(clickable);
    }

    /**
     * Shows the family edit button (for the family owner) and what its tap does; hidden, the tap
     * does nothing.
     */
    public void setFamilyEditable(boolean visible, BaseActivity.ClickListener listener) {
        familyEditView.setVisibility(visible ? VISIBLE : GONE);
        familyEditView.setOnClickListener(visible && listener != null ? v -> listener.onClick() : null);
    }

    /**
     * Whether the account can be topped up by a payment here: with a stored card or Google Pay to
     * pay from. Without either, "add funds" first needs a card.
     */
    public boolean isPaymentAvailable() {
        PaymentManager manager = PaymentManager.getInstance();
        return manager.getStoredCardCount() > 0 || manager.isGooglePayEnabled();
    }
}
