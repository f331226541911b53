package client;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import api.PaymentApiClient;
import config.ConfigManager;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import logging.ErrorLogger;
import retrofit2.Response;

/**
 * The signed-in user's client accounts (own, company, family) as the server's client profile
 * gives them, and the one currently in use. Both are kept in the preferences, so they are there
 * before the next load; changes of the current client are published to observers.
 */
public final class ClientManager {
    private static final String PREFS_NAME = "clients";
    private static final String KEY_CLIENTS = "clients";
    private static final String KEY_SELECTED = "selected_client_id";
    private static final String KEY_SERVER_CURRENT = "server_client_id";

    private static volatile ClientManager instance;

    private final Gson gson = new Gson();
    private final List<ClientInfo> clients = new ArrayList<>();
    private final BehaviorSubject<ClientInfo> clientChanges = BehaviorSubject.create();
    private final ClientInfoStorage clientInfoStorage = new ClientInfoStorage();
    private ClientInfo currentClient;
    private int serverCurrentId = -1;
    private boolean restored;

    /** Keeps changed accounts: a saved account replaces the stored one of the same id. */
    public final class ClientInfoStorage {
        private ClientInfoStorage() {
        }

        public void save(ClientInfo client) {
            if (client == null) {
                return;
            }
            synchronized (ClientManager.this) {
                restore();
                for (int i = 0; i < clients.size(); i++) {
                    if (clients.get(i).getId() == client.getId()) {
                        clients.set(i, client);
                    }
                }
                if (currentClient != null && currentClient.getId() == client.getId()) {
                    currentClient = client;
                }
                store();
            }
        }
    }

    private ClientManager() {
    }

