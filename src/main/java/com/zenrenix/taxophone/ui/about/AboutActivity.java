/*
 * Sets up the about screen: onCreate fills the top bar with the about title and a back button,
 * then puts an AboutLayout into the content container. It registers this activity as the layout's
 * menu listener before showing the content, so every menu tap comes back to onMenuItemSelected,
 * which picks the next screen by view id.
 */
package com.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import base.BaseActivity2;

/**
 * About the app: its name and version; the menu opens the privacy policy (to read) and the taxi
 * company's page.
 */
public class AboutActivity extends BaseActivity2 implements AboutView.MenuListener {

    private AboutView view;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        TopBarView topBar = findViewById(R.id.standard_top_bar);
        topBar.setTitle(getString(R.string.about_title));
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonVisibility(true, false);
        // The back arrow goes through onBackPressed, the same path as the system back key.
        topBar.setClickListener(v -> onBackPressed());
        topBar.onContentReady();

        AboutLayout layout = new AboutLayout(this);
        showContentView(R.id.content_container, layout);
        view = layout;
        view.setMenuListener(this);
        view.showContent();
    }

    /**
     * Receives the clicked row's view id from AboutLayout; an id matching neither menu item does
     * nothing.
     */
    @Override
    public void onMenuItemSelected(int id) {
        if (id == R.id.about_menu_privacy_policy) {
            PrivacyPolicyActivity.start(this, 0);
        } else if (id == R.id.about_menu_company) {
            startActivity(new Intent(this, TaxiCompanyActivity.class));
        }
    }
}
