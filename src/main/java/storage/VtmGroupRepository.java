package storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import city.CityRepository;

/**
 * Keeps the last service group the server sent, one entry a group key, so the start-up can go on
 * from it when the server can't be reached; and the car classes of each service (under the
 * current service's key).
 */
public final class VtmGroupRepository {
    private static final String PREFS_NAME = "vtm_groups";
    private static final String CREW_TYPES_PREFIX = "crew_types:";
    private static volatile VtmGroupRepository instance;

    private final Gson gson = new Gson();

    private VtmGroupRepository() {
    }

    public static VtmGroupRepository getInstance() {
        if (instance == null) {
            synchronized (VtmGroupRepository.class) {
                if (instance == null) {
                    instance = new VtmGroupRepository();
                }
            }
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return TaxophoneApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Null when nothing is stored under the key or the stored text no longer parses. */
    @Nullable
    @WorkerThread
    public VtmGroupInfo getVtmGroupInfo(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, VtmGroupInfo.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** A null group removes the entry. */
    public void saveVtmGroupInfo(@Nullable VtmGroupInfo vtmGroupInfo, String key) {
        if (vtmGroupInfo == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, gson.toJson(vtmGroupInfo)).apply();
        }
    }

    /** The car classes stored for the current service; null with none stored (or no service). */
    @Nullable
    @WorkerThread
    public ListCrewTypes getCrewTypes() {
        String key = crewTypesKey();
        String json = key != null ? prefs().getString(key, null) : null;
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, ListCrewTypes.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Stores the car classes for the current service; null removes them. */
    public void saveCrewTypes(@Nullable ListCrewTypes crewTypes) {
        String key = crewTypesKey();
        if (key == null) {
            return;
        }
        if (crewTypes == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, gson.toJson(crewTypes)).apply();
        }
    }

    @Nullable
    private static String crewTypesKey() {
        VtmInfo vtm = CityRepository.getInstance().getCurrentVtm();
        return vtm != null && vtm.getKey() != null ? CREW_TYPES_PREFIX + vtm.getKey() : null;
    }
}
