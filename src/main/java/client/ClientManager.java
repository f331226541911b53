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
import io.reactivex.rxjava3.subjects.BehaviorSubject;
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

    private static volatile ClientManager instance;

    private final Gson gson = new Gson();
    private final List<ClientInfo> clients = new ArrayList<>();
    private final BehaviorSubject<ClientInfo> clientChanges = BehaviorSubject.create();
    private ClientInfo currentClient;
    private boolean restored;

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
        int code = body.get("code").getAsInt();
        if (code != 0) {
            throw new IOException("client profile: " + code + " " + body.get("descr"));
        }
        JsonObject data = body.getAsJsonObject("data");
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
            prefs().edit()
                    .putString(KEY_CLIENTS, gson.toJson(clients))
                    .putInt(KEY_SELECTED, current != null ? current.getId() : -1)
                    .apply();
        }
        if (current != null) {
            clientChanges.onNext(current);
        }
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
        return clientChanges.hide();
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

    /** The family account the user belongs to, null with none. */
    @Nullable
    public synchronized ClientInfo getFamilyClient() {
        restore();
        for (ClientInfo client : clients) {
            if (client.isFamilyAccountForSimpleUser() || client.isFamilyAccountForSuperUser()) {
                return client;
            }
        }
        return null;
    }
}
