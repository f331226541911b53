/*
 * Inflates the about screen's content into itself and serves as the AboutView that AboutActivity
 * drives. setMenuListener wires each menu row to report its own view id. showContent fills in the
 * app's label and version name before making the content visible, and hideContent hides it again.
 */
package com.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import analytics.Analytics;

/**
 * The about screen's content: the app's name and version, and the menu (the privacy policy, the
 * taxi company's page); a menu tap reports the item's view id.
 */
public class AboutLayout extends FrameLayout implements AboutView {
    /**
     * Ids of the clickable rows; each row gets the same listener, which tells them apart by
     * v.getId(), so a new row needs only its id added here.
     */
    private static final int[] MENU_ITEMS = {R.id.about_menu_privacy_policy, R.id.about_menu_company};

    private final View content;

    public AboutLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_about, this, true);
        content = findViewById(R.id.about_content);
    }

    @Override
    public void setMenuListener(MenuListener menuListener) {
        for (int id : MENU_ITEMS) {
            findViewById(id).setOnClickListener(v -> menuListener.onMenuItemSelected(v.getId()));
        }
    }

    @Override
    public void showContent() {
        Context context = getContext();
        ((TextView) findViewById(R.id.about_app_name)).setText(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        String version;
        // When the package can't be looked up, the version is shown as an empty string rather than
        // the screen failing.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.about_version)).setText(context.getString(R.string.about_version, version));
        // The content becomes visible only after both texts are set.
        content.setVisibility(VISIBLE);
    }

    @Override
    public void hideContent() {
        content.setVisibility(GONE);
    }

    @Override
    public Analytics getRouter() {
        return Analytics.getInstance();
    }
}
