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
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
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
        });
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
     * Reads the stored choice back onto the loaded list: the service with the stored key and,
     * within it, the city with the stored name (else its first visible city).
     */
    public synchronized void reloadState() {
        String key = VtmGroupPrefs.getLastProgramKey();
        currentVtm = null;
        vtmExpired = false;
        if (key != null && !key.isEmpty()) {
            currentVtm = findVtm(key);
            vtmExpired = currentVtm == null && !vtmList.isEmpty();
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

    public synchronized void setCurrentVtm(@Nullable VtmInfo vtm) {
        currentVtm = vtm;
    }

    /** Marks the service as the chosen one in the list and stores its key. */
    public synchronized void selectVtm(VtmInfo vtm) {
        for (VtmInfo item : vtmList) {
            item.setSelected(item.equals(vtm));
        }
        currentVtm = vtm;
        vtmExpired = false;
        VtmGroupPrefs.saveLastProgramKey(vtm);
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
    public synchronized String getCurrentCityId() {
        return currentCity != null ? String.valueOf(currentCity.getGeoObjectId()) : "";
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

    // endregion
}
