package crewtypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypeProvider;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypeSelector;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.PaymentApiClient;
import city.CityRepository;
import client.ClientManager;
import config.AppConfig;
import config.ConfigManager;
import customization.FeatureConfig;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import orders.OrderManager2;
import retrofit2.Response;
import routes.RouteManager;

/**
 * The crew groups (tariffs) of the current city and the one the client picked. The list comes
 * from the server (getCrewGroups) and is kept on the device ({@link CrewTypeSelector} with
 * {@link storage.VtmGroupRepository}), which also restores the client's last pick. Around the pick
 * the screens keep: a type shown for an order being followed (temporary, with the type to go back
 * to), changes held back while the order screen is open, a reset asked for after an order, the
 * combined-orders request, auto selection and the auction switch.
 */
public class CrewTypeManager {

    private static final String PREFS_NAME = "crew_type_manager";
    private static final String KEY_AUCTION_DISABLED = "auction_disabled";

    private static volatile CrewTypeManager instance;

    private final Gson gson = new Gson();
    private final SharedPreferences preferences;

    private volatile CrewTypeSelector selector;
    private volatile boolean creatingSelector;

    private volatile boolean loading;
    private volatile boolean loaded;
    private volatile boolean changed;
    private volatile boolean pendingChanges;
    private volatile CrewType pendingCrewType;
    private volatile boolean pendingCrewReset;
    private volatile boolean temporaryType;
    private volatile CrewType previousCrewType;
    private volatile boolean enabled = true;
    private volatile boolean selectionBlocked;
    private volatile boolean crewTypesHidden;
    private volatile boolean combined;
    private volatile boolean autoCrewSelection = true;
    private volatile boolean shownOnPreScreen;
    private volatile Integer cityChangeCrewTypeId;

    private CrewTypeManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static CrewTypeManager getInstance() {
        if (instance == null) {
            synchronized (CrewTypeManager.class) {
                if (instance == null) {
                    instance = new CrewTypeManager(TaxophoneApplication.getContext());
                }
            }
        }
        return instance;
    }

    /**
     * The selector, made on first use. While it is being made it reads the current pick back from
     * here; there is none yet, so it gets null instead of a second selector.
     */
    @Nullable
    private CrewTypeSelector selector() {
        CrewTypeSelector current = selector;
        if (current == null && !creatingSelector) {
            synchronized (this) {
                if (selector == null && !creatingSelector) {
                    creatingSelector = true;
                    try {
                        selector = new CrewTypeSelector(false);
                    } finally {
                        creatingSelector = false;
                    }
                }
                current = selector;
            }
        }
        return current;
    }

    // region Loading

    /** Loads the crew groups of the current city; the pick is made again from them. */
    public Single<ListCrewTypes> loadCrewTypes() {
        return Single.fromCallable(() -> {
            loading = true;
            try {
                String token = ConfigManager.getInstance().getAuthToken();
                String city = CityRepository.getInstance().getCityCode();
                JsonObject data = data(PaymentApiClient.getApi().getCrewGroups(token, city));
                ListCrewTypes list = gson.fromJson(data, ListCrewTypes.class);
                if (list == null) {
                    throw new IOException("no crew groups");
                }
                list.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
                ListCrewTypes before = getCrewTypes();
                CrewTypeSelector current = selector();
                if (current != null) {
                    current.updateCrewTypes(list);
                }
                changed = before == null || before.getTimestamp() != list.getTimestamp();
                loaded = true;
                return list;
            } finally {
                loading = false;
            }
        });
    }

    /** The kept list, then each list loaded. */
    public Observable<ListCrewTypes> observeCrewTypes() {
        CrewTypeSelector current = selector();
        return current != null ? current.crewTypesRelay.hide() : Observable.empty();
    }

    public boolean hasLoadedCrewTypes() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** A new list came since the screens last took it. */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** Makes the pick again from the kept list (the client or its group filter changed). */
    public void reload() {
        CrewTypeSelector current = selector();
        if (current != null) {
            current.applyCrewTypes(CrewTypeProvider.filterCrewTypes(current.loadCrewTypes(), false), false);
        }
    }

    // endregion

    // region Lists

    /** The city's crew groups as kept, or null before any were loaded. */
    @Nullable
    public ListCrewTypes getCrewTypes() {
        CrewTypeSelector current = selector();
        return current != null ? current.loadCrewTypes() : null;
    }

