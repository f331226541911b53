package city;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupLoader;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupPrefs;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupStorage;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmSelectionRestorer;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import api.PaymentApiClient;
import client.ClientManager;
import config.ConfigManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import logging.ErrorLogger;
import preferences.PreferenceStore;
import retrofit2.Response;

/**
 * The taxi services of the app's service group ("vtm") and their cities, loaded from the server,
 * and the user's choice among them: the current service and the current, selected and last city.
 * The choice is kept in the preferences (VtmGroupPrefs) and restored on each start.
 */
public final class CityRepository {

    /** The server refused the request because it no longer supports this app version. */
    public static class ApiErrorException extends RuntimeException {
        public ApiErrorException() {
            super("API version not supported");
        }
    }

    private static final String LAST_CITY = "lastCity";
    private static final String CITY_CONFIRMED = "cityConfirmed";
    private static final String VTM_KEYS = "vtmKeys";
    private static final int CODE_UNSUPPORTED_VERSION = 4;

    private static volatile CityRepository instance;

    private final List<VtmInfo> vtmList = new ArrayList<>();
    private VtmGroupInfo vtmGroupInfo;
    private VtmInfo currentVtm;
    private CityInfo currentCity;
    private CityInfo selectedCity;
    private boolean vtmExpired;
    private boolean vtmListChanged;
    /** The city the user said they are in (chosen in the city list); wins over the location. */
    private CityInfo detectedCity;
    /** The current service, published after every load and every change of the choice. */
    private final BehaviorSubject<VtmInfo> vtmChanges = BehaviorSubject.create();

    private CityRepository() {
    }

    public static CityRepository getInstance() {
        if (instance == null) {
            synchronized (CityRepository.class) {
                if (instance == null) {
                    instance = new CityRepository();
                }
            }
        }
        return instance;
    }

    private static String groupKey() {
        return TaxophoneApplication.getContext().getString(R.string.virtual_services_list_key);
    }

    // region loading

    /** True when the server answers its check; any failure counts as unreachable. */
    public Single<Boolean> checkServer() {
        return Single.fromCallable(() -> VtmGroupLoader.sendAndReport(false));
    }

