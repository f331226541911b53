package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.about.AboutActivity;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;

/** The main screen's side menu (its drawer): each entry opens the screen it names. */
public class SideMenuView extends LinearLayout {

    public SideMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.side_menu_settings).setOnClickListener(v -> SettingsActivity.start(getContext()));
        findViewById(R.id.side_menu_about).setOnClickListener(v -> AboutActivity.start(getContext()));
    }
}
