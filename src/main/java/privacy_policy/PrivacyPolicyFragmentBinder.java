/*
 * Static helpers that write dependencies into fields of the privacy policy presenter: an Analytics
 * instance, a ConfigManager stored as authProvider, and a TaxiCompanyCache stored as htmlProvider.
 */
package privacy_policy;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl;

import config.ConfigManager;

import company.cache.TaxiCompanyCache;

import analytics.Analytics;

public abstract class PrivacyPolicyFragmentBinder {
    public static void injectAnalytics(PrivacyPolicyPresenterImpl presenter, Analytics analyticsProvider) {
        presenter.analyticsProvider = analyticsProvider;
    }

    public static void injectRouter(PrivacyPolicyPresenterImpl presenter, ConfigManager authProvider) {
        presenter.authProvider = authProvider;
    }

    public static void injectNavigator(PrivacyPolicyPresenterImpl presenter, TaxiCompanyCache htmlProvider) {
        presenter.htmlProvider = htmlProvider;
    }
}