    /**
     * Asks the server for its status. Code 4 means this app version is no longer served; the
     * value is whether the server takes requests.
     */
    public Single<Boolean> loadStatus() {
        return Single.fromCallable(() -> {
            String version = TaxophoneApplication.getContext().getString(R.string.api_version);
            Response<JsonObject> response = PaymentApiClient.getApi().getStatus(version);
            JsonObject body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("status: HTTP " + response.code());
            }
            int code = body.get("code").getAsInt();
            if (code == CODE_UNSUPPORTED_VERSION) {
                throw new ApiErrorException();
            }
            if (code != 0) {
                throw new IOException("status: " + body.get("descr"));
            }
            JsonObject data = body.getAsJsonObject("data");
            return data != null && data.has("available") && data.get("available").getAsBoolean();
        });
    }

    /**
     * Loads the service group and its cities. When the server can't be reached, the stored copy
     * stands in, unless forced or there is none; an unsupported version always fails.
     */
    public Completable loadCities(boolean force) {
        return Completable.fromAction(() -> {
            VtmGroupInfo info;
            try {
                info = VtmGroupLoader.loadVtmGroupInfo();
                VtmGroupStorage.writeVtmGroupInfo(info, groupKey());
            } catch (IOException e) {
                info = force ? null : VtmGroupStorage.readVtmGroupInfo(groupKey());
                if (info == null) {
                    throw e;
                }
                ErrorLogger.getInstance().log(e);
            }
            applyGroup(info);
            publishVtm();
        });
    }

    /** Loads the service group again in the background; observers hear of the result. */
    public void refresh() {
        loadCities(false)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> ErrorLogger.getInstance().log(CityRepository.class, "LOADING", "service group refreshed"),
                        ErrorLogger.getInstance()::log);
    }

    private synchronized void publishVtm() {
        VtmInfo vtm = getCurrentVtm();
        VtmInfo last = vtmChanges.getValue();
        // A reload that keeps the same service is no change: observers reset their state on one.
        if (vtm != null && (last == null || !java.util.Objects.equals(last.getKey(), vtm.getKey()))) {
            vtmChanges.onNext(vtm);
        }
    }

    /** The current service now (once there is one) and after each change. */
    public Observable<VtmInfo> getVtmInfoObservable() {
        return vtmChanges.hide();
    }

    private synchronized void applyGroup(VtmGroupInfo info) {
        VtmSelectionRestorer.restoreSelection(info);
        vtmGroupInfo = info;
        vtmList.clear();
        if (info.getVtmList() != null) {
            for (VtmInfo vtm : info.getVtmList()) {
                if (vtm != null) {
                    vtmList.add(vtm);
                }
            }
        }
        String keys = joinKeys(vtmList);
        String storedKeys = PreferenceStore.getString(VTM_KEYS);
        vtmListChanged = storedKeys != null && !storedKeys.isEmpty() && !storedKeys.equals(keys);
        PreferenceStore.setString(VTM_KEYS, keys);
        reloadState();
    }

    private static String joinKeys(List<VtmInfo> list) {
        List<String> keys = new ArrayList<>();
        for (VtmInfo vtm : list) {
            keys.add(vtm.getKey());
        }
        Collections.sort(keys);
        return String.join(",", keys);
    }

    /**
     * Reads the stored choice back onto the loaded list: the service with the stored key (the only
     * service when none is stored) and, within it, the city with the stored name (else its first
     * visible city).
     */
    public synchronized void reloadState() {
        String key = VtmGroupPrefs.getLastProgramKey();
        currentVtm = null;
        vtmExpired = false;
        if (key != null && !key.isEmpty()) {
            currentVtm = findVtm(key);
            vtmExpired = currentVtm == null && !vtmList.isEmpty();
        } else if (vtmList.size() == 1) {
            // A group of one service needs no choice: it is the current one.
            currentVtm = vtmList.get(0);
        }
        String cityName = VtmGroupPrefs.getSelectedCityName();
        CityInfo city = findCity(cityName, currentVtm != null ? currentVtm.getCities() : getCities(false));
        if (city == null && currentVtm != null) {
            city = firstVisible(currentVtm.getCities());
        }
        currentCity = city;
        if (selectedCity == null) {
            selectedCity = city;
        }
    }

    @Nullable
    private VtmInfo findVtm(String key) {
        for (VtmInfo vtm : vtmList) {
            if (key.equals(vtm.getKey())) {
                return vtm;
            }
        }
        return null;
    }

    @Nullable
    private static CityInfo findCity(@Nullable String name, @Nullable List<CityInfo> cities) {
        if (name == null || name.isEmpty() || cities == null) {
            return null;
        }
        for (CityInfo city : cities) {
            if (city != null && name.equalsIgnoreCase(city.getName())) {
                return city;
            }
        }
        return null;
    }

    @Nullable
    private static CityInfo firstVisible(@Nullable List<CityInfo> cities) {
        if (cities != null) {
            List<CityInfo> sorted = new ArrayList<>(cities);
            Collections.sort(sorted, new CityInfo.CityInfoComparator());
            for (CityInfo city : sorted) {
                if (city != null && city.isVisible()) {
                    return city;
                }
            }
        }
        return null;
    }

    // endregion

    // region services

    public synchronized List<VtmInfo> getVtmList() {
        return new ArrayList<>(vtmList);
    }

    @Nullable
    public synchronized VtmInfo getCurrentVtm() {
        return currentVtm;
    }

    public void setCurrentVtm(@Nullable VtmInfo vtm) {
        synchronized (this) {
            currentVtm = vtm;
        }
        publishVtm();
    }

    /** Marks the service as the chosen one in the list and stores its key. */
    public void selectVtm(VtmInfo vtm) {
        synchronized (this) {
            for (VtmInfo item : vtmList) {
                item.setSelected(item.equals(vtm));
            }
            currentVtm = vtm;
            vtmExpired = false;
            VtmGroupPrefs.saveLastProgramKey(vtm);
        }
        publishVtm();
    }

    /** Stores the key of the service to pick on the next load (a push for another service). */
    public synchronized void setVtmKey(@Nullable String key) {
        PreferenceStore.setString("LastProgramKey", key);
        VtmInfo vtm = key != null ? findVtm(key) : null;
        if (vtm != null) {
            selectVtm(vtm);
        }
    }

    /** Forgets the chosen service, so the user picks again. */
    public synchronized void resetVtm() {
        for (VtmInfo item : vtmList) {
            item.setSelected(false);
        }
        currentVtm = null;
        vtmExpired = false;
        vtmListChanged = false;
        VtmGroupPrefs.clearLastProgramKey();
    }

    public synchronized boolean hasMultipleVtms() {
        return vtmList.size() > 1;
    }

    /** No service is chosen while the group has some. */
    public synchronized boolean needsVtmSelection() {
        return currentVtm == null && !vtmList.isEmpty();
    }

    /** The stored service is no longer in the group the server sent. */
    public synchronized boolean isVtmExpired() {
        return vtmExpired;
    }

    /** The group's services differ from the ones of the previous load. */
    public synchronized boolean isVtmListChanged() {
        return vtmListChanged;
    }

    /** Services whose cities include the given one. */
    public synchronized List<VtmInfo> getVtmsByCity(@Nullable CityInfo city) {
        List<VtmInfo> result = new ArrayList<>();
        if (city == null) {
            return result;
        }
        for (VtmInfo vtm : vtmList) {
            if (vtm.getCities() != null && vtm.getCities().contains(city)) {
                result.add(vtm);
            }
        }
        return result;
    }

    /**
     * The city the user chose needs a choice of service: the current service doesn't serve it
     * and more than one service does.
     */
    public synchronized boolean isVtmSelectionRequired() {
        CityInfo city = selectedCity != null ? selectedCity : currentCity;
        return city != null && !containsCity(city) && getVtmsByCity(city).size() > 1;
    }

    /** The currency of the current service ("RUB"); empty with no service or none given. */
    public synchronized String getCurrencyCode() {
        return currentVtm != null && currentVtm.getCurrencyCode() != null ? currentVtm.getCurrencyCode() : "";
    }

    /** The taxi service the payment gate knows the client's cards under: the current service's key. */
    @Nullable
    public synchronized String getCurrentTaxiId() {
        return currentVtm != null ? currentVtm.getKey() : null;
    }

    /**
     * The client's profile in the current service (service key and account id), under which the
     * cards chosen for orders are kept; null without a service or an account.
     */
    @Nullable
    public String getProfileId() {
        String taxiId = getCurrentTaxiId();
        int clientId = ClientManager.getInstance().getSelectedClientId();
        return taxiId != null && clientId > 0 ? taxiId + ":" + clientId : null;
    }

    /** The signed-in user's login with the service: the phone number; empty when signed out. */
    public String getClientLogin() {
        return ConfigManager.getInstance().isAuthorized() ? ConfigManager.getInstance().getPhone() : "";
    }

    /** True when the demo service is the current one; requests then go to the demo server. */
    public synchronized boolean isDemoMode() {
        return currentVtm != null && currentVtm.isDemo();
    }

    // endregion

    // region cities

    /**
     * The visible cities of the current service when onlyAvailable, else every city of every
     * service once, by their list position.
     */
    public synchronized List<CityInfo> getCities(boolean onlyAvailable) {
        List<CityInfo> result = new ArrayList<>();
        if (onlyAvailable) {
            if (currentVtm != null && currentVtm.getCities() != null) {
                for (CityInfo city : currentVtm.getCities()) {
                    if (city != null && city.isVisible()) {
                        result.add(city);
                    }
                }
            }
        } else {
            for (VtmInfo vtm : vtmList) {
                if (vtm.getCities() == null) {
                    continue;
                }
                for (CityInfo city : vtm.getCities()) {
                    if (city != null && !result.contains(city)) {
                        result.add(city);
                    }
                }
            }
        }
        Collections.sort(result, new CityInfo.CityInfoComparator());
        return result;
    }

    /** The current service serves the city. */
    public synchronized boolean containsCity(@Nullable CityInfo city) {
        return city != null && currentVtm != null && currentVtm.getCities() != null
                && currentVtm.getCities().contains(city);
    }

    /** The current service has a single visible city, so there is nothing to change to. */
    public synchronized boolean isCityFixed() {
        return getCities(true).size() == 1;
    }

    /** The current city is no longer among the cities the current service serves. */
    public synchronized boolean isCityChangeRequired() {
        return currentVtm != null && currentCity != null && !getCities(true).isEmpty()
                && !getCities(true).contains(currentCity);
    }

    @Nullable
    public synchronized CityInfo getCurrentCity() {
        return currentCity;
    }

    /** The current city becomes the one stored for the next start. */
    public synchronized void setCurrentCity(@Nullable CityInfo city) {
        currentCity = city;
        VtmGroupPrefs.saveSelectedCityAsync(city);
    }

    /** The server id of the current city as text, empty with no city. */
    public synchronized String getCityCode() {
        return currentCity != null ? String.valueOf(currentCity.getGeoObjectId()) : "";
    }

    /** The name of the current city, empty with no city. */
    public synchronized String getCity() {
        return currentCity != null && currentCity.getName() != null ? currentCity.getName() : "";
    }

    /** The known city with this server id, null when no service serves it. */
    @Nullable
    public synchronized CityInfo findCity(int geoObjectId) {
        for (CityInfo city : getCities(false)) {
            if (city.getGeoObjectId() == geoObjectId) {
                return city;
            }
        }
        return null;
    }

    /** The loaded city that is the same place as the given one (list items may be copies); else the city itself. */
    public synchronized CityInfo resolveCity(CityInfo city) {
        if (city != null) {
            for (CityInfo known : getCities(false)) {
                if (known.isTheSameGeoObject(city)) {
                    return known;
                }
            }
        }
        return city;
    }

    @Nullable
    public synchronized CityInfo getSelectedCity() {
        return selectedCity;
    }

    /** The city picked in the city list: only it carries the selected mark. */
    public synchronized void setSelectedCity(@Nullable CityInfo city) {
        for (CityInfo item : getCities(false)) {
            item.setSelected(item.equals(city));
        }
        selectedCity = city;
    }

    public synchronized void setLastCity(@Nullable CityInfo city) {
        PreferenceStore.setString(LAST_CITY, city != null ? city.getName() : null);
    }

    public synchronized void setCityConfirmed(boolean confirmed) {
        PreferenceStore.setBoolean(CITY_CONFIRMED, confirmed);
    }

    /** The user confirmed the current city (chose it, or it was taken from the location). */
    public synchronized boolean isCitySelected() {
        return PreferenceStore.getBoolean(CITY_CONFIRMED, false);
    }

    /** Stores the current service and city for the next start. */
    public synchronized void saveSelection() {
        VtmGroupPrefs.saveLastProgramKey(currentVtm);
        VtmGroupPrefs.saveSelectedCity(currentCity);
    }

    /** The chosen city becomes the current one and is stored for the next start. */
    public synchronized void saveCity(@Nullable CityInfo city) {
        if (city == null) {
            return;
        }
        currentCity = resolveCity(city);
        VtmGroupPrefs.saveSelectedCity(currentCity);
    }

    /**
     * Applies the saved city to the service: when the current service doesn't serve it, the one
     * service that does takes over (with several, the user picks one first; see
     * isVtmSelectionRequired). The choice is stored and observers hear of it.
     */
    public void applyCityChange() {
        synchronized (this) {
            if (currentCity == null) {
                return;
            }
            if (!containsCity(currentCity)) {
                List<VtmInfo> serving = getVtmsByCity(currentCity);
                if (serving.size() == 1) {
                    VtmInfo vtm = serving.get(0);
                    for (VtmInfo item : vtmList) {
                        item.setSelected(item.equals(vtm));
                    }
                    currentVtm = vtm;
                    vtmExpired = false;
                }
            }
            selectedCity = currentCity;
            saveSelection();
        }
        publishVtm();
    }

    /**
     * Whether the user is making the first choice of city (start-up) rather than changing it: a
     * first choice starts without a confirmed city.
     */
    public synchronized void setInitialSelection(boolean initial) {
        if (initial) {
            detectedCity = null;
            PreferenceStore.setBoolean(CITY_CONFIRMED, false);
        }
    }

    /** The user said this is the city they are in; start-up takes it over the location's guess. */
    public synchronized void setDetectedCity(@Nullable CityInfo city) {
        detectedCity = city;
    }

    @Nullable
    public synchronized CityInfo getDetectedCity() {
        return detectedCity;
    }

    // endregion
}
