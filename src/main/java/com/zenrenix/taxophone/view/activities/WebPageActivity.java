/*
 * Shows one page in a WebFragment under the shared top bar, and hides a progress view once the
 * fragment reports that the page loaded or failed, adding a toast on failure. On a fresh start it
 * creates and adds the fragment; after recreation it finds the restored fragment and registers
 * itself as its listener again.
 */
package com.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.fragments.WebFragment;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * A screen that shows one page in a {@link WebFragment} under the shared top bar. The subclass
 * decides, by its type, what the fragment loads (see {@link WebFragment#setListener}).
 */
public abstract class WebPageActivity extends BaseActivity implements WebFragment.PageListener {

    private View progress;

    /** The title shown in the top bar. */
    @StringRes
    protected abstract int getPageTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        progress = findViewById(R.id.web_page_progress);
        TopBarView topBar = findViewById(R.id.standard_top_bar);
        topBar.setTitle(getString(getPageTitle()));
        // The top bar's back arrow closes this screen directly.
        topBar.setClickListener(v -> finish());
        topBar.setBackButtonVisibility(true, false);
        topBar.setShouldShowTitle(true);
        topBar.onContentReady();

        WebFragment fragment;
        if (savedInstanceState == null) {
            fragment = new WebFragment();
            // The listener is set before the commit so the fragment can report from its first
            // load.
            fragment.setListener(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, fragment)
                    .commitNow();
        } else {
            // The restored fragment is handed this new activity instance as its listener.
            fragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.content_container);
            // Null when the container holds no restored fragment.
            if (fragment != null) {
                fragment.setListener(this);
            }
        }
    }

    @Override
    public void onPageLoaded() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onLoadError() {
        progress.setVisibility(View.GONE);
        Toast.makeText(this, R.string.web_page_load_error, Toast.LENGTH_LONG).show();
    }
}
