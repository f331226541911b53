/*
 * Web page screen whose only own part is the title of the agreement page.
 */
package com.zenrenix.taxophone.view.activities;

import com.zenrenix.taxophone.R;

/**
 * Shows the payment agreement page.
 */
public class AgreementActivity extends WebPageActivity {

    @Override
    protected int getPageTitle() {
        return R.string.web_page_agreement_title;
    }
}
