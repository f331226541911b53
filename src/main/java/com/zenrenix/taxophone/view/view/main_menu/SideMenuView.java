/*
 * Wires each entry of the side menu, once inflation ends, to start its screen. Two entries cast
 * the context to MainActivity, so the menu must sit inside a MainActivity.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.about.AboutActivity;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.renvino.BundlesHistoryActivity;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;

/** The main screen's side menu (its drawer): each entry opens the screen it names. */
public class SideMenuView extends LinearLayout {

    public SideMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Children exist only after inflation, so the lookups have to come here. Each id must be
        // in the inflated layout, or findViewById returns null and the setOnClickListener call
        // throws.
        super.onFinishInflate();
        // The orders history gets a callback from the hosting MainActivity; the family entry,
        // further down, hands control to the same activity instead of starting a screen.
        findViewById(R.id.side_menu_orders_history).setOnClickListener(v -> OrdersHistoryActivity.start(getContext(), false, ((MainActivity) getContext()).getOrdersHistoryCallback()));
        findViewById(R.id.side_menu_favorites).setOnClickListener(v -> FavoriteActivity.start(getContext()));
        findViewById(R.id.side_menu_payment_methods).setOnClickListener(v -> getContext().startActivity(new Intent(getContext(), PaymentOptionsActivity.class)));
        findViewById(R.id.side_menu_family).setOnClickListener(v -> ((MainActivity) getContext()).onFamilyRequested());
        findViewById(R.id.side_menu_bundles_history).setOnClickListener(v -> getContext().startActivity(new Intent(getContext(), BundlesHistoryActivity.class)));
        // The numbers passed here and to NewsActivity are given as they stand; their meaning lies
        // in those screens.
        findViewById(R.id.side_menu_balance).setOnClickListener(v -> BalanceDetailActivity.start(getContext(), 0, -1));
        findViewById(R.id.side_menu_profile).setOnClickListener(v -> UserInfoActivity.start(getContext()));
        findViewById(R.id.side_menu_news).setOnClickListener(v -> NewsActivity.start(getContext(), true, -1, -1, false));
        findViewById(R.id.side_menu_settings).setOnClickListener(v -> SettingsActivity.start(getContext()));
        findViewById(R.id.side_menu_about).setOnClickListener(v -> AboutActivity.start(getContext()));
    }
}
