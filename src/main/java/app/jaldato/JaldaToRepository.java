/*
 * Singleton that holds the state of a special-transport ordering flow: the bundle of cars being
 * assembled, the selected work type, the id of the created order bundle, the current order, a map
 * from bundles to their orders, and cached history lists. Each public loader first runs the same
 * gates (authorized, client present, client permission flag), then wraps a blocking JaldaToManager
 * or JaldaToLoader call in an RxJava Single or Flowable whose map or doOnSuccess step writes the
 * result back into these fields. fetchCarsForOrder must succeed before createOrder, which fails
 * while currentBundle is null. A successful create stores orderBundleId, which the polling and
 * map-building steps then use to pick the current bundle and order. The fields are plain, not
 * synchronized, and are written on whatever thread the Rx chains run on.
 */
package app.jaldato;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistorySettings;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.CrewTypeFinder;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToLoader;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToManager;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import city.CityRepository;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import config.ConfigManager;

import logging.ErrorLogger;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.subjects.PublishSubject;

import client.ClientManager;

import crewtypes.CrewTypeManager;

import orders.OrderManager2;
import io.reactivex.rxjava3.core.Completable;

public class JaldaToRepository {
    /**
     * Orders of one bundle, filled by loadBundleOrders and dropped by clearHistory.
     */
    private List historyOrders;
    private BundlesHistoryItem historyItem;
    private OrderBundle currentOrderBundle;
    private JaldaToOrder currentOrder;
    private JaldaToOrder lastOrder;
    private List workTypes;
    /**
     * Id of the created order bundle; 0 means none. Set by a successful createOrder or
     * setOrderBundleId, and reset to 0 by reset.
     */
    private long orderBundleId;
    /**
     * True once the user has removed every vehicle; applyBundle then empties any newly loaded
     * bundle so the removal survives a reload.
     */
    private boolean noTransportItems;
    private boolean pending;
    private boolean active;
    private boolean dataLoaded = false;
    private boolean bundleStatusShown;
    private WorkType selectedWorkType;
    private CarsForOrderBundle currentBundle;
    /**
     * History list that loadOrders returns until a refresh clears it.
     */
    private List cachedOrders;
    private final JaldaToManager transportManager = new JaldaToManager();
    /**
     * Used here only for the number of history entries to request from the server.
     */
    private final OrdersHistorySettings bundleCache = new OrdersHistorySettings();
    /**
     * Maps each OrderBundle to its list of JaldaToOrder, as the typed getter shows; reassigned to
     * whatever CrewTypeFinder returns on every refresh.
     */
    private ConcurrentHashMap bundleItemsMap = new ConcurrentHashMap();
    /**
     * Emits each loaded car bundle that matches the uncreated order and the selected work type;
     * callers subscribe through getRegistry.
     */
    private final PublishSubject registry = PublishSubject.create();
    /**
     * volatile is needed so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    private static volatile JaldaToRepository instance;

    private JaldaToRepository() {}

    /**
     * The outer null check skips the lock once the instance exists; the inner check stops two
     * threads that both passed the first check from creating two instances.
     */
    public static JaldaToRepository getInstance() {
        if (instance == null) {
            synchronized (JaldaToRepository.class) {
                if (instance == null) {
                    instance = new JaldaToRepository();
                }
            }
        }
        return instance;
    }
    private int getBundleCount() {
        return bundleCache.getOrdersCount();
    }
    /**
     * A matching bundle is published before it is stored; a non-matching one is still stored but
     * not emitted. The clearing runs after onNext, so subscribers see the items as they were at
     * emission.
     */
    private void applyBundle(CarsForOrderBundle bundle) {
        if(isBundleValid(bundle)){
            registry.onNext(bundle);
        }
        currentBundle = bundle;
        if(noTransportItems){
            currentBundle.getTransportItems().clear();
        }
    }
    private boolean isBundleValid(CarsForOrderBundle bundle) {
        return CrewTypeFinder.matchesOrder(bundle, OrderManager2.getInstance().getUncreatedOrder(), selectedWorkType);
    }

