/*
 * Static setters that each write one collaborator straight into a field of the given
 * FundsFillingPresenter. No argument is checked, so passing null leaves that field null. Any later
 * call overwrites the earlier value.
 */
package funds.payment.options;

import analytics.Analytics;

import com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter;

import payment.PaymentManager;

import logging.ErrorLogger;

import client.ClientManager;

import orders.OrderManager2;

public abstract class FundsFillingDependencies {
    public static void setAnalyticsDependency(FundsFillingPresenter model, Analytics dependency) {
        model.analytics = dependency;
    }

    public static void setClientManagerDependency(FundsFillingPresenter model, ClientManager dependency) {
        model.clientManager = dependency;
    }

    /**
     * Despite its name, this fills the presenter's error logger field and takes an ErrorLogger,
     * not a billing object.
     */
    public static void setBillingDependency(FundsFillingPresenter model, ErrorLogger dependency) {
        model.errorLogger = dependency;
    }

    public static void setOrderManagerDependency(FundsFillingPresenter model, OrderManager2 dependency) {
        model.orderManager = dependency;
    }

    public static void setPaymentManagerDependency(FundsFillingPresenter model, PaymentManager dependency) {
        model.paymentManager = dependency;
    }
}
