package com.zenrenix.taxophone.provider.saved_addresses_provider;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.addresses.SavedAddressRepository;
import database.DatabaseProvider;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import types.AddressType;

/**
 * The client's saved addresses (favourites, the rows with a name) and address history, kept in
 * the app's database through {@link SavedAddressRepository}, plus what the screens that pick one
 * share: which order address is being picked (departure or arrival), the favourite being edited
 * (as a history row and as the address on the map), and the favourite the app was opened with
 * from a home screen shortcut.
 */
public class SavedAddressesProvider {

    private static volatile SavedAddressesProvider instance;

    private volatile AddressType addressType;
    private volatile AddressBeforeCreating mapAddress;
    private volatile HistoryAddress historyItem;
    private volatile long lastAddressId;

    private SavedAddressesProvider() {
    }

    public static SavedAddressesProvider getInstance() {
        if (instance == null) {
            synchronized (SavedAddressesProvider.class) {
                if (instance == null) {
                    instance = new SavedAddressesProvider();
                }
            }
        }
        return instance;
    }

    // region Lists

    /** The favourites, by name. */
    @SuppressWarnings("unchecked")
    public Single<List<HistoryAddress>> getSavedAddresses() {
        return Single.fromCallable(() -> (List<HistoryAddress>) SavedAddressRepository.getFavorites());
    }

    /** The address history, most recent first. */
    @SuppressWarnings("unchecked")
    public Single<List<HistoryAddress>> getHistoryAddresses() {
        return Single.fromCallable(() -> (List<HistoryAddress>) SavedAddressRepository.getHistory());
    }

    /** One saved address by its row id. */
    public Single<HistoryAddress> loadAddress(long id) {
        return Single.fromCallable(() -> {
            HistoryAddress address = SavedAddressRepository.getAddressById(id);
            if (address == null) {
                throw new IOException("no saved address " + id);
            }
            return address;
        });
    }

    /**
     * The addresses of the city: within its circle when the city has one and the address has a
     * position, else those whose city name is the city's. Without a city every address is kept.
     */
    public List<HistoryAddress> filterByCity(List<HistoryAddress> addresses, @Nullable CityInfo city) {
        List<HistoryAddress> result = new ArrayList<>();
        if (addresses == null) {
            return result;
        }
        if (city == null) {
            result.addAll(addresses);
            return result;
        }
        CityInfo.CityCircle circle = city.getCityCircle();
        boolean byCircle = circle != null && circle.centerExists() && circle.getRadius() > 0;
        for (HistoryAddress address : addresses) {
            if (address == null) {
                continue;
            }
            if (byCircle && address.withCoordinates()) {
                float[] distance = new float[1];
                Location.distanceBetween(circle.getLatitude(), circle.getLongitude(), address.getLat(), address.getLon(), distance);
                if (distance[0] <= circle.getRadius()) {
                    result.add(address);
                }
            } else if (!TextUtils.isEmpty(address.getCleanCity()) && address.getCleanCity().equalsIgnoreCase(city.getName())) {
                result.add(address);
            }
        }
        return result;
    }

    // endregion

    // region Changes

    /** Saves a new favourite; fails when the name or the place is already saved. */
    public Completable addAddress(HistoryAddress address) {
        return SavedAddressRepository.addFavorite(address);
    }

    /** Saves an edited favourite, which replaces the row it was made from (oldId). */
    public Completable updateAddress(HistoryAddress address, @Nullable Integer oldId) {
        return SavedAddressRepository.editFavorite(address, oldId);
    }

    public Completable removeAddress(HistoryAddress address) {
        return Completable.fromAction(() -> DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().delete(address));
    }

    /**
     * Adds the addresses of a created special-transport bundle to the history (a place used again
     * counts one more use), then hands the bundle's answer on.
     */
    public Single<CreateOrderBundleResponse> saveOrderAddresses(List<AddressBeforeCreating> addresses,
                                                                CreateOrderBundleResponse response) {
        Completable saving = Completable.complete();
        if (addresses != null) {
            for (AddressBeforeCreating address : addresses) {
                if (address != null && !address.isEmptyTitle()) {
                    saving = saving.andThen(SavedAddressRepository.addHistoryAddress(new HistoryAddress(address)));
                }
            }
        }
        return saving.andThen(Single.just(response));
    }

    // endregion

    // region What the screens share

    /** Which order address is being picked from the saved ones. */
    public AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    /** The favourite being edited, as the address shown on the map; null when none. */
    public AddressBeforeCreating getMapAddress() {
        return mapAddress;
    }

    public void setMapAddress(@Nullable AddressBeforeCreating address) {
        this.mapAddress = address;
    }

    /** The favourite being edited, as its row. */
    public HistoryAddress getHistoryItem() {
        return historyItem;
    }

    public void setHistoryItem(@Nullable HistoryAddress historyItem) {
        this.historyItem = historyItem;
    }

    /** The app was opened from a favourite's shortcut: that favourite goes into the order. */
    public void selectFavorite(long favoriteId) {
        this.lastAddressId = favoriteId;
    }

    /** The favourite to put into the order, 0 when none. */
    public long getLastAddressId() {
        return lastAddressId;
    }

    public void clearLastAddressId() {
        this.lastAddressId = 0L;
    }

    // endregion
}
