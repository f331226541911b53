package history;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistorySettings;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import api.PaymentApiClient;
import config.ConfigManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import retrofit2.Response;
import storage.ListStorage;

/**
 * The client's finished orders as the history screens show them: the list (kept on the device
 * with the crews that drove them, refreshed from the server), the order picked on the history
 * screen with the place its map shows, and the texts of an order's number and date.
 */
public class OrderFormatter {

    /** The server's ways of writing a time, tried in turn. */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};

    private static volatile OrderFormatter instance;

    private final Gson gson = new Gson();
    private final ListStorage storage = new ListStorage();
    private final OrdersHistorySettings settings = new OrdersHistorySettings();

    private volatile List<OrdersHistoryItem> cachedHistory;
    private volatile OrdersHistoryItem historyItem;
    private volatile Location historyLocation;

    private OrderFormatter() {
    }

    public static OrderFormatter getInstance() {
        if (instance == null) {
            synchronized (OrderFormatter.class) {
                if (instance == null) {
                    instance = new OrderFormatter();
                }
            }
        }
        return instance;
    }

    /** Reads the history kept on the device, so it is there before the server answers. */
    @SuppressWarnings("unchecked")
    public Completable initialize() {
        return Completable.fromAction(() -> {
            List<OrdersHistoryItem> stored = storage.getOrders();
            if (cachedHistory == null && !stored.isEmpty()) {
                cachedHistory = new ArrayList<>(stored);
            }
        });
    }

    /** The history: the list in memory, else loaded from the server. */
    public Single<List<OrdersHistoryItem>> loadHistory() {
        return Single.fromCallable(() -> {
            List<OrdersHistoryItem> cached = cachedHistory;
            return cached != null ? cached : fetchHistory();
        });
    }

    /** Loads the history from the server and keeps it, in memory and on the device. */
    public Completable syncHistory() {
        return Completable.fromAction(this::fetchHistory);
    }

    /** Replaces the list in memory; null makes the next {@link #loadHistory} ask the server. */
    public void setCachedHistory(List<OrdersHistoryItem> history) {
        this.cachedHistory = history != null ? new ArrayList<>(history) : null;
    }

    /**
     * The history answer lists the orders (newest first, at most the company's order count) and
     * the crews that drove them.
     */
    private List<OrdersHistoryItem> fetchHistory() throws IOException {
        String token = ConfigManager.getInstance().getAuthToken();
        if (token == null || token.isEmpty()) {
            throw new IOException("not signed in");
        }
        JsonObject data = data(PaymentApiClient.getApi().getOrdersHistory(token));
        List<OrdersHistoryItem> orders = new ArrayList<>();
        JsonElement list = data.get("orders");
        if (list != null && list.isJsonArray()) {
            int limit = settings.getOrdersCount();
            for (JsonElement item : list.getAsJsonArray()) {
                if (limit > 0 && orders.size() >= limit) {
                    break;
                }
                orders.add(gson.fromJson(item, OrdersHistoryItem.class));
            }
        }
        List<CrewInfo> crews = new ArrayList<>();
        JsonElement crewList = data.get("crews");
        if (crewList != null && crewList.isJsonArray()) {
            for (JsonElement item : crewList.getAsJsonArray()) {
                crews.add(gson.fromJson(item, CrewInfo.class));
            }
        }
        storage.save(orders);
        if (!crews.isEmpty()) {
            storage.save(crews);
        }
        cachedHistory = orders;
        return orders;
    }

    /** The crew that drove a history order: the one with this crew id and this driver. */
    @SuppressWarnings("unchecked")
    public CrewInfo getCrewInfo(int crewId, int driverId) {
        for (CrewInfo crew : (List<CrewInfo>) storage.getCrews()) {
            if (crew != null && crew.getId() == crewId && crew.getDriverId() == driverId) {
                return crew;
            }
        }
        return null;
    }

    /** The order opened on the history screen. */
    public OrdersHistoryItem getHistoryItem() {
        return historyItem;
    }

    public void setSelectedItem(OrdersHistoryItem item) {
        this.historyItem = item;
    }

    /** The place the history map shows beside the order (a position the driver shared). */
    public Location getHistoryLocation() {
        return historyLocation;
    }

    public void updateLocation(Location location) {
        this.historyLocation = location;
    }

    /** Whether the company lets the client see order numbers. */
    public boolean isOrderNumberVisible() {
        return settings.isOrderIdShown();
    }

    public String getOrderNumber(OrdersHistoryItem item) {
        return TaxophoneApplication.getContext().getString(R.string.order_number, item.getOrderId());
    }

    public String formatOrderId(CreatedOrder order) {
        return TaxophoneApplication.getContext().getString(R.string.order_number, order.getOrderId());
    }

    /** The time an order was made, from the server's text; null when it can't be read. */
    public Date parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException ignored) {
                // the next pattern may fit
            }
        }
        return null;
    }

    /** The date line over an order: its day and time in the phone's language; empty without a date. */
    public String formatDateHeader(Date date) {
        if (date == null) {
            return "";
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault());
        return format.format(date);
    }

    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("orders history request failed: HTTP " + response.code());
        }
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }
}
