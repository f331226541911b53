package com.zenrenix.taxophone.view.activities;

import com.zenrenix.taxophone.R;

/**
 * Shows the taxi company's information page.
 */
public class TaxiCompanyActivity extends WebPageActivity {

    @Override
    protected int getPageTitle() {
        return R.string.web_page_taxi_company_title;
    }
}
