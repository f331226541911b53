/*
 * Static setters that give a SharingFragment its analytics, error logger, payment manager and
 * promo-code manager by direct assignment to its public fields. Each call sets one field on its
 * own, so their order does not matter, and a repeated call overwrites the earlier value.
 */
package app.sharing;

import com.zenrenix.taxophone.ui.sharing.SharingFragment;

import analytics.Analytics;

import promo.PromoCodeManager;

import logging.ErrorLogger;

import payment.PaymentManager;

public abstract class SharingFragmentInjector {
    public static void injectAnalytics(SharingFragment sharingFragment, Analytics analytics) {
        sharingFragment.analytics = analytics;
    }

    public static void injectErrorLogger(SharingFragment sharingFragment, ErrorLogger errorLogger) {
        sharingFragment.errorLogger = errorLogger;
    }

    public static void injectPaymentManager(SharingFragment sharingFragment, PaymentManager paymentManager) {
        sharingFragment.paymentManager = paymentManager;
    }

    public static void injectPromoCodeManager(SharingFragment sharingFragment, PromoCodeManager promoCodeManager) {
        sharingFragment.promoCodeManager = promoCodeManager;
    }
}
