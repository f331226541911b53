package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProvider;

import java.io.IOException;
import java.util.Map;

import api.PaymentApiClient;
import config.ConfigManager;
import io.reactivex.rxjava3.core.Single;
import retrofit2.Response;

/**
 * The device's push subscription with the taxi server: which client account the server sends
 * pushes for (registered here, forgotten on sign-out), the ending of it with the sign-in, and
 * what a push carries (a picture, the "I'm coming" action).
 */
public final class PushProvider {
    private static final String PREFS_NAME = "push";
    private static final String KEY_CLIENT_ID = "registered_client_id";
    private static final String KEY_CHANNELS_UPDATED = "channels_updated";

    private static volatile PushProvider instance;

    private PushProvider() {
    }

    public static PushProvider getInstance() {
        if (instance == null) {
            synchronized (PushProvider.class) {
                if (instance == null) {
                    instance = new PushProvider();
                }
            }
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Asks the server to send this device the pushes of the client account with the id. */
    public void load(int clientId) throws IOException {
        Response<JsonObject> response = PaymentApiClient.getApi().registerPush(ConfigManager.getInstance().getAuthToken(), clientId);
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("push registration: HTTP " + response.code());
        }
        AuthProvider.check(body, "push registration");
        prefs().edit().putInt(KEY_CLIENT_ID, clientId).apply();
    }

    /** Forgets which account the pushes were registered for (sign-out). */
    public void clearRegistration() {
        prefs().edit().remove(KEY_CLIENT_ID).apply();
    }

    /**
     * Ends the token's session on the server, which then stops the pushes to this device when
     * removePushToken is set. Emits whether the server confirmed it.
     */
    public Single<Boolean> unregisterPush(String token, boolean removePushToken) {
        return Single.fromCallable(() -> {
            Response<JsonObject> response = PaymentApiClient.getApi().logout(token, removePushToken);
            JsonObject body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("logout: HTTP " + response.code());
            }
            return body.has("code") && body.get("code").getAsInt() == 0;
        });
    }

    /** The push brings a picture to show ("picture_url"). */
    public boolean isPicturePush(Map data) {
        return data != null && !TextUtils.isEmpty((CharSequence) data.get("picture_url"));
    }

    /** The push tells that the car is waiting, so the client can answer "I'm coming". */
    public boolean isClientComingAvailable(Map data) {
        return data != null && "orderState".equals(data.get("type")) && "crew_at_place".equals(data.get("state"))
                && !TextUtils.isEmpty((CharSequence) data.get("order_id"));
    }

    /** The notification channels were already brought up to date on this device. */
    public boolean areChannelsUpdated() {
        return prefs().getBoolean(KEY_CHANNELS_UPDATED, false);
    }

    public void markChannelsUpdated() {
        prefs().edit().putBoolean(KEY_CHANNELS_UPDATED, true).apply();
    }
}
