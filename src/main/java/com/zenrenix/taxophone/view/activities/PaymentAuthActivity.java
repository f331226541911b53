package com.zenrenix.taxophone.view.activities;

import com.zenrenix.taxophone.R;

/**
 * Opens the bank's card authentication page.
 */
public class PaymentAuthActivity extends WebPageActivity {

    @Override
    protected int getPageTitle() {
        return R.string.web_page_payment_auth_title;
    }
}