    public void clearBundle(){
        currentBundle = null;
        noTransportItems = false;
    }

    /**
     * The cancel runs only on subscription, and an IOException it throws becomes onError.
     */
    public Completable cancelOrderAsync() {
        return Completable.fromAction(this::cancelOrder);
    }

    /**
     * Uses currentOrder as it is at subscription time, not when cancelOrderAsync was called.
     */
    private void cancelOrder() throws IOException {
        transportManager.connectWithDriver(currentOrder);
    }

    public void clearHistory(){
        cachedOrders = null;
        lastOrder = null;
        historyItem = null;
        historyOrders = null;
    }

    /**
     * The checks run in order and any failure returns an error at once, with no network call. For
     * example, an incorrect-data message of "x" yields "attr error ^^^x^^^". The token and
     * uncreated order are captured now, but currentBundle is read only when the callable runs. The
     * chain creates the bundle on the server, waits for the addresses to be saved, then records
     * the result.
     */
    public Single createOrder() {
        if (!ConfigManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        final ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!client.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        if (currentBundle == null) {
            return Single.error(new IOException("parameter error"));
        }
        if (currentBundle.isIncorrectData()) {
            return Single.error(new IOException(String.format("attr error ^^^%s^^^",currentBundle.getIncorrectDataMsg())));
        }
        final String token = ConfigManager.getInstance().getAuthToken();
        final UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        return Single.fromCallable(() -> createOrderBundle(token, order))
                .flatMap(response ->  saveAddresses(order, (CreateOrderBundleResponse) response))
                .map(response -> handleCreateResponse((CreateOrderBundleResponse) response));
    }
    private CreateOrderBundleResponse createOrderBundle(String authToken, UncreatedOrder order) throws IOException {
        return transportManager.createOrderBundle(authToken, order, currentBundle);
    }

    private static SingleSource saveAddresses(UncreatedOrder order,CreateOrderBundleResponse response) {
        return SavedAddressesProvider.getInstance().saveOrderAddresses(order.getAddresses(),response);
    }
    /**
     * Only a successful response with an id above 0 stores the id and clears the selection; any
     * other response is passed through unchanged for the caller to inspect.
     */
    private CreateOrderBundleResponse handleCreateResponse(CreateOrderBundleResponse response) {
        if (response.isResultSuccess() && response.getOrderBundleId() > 0) {
            orderBundleId = response.getOrderBundleId();
            selectedWorkType = null;
            resetSelection();
        }
        return response;
    }
    /**
     * Also clears pending, so a successful create leaves no selection state behind.
     */
    private void resetSelection(){
        selectedWorkType = null;
        noTransportItems = false;
        currentBundle = null;
        pending = false;
    }

    /**
     * Returns the argument unchanged unless a client exists, the repository's own work types are
     * loaded, the argument is non-empty and the client filter is non-empty. In that case it builds
     * a new list from the stored work types, not from the argument, keeping those whose id is in
     * the filter. Example: stored ids [1, 2, 3] and filter [2, 3] give [2, 3].
     */
    public List filterWorkTypes(List workTypes) {
        List current = workTypes;
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        if(client != null && this.workTypes != null){
            final List<Integer> clientWorkTypes = client.getCrewOrderBundleTypeFilter();
            if(current != null && !current.isEmpty() && !clientWorkTypes.isEmpty()){
                current = new ArrayList<>();
                for(WorkType type: (List<WorkType>) this.workTypes){
                    if(type != null && clientWorkTypes.contains(type.getId())){
                        current.add(type);
                    }
                }
            }
        }
        return current;
    }

    /**
     * The loaded bundle goes through applyBundle only on success, so a failed load keeps the
     * previous currentBundle.
     */
    public Single fetchCarsForOrder() {
        if (!ConfigManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        final ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!client.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        final String token = ConfigManager.getInstance().getAuthToken();
        final String city = CityRepository.getInstance().getCity();
        return Single.fromCallable(() -> loadCarsForOrder(token, city)).doOnSuccess(this::applyBundle);
    }
    /**
     * Unlike the other loaders, this checks only that the current order and the token exist, not
     * the authorization or permission gates. The order is captured at call time.
     */
    public Single<Boolean> deleteCurrentOrder() {
        JaldaToOrder order = getCurrentOrder();
        if (order == null) {
            ErrorLogger.getInstance().log(OrderManager2.class, "Не удалось удалить заказ, так как его нет");
            return Single.error(new IllegalArgumentException("parameter error"));
        }
        final String authToken = ConfigManager.getInstance().getAuthToken();
        if (authToken == null || authToken.isEmpty()) {
            return Single.error(new IllegalArgumentException("auth token cannot be empty"));
        }
        return Single.fromCallable(() -> cancelRemoteOrder(order,authToken));
    }
    private Boolean cancelRemoteOrder(JaldaToOrder order,String authToken) throws IOException {
        return transportManager.cancelOrder(order,authToken);
    }

    /**
     * After fetching, the bundles are merged into bundleItemsMap and currentOrderBundle is
     * re-picked by orderBundleId. The map object the repository holds is returned, not a copy.
     */
    public Single<Map<OrderBundle, List<JaldaToOrder>>> fetchBundleMap() {
        if (!ConfigManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        final ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!client.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        final String token = ConfigManager.getInstance().getAuthToken();
        final String city = CityRepository.getInstance().getCity();
        return Single.fromCallable(() -> fetchWorkTypes(token, city))
                .map(this::buildBundleMap);
    }
    /**
     * Fetches the order bundles for the city.
     */
    private List fetchWorkTypes(String authToken, String city) throws IOException {
        return transportManager.getOrderBundles(authToken, city);
    }

    private Map<OrderBundle, List<JaldaToOrder>> buildBundleMap(List workTypes) {
        bundleItemsMap = CrewTypeFinder.updateBundles(workTypes,bundleItemsMap);
        currentOrderBundle = CrewTypeFinder.findOrderBundle(orderBundleId,bundleItemsMap);
        return bundleItemsMap;
    }

    /**
     * Linear search returning the first work type whose id equals the current bundle's type id, or
     * null when nothing is loaded or there is no current bundle.
     */
    public WorkType getCurrentWorkType() {
        final List workTypes = this.workTypes;
        if (currentOrderBundle != null && workTypes != null && !workTypes.isEmpty()) {
            for (WorkType type : (List<WorkType>) workTypes) {
                if (type != null) {
                    if (type.getId() == currentOrderBundle.getTypeId()) {
                        return type;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A non-empty cached list is returned with no network call; an empty or missing one triggers a
     * fetch whose result is stored by setWorkTypes.
     */
    public Single getWorkTypes() {
        if (!ConfigManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        final ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!client.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        final List workTypes = this.workTypes;
        if (workTypes != null && !workTypes.isEmpty()) {
            return Single.just(this.workTypes);
        }
        final String token = ConfigManager.getInstance().getAuthToken();
        final String city = CityRepository.getInstance().getCity();
        return Single.fromCallable(() -> loadWorkTypes(token, city))
                .map(this::setWorkTypes);
    }


    private static List loadWorkTypes(String authToken, String city) throws IOException {
        return JaldaToLoader.loadWorkTypes(authToken, city);
    }

    /**
     * Same search as getCurrentWorkType, but for the given bundle.
     */
    public WorkType getWorkTypeFor(OrderBundle source) {
        final List workTypes = this.workTypes;
        if (source != null && workTypes != null && !workTypes.isEmpty()) {
            for (WorkType type : (List<WorkType>) workTypes) {
                if (type != null) {
                    if (type.getId() == source.getTypeId()) {
                        return type;
                    }
                }
            }
        }
        return null;
    }

    private List setWorkTypes(List workTypes) {
        this.workTypes = workTypes;
        return workTypes;
    }

    // Polls the orders of the current bundle every 10 seconds
    public Flowable observeBundleItems() {
        // Token and city are captured once, so a later login or city change is seen only after
        // resubscribing. The first tick fires immediately, and interval runs on RxJava's
        // computation scheduler by default. orderBundleId is read on each tick, so a bundle
        // created later is followed. An IOException in any tick ends the stream with an error.
        final String token = ConfigManager.getInstance().getAuthToken();
        final String city = CityRepository.getInstance().getCity();
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(aLong -> fetchBundleItems(token, city, aLong))
                .map(this::updateOrderFromList);
    }
    private List fetchBundleItems(String authToken, String city,Long page) throws IOException {
        return transportManager.getOrders(orderBundleId, authToken, city);
    }
    /**
     * Merges the orders into the entry for orderBundleId, then recomputes currentOrder, passing
     * the previous one in.
     */
    private List updateOrderFromList(List items) {
        bundleItemsMap = CrewTypeFinder.updateBundleOrders(items,bundleItemsMap, orderBundleId);
        currentOrder = CrewTypeFinder.findCurrentOrder(bundleItemsMap,currentOrderBundle,currentOrder);
        return items;
    }

    private CrewType getCrewType(int position) {
        return CrewTypeFinder.findCrewType(position);
    }

    /**
     * Counts bundles, the map's keys, not orders.
     */
    public int getBundleItemCount() {
        return bundleItemsMap != null ? bundleItemsMap.size() : 0;
    }

    /**
     * Removes the entry only while there is a current order; currentOrderBundle itself is kept.
     */
    public void removeCurrentBundle() {
        if (currentOrder != null && currentOrderBundle != null && bundleItemsMap != null) {
            bundleItemsMap.remove(currentOrderBundle);
        }
    }
    public CarsForOrderBundle getCurrentBundle() {
        return currentBundle;
    }

    /**
     * The flag is recomputed even when item is null, so passing null only refreshes
     * noTransportItems from the current list.
     */
    public void removeTransportItem(TransportItem item) {
        if (currentBundle != null) {
            final List items = currentBundle.getTransportItems();
            if (item != null) {
                items.remove(item);
            }
            noTransportItems = items.isEmpty();
        }
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    /**
     * Sets dataLoaded to true, not false, and hands the possibly null work type list to
     * CrewTypeFinder.
     */
    public void reset() {
        orderBundleId = 0L;
        currentOrder = null;
        currentOrderBundle = null;
        selectedWorkType = null;
        dataLoaded = true;
        CrewTypeFinder.resetWorkTypes(workTypes);
    }
    public long getOrderBundleId() {
        return orderBundleId;
    }

    public void setOrderBundleId(long id) {
        orderBundleId = id;
    }

    /**
     * Returns a new empty list when the map is empty, no bundle is current, or the bundle has no
     * entry. Otherwise it returns the map's own list, so changes a caller makes show up in the
     * map.
     */
    public List getCurrentBundleItems() {
        if (bundleItemsMap.isEmpty()) {
            return new ArrayList();
        }
        if (currentOrderBundle == null) {
            return new ArrayList();
        }
        final List result = (List) bundleItemsMap.get(currentOrderBundle);
        return result != null ? result : new ArrayList();
    }

    public void setDepartureTimezone(TaxophoneTimeZone timezone) {
        if (currentOrderBundle != null) {
            currentOrderBundle.setDepartureTimezone(timezone);
        }
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        if(currentOrderBundle != null){
            return currentOrderBundle.getDepartureTimezone();
        }
        return null;
    }


    public void setHistoryItem(BundlesHistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    public BundlesHistoryItem getHistoryItem() {
        return historyItem;
    }

    public void setLastOrder(JaldaToOrder lastOrder) {
        this.lastOrder = lastOrder;
    }

    public JaldaToOrder getLastOrder() {
        return lastOrder;
    }
    public void setCurrentOrder(JaldaToOrder currentOrder) {
        this.currentOrder = currentOrder;
    }

    public List getHistoryOrders() {
        return historyOrders;
    }

    public void setCurrentOrderBundle(OrderBundle currentOrderBundle) {
        this.currentOrderBundle = currentOrderBundle;
    }

    public void clearWorkType() {
        selectedWorkType = null;
    }

    public JaldaToOrder getCurrentOrder() {
        return currentOrder;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public OrderBundle getCurrentOrderBundle() {
        return currentOrderBundle;
    }
    public void setSelectedWorkType(WorkType selectedWorkType) {
        this.selectedWorkType = selectedWorkType;
    }

    /**
     * Clears both times on every non-null vehicle of the bundle being made; does nothing when
     * there is no bundle.
     */
    public void clearItemTimes() {
        if(currentBundle != null){
            for (TransportItem item: currentBundle.getTransportItems()) {
                if(item != null){
                    item.finishTime = null;
                    item.startTime = null;
                }
            }
        }
    }

    // Polls the list of bundles every 10 seconds
    public Flowable observeBundleHistory() {
        // Unlike observeBundleItems, this runs the permission gates first and reports failures as
        // Flowable.error. Token and city are captured once.
        if (!ConfigManager.getInstance().isAuthorized()) {
            return Flowable.error(new IOException("authorized users only"));
        }
        final ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null) {
            return Flowable.error(new IOException("access restricted"));
        }
        if (!client.isCanUseJaldaTo()) {
            return Flowable.error(new IOException("access restricted"));
        }
        final String token = ConfigManager.getInstance().getAuthToken();
        final String city = CityRepository.getInstance().getCity();
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(aLong -> fetchBundleHistory(token, city,aLong))
                .map(this::updateBundleKeys);
    }
    private List fetchBundleHistory(String authToken, String city, Long page) throws IOException {
        return transportManager.getOrderBundles(authToken, city);
    }
    // Refreshes the bundle map and returns the known bundles
    private List updateBundleKeys(List bundles) {
        bundleItemsMap = CrewTypeFinder.updateBundles(bundles,bundleItemsMap);
        currentOrderBundle = CrewTypeFinder.findOrderBundle(orderBundleId,bundleItemsMap);
        return new ArrayList<>(((AbstractMap) bundleItemsMap).keySet());
    }
    private List setHistoryOrders(List orders) {
        historyOrders = orders;
        return orders;
    }

    /**
     * Acts only when the value changes. Deactivating clears the selected work type; activating
     * strips destination addresses from the uncreated order.
     */
    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            if(!active){
                clearWorkType();
            }else {
                OrderManager2.getInstance().getUncreatedOrder().removeAllDestinationAddress();
            }
        }
    }
    public List getCachedOrders() {
        return cachedOrders;
    }

    /**
     * Ids of 0 or below are rejected at once; there is no authorization gate here. The result
     * replaces historyOrders.
     */
    public Single loadBundleOrders(long bundleId) {
        if (bundleId <= 0) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }
        final String token = ConfigManager.getInstance().getAuthToken();
        final String city = CityRepository.getInstance().getCity();
        return Single.fromCallable(() -> fetchBundleOrders(bundleId, token, city))
                .map(this::setHistoryOrders);
    }
    private List fetchBundleOrders(long bundleId, String authToken, String city) throws IOException {
        return transportManager.getOrders(bundleId, authToken, city);
    }
    public ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> getBundleItemsMap() {
        return bundleItemsMap;
    }
    /**
     * A refresh clears the cached list in place, at call time, so any holder of that list sees it
     * empty; the empty cache then falls through to a fetch. Without a refresh, a non-empty cache
     * is returned with no network call.
     */
    public Single loadOrders(boolean refresh) {
        if (!ConfigManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        final ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!client.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        final String token = ConfigManager.getInstance().getAuthToken();
        final String city = CityRepository.getInstance().getCity();
        if (refresh && cachedOrders != null) {
            cachedOrders.clear();
        }
        if (cachedOrders != null && !cachedOrders.isEmpty()) {
            return Single.just(cachedOrders);
        }
        return Single.fromCallable(() -> fetchOrdersByCount(token, city))
                .map(this::setCachedOrders);
    }

    private List setCachedOrders(List orders) {
        cachedOrders = orders;
        return cachedOrders;
    }
    private List fetchOrdersByCount(String authToken, String city) throws IOException {
        // Requests as many history entries as bundleCache reports.
        return transportManager.getBundlesHistory(getBundleCount(), authToken, city);
    }

    /**
     * Like the polling update, but it merges the orders under the given bundleId rather than
     * orderBundleId. currentOrder is still recomputed against currentOrderBundle.
     */
    public Single loadOrderDetails(long bundleId) {
        if (bundleId <= 0) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }
        final String token = ConfigManager.getInstance().getAuthToken();
        final String city = CityRepository.getInstance().getCity();
        return Single.fromCallable(() -> fetchOrderDetails(bundleId, token, city))
                .map(list -> updateBundleFromList(bundleId,list));
    }

    private List fetchOrderDetails(long bundleId, String authToken, String city) throws IOException {
        return transportManager.getOrders(bundleId, authToken, city);
    }

    private List updateBundleFromList(long bundleId,List items) {
        bundleItemsMap = CrewTypeFinder.updateBundleOrders(items,bundleItemsMap, bundleId);
        currentOrder = CrewTypeFinder.findCurrentOrder(bundleItemsMap,currentOrderBundle,currentOrder);
        return items;
    }
    private static CarsForOrderBundle loadCarsForOrder(String authToken, String city) throws IOException {
        return JaldaToLoader.loadCarsForOrderBundle(authToken, city);
    }

    public PublishSubject getRegistry() {
        return registry;
    }

    public WorkType getSelectedWorkType() {
        return selectedWorkType;
    }

    public List getFilteredWorkTypes() {
        return filterWorkTypes(workTypes);
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }
    public boolean isPending() {
        return pending;
    }

    /** Whether every vehicle was taken out of the bundle being made. */
    public boolean isNoTransportItems() {
        return noTransportItems;
    }

    /** Whether the start-up already opened the bundle status screen in this run of the app. */
    public boolean isBundleStatusShown() {
        return bundleStatusShown;
    }

    public void setBundleStatusShown(boolean bundleStatusShown) {
        this.bundleStatusShown = bundleStatusShown;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The position is turned into a crew type by CrewTypeFinder; an unknown position adds nothing,
     * but the flag is still recomputed.
     */
    public void addTransportItem(int position) {
        if(currentBundle != null){
            final List items = currentBundle.getTransportItems();
            final CrewType type = getCrewType(position);
            if(type != null){
                items.add(new TransportItem(type));
            }
            noTransportItems = items.isEmpty();
        }
    }

    /**
     * Synchronous check that also requires CrewTypeManager to be enabled, which the Rx gates do
     * not check.
     */
    public boolean canUseJaldaTo() {
        final ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isCanUseJaldaTo() && CrewTypeManager.getInstance().isEnabled();
    }


    /**
     * Runs the same three gates, then emits the Boolean from transportManager.cancelOrderBundle.
     */
    public Single checkCanCreate() {
        if (!ConfigManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }
        final ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!client.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        final String token = ConfigManager.getInstance().getAuthToken();
        final String city = CityRepository.getInstance().getCity();
        return Single.fromCallable(() -> fetchCanCreate(token, city));
    }
    private Boolean fetchCanCreate(String authToken, String city) throws IOException {
        return transportManager.cancelOrderBundle(authToken, city);
    }
}
