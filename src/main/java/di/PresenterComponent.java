package di;

import android.app.Application;

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter;
import com.zenrenix.taxophone.ui.guides.GuidesPresenterImpl;
import com.zenrenix.taxophone.ui.media_viewer.ImageViewerPresenter;
import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl;

import analytics.Analytics;
import app.jaldato.JaldaToRepository;
import city.CityRepository;
import client.ClientManager;
import company.cache.TaxiCompanyCache;
import config.ConfigManager;
import guidesdata.GuidesProvider;
import locale.LocaleManager;
import logging.ErrorLogger;
import orders.OrderManager2;
import payment.PaymentManager;
import photos.PhotoSelection;
import prefs.AppPrefs;
import push.PushProvider;
import search.AddressSearch;
import ui.pin.PinPresenter;

/**
 * Hand-written component for presenters and adapters: each inject fills the object's injected
 * fields with the app's services (their shared instances) and the application context.
 */
public final class PresenterComponent {
    private final Application application;

    PresenterComponent(Application application) {
        this.application = application;
    }

    public void inject(GuidesPresenterImpl presenter) {
        presenter.guidesProvider = GuidesProvider.getInstance();
        presenter.analyticsProvider = Analytics.getInstance();
        presenter.loggingProvider = ErrorLogger.getInstance();
    }

    public void inject(FavoriteAddressesPresenter presenter) {
        presenter.loggingProvider = ErrorLogger.getInstance();
        presenter.analyticsProvider = Analytics.getInstance();
        presenter.savedAddressProvider = SavedAddressesProvider.getInstance();
        presenter.orderProvider = OrderManager2.getInstance();
        presenter.geocodingProvider = AddressSearch.getInstance();
        presenter.jaldaToProvider = JaldaToRepository.getInstance();
        presenter.vtmProvider = CityRepository.getInstance();
    }

    public void inject(ImageViewerPresenter presenter) {
        presenter.contentProvider = PhotoSelection.getInstance();
        presenter.loggingProvider = ErrorLogger.getInstance();
        presenter.analyticsProvider = Analytics.getInstance();
    }

    public void inject(PrivacyPolicyPresenterImpl presenter) {
        presenter.htmlProvider = TaxiCompanyCache.getInstance();
        presenter.authProvider = ConfigManager.getInstance();
        presenter.analyticsProvider = Analytics.getInstance();
    }

    public void inject(PinPresenter presenter) {
        presenter.authProvider = ConfigManager.getInstance();
        presenter.applicationProvider = AppPrefs.getInstance();
        presenter.pushProvider = PushProvider.getInstance();
        presenter.loggingProvider = ErrorLogger.getInstance();
        presenter.analyticsProvider = Analytics.getInstance();
        presenter.clientProvider = ClientManager.getInstance();
        presenter.paymentProvider = PaymentManager.getInstance();
    }

    public void inject(FinishOrderChoiceAdapter adapter) {
        adapter.context = application;
    }

    public void inject(BalanceDetailAdapter adapter) {
        adapter.context = application;
        adapter.localeProvider = LocaleManager.getInstance();
        adapter.paymentProvider = PaymentManager.getInstance();
        adapter.loggingProvider = ErrorLogger.getInstance();
    }
}
