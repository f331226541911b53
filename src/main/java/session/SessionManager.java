package session;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import api.PaymentApiClient;
import city.CityRepository;
import client.ClientManager;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import io.reactivex.rxjava3.core.Single;
import retrofit2.Response;

/**
 * The start-up session: the push message (or deep link) the app was opened with, and whether it
 * has been handled. The push's "type" field tells what it is about; "tm_key", "client_id" and
 * "order_id" tell which service, account and order.
 */
public final class SessionManager {
    private static final String KEY_TYPE = "type";
    private static final String KEY_ORDER_ID = "order_id";
    private static final String KEY_VTM_KEY = "tm_key";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CREW_CREATING = "crew_creating";

    private static final String TYPE_ORDER = "order";
    private static final String TYPE_ORDER_STATUS = "orderState";
    private static final String TYPE_NEWS = "client_news";
    private static final String TYPE_CASHLESS = "balance_changed";
    private static final String TYPE_BONUS = "bonus";
    private static final String TYPE_HISTORY = "history";
    private static final String TYPE_ACCOUNT = "account";

    private static volatile SessionManager instance;

    private HashMap<String, String> pushData;
    private String orderId;
    private boolean processed;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    /** Keeps the push fields (a copy); the order id comes from them. Null clears the push. */
    public synchronized void setPushData(@Nullable Map<String, String> data) {
        pushData = data != null ? new HashMap<>(data) : null;
        orderId = data != null ? data.get(KEY_ORDER_ID) : null;
        processed = false;
    }

    @Nullable
    public synchronized HashMap<String, String> getPushData() {
        return pushData;
    }

    @Nullable
    public synchronized String getOrderId() {
        return orderId;
    }

    public synchronized void setOrderId(@Nullable String orderId) {
        this.orderId = orderId;
    }

    public synchronized boolean isProcessed() {
        return processed;
    }

    public synchronized void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /** Forgets the push and its handling. */
    public synchronized void reset() {
        pushData = null;
        orderId = null;
        processed = false;
    }

    private synchronized boolean isType(String type) {
        return pushData != null && type.equalsIgnoreCase(pushData.get(KEY_TYPE));
    }

    public boolean isOrderPush() {
        return isType(TYPE_ORDER);
    }

    public boolean isOrderStatusPush() {
        return isType(TYPE_ORDER_STATUS);
    }

    public boolean isNewsPush() {
        return isType(TYPE_NEWS);
    }

    public boolean isCashlessPush() {
        return isType(TYPE_CASHLESS);
    }

    public boolean isBonusPush() {
        return isType(TYPE_BONUS);
    }

    public boolean isHistoryPush() {
        return isType(TYPE_HISTORY);
    }

    public boolean isAccountPush() {
        return isType(TYPE_ACCOUNT);
    }

    /** The push asks to open crew selection for a new order. */
    public synchronized boolean isCrewCreating() {
        return pushData != null && "true".equalsIgnoreCase(pushData.get(KEY_CREW_CREATING));
    }

    /** The service key the push came for. */
    @Nullable
    public synchronized String getVtmKey() {
        return pushData != null ? pushData.get(KEY_VTM_KEY) : null;
    }

    /** The push came for a service other than the current one. */
    public boolean hasForeignVtm() {
        String key = getVtmKey();
        if (key == null || key.isEmpty()) {
            return false;
        }
        VtmInfo current = CityRepository.getInstance().getCurrentVtm();
        return current == null || !key.equals(current.getKey());
    }

    /** The push's account is the one in use (or the push names none). */
    public synchronized boolean isSameAccount() {
        String clientId = pushData != null ? pushData.get(KEY_CLIENT_ID) : null;
        if (clientId == null || clientId.isEmpty()) {
            return true;
        }
        return clientId.equals(String.valueOf(ClientManager.getInstance().getSelectedClientId()));
    }

    /**
     * Ends the session of the token on the server; with removePushToken the server also stops
     * sending pushes to this device. Emits whether the server confirmed it.
     */
    public Single<Boolean> sendLogout(String token, boolean removePushToken) {
        return Single.fromCallable(() -> {
            Response<JsonObject> response = PaymentApiClient.getApi().logout(token, removePushToken);
            JsonObject body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("logout: HTTP " + response.code());
            }
            return body.get("code").getAsInt() == 0;
        });
    }
}
