/*
 * Static helpers that write dependencies into fields of the bundles history fragment, one field
 * per method. The dependencies are a JaldaToRepository, Analytics, an ErrorLogger, an
 * OrderManager2 and a DateFormatter.
 */
package renvino;

import analytics.Analytics;

import com.zenrenix.taxophone.ui.renvino.BundlesHistoryFragment;

import app.jaldato.JaldaToRepository;

import time.DateFormatter;

import logging.ErrorLogger;

import orders.OrderManager2;

public abstract class BundlesHistoryFragmentBinder {
    public static void injectPreferences(BundlesHistoryFragment bundlesHistoryFragment, JaldaToRepository preferences) {
        bundlesHistoryFragment.jaldaToRepository = preferences;
    }

    public static void injectAnalytics(BundlesHistoryFragment bundlesHistoryFragment, Analytics analyticsProvider) {
        bundlesHistoryFragment.analytics = analyticsProvider;
    }

    public static void injectLocation(BundlesHistoryFragment bundlesHistoryFragment, ErrorLogger errorLogger) {
        bundlesHistoryFragment.errorLogger = errorLogger;
    }

    public static void injectCrewRepository(BundlesHistoryFragment bundlesHistoryFragment, OrderManager2 crewRepository) {
        bundlesHistoryFragment.orderManager = crewRepository;
    }

    public static void injectDataSource(BundlesHistoryFragment bundlesHistoryFragment, DateFormatter formatter) {
        bundlesHistoryFragment.dateFormatter = formatter;
    }
}
