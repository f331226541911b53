/*
 * Polls the taxi server for free crews around the last stored location and hands each list to the
 * subscriber. getRequestTransformer ticks at once and then every POLL_SECONDS, and each tick runs
 * Api.loadCrews, which reads the location and auth token at call time. A failed load is swallowed
 * so polling goes on. Api.observeCrews lets a caller first check that a location exists.
 */
package crews;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import api.PaymentApiClient;
import config.ConfigManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import location.LocationStore;
import retrofit2.Response;

/**
 * Free crews around the last known location, polled from the taxi server (/api/getCrewsInfo)
 * every ten seconds for the map.
 */
public class CrewTracker {

    private static final long POLL_SECONDS = 10L;

    private static CrewTracker instance;

    private final Api api = new Api();

    public static synchronized CrewTracker getInstance() {
        if (instance == null) {
            instance = new CrewTracker();
        }
        return instance;
    }

    /** Crews can be followed once the client is signed in. */
    public boolean isEnabled() {
        // TextUtils.isEmpty counts a null token as empty too, so a client with no token is not
        // enabled.
        return !TextUtils.isEmpty(ConfigManager.getInstance().getAuthToken());
    }

    public Api getApi() {
        return api;
    }

    /** The crews around the last location, fetched now and then every ten seconds. */
    public Flowable<List<CrewInfo>> getRequestTransformer() {
        // concatMapMaybe runs one load at a time, and onBackpressureDrop discards ticks the
        // downstream can't take yet instead of queueing them; onErrorComplete turns a failed load
        // into an empty tick, so the interval is never ended by an error.
        return Flowable.interval(0L, POLL_SECONDS, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .concatMapMaybe(tick -> api.loadCrews().toMaybe().onErrorComplete());
    }

    public static class Api {

        /** Completes once a location to look around is known; fails otherwise. */
        public Completable observeCrews() {
            return Completable.fromAction(() -> {
                if (LocationStore.getInstance().getLastLocation() == null) {
                    throw new IllegalStateException("No location to look for crews around");
                }
            });
        }

        Single<List<CrewInfo>> loadCrews() {
            return Single.fromCallable(() -> {
                Location location = LocationStore.getInstance().getLastLocation();
                List<CrewInfo> crews = new ArrayList<>();
                // Without a location the result is an empty list, not an error.
                if (location == null) {
                    return crews;
                }
                Response<JsonObject> response = PaymentApiClient.getApi().getCrewsInfo(ConfigManager.getInstance().getAuthToken(),
                        location.getLatitude(), location.getLongitude());
                JsonObject body = response.body();
                // A non-2xx reply, an empty body or a server code other than 0 fails the load; the
                // message carries the server's descr field, or the HTTP status when there is no
                // body.
                if (!response.isSuccessful() || body == null || body.get("code").getAsInt() != 0) {
                    throw new IllegalStateException("getCrewsInfo failed: " + (body != null ? body.get("descr") : response.code()));
                }
                JsonObject data = body.getAsJsonObject("data");
                // A reply without data or without crews gives an empty list.
                JsonArray array = data != null && data.has("crews") ? data.getAsJsonArray("crews") : new JsonArray();
                Gson gson = new Gson();
                for (int i = 0; i < array.size(); i++) {
                    crews.add(gson.fromJson(array.get(i), CrewInfo.class));
                }
                return crews;
            });
        }
    }
}