    /** The groups the client may order; hidden ones only with withHidden. */
    public List<CrewType> getCrewTypes(boolean withHidden) {
        List<CrewType> result = new ArrayList<>();
        ListCrewTypes filtered = CrewTypeProvider.filterCrewTypes(getCrewTypes(), false);
        if (filtered != null && filtered.getCrewTypes() != null) {
            for (CrewType type : filtered.getCrewTypes()) {
                if (type != null && (withHidden || !type.isHidden())) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    public boolean hasCrewTypes(boolean isNewClient) {
        int count = getCrewTypes(false).size();
        // A new client is shown the groups even when there is no choice to make.
        return isNewClient ? count > 0 : count > 1;
    }

    public boolean isSingleCrewType() {
        return getCrewTypes(false).size() == 1;
    }

    /** The visible groups' names, in the list's order. */
    public List<String> getStringList() {
        List<String> names = new ArrayList<>();
        for (CrewType type : getCrewTypes(false)) {
            names.add(type.getName());
        }
        return names;
    }

    /** The group with this id among the city's groups, null when unknown. */
    @Nullable
    public CrewType getCrewType(@Nullable Integer crewTypeId) {
        ListCrewTypes list = getCrewTypes();
        if (crewTypeId == null || list == null || list.getCrewTypes() == null) {
            return null;
        }
        for (CrewType type : list.getCrewTypes()) {
            if (type != null && crewTypeId.equals(type.getCrewTypeId())) {
                return type;
            }
        }
        return null;
    }

    /**
     * The city's group a stand-in stands for: the special-transport choice gives the city's
     * special-transport group, another stand-in the group with its id. A real group, or a stand-in
     * for no known group, is given back as it is.
     */
    @Nullable
    public CrewType getRealCrewType(@Nullable CrewType crewType) {
        if (!(crewType instanceof FakeCrewType)) {
            return crewType;
        }
        Integer id = crewType.getCrewTypeId();
        if (id != null && id == CrewTypeProvider.JALDA_TO_TYPE_ID) {
            for (CrewType type : getCrewTypes(true)) {
                if (type.isJaldaTo()) {
                    return type;
                }
            }
            return crewType;
        }
        CrewType real = getCrewType(id);
        return real != null ? real : crewType;
    }

    /** The route transport's lines offered as crew groups: one a line, with its id and name. */
    public List<CrewType> getRouteTransportCrewTypes() {
        List<CrewType> result = new ArrayList<>();
        for (Route route : RouteManager.getInstance().getRoutes()) {
            if (route == null) {
                continue;
            }
            FakeCrewType type = new FakeCrewType();
            type.setCrewTypeId((int) route.getId());
            type.setName(route.getName());
            result.add(type);
        }
        return result;
    }

    // endregion

    // region Default and special groups

    /** The group to pick for the signed-in client. */
    @Nullable
    public CrewType getDefaultCrewType() {
        return getDefaultCrewType(ClientManager.getInstance().getClientInfo());
    }

    /** The client's default group when it may order it, else the first of the groups it may order. */
    @Nullable
    public CrewType getDefaultCrewType(@Nullable ClientInfo client) {
        return defaultOf(getCrewTypes(false), client);
    }

    /** The default among these groups for the signed-in client. */
    @Nullable
    public CrewType getDefaultCrewType(List<CrewType> crewTypes) {
        return defaultOf(crewTypes, ClientManager.getInstance().getClientInfo());
    }

    @Nullable
    private CrewType defaultOf(List<CrewType> crewTypes, @Nullable ClientInfo client) {
        if (crewTypes == null || crewTypes.isEmpty()) {
            return null;
        }
        if (client != null && client.getDefaultCrewGroup() > 0) {
            for (CrewType type : crewTypes) {
                if (type != null && type.getCrewTypeId() != null && type.getCrewTypeId() == client.getDefaultCrewGroup()) {
                    return type;
                }
            }
        }
        CrewTypeSelector current = selector();
        if (current != null) {
            return current.findLowestIndexType(crewTypes);
        }
        return crewTypes.get(0);
    }

    /** Whether the default group orders deliveries. */
    public boolean isDeliveryByDefault() {
        CrewType type = getDefaultCrewType();
        return type != null && type.isDeliveryType();
    }

    /** The special-transport choice for the client, null when it may not use special transport. */
    @Nullable
    public CrewType getJaldaToCrewType(@Nullable ClientInfo client) {
        if (client == null || !client.isCanUseJaldaTo()) {
            return null;
        }
        return CrewTypeProvider.getJaldaToType();
    }

    /** The city has special transport the client may order. */
    public boolean isJaldaToEnabled() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null || !client.isCanUseJaldaTo()) {
            return false;
        }
        for (CrewType type : getCrewTypes(true)) {
            if (type.isJaldaTo()) {
                return true;
            }
        }
        return false;
    }

    /** The super group (the tab) the group belongs to, null when it belongs to none. */
    @Nullable
    public CrewType getSuperGroup(@Nullable CrewType crewType) {
        if (crewType == null) {
            return null;
        }
        if (crewType.isSuperGroup()) {
            return crewType;
        }
        return crewType.isInSuperGroup() ? getCrewType(crewType.getSuperGroupId()) : null;
    }

    /** The groups of the super group the group belongs to (or is). */
    public List<CrewType> getSuperGroupTypes(@Nullable CrewType crewType) {
        List<CrewType> result = new ArrayList<>();
        CrewType superGroup = getSuperGroup(crewType);
        if (superGroup == null || superGroup.getCrewTypeId() == null) {
            return result;
        }
        for (CrewType type : getCrewTypes(true)) {
            if (type.getSuperGroupId() == superGroup.getCrewTypeId()) {
                result.add(type);
            }
        }
        return result;
    }

    /** The super group of the picked group. */
    @Nullable
    public CrewType getParentCrewType() {
        return getSuperGroup(getSelectedCrewType());
    }

    /** The group shown as the tab: the picked group's super group, else the picked group. */
    @Nullable
    public CrewType getTabCrewType() {
        CrewType selected = getSelectedCrewType();
        CrewType parent = getSuperGroup(selected);
        return parent != null ? parent : selected;
    }

    // endregion

    // region The pick

    @Nullable
    public CrewType getSelectedCrewType() {
        if (creatingSelector) {
            return null;
        }
        CrewTypeSelector current = selector();
        return current != null ? current.getCurrentCrewType() : null;
    }

    /** The picked group's id, -1 with none. */
    public int getSelectedCrewTypeId() {
        CrewType type = getSelectedCrewType();
        return type != null && type.getCrewTypeId() != null ? type.getCrewTypeId() : -1;
    }

    /**
     * Picks the group (kept as the client's choice). While the order screen is open with held-back
     * changes, the pick waits for {@link #applyChanges}.
     */
    public void setSelectedCrewType(@Nullable CrewType crewType) {
        if (crewType == null) {
            return;
        }
        if (pendingChanges) {
            pendingCrewType = crewType;
            return;
        }
        CrewTypeSelector current = selector();
        if (current != null) {
            current.setCurrentCrewType(crewType);
        }
    }

    /**
     * Each change of the picked group as (new id, previous id); the selector publishes them the
     * other way round. Empty until the selector exists.
     */
    public Observable<Pair<Integer, Integer>> observeCrewTypeChanges() {
        CrewTypeSelector current = selector();
        if (current == null) {
            return Observable.empty();
        }
        return current.selectionRelay.map(change -> new Pair<>(change.second, change.first));
    }

    /** Picks the group with this id; an unknown or missing id changes nothing. */
    public void selectCrewType(@Nullable Integer crewTypeId) {
        CrewType type = getCrewType(crewTypeId);
        if (type != null) {
            setSelectedCrewType(type);
        }
    }

    /** No real group is picked (none, or the placeholder). */
    public boolean isSelectedCrewTypeUndefined() {
        CrewType type = getSelectedCrewType();
        return type == null || type instanceof FakeCrewType;
    }

    /** Picks the client's default group again (after an order, or asked for). */
    public void resetCrewTypes() {
        CrewType type = getDefaultCrewType();
        CrewTypeSelector current = selector();
        if (type != null && current != null) {
            current.setCurrentCrewType(type);
        } else if (current != null) {
            current.selectDefaultCrewGroup();
        }
        temporaryType = false;
        previousCrewType = null;
    }

    /** The client (or its group filter) changed: the pick is checked against its groups again. */
    public void refreshCrewType() {
        CrewTypeSelector current = selector();
        if (current != null) {
            current.ensureDefaultCrewGroup();
            current.selectDefaultCrewGroup();
        }
    }

    /** A hidden group must not stay picked: the default group is picked instead. */
    public void resetHiddenCrewType() {
        CrewType selected = getSelectedCrewType();
        if (selected != null && selected.isHidden()) {
            CrewType type = getDefaultCrewType();
            CrewTypeSelector current = selector();
            if (type != null && current != null) {
                current.setCurrentCrewType(type);
            }
        }
    }

    /** Keeps the picked group's id while the city changes. */
    public void beginCityChange() {
        CrewType selected = getSelectedCrewType();
        cityChangeCrewTypeId = selected != null ? selected.getCrewTypeId() : null;
    }

    /** Picks the same group in the new city when it has one, else the default. */
    public void finishCityChange() {
        CrewType same = getCrewType(cityChangeCrewTypeId);
        cityChangeCrewTypeId = null;
        CrewTypeSelector current = selector();
        if (current == null) {
            return;
        }
        if (same != null) {
            current.setCurrentCrewType(same);
        } else {
            current.selectDefaultCrewGroup();
        }
    }

    // endregion

    // region The type of an order being followed, held-back changes and resets

    /** The group to go back to when a temporary pick ends. */
    public void setPreviousCrewType(@Nullable CrewType crewType) {
        this.previousCrewType = crewType;
    }

    /** The picked group is the one of an order being followed, not the client's own choice. */
    public boolean hasTemporaryType() {
        return temporaryType;
    }

    public void setTemporaryType(boolean temporaryType) {
        this.temporaryType = temporaryType;
    }

    /** Goes back to the group picked before the temporary one. */
    public void restoreCrewType() {
        CrewType previous = previousCrewType;
        CrewTypeSelector current = selector();
        if (previous != null && current != null) {
            current.setCurrentCrewType(previous);
        }
        previousCrewType = null;
    }

    /** Keeps the picked group as the client's own choice, ending a temporary pick. */
    public void save() {
        CrewType selected = getSelectedCrewType();
        CrewTypeSelector current = selector();
        if (selected != null && current != null) {
            current.setCurrentCrewType(selected);
        }
        temporaryType = false;
        previousCrewType = null;
    }

    /** Picks are being held back (the order screen is open). */
    public boolean hasPendingChanges() {
        return pendingChanges;
    }

    public void setPendingChanges(boolean pendingChanges) {
        this.pendingChanges = pendingChanges;
    }

    /** Applies the pick held back. */
    public void applyChanges() {
        CrewType pending = pendingCrewType;
        pendingCrewType = null;
        if (pending != null) {
            setSelectedCrewType(pending);
        }
    }

    /** The default group is to be picked again once the order ends. */
    public boolean hasPendingCrewReset() {
        return pendingCrewReset;
    }

    public void setPendingCrewReset(boolean pendingCrewReset) {
        this.pendingCrewReset = pendingCrewReset;
    }

    // endregion

    // region Kinds of the picked group

    /** An ordinary taxi group is picked (not special transport, a partner, buses or delivery). */
    public boolean isCrewMode() {
        CrewType type = getSelectedCrewType();
        return type != null && !(type instanceof FakeCrewType) && type.isNormalType() && !type.isJaldaTo();
    }

    public boolean isDeliveryMode() {
        CrewType type = getSelectedCrewType();
        return type != null && type.isDeliveryType();
    }

    public boolean isBusTypeSelected() {
        CrewType type = getSelectedCrewType();
        return type != null && type.isBusType();
    }

    /** A bus group is picked but no line is chosen yet. */
    public boolean isBusSelectionRequired() {
        return isBusTypeSelected() && !RouteManager.getInstance().isRouteSelected();
    }

    public boolean isJaldaToSelected() {
        CrewType type = getSelectedCrewType();
        return type != null && (type.isJaldaTo()
                || type.getCrewTypeId() != null && type.getCrewTypeId() == CrewTypeProvider.JALDA_TO_TYPE_ID);
    }

    public boolean isPartnerSelected() {
        CrewType type = getSelectedCrewType();
        return type != null && type.isPartnerType();
    }

    /** The picked group is a partner's offer, ordered on the partner's site. */
    public boolean isOfferCrewType() {
        CrewType type = getSelectedCrewType();
        return type != null && type.isPartnerType() && !TextUtils.isEmpty(type.getLinkToPartnerSite());
    }

    /** The pin is not used: partners take the order on their side. */
    public boolean isPinDisabled() {
        return isPartnerSelected();
    }

    /** The company takes orders only in advance. */
    public boolean isPreOrderOnly() {
        return FeatureConfig.getInstance().getBoolean("pre_order_only");
    }

    /** The picked group shows a price: its estimate, and in the full order form a known minimum. */
    public boolean isOrderPriced(boolean fullOrderMode) {
        CrewType type = getSelectedCrewType();
        if (type == null || type instanceof FakeCrewType || !type.needToShowEstimate()) {
            return false;
        }
        return !fullOrderMode || type.getMinCost() > 0;
    }

    // endregion

    // region Switches

    /** Crew group selection works (the order screen switches it off while it shows an order). */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSelectionBlocked(boolean selectionBlocked) {
        this.selectionBlocked = selectionBlocked;
    }

    /** The client can't change the group: it is blocked, or its group filter allows one group. */
    public boolean isCrewTypeLocked() {
        if (selectionBlocked) {
            return true;
        }
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isUseCrewGroupsFilter()
                && client.getCrewGroupsFilter() != null && client.getCrewGroupsFilter().size() == 1;
    }

    public boolean isCrewTypeSelectionEnabled() {
        return enabled && !isCrewTypeLocked() && getCrewTypes(false).size() > 1;
    }

    public boolean isCrewTypesHidden() {
        return crewTypesHidden;
    }

    public void setCrewTypesHidden(boolean hidden) {
        this.crewTypesHidden = hidden;
    }

    /** The client asked for a combined order (shared with other clients on the way). */
    public boolean isCombined() {
        return combined;
    }

    public void setCombined(boolean combined) {
        this.combined = combined;
    }

    /** The company takes combined orders. */
    public boolean isCombinedOrdersEnabled() {
        return FeatureConfig.getInstance().getBoolean("combined_orders_enabled");
    }

    /** The group is picked for the client as the address changes. */
    public boolean isAutoCrewSelection() {
        return autoCrewSelection;
    }

    public void setAutoCrewSelectionEnabled(boolean enabled) {
        this.autoCrewSelection = enabled;
    }

    /**
     * The client may name its own price: the picked group and the client take auction orders,
     * and the client didn't switch the auction off.
     */
    public boolean isAuctionEnabled() {
        if (preferences.getBoolean(KEY_AUCTION_DISABLED, false)) {
            return false;
        }
        CrewType type = getSelectedCrewType();
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return type != null && type.canUseAuctionOrders() && client != null && client.canUseAuctionOrders();
    }

    public void setAuctionEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_AUCTION_DISABLED, !enabled).apply();
    }

    /** The pre-screen shows the crews of every group around the client. */
    public void setShownOnPreScreen(boolean shown) {
        this.shownOnPreScreen = shown;
    }

    /**
     * The map shows the crews of every group, not only the picked one, while the pre-screen asks
     * for it (the map then picks no address).
     */
    public boolean isAllCrewsMode() {
        return shownOnPreScreen;
    }

    // endregion

    // region The map's routes and the followed order

    /** No route is drawn for deliveries and partners' orders. */
    public boolean isRouteHiddenForTariff() {
        CrewType type = getSelectedCrewType();
        return type != null && (type.isDeliveryType() || type.isPartnerType());
    }

    /** The company doesn't lay routes. */
    public boolean isRouteHiddenForService() {
        return !AppConfig.getInstance().isRoutingEnabled();
    }

    /** A combined order's own route is not drawn: the shared one is. */
    public boolean isRouteHiddenForOrder() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null && order.isPartOfCombined();
    }

    /** The followed order waits for a crew. */
    public boolean isCrewSearch() {
        String state = orderState();
        return "new".equals(state) || "in_queue".equals(state) || "auction".equals(state);
    }

    /** A crew took the followed order and drives to the client. */
    public boolean isCrewAssigning() {
        String state = orderState();
        return "crew_assigned".equals(state) || "moving_to_source_address".equals(state);
    }

    /** The crew waits for the client at the pickup. */
    public boolean isCrewWaiting() {
        return "crew_at_place".equals(orderState());
    }

    @Nullable
    private static String orderState() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null ? order.getState() : null;
    }

    // endregion

    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("crew groups request failed: HTTP " + response.code());
        }
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }
}
