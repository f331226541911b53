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
 * from setter names: setPresenter fills analytics, setRouter fills router and setConfig fills
 * config. None of them checks for null.
 */
abstract public class FavoriteBinder {

    public static void setPresenter(FavoriteAddressesPresenter favoriteAddressesPresenter, Analytics instance) {
        favoriteAddressesPresenter.analytics = instance;
    }

    public static void setSearchHelper(FavoriteAddressesPresenter favoriteAddressesPresenter, AddressSearch searchHelper) {
        favoriteAddressesPresenter.addressSearch = searchHelper;
    }

    public static void setLogger(FavoriteAddressesPresenter favoriteAddressesPresenter, ErrorLogger errorLogger) {
        favoriteAddressesPresenter.logger = errorLogger;
    }

    public static void setAddressRepository(FavoriteAddressesPresenter favoriteAddressesPresenter, OrderManager2 orderManager2) {
        favoriteAddressesPresenter.addressRepository = orderManager2;
    }

    public static void setSavedAddresses(FavoriteAddressesPresenter favoriteAddressesPresenter, SavedAddressesProvider savedAddressesProvider) {
        favoriteAddressesPresenter.savedAddresses = savedAddressesProvider;
    }

    public static void setRouter(FavoriteAddressesPresenter favoriteAddressesPresenter, JaldaToRepository jaldaToRepository) {
        favoriteAddressesPresenter.router = jaldaToRepository;
    }

    public static void setConfig(FavoriteAddressesPresenter favoriteAddressesPresenter, CityRepository cityRepository) {
        favoriteAddressesPresenter.config = cityRepository;
    }
}
