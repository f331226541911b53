/*
 * Static setters, each storing one service into one field of a UserInfoPresenter from outside the
 * class. The field each method fills follows its parameter type, not its name. setAccountCallback
 * fills analytics, setOrderService fills appPrefs, and setProfileLoader fills configManager.
 * setSettingsStore fills clientManager, setPreferenceAccess fills errorLogger, and
 * setLocationProvider fills paymentManager. setTaxiMeter fills promoCodeManager,
 * setRouteController fills pushProvider, and setProfileDetails fills cityRepository.
 */
package userinfo.binding;

import analytics.Analytics;

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.user_info.UserInfoPresenter;

import payment.PaymentManager;

import city.CityRepository;

import prefs.AppPrefs;

import config.ConfigManager;

import promo.PromoCodeManager;

import client.ClientManager;

import logging.ErrorLogger;

import push.PushProvider;

public abstract class UserInfoPresenterBinder {
    public static void setAccountCallback(UserInfoPresenter userInfoPresenter, Analytics analytics) {
        userInfoPresenter.analytics = analytics;
    }

    public static void setOrderService(UserInfoPresenter userInfoPresenter, AppPrefs appPrefs) {
        userInfoPresenter.appPrefs = appPrefs;
    }

    public static void setProfileLoader(UserInfoPresenter userInfoPresenter, ConfigManager configManager) {
        userInfoPresenter.configManager = configManager;
    }

    public static void setSettingsStore(UserInfoPresenter userInfoPresenter, ClientManager clientManager) {
        userInfoPresenter.clientManager = clientManager;
    }

    public static void setPreferenceAccess(UserInfoPresenter userInfoPresenter, ErrorLogger errorLogger) {
        userInfoPresenter.errorLogger = errorLogger;
    }

    public static void setLocationProvider(UserInfoPresenter userInfoPresenter, PaymentManager paymentManager) {
        userInfoPresenter.paymentManager = paymentManager;
    }

    public static void setTaxiMeter(UserInfoPresenter userInfoPresenter, PromoCodeManager promoCodeManager) {
        userInfoPresenter.promoCodeManager = promoCodeManager;
    }

    public static void setRouteController(UserInfoPresenter userInfoPresenter, PushProvider pushProvider) {
        userInfoPresenter.pushProvider = pushProvider;
    }

    public static void setSavedAddresses(UserInfoPresenter userInfoPresenter, SavedAddressesProvider savedAddressesProvider) {
        userInfoPresenter.savedAddressesProvider = savedAddressesProvider;
    }

    public static void setProfileDetails(UserInfoPresenter userInfoPresenter, CityRepository cityRepository) {
        userInfoPresenter.cityRepository = cityRepository;
    }
}