    public static ClientManager getInstance() {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new ClientManager();
                }
            }
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return TaxophoneApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Reads the stored accounts once, on first use. */
    private synchronized void restore() {
        if (restored) {
            return;
        }
        restored = true;
        String json = prefs().getString(KEY_CLIENTS, null);
        if (json != null) {
            List<ClientInfo> stored = gson.fromJson(json, new TypeToken<List<ClientInfo>>() {
            }.getType());
            if (stored != null) {
                clients.addAll(stored);
            }
        }
        serverCurrentId = prefs().getInt(KEY_SERVER_CURRENT, -1);
        currentClient = findById(prefs().getInt(KEY_SELECTED, -1));
        if (currentClient == null && !clients.isEmpty()) {
            currentClient = clients.get(0);
        }
    }

    @Nullable
    private ClientInfo findById(int id) {
        for (ClientInfo client : clients) {
            if (client != null && client.getId() == id) {
                return client;
            }
        }
        return null;
    }

    // region loading

    /**
     * Loads the client profile: the accounts and the one the server marks current (kept when
     * the user had chosen another known one). Emits the current client; a profile without
     * accounts fails.
     */
    public Single<ClientInfo> loadClient() {
        return Single.fromCallable(() -> {
            fetchClients();
            ClientInfo current = getClientInfo();
            if (current == null) {
                throw new IOException("client profile has no clients");
            }
            return current;
        });
    }

    /** Loads the accounts and emits them. */
    public Single<List<ClientInfo>> loadList() {
        return Single.fromCallable(this::fetchClients);
    }

    private List<ClientInfo> fetchClients() throws IOException {
        Response<JsonObject> response = PaymentApiClient.getApi().getClientInfo(ConfigManager.getInstance().getAuthToken());
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("client profile: HTTP " + response.code());
        }
        JsonObject data = AuthProvider.check(body, "client profile");
        List<ClientInfo> loaded = new ArrayList<>();
        JsonArray array = data != null && data.has("clients") ? data.getAsJsonArray("clients") : new JsonArray();
        for (JsonElement element : array) {
            loaded.add(gson.fromJson(element, ClientInfo.class));
        }
        int serverCurrent = data != null && data.has("current_client_id") ? data.get("current_client_id").getAsInt() : -1;
        applyClients(loaded, serverCurrent);
        return getClients();
    }

    private void applyClients(List<ClientInfo> loaded, int serverCurrentId) {
        ClientInfo current;
        synchronized (this) {
            restore();
            int previousId = currentClient != null ? currentClient.getId() : -1;
            clients.clear();
            clients.addAll(loaded);
            current = findById(previousId);
            if (current == null) {
                current = findById(serverCurrentId);
            }
            if (current == null && !clients.isEmpty()) {
                current = clients.get(0);
            }
            currentClient = current;
            this.serverCurrentId = serverCurrentId;
            store();
        }
        if (current != null) {
            clientChanges.onNext(current);
        }
    }

    private void store() {
        prefs().edit()
                .putString(KEY_CLIENTS, gson.toJson(clients))
                .putInt(KEY_SELECTED, currentClient != null ? currentClient.getId() : -1)
                .putInt(KEY_SERVER_CURRENT, serverCurrentId)
                .apply();
    }

    /** Where changed accounts are saved. */
    public ClientInfoStorage getClientInfoStorage() {
        return clientInfoStorage;
    }

    /** An order finished: balances and bonuses changed, so the accounts are loaded again. */
    public void onOrderFinished() {
        if (!isLoggedIn()) {
            return;
        }
        loadList()
                .subscribeOn(Schedulers.io())
                .subscribe(list -> ErrorLogger.getInstance().log(ClientManager.class, "LOADING", "clients after order: " + list.size()),
                        ErrorLogger.getInstance()::log);
    }

    /** Sign-out: the accounts and the choice are forgotten. */
    public synchronized void clearClient() {
        restore();
        clients.clear();
        currentClient = null;
        serverCurrentId = -1;
        prefs().edit().clear().apply();
    }

    // endregion

    // region favourite addresses

    /** The addresses as the server keeps them: each one's fields as JSON. */
    public List<JsonObject> convertAddresses(List<?> addresses) {
        List<JsonObject> result = new ArrayList<>();
        if (addresses != null) {
            for (Object address : addresses) {
                if (address != null) {
                    JsonElement json = gson.toJsonTree(address);
                    if (json.isJsonObject()) {
                        result.add(json.getAsJsonObject());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends the favourite addresses (converted by convertAddresses) to the server, for the
     * account with the id in the service with the key; a null token, account, city or key means
     * the current one. Emits the number of addresses the server keeps.
     */
    public Single<Integer> syncFavoriteAddresses(@Nullable String authToken, @Nullable Integer clientId, @Nullable String cityId,
                                                 @Nullable String vtmKey, @Nullable Long timestamp, List<?> addresses) {
        return Single.fromCallable(() -> {
            String token = authToken != null ? authToken : ConfigManager.getInstance().getAuthToken();
            JsonObject body = new JsonObject();
            body.addProperty("client_id", clientId != null ? clientId : getSelectedClientId());
            body.addProperty("city_id", cityId != null ? cityId : city.CityRepository.getInstance().getCityCode());
            com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo vtm = city.CityRepository.getInstance().getCurrentVtm();
            String key = vtmKey != null ? vtmKey : vtm != null ? vtm.getKey() : null;
            if (key != null) {
                body.addProperty("tm_key", key);
            }
            body.addProperty("timestamp", timestamp != null ? timestamp : System.currentTimeMillis());
            JsonArray list = new JsonArray();
            for (Object address : addresses) {
                list.add(address instanceof JsonElement ? (JsonElement) address : gson.toJsonTree(address));
            }
            body.add("addresses", list);
            JsonObject data = answer(PaymentApiClient.getApi().syncFavoriteAddresses(token, body), "favourite addresses");
            return data != null && data.has("count") ? data.get("count").getAsInt() : list.size();
        });
    }

    /** The favourite addresses the server keeps for the account in use. */
    public Single<List<JsonObject>> getOrderAddresses() {
        return Single.fromCallable(() -> {
            JsonObject data = answer(PaymentApiClient.getApi().getFavoriteAddresses(
                    ConfigManager.getInstance().getAuthToken(), getSelectedClientId()), "favourite addresses");
            List<JsonObject> result = new ArrayList<>();
            if (data != null && data.has("addresses")) {
                for (JsonElement element : data.getAsJsonArray("addresses")) {
                    if (element.isJsonObject()) {
                        result.add(element.getAsJsonObject());
                    }
                }
            }
            return result;
        });
    }

    @Nullable
    private static JsonObject answer(Response<JsonObject> response, String what) throws IOException {
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException(what + ": HTTP " + response.code());
        }
        return AuthProvider.check(body, what);
    }

    // endregion

    /** The account in use; null before the first profile load. */
    @Nullable
    public synchronized ClientInfo getClientInfo() {
        restore();
        return currentClient;
    }

    /** The account with the id, null when unknown. */
    @Nullable
    public synchronized ClientInfo getClientInfo(int clientId) {
        restore();
        return findById(clientId);
    }

    public synchronized List<ClientInfo> getClients() {
        restore();
        return new ArrayList<>(clients);
    }

    /** The id of the account in use, -1 with none. */
    public synchronized int getSelectedClientId() {
        ClientInfo client = getClientInfo();
        return client != null ? client.getId() : -1;
    }

    public synchronized boolean hasMultipleClients() {
        restore();
        return clients.size() > 1;
    }

    /** The account that pays through the payment gate owner with this id. */
    @Nullable
    public synchronized ClientInfo getClientByGateOwnerId(String ownerId) {
        restore();
        if (ownerId == null) {
            return null;
        }
        for (ClientInfo client : clients) {
            if (ownerId.equals(client.getPaymentGateOwnerId())) {
                return client;
            }
        }
        return null;
    }

    /** The user has a profile: signed in with a token. */
    public boolean isLoggedIn() {
        String token = ConfigManager.getInstance().getAuthToken();
        return token != null && !token.isEmpty();
    }

    /** Makes the account the one in use and stores the choice; observers hear of it through notifyClientChanged. */
    public synchronized void setCurrentClient(@Nullable ClientInfo client) {
        restore();
        currentClient = client;
        prefs().edit().putInt(KEY_SELECTED, client != null ? client.getId() : -1).apply();
    }

    /** Publishes the account in use to observers. */
    public void notifyClientChanged() {
        ClientInfo client = getClientInfo();
        if (client != null) {
            clientChanges.onNext(client);
        }
    }

    /** The account in use now and on every change. */
    public Observable<ClientInfo> getClientChanges() {
        getClientInfo();
        return clientChanges.hide().filter(client -> getClientInfo() != null);
    }

    /** Own accounts first, then by name. */
    public Comparator<ClientInfo> getClientComparator() {
        return (a, b) -> {
            if (a.isIndividualClientType() != b.isIndividualClientType()) {
                return a.isIndividualClientType() ? -1 : 1;
            }
            String an = a.getName() != null ? a.getName() : "";
            String bn = b.getName() != null ? b.getName() : "";
            return an.compareToIgnoreCase(bn);
        };
    }

    /** The accounts the client switcher shows, in its order. */
    public List<ClientInfo> getDisplayedClients() {
        List<ClientInfo> list = getClients();
        Collections.sort(list, getClientComparator());
        return list;
    }

    /** The family account linked to the user, null with none. */
    @Nullable
    public synchronized ClientInfo getLinkedClientInfo() {
        restore();
        for (ClientInfo client : clients) {
            if (client.isFamilyAccountForSimpleUser() || client.isFamilyAccountForSuperUser()) {
                return client;
            }
        }
        return null;
    }

    /**
     * The account orders fall back to: the one the server marks current, else the user's own,
     * else the first; null before the first profile load.
     */
    @Nullable
    public synchronized ClientInfo getDefaultClient() {
        restore();
        ClientInfo client = findById(serverCurrentId);
        if (client == null) {
            for (ClientInfo item : clients) {
                if (item.isIndividualClientType()) {
                    return item;
                }
            }
        }
        return client != null ? client : clients.isEmpty() ? null : clients.get(0);
    }

    /** The e-mail of the account in use, null when unknown. */
    @Nullable
    public String getEmail() {
        ClientInfo client = getClientInfo();
        return client != null ? client.getEmail() : null;
    }
}
