/*
 * Shows the selected crew type's HTML tariff text in a WebView added full-size to the shared
 * layout's content container. It sits under a top bar whose back arrow finishes the activity.
 */
package com.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import crewtypes.CrewTypeManager;

/**
 * Shows the tariff description (HTML) of the selected crew type under the shared top bar.
 */
public class TariffsActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TariffsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);

        TopBarView topBar = findViewById(R.id.standard_top_bar);
        topBar.setTitle(getString(R.string.tariffs_title));
        topBar.setClickListener(v -> finish());
        topBar.setBackButtonVisibility(true, false);
        topBar.setShouldShowTitle(true);
        topBar.onContentReady();

        WebView webView = new WebView(this);
        ViewGroup container = findViewById(R.id.content_container);
        container.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With no selected crew type or an empty description, the tariffs_empty string is shown
        // instead.
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        String html = crewType != null ? crewType.getHtmlTariffInfo() : null;
        // With a null base URL the string is loaded as its own page at about:blank, as text/html
        // in UTF-8.
        webView.loadDataWithBaseURL(null,
                TextUtils.isEmpty(html) ? getString(R.string.tariffs_empty) : html,
                "text/html", "UTF-8", null);
    }
}
