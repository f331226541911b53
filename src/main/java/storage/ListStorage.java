package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

/**
 * Two kept lists, the crews and the history orders, read once from the preferences and then held
 * in memory: the lists handed out are the live ones, and {@link #save} writes one back.
 */
public class ListStorage {

    private static final String PREFS = "order_cache_lists";
    private static final String KEY_CREWS = "crews";
    private static final String KEY_ORDERS = "orders";

    private final Gson gson = new Gson();
    private List<CrewInfo> crews;
    private List<OrdersHistoryItem> orders;

    private SharedPreferences prefs() {
        return TaxophoneApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private <T> List<T> load(String key, Type type) {
        String json = prefs().getString(key, null);
        if (json != null) {
            try {
                List<T> list = gson.fromJson(json, type);
                if (list != null) {
                    return list;
                }
            } catch (JsonParseException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        return new ArrayList<>();
    }

    public synchronized List getCrews() {
        if (crews == null) {
            crews = load(KEY_CREWS, new TypeToken<ArrayList<CrewInfo>>() {}.getType());
        }
        return crews;
    }

    public synchronized List getOrders() {
        if (orders == null) {
            orders = load(KEY_ORDERS, new TypeToken<ArrayList<OrdersHistoryItem>>() {}.getType());
        }
        return orders;
    }

    /**
     * Keeps the list as the crews list when it is that list or holds crews, else as the orders
     * list.
     */
    @SuppressWarnings("unchecked")
    public synchronized void save(List list) {
        if (list == null) {
            return;
        }
        if (list == crews || firstElement(list) instanceof CrewInfo) {
            crews = list == crews ? crews : new ArrayList<>(list);
            persist(KEY_CREWS, crews);
        } else {
            orders = list == orders ? orders : new ArrayList<>(list);
            persist(KEY_ORDERS, orders);
        }
    }

    /** Takes the object out of whichever list holds it. */
    public synchronized void remove(Object object) {
        if (getCrews().remove(object)) {
            persist(KEY_CREWS, crews);
        }
        if (getOrders().remove(object)) {
            persist(KEY_ORDERS, orders);
        }
    }

    public synchronized void clear() {
        crews = new ArrayList<>();
        orders = new ArrayList<>();
        prefs().edit().clear().apply();
    }

    private static Object firstElement(List list) {
        for (Object o : list) {
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    private void persist(String key, List list) {
        prefs().edit().putString(key, gson.toJson(list)).apply();
    }
}
