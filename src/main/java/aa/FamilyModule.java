/*
 * Builds the family screen around one activity. The presenter is a FamilyFragment made with that
 * activity and then given seven singletons, each from its getInstance method, through the
 * injector's static setters before it is returned. The view is a FamilyView2 made with the same
 * activity.
 */
package aa;

import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.family.FamilyFragment;
import com.zenrenix.taxophone.ui.family.FamilyScreen;
import com.zenrenix.taxophone.ui.family.FamilyView;
import com.zenrenix.taxophone.ui.family.FamilyView2;

import analytics.Analytics;
import app.family.FamilyFragmentInjector;
import client.ClientManager;
import config.ConfigManager;
import logging.ErrorLogger;
import orders.OrderManager;
import payment.PaymentManager;
import prefs.AppPrefs;

/** Makes the family screen's presenter, with its dependencies, and view for its activity. */
public class FamilyModule {

    private final FamilyActivity activity;

    public FamilyModule(FamilyActivity activity) {
        this.activity = activity;
    }

    public FamilyScreen providePresenter() {
        FamilyFragment presenter = new FamilyFragment(activity);
        // Every injection happens before the return, so a caller never gets the fragment without
        // these services; a new dependency needs one more injector call in this block.
        FamilyFragmentInjector.injectAnalytics(presenter, Analytics.getInstance());
        FamilyFragmentInjector.injectAppPrefs(presenter, AppPrefs.getInstance());
        FamilyFragmentInjector.injectConfigManager(presenter, ConfigManager.getInstance());
        FamilyFragmentInjector.injectClientManager(presenter, ClientManager.getInstance());
        FamilyFragmentInjector.injectErrorLogger(presenter, ErrorLogger.getInstance());
        FamilyFragmentInjector.injectOrderManager(presenter, OrderManager.getInstance());
        FamilyFragmentInjector.injectPaymentManager(presenter, PaymentManager.getInstance());
        return presenter;
    }

    public FamilyView provideView() {
        return new FamilyView2(activity);
    }
}
