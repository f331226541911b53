package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;

import com.zenrenix.taxophone.R;

/**
 * Opens the bank's card authentication page.
 */
public class PaymentAuthActivity extends WebPageActivity {

    /**
     * Opens the page for an order's card payment; the result comes back under request code 525.
     */
    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), 525);
    }

    /**
     * Opens the page for a tips payment; the result comes back under request code 351.
     */
    public static void startForTips(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), 351);
    }

    @Override
    protected int getPageTitle() {
        return R.string.web_page_payment_auth_title;
    }
}
