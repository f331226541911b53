/*
 * Builds the language screen in code: the injector stores a presenter and then a layout in the
 * public fields. The layout goes into content_container, the presenter is attached with the top
 * bar and this activity as the back action, and then started. The presenter must be set first,
 * because the layout takes the current language from it.
 */
package com.zenrenix.taxophone.ui.select_lang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;

import actions.Action;
import selectlang.SelectLangActivityInjector;
import selectlang.SelectLangView;

/**
 * The language choice screen, opened from the settings.
 */
public class SelectLangActivity extends AppCompatActivity implements Action {
    public SelectLangPresenter presenter;
    public SelectLangView listener;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectLangActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        SelectLangActivityInjector.setPresenter(this, new SelectLangPresenter(this));
        // The current language is fixed when the layout is built, so the bold row does not follow
        // later changes.
        SelectLangActivityInjector.setListener(this, new SelectLangLayout(this, presenter.getCurrentLanguage()));
        ViewGroup container = findViewById(R.id.content_container);
        container.addView((View) listener, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        presenter.attachView(listener, findViewById(R.id.standard_top_bar), this);
        presenter.start();
    }

    @Override
    public void call() {
        onBackPressed();
    }
}
