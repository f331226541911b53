package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;

import payment.PaymentManager;

/**
 * The payment page of the main menu: the list of payment options (cash, cards, balances) in a
 * scrolling page. What the user does there goes to the {@link MenuSelectRouteListener}.
 */
public class MainMenuView extends MenuPage {

    /** Told what the user does on the payment page. */
    public interface MenuSelectRouteListener extends PaymentOptionsListView.PaymentOptionsListener {
    }

    private final ScrollView scrollView;
    private final PaymentOptionsListView paymentOptionsView;
    private boolean active;

    public MainMenuView(@NonNull Context context) {
        this(context, null);
    }

    public MainMenuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_main_menu_payment_page, this, true);
        scrollView = findViewById(R.id.payment_page_scroll);
        paymentOptionsView = findViewById(R.id.payment_page_options);
        registerScrollableView(scrollView);
    }

    public void setListener(@Nullable MenuSelectRouteListener listener) {
        paymentOptionsView.setListener(listener);
    }

    /** The page is shown: the options are built and their balances loaded. */
    @Override
    public void onContentReady() {
        paymentOptionsView.setActive(true);
        paymentOptionsView.onContentReady();
    }

    /** The page is no longer shown: the options stop updating. */
    public void onContentStopped() {
        paymentOptionsView.setActive(false);
    }

    /** Whether payment by card is on and this page is the one shown. */
    public boolean isPaymentPageEnabled() {
        return active && PaymentManager.getInstance().isCardPaymentEnabled();
    }

    /** The options changed (rows added or removed): the page is laid out again from the top. */
    public void updateMenu() {
        scrollView.requestLayout();
        if (!paymentOptionsView.isShown()) {
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
        paymentOptionsView.setActive(active);
    }

    @Override
    public void rebuild() {
        paymentOptionsView.onContentReady();
    }
}
