/*
 * Injects seven collaborators into a FavoriteAddressesPresenter, one static setter per field. Each
 * setter assigns its field directly and replaces any earlier value. The setters share no state and
 * can run in any order; until a setter runs, the presenter keeps whatever value that field already
 * held.
 */
package favorite;

import search.AddressSearch;

import analytics.Analytics;

import app.jaldato.JaldaToRepository;

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter;

import city.CityRepository;

import logging.ErrorLogger;

import orders.OrderManager2;

/**
 * Static setters that write each dependency straight into a presenter field. Field names differ
 * from setter names: setPresenter fills analyticsProvider, setRouter fills jaldaToProvider and
 * setConfig fills vtmProvider. None of them checks for null.
 */
abstract public class FavoriteBinder {

    public static void setPresenter(FavoriteAddressesPresenter favoriteAddressesPresenter, Analytics instance) {
        favoriteAddressesPresenter.analyticsProvider = instance;
    }

    public static void setSearchHelper(FavoriteAddressesPresenter favoriteAddressesPresenter, AddressSearch searchHelper) {
        // Another name mismatch: the AddressSearch passed to setSearchHelper is stored as
        // geocodingProvider.
        favoriteAddressesPresenter.geocodingProvider = searchHelper;
    }

    public static void setLogger(FavoriteAddressesPresenter favoriteAddressesPresenter, ErrorLogger errorLogger) {
        favoriteAddressesPresenter.loggingProvider = errorLogger;
    }

    public static void setAddressRepository(FavoriteAddressesPresenter favoriteAddressesPresenter, OrderManager2 orderManager2) {
        // The OrderManager2 passed to setAddressRepository ends up in orderProvider, a further
        // mismatch beyond the three listed above.
        favoriteAddressesPresenter.orderProvider = orderManager2;
    }

    public static void setSavedAddresses(FavoriteAddressesPresenter favoriteAddressesPresenter, SavedAddressesProvider savedAddressesProvider) {
        favoriteAddressesPresenter.savedAddressProvider = savedAddressesProvider;
    }

    public static void setRouter(FavoriteAddressesPresenter favoriteAddressesPresenter, JaldaToRepository jaldaToRepository) {
        favoriteAddressesPresenter.jaldaToProvider = jaldaToRepository;
    }

    public static void setConfig(FavoriteAddressesPresenter favoriteAddressesPresenter, CityRepository cityRepository) {
        favoriteAddressesPresenter.vtmProvider = cityRepository;
    }
}
