package companyinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import city.CityRepository;
import io.reactivex.rxjava3.processors.BehaviorProcessor;
import logging.ErrorLogger;

/**
 * The taxi companies loaded so far, one a service key, kept in the preferences; every saved
 * company is also published to the observable.
 */
public class TaxiCompanyStorage {

    private static final String PREFS = "taxi_companies";
    /** The service key each loaded company belongs to, bound when it is loaded. */
    private static final Map<TaxiCompanyTimestamped, String> KEYS = new WeakHashMap<>();

    private final Gson gson = new Gson();
    private final Map<String, TaxiCompanyTimestamped> companies = new ConcurrentHashMap<>();
    private final BehaviorProcessor<TaxiCompanyTimestamped> observable = BehaviorProcessor.create();

    public static void bindKey(TaxiCompanyTimestamped item, String key) {
        synchronized (KEYS) {
            KEYS.put(item, key);
        }
    }

    private static String keyOf(TaxiCompanyTimestamped item) {
        synchronized (KEYS) {
            return KEYS.get(item);
        }
    }

    private SharedPreferences prefs() {
        return TaxophoneApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public BehaviorProcessor getObservable() {
        return observable;
    }

    /** Stores the company under the key it was bound to, else under the current service's key. */
    public void save(TaxiCompanyTimestamped item) {
        if (item == null) {
            return;
        }
        String key = keyOf(item);
        if (key == null) {
            VtmInfo vtm = CityRepository.getInstance().getCurrentVtm();
            key = vtm != null ? vtm.getKey() : null;
        }
        if (key == null) {
            return;
        }
        bindKey(item, key);
        companies.put(key, item);
        prefs().edit().putString(key, gson.toJson(item)).apply();
        observable.onNext(item);
    }

    /** The company stored for the service, or null. */
    public TaxiCompanyTimestamped find(VtmInfo vtm) {
        return vtm == null ? null : get(vtm.getKey());
    }

    /** The company stored for the current service, or null. */
    public TaxiCompanyTimestamped getCached() {
        return find(CityRepository.getInstance().getCurrentVtm());
    }

    private TaxiCompanyTimestamped get(String key) {
        if (key == null) {
            return null;
        }
        TaxiCompanyTimestamped item = companies.get(key);
        if (item == null) {
            String json = prefs().getString(key, null);
            if (json != null) {
                try {
                    item = gson.fromJson(json, TaxiCompanyTimestamped.class);
                } catch (JsonParseException e) {
                    ErrorLogger.getInstance().log(e);
                }
                if (item != null) {
                    bindKey(item, key);
                    companies.put(key, item);
                }
            }
        }
        return item;
    }
}
