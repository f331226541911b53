package cancelreasons;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.PaymentApiClient;
import config.ConfigManager;
import customization.FeatureConfig;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import retrofit2.Response;

/**
 * What cancelling the current order costs and the reasons the client may give for it, as the
 * server last gave them ({@link #getCancelCost}, {@link #loadReasons}); until then there is no
 * penalty and no reason to pick.
 */
public class CancelReasonRepository {

    private static volatile CancelReasonRepository instance;

    private final Gson gson = new Gson();
    private volatile List<OrderCancelReason> reasons = new ArrayList<>();
    private volatile double penaltySum;

    private CancelReasonRepository() {
    }

    public static CancelReasonRepository getInstance() {
        if (instance == null) {
            synchronized (CancelReasonRepository.class) {
                if (instance == null) {
                    instance = new CancelReasonRepository();
                }
            }
        }
        return instance;
    }

    /** The penalty for cancelling the order now; kept for the cancel request. */
    public Single<Double> getCancelCost(long orderId) {
        return Single.fromCallable(() -> {
            JsonObject penalty = data(PaymentApiClient.getApi().getCancelOrderPenalty(token(), orderId));
            JsonElement sum = penalty.get("cancel_order_penalty_sum");
            double cost = sum != null && !sum.isJsonNull() ? sum.getAsDouble() : 0.0;
            penaltySum = cost;
            return cost;
        });
    }

    /** Loads the reasons the client may pick from when cancelling. */
    public Completable loadReasons() {
        return Completable.fromAction(() -> {
            JsonObject data = data(PaymentApiClient.getApi().getOrderCancelReasons(token()));
            List<OrderCancelReason> loaded = new ArrayList<>();
            JsonElement list = data.get("reasons");
            if (list != null && list.isJsonArray()) {
                for (JsonElement item : list.getAsJsonArray()) {
                    loaded.add(gson.fromJson(item, OrderCancelReason.class));
                }
            }
            reasons = loaded;
        });
    }

    /** The reasons last loaded, the same reason objects each time (their selection marks stay). */
    public List<OrderCancelReason> getReasons() {
        return new ArrayList<>(reasons);
    }

    public boolean hasReasons() {
        return !reasons.isEmpty();
    }

    /** The company wants a reason (picked or typed) for every cancel. */
    public boolean isReasonRequired() {
        return FeatureConfig.getInstance().getBoolean("cancel_reason_required");
    }

    /** The penalty last loaded for the order being cancelled; 0 when there is none. */
    public double getPenaltySum() {
        return penaltySum;
    }

    private static String token() throws IOException {
        String token = ConfigManager.getInstance().getAuthToken();
        if (token == null || token.isEmpty()) {
            throw new IOException("not signed in");
        }
        return token;
    }

    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("request failed: HTTP " + response.code());
        }
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }
}
