/*
 * Static setters that wire a FamilyFragment's collaborators (analytics, preferences,
 * configuration, client, error logging, orders and payment) by assigning each argument straight
 * into the matching public field. Each method sets one field and nothing else, so the calls may
 * run in any order, and a later call for the same field replaces the earlier value. No argument is
 * checked, so passing null leaves that field null.
 */
package app.family;

import com.zenrenix.taxophone.ui.family.FamilyFragment;

import analytics.Analytics;

import prefs.AppPrefs;

import config.ConfigManager;

import logging.ErrorLogger;

import payment.PaymentManager;

import client.ClientManager;

import orders.OrderManager;

public abstract class FamilyFragmentInjector {
    public static void injectAnalytics(FamilyFragment familyFragment, Analytics analytics) {
        familyFragment.analytics = analytics;
    }

    public static void injectAppPrefs(FamilyFragment familyFragment, AppPrefs appPrefs) {
        familyFragment.appPrefs = appPrefs;
    }

    public static void injectConfigManager(FamilyFragment familyFragment, ConfigManager configManager) {
        familyFragment.configManager = configManager;
    }

    public static void injectClientManager(FamilyFragment familyFragment, ClientManager clientManager) {
        familyFragment.clientManager = clientManager;
    }

    public static void injectErrorLogger(FamilyFragment familyFragment, ErrorLogger errorLogger) {
        familyFragment.errorLogger = errorLogger;
    }

    public static void injectOrderManager(FamilyFragment familyFragment, OrderManager orderManager) {
        familyFragment.orderManager = orderManager;
    }

    public static void injectPaymentManager(FamilyFragment familyFragment, PaymentManager paymentManager) {
        familyFragment.paymentManager = paymentManager;
    }
}
