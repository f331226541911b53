package orders;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCheckState;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.addresses.SavedAddressRepository;
import app.requirements.RequirementsManager;
import api.PaymentApiClient;
import cancelreasons.CancelReasonRepository;
import client.ClientManager;
import config.ConfigManager;
import crewtypes.CrewTypeManager;
import features.OrderFeatureFlags;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import location.LocationProvider;
import logging.ErrorLogger;
import payment.PaymentManager;
import retrofit2.Response;

/**
 * The app's order state and the order operations the screens run on it.
 * <p>
 * State: the order being put together (the draft, {@link UncreatedOrder}), the orders the server
 * created (kept by {@link CreatedOrders}, the active one being "the created order"), the edit of
 * the created order ({@link UpdatedOrder}), the preliminary cost, the crews near the departure,
 * the chat of the created order and the company's order form settings. Network work goes through
 * the synchronous REST layer ({@link OrderManager}) and the server's API
 * ({@link PaymentApiClient#getApi()}); each operation is handed to the screens as an RxJava type
 * that runs it when subscribed. What the screens observe (preliminary cost, order edits, settings,
 * order closing) comes from subjects kept here.
 * <p>
 * What must outlive the process (the draft, the company settings, per-order chat marks, tips,
 * finished and marked orders, one-time notices) is kept in the preferences.
 */
public class OrderManager2 {

    private static final String PREFS_NAME = "order_state";
    private static final String KEY_DRAFT = "draft";
    private static final String KEY_ACTIVE_ORDER = "active_order_id";
    private static final String KEY_SETTINGS = "order_settings";
    private static final String KEY_OTHER_PHONE = "other_phone";
    private static final String KEY_OTHER_PHONE_NOTE = "other_phone_note";
    private static final String KEY_PAID_ORDERS = "paid_orders";
    private static final String KEY_MARKED_ORDERS = "marked_orders";
    private static final String KEY_SEEN_ORDERS = "seen_orders";
    private static final String KEY_LAST_FINISHED = "last_finished_order_id";
    private static final String KEY_ACCELERATION_HINT = "acceleration_hint_shown";

    /** Per-order keys: the order id follows the prefix. */
    private static final String KEY_LAST_READ = "last_read_";
    private static final String KEY_LAST_SEEN = "last_seen_";
    private static final String KEY_TIPS = "tips_";
    private static final String KEY_FINISH_TIME = "finish_time_";
    private static final String KEY_PENALTY_NOTIFIED = "penalty_notified_";
    private static final String KEY_QUEUE_NOTIFIED = "queue_notified_";

    /** Order states after which the order no longer changes. */
    private static final String STATE_FINISHED = "finished";
    private static final String STATE_ABORTED = "aborted";
    private static final String STATE_CLIENT_INSIDE = "client_inside";

    /** Chat history is loaded in pages of this many messages. */
    private static final int HISTORY_PAGE_SIZE = 20;
    /** How often the followed order's state and chat are asked for, in seconds. */
    private static final long POLL_SECONDS = 5L;

    /**
     * The company's order form settings as the server sends them (getOrderSettings); a setting the
     * server leaves out takes the value here.
     */
    private static final String DEFAULT_SETTINGS = "{"
            + "\"use_entrance\":true,\"use_apartment\":true,\"entrance_required\":false,"
            + "\"use_comment\":true,\"use_other_phone\":true,\"use_flight_number\":false,"
            + "\"use_stops\":true,\"max_stops\":3,\"use_destination\":true,\"destination_required\":false,"
            + "\"direct_order\":false,\"map_address_selection\":true,\"pre_screen\":false,"
            + "\"full_order_mode\":true,\"extended_mode\":false,\"large_header\":false,\"auto_settings\":false,"
            + "\"show_cost\":true,\"show_estimate\":true,\"amount_format\":true,"
            + "\"crew_types\":true,\"crew_grouping\":false,\"multi_order\":true,"
            + "\"crew_choice\":true,\"crew_choice_forced\":false,\"check_crew\":false,\"suggested_crew\":true,"
            + "\"hide_crew_on_map\":false,\"hide_crew_distance\":false,\"group_icons\":false,\"show_crew_route\":true,\"crew_call\":true,\"time_in_pin\":true,"
            + "\"crews_progress\":true,\"show_route\":true,\"show_user_location\":true,"
            + "\"chat_enabled\":true,\"acceleration\":true,\"pre_order\":true,\"min_pre_order_minutes\":30,"
            + "\"search_timeout_minutes\":10,\"cancel_allowed\":true,\"feedback\":true,"
            + "\"feedback_by_requirements\":false,\"photos_allowed\":false,\"share_trip\":true,"
            + "\"auto_search_messages\":true,\"requirements_title\":true,\"hidden_requirements\":[],"
            + "\"stop_required\":false,\"far_destination_km\":100,\"max_distance_km\":300,"
            + "\"indeterminate_cost\":false,\"price_only\":false,\"google_pay\":true,"
            + "\"prepayment_required\":false,\"payment_selection\":true,\"shortcuts\":true,"
            + "\"trip_statistics_details\":true,\"finish_bundle\":true,\"manual_mode\":false,"
            + "\"edit_order\":true,\"edit_source_address\":true,\"edit_addresses\":true,\"edit_track\":true,"
            + "\"edit_crew_type\":true,\"edit_payment\":true"
            + "}";

    private static OrderManager2 instance;

    private final SharedPreferences prefs;
    private final OrderManager rest = new OrderManager();
    private final Gson gson = new Gson();
    private final JsonObject defaults = JsonParser.parseString(DEFAULT_SETTINGS).getAsJsonObject();
    private JsonObject settings;

    // region state: the draft

    private UncreatedOrder uncreatedOrder;
    /** The pin's position on the map while the client moves it, before it becomes the departure. */
    private AddressBeforeCreating departureDraft;
    /** The address in the address input, the one the client types or picks now. */
    private AddressBeforeCreating currentAddress;
    /** An address picked on the map that waits to be put into the draft. */
    private AddressBeforeCreating pendingAddress;
    /** The address the map shows as picked (geocoded under the pin). */
    private AddressBeforeCreating selectedAddress;
    /** The destination being edited: 0 is the first address after the departure; -1 none. */
    private int selectedStopIndex = -1;
    /** How many destination rows the address list shows. */
    private int destinationCount;
    private boolean awaitingAddress;
    /** The main screen picks the pickup under the pin until the order's search starts (setEditingAddress(false)). */
    private boolean addressSelectionMode = true;
    private boolean needGeocode;
    private boolean departureFromIntent;
    private boolean deliveryType;
    private boolean markerIconsChanged;
    private boolean addressesRestored;

    // endregion

    // region state: ordering

    private UpdatedOrder updatedOrder;
    private final BehaviorSubject<UpdatedOrder> updatedOrderSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> addressesChangedEvent = PublishSubject.create();
    private final MutableLiveData<Boolean> trackState = new MutableLiveData<>(Boolean.FALSE);
    private boolean routeChanged;
    private boolean orderUpdating;
    private boolean creatingOrder;
    private boolean orderInProgress;
    private boolean acceptingOrders = true;
    private boolean combinedMode;
    private int combinedStep;
    private CreatedOrder pendingOrder;
    private CreatedOrder lastFollowedOrder;
    private OrderForCreatingResponse orderResponse;
    private OrderForCreatingResponse paymentRequest;
    private CrewSelectionEvent crewSelectionEvent;
    private OrderCheckState lastCheckState;
    private long orderStartTime = -1L;
    private boolean trackingRoute;
    private final PublishSubject<Boolean> pollingStop = PublishSubject.create();
    private Long chatOpenRequest;

    // endregion

    // region state: cost

    private OrderPreliminaryInfo preliminaryInfo;
    private final BehaviorSubject<OrderPreliminaryInfo> preliminarySubject = BehaviorSubject.create();
    /** Whether the preliminary cost was reckoned for the order as it is now. */
    private boolean costActual;
    private MapGeoPosition[] preliminaryRoute;
    private double routeDistanceKm;
    private final BehaviorSubject<Boolean> settingsSubject = BehaviorSubject.create();

    // endregion

    // region state: crews

    private List<CrewInfo> crews = new ArrayList<>();
    private boolean crewSearchActive;
    private CrewInfo currentCrew;
    private CrewInfo pendingCrew;
    private CrewInfo lastCrew;
    private CrewInfo preferredCrew;
    private boolean crewSelecting;
    private boolean crewSelectionPending;
    private boolean crewChosenByClient;
    private boolean crewChecked;
    private long dismissedSuggestionCrewId = -1L;
    private boolean crewPhotoShown;
    private boolean accelerated;

    // endregion

    // region state: chat, payment, trip

    private final List<ChatMessage> chatMessages = new ArrayList<>();
    private ChatMessage currentMessage;
    private ChatView.WorkMode chatWorkMode;
    private boolean lastMessageRead = true;
    private Location driverLocation;
    private boolean paymentChosen;
    private boolean paymentInProgress;
    private boolean gpayFlow;
    private boolean gpayPending;
    private boolean holdShown;
    private final Feedback currentFeedback = new Feedback();
    private final Feedback historyFeedback = new Feedback();

    // endregion

    /** The client's rating and picked answers or requirements for one finished order. */
    private static final class Feedback {
        int rating = -1;
        boolean changed;
        List<Requirement> requirements;
        final List<FinishOrderAnswer> answers = new ArrayList<>();
    }

    private OrderManager2(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settings = parseObject(prefs.getString(KEY_SETTINGS, null));
        if (settings != null) {
            settingsSubject.onNext(Boolean.TRUE);
        }
        uncreatedOrder = restoreDraft();
        Disposable ignored = addressesChangedEvent.subscribe(changed -> routeChanged = routeChanged || changed);
    }

    public static synchronized OrderManager2 getInstance() {
        if (instance == null) {
            instance = new OrderManager2(TaxophoneApplication.getContext());
        }
        return instance;
    }

    // region the draft

    public UncreatedOrder getUncreatedOrder() {
        return uncreatedOrder;
    }

    /** Takes the order as the draft; its preliminary cost is no longer the draft's. */
    public void setUncreatedOrder(UncreatedOrder order) {
        uncreatedOrder = order != null ? order : new UncreatedOrder();
        costActual = false;
    }

    /** Starts a new draft: no addresses, no crew, departure now; the map's picks are dropped. */
    public void resetOrder() {
        uncreatedOrder = new UncreatedOrder();
        departureDraft = null;
        currentAddress = null;
        pendingAddress = null;
        selectedAddress = null;
        selectedStopIndex = -1;
        destinationCount = 0;
        pendingCrew = null;
        preliminaryInfo = null;
        preliminaryRoute = null;
        costActual = false;
        markerIconsChanged = false;
        prefs.edit().remove(KEY_DRAFT).apply();
        // The pin's place is dropped with the draft: the next main screen places it where the phone is.
        LocationProvider.getInstance().setFollowLocation(true);
    }

    /** Keeps the draft and the active order's id for the next start of the app. */
    public void saveState() {
        CreatedOrder active = getCreatedOrder();
        prefs.edit()
                .putString(KEY_DRAFT, gson.toJson(uncreatedOrder.getAddresses()))
                .putLong(KEY_ACTIVE_ORDER, active != null ? active.getOrderId() : 0L)
                .apply();
    }

    /** Whether a created order is there for the order screen to go on with. */
    public boolean hasRestorableOrder() {
        return hasCreatedOrder();
    }

    /** Whether a saved draft with a departure (or the start's intent) gives the departure. */
    public boolean hasSavedDeparture() {
        List<AddressBeforeCreating> saved = readSavedAddresses();
        return departureFromIntent || saved != null && !saved.isEmpty() && saved.get(0) != null && !saved.get(0).isEmptyAddress();
    }

    /** The departure came with the intent the app was started with (a link or a shortcut). */
    public void setDepartureFromIntent(boolean fromIntent) {
        departureFromIntent = fromIntent;
    }

    public AddressBeforeCreating getDepartureAddress() {
        return uncreatedOrder.getDepartureAddress();
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        uncreatedOrder.setDepartureAddress(address);
        costActual = false;
    }

    public AddressBeforeCreating getDestinationAddress() {
        return uncreatedOrder.getDestinationAddress();
    }

    /** Sets the arrival (the last address); null drops it. */
    public void setDestinationAddress(AddressBeforeCreating address) {
        uncreatedOrder.setDestinationAddress(address);
        costActual = false;
    }

    public AddressBeforeCreating getFirstDestinationAddress() {
        return uncreatedOrder.getDestinationAddressAtIndex(0);
    }

    /** Puts the address at the given place of the draft (0 the departure), adding places as needed. */
    public void setAddressAt(int index, AddressBeforeCreating address) {
        List<AddressBeforeCreating> addresses = new ArrayList<>(uncreatedOrder.getAddresses());
        while (addresses.size() <= index) {
            addresses.add(new AddressBeforeCreating());
        }
        addresses.set(index, address);
        uncreatedOrder.setAddresses(addresses);
        costActual = false;
    }

    /** Empties every address of the draft. */
    public void clearAddresses() {
        uncreatedOrder.setAddresses(null);
        selectedStopIndex = -1;
        costActual = false;
    }

    /** Adds an empty destination after the last one and makes it the one being edited. */
    public void prepareNewDestination() {
        List<AddressBeforeCreating> addresses = new ArrayList<>(uncreatedOrder.getAddresses());
        if (addresses.isEmpty()) {
            addresses.add(new AddressBeforeCreating());
        }
        addresses.add(new AddressBeforeCreating());
        uncreatedOrder.setAddresses(addresses);
        selectedStopIndex = uncreatedOrder.getDestinationAddressesCount() - 1;
    }

    public boolean hasArrivalAddress() {
        AddressBeforeCreating destination = uncreatedOrder.getDestinationAddress();
        return destination != null && !destination.isEmptyAddress();
    }

    public boolean hasDepartureCoordinates() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        return departure != null && departure.withCoordinates();
    }

    public String getComment() {
        String comment = uncreatedOrder.getComment();
        return comment != null ? comment : "";
    }

    public void setComment(String comment) {
        uncreatedOrder.setComment(comment);
    }

    public void clearComment() {
        uncreatedOrder.setComment(null);
    }

    /** A pre-order: a departure time later than now was chosen. */
    public boolean isPreOrder() {
        return uncreatedOrder.isPrior();
    }

    public void setDepartureTimeNow(boolean now) {
        uncreatedOrder.setDepartureTimeNow(now);
        if (now) {
            uncreatedOrder.setDepartureTime(null);
        }
        costActual = false;
    }

    public void clearPreorderTime() {
        setDepartureTimeNow(true);
    }

    /** Whether the crew search goes on by itself after the order is created. */
    public boolean isAutoSearchRequested() {
        return uncreatedOrder.isUseAutoSearch();
    }

    public void setAutoSearch(boolean autoSearch) {
        uncreatedOrder.setUseAutoSearch(autoSearch);
    }

    /** Whether the server checks the order's attributes when it is created. */
    public void setCheckOrderAttributes(boolean check) {
        uncreatedOrder.setNeedCustomValidate(check);
    }

    public AddressBeforeCreating getDraftDeparture() {
        return departureDraft;
    }

    public void setDepartureDraft(AddressBeforeCreating address) {
        departureDraft = address;
        // The pin's place is where the order starts: the order is created and priced from it.
        if (address != null) {
            setDepartureAddress(address);
        }
    }

    public AddressBeforeCreating getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(AddressBeforeCreating address) {
        currentAddress = address;
    }

    /** The address in the input can't be retyped: it came from the saved addresses. */
    public boolean isCurrentAddressLocked() {
        return currentAddress != null && currentAddress.isFavorite();
    }

    public AddressBeforeCreating getPendingAddress() {
        return pendingAddress;
    }

    public void setPendingAddress(AddressBeforeCreating address) {
        pendingAddress = address;
    }

    public AddressBeforeCreating getSelectedAddress() {
        return selectedAddress;
    }

    public void setSelectedAddress(AddressBeforeCreating address) {
        selectedAddress = address;
    }

    public int getSelectedStopIndex() {
        return selectedStopIndex;
    }

    /** Makes the destination at the index (0 the first after the departure) the one being edited. */
    public void selectArrival(int index) {
        selectedStopIndex = index;
    }

    /** The destination being edited is a stop on the way, not the arrival. */
    public boolean isIntermediateStop() {
        int count = uncreatedOrder.getDestinationAddressesCount();
        return selectedStopIndex >= 0 && selectedStopIndex < count - 1;
    }

    public int getDestinationCount() {
        return destinationCount;
    }

    public void setDestinationCount(int count) {
        destinationCount = count;
    }

    /** The stops between the departure and the arrival. */
    public int getStopsCount() {
        return uncreatedOrder.getStopsAddress().size();
    }

    /** The draft goes through stops on the way. */
    public boolean isMultiAddress() {
        return uncreatedOrder.isStopsExists();
    }

    /** The draft has stops the company's form doesn't show. */
    public boolean isHiddenStops() {
        return isMultiAddress() && !isStopsEnabled();
    }

    /** Another destination may be added. */
    public boolean isAddButtonEnabled() {
        return isStopsEnabled() && getStopsCount() < getMaxStops() && hasArrivalAddress();
    }

    /** The trip ends where it starts. */
    public boolean isRoundTrip() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        AddressBeforeCreating destination = uncreatedOrder.getDestinationAddress();
        return departure != null && destination != null && departure.withCoordinates() && destination.withCoordinates()
                && distanceKm(departure.getLatitude(), departure.getLongitude(),
                destination.getLatitude(), destination.getLongitude()) < 0.05;
    }

    /** The draft's addresses with coordinates, departure first. */
    public MapGeoPosition[] getRoutePositions() {
        List<MapGeoPosition> positions = new ArrayList<>();
        for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
            if (address != null && address.withCoordinates()) {
                positions.add(new MapGeoPosition(address));
            }
        }
        return positions.toArray(new MapGeoPosition[0]);
    }

    /** Where the map shows the search ripple: the departure, or the pin before it is confirmed. */
    public MapGeoPosition[] getRipplePositions() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        if (departure == null || !departure.withCoordinates()) {
            departure = departureDraft;
        }
        if (departure == null || !departure.withCoordinates()) {
            return new MapGeoPosition[0];
        }
        return new MapGeoPosition[]{new MapGeoPosition(departure)};
    }

    /** Both ends of the draft have coordinates, so a route can be laid. */
    public boolean isRouteReady() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        AddressBeforeCreating destination = uncreatedOrder.getDestinationAddress();
        return departure != null && destination != null && departure.withCoordinates() && destination.withCoordinates();
    }

    /** Every address of the draft, stops included, has coordinates. */
    public boolean isRouteComplete() {
        if (!isRouteReady()) {
            return false;
        }
        for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
            if (address == null || !address.withCoordinates()) {
                return false;
            }
        }
        return true;
    }

    /** The route transport step opens: the client switched to the route transport from a set departure. */
    public boolean canOpenRoute() {
        return routes.RouteManager.getInstance().isRouteTransportMode() && hasDepartureCoordinates();
    }

    public boolean canOpenCrewSelection() {
        return !creatingOrder && (isRouteReady() || !isDestinationNeeded());
    }

    /** The draft's addresses may be changed now: not while the order is being created. */
    public boolean canChangeAddress() {
        return !creatingOrder;
    }

    /** Straight-line length of the draft's route, departure through the stops to the arrival. */
    private double draftDistanceKm() {
        double total = 0;
        AddressBeforeCreating previous = null;
        for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
            if (address == null || !address.withCoordinates()) {
                continue;
            }
            if (previous != null) {
                total += distanceKm(previous.getLatitude(), previous.getLongitude(),
                        address.getLatitude(), address.getLongitude());
            }
            previous = address;
        }
        return total;
    }

    /** The route is longer than the company takes without a confirmation. */
    public boolean isFarDestination() {
        return isRouteReady() && routeLengthKm() > settingInt("far_destination_km");
    }

    /** The route is longer than the company serves. */
    public boolean isDistanceOverLimit() {
        return isRouteReady() && routeLengthKm() > settingInt("max_distance_km");
    }

    private double routeLengthKm() {
        return costActual && routeDistanceKm > 0 ? routeDistanceKm : draftDistanceKm();
    }

    /** The draft's addresses as the map sends them back after a change of the created order. */
    public List<AddressBeforeCreating> convertAddresses(List<AddressAfterCreating> addresses) {
        List<AddressBeforeCreating> result = new ArrayList<>();
        if (addresses != null) {
            for (AddressAfterCreating address : addresses) {
                if (address != null) {
                    result.add(new AddressBeforeCreating(address));
                }
            }
        }
        return result;
    }

    /** The created order's addresses as draft addresses, for an order made again. */
    public Single<List<AddressBeforeCreating>> loadOrderAddresses() {
        return Single.fromCallable(() -> {
            CreatedOrder order = getCreatedOrder();
            return convertAddresses(order != null ? order.getAddresses() : null);
        });
    }

    public boolean isAwaitingAddress() {
        return awaitingAddress;
    }

    public void setAwaitingAddress(boolean awaiting) {
        awaitingAddress = awaiting;
    }

    /** The main screen is choosing an address (on the map or in the list). */
    public boolean isAddressSelectionMode() {
        return addressSelectionMode;
    }

    public void setEditingAddress(boolean editing) {
        addressSelectionMode = editing;
    }

    /** The address under the pin must be geocoded again before it is shown. */
    public boolean needsRefresh() {
        return needGeocode;
    }

    public void setNeedGeocode(boolean need) {
        needGeocode = need;
    }

    public void setDeliveryType(boolean delivery) {
        if (deliveryType != delivery) {
            markerIconsChanged = true;
        }
        deliveryType = delivery;
    }

    /** The kind of crew changed since the map's icons were drawn. */
    public boolean isMarkerIconsUpdateNeeded() {
        return markerIconsChanged;
    }

    public boolean isStatusRestored() {
        return addressesRestored;
    }

    public void setAddressesRestored(boolean restored) {
        addressesRestored = restored;
    }

    /** The phone of the one who rides, when it is not the client (kept from the last order). */
    public String getOtherPhone() {
        return prefs.getString(KEY_OTHER_PHONE, null);
    }

    public String getOtherPhoneNote() {
        return prefs.getString(KEY_OTHER_PHONE_NOTE, null);
    }

    /** Keeps the phone of the one who rides for the next orders; null or empty forgets it. */
    public void setOtherPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            prefs.edit().remove(KEY_OTHER_PHONE).apply();
        } else {
            prefs.edit().putString(KEY_OTHER_PHONE, phone).apply();
        }
    }

    /** The map's track list changes: observers hear whether the track is being dragged. */
    public MutableLiveData<Boolean> getTrackState() {
        return trackState;
    }

    // endregion

    // region created orders

    /** The active created order, the one the screens follow. */
    public CreatedOrder getCreatedOrder() {
        return CreatedOrders.getInstance().getActive();
    }

    public boolean hasCreatedOrder() {
        return getCreatedOrder() != null;
    }

    /** Makes the stored order with the id the active one, adding it when it is not stored. */
    public void setCurrentOrder(long orderId, boolean canBeCombined, boolean partOfCombined) {
        CreatedOrder known = findOrder(orderId);
        CreatedOrders.getInstance().setActive(orderId, known != null ? known.getClientId() : currentClientId(),
                known != null ? known.getAddresses() : null, canBeCombined, partOfCombined);
        combinedMode = partOfCombined;
        // The start-up opens the order screen on the order made current (InitialActivity).
        crewSelectionPending = true;
        saveState();
    }

    /**
     * The active order or, once the screens stopped following it (a trip ended, its finish screen
     * shows), the last one they followed: the finish screen's tips panel reads its crew group.
     */
    public CreatedOrder getLastFollowedOrder() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? order : lastFollowedOrder;
    }

    /** The screens no longer follow an order; it stays among the created ones. */
    public void resetCurrentOrder() {
        if (getCreatedOrder() != null) {
            lastFollowedOrder = getCreatedOrder();
        }
        CreatedOrders.getInstance().clearActive();
        updatedOrder = null;
        synchronized (chatMessages) {
            chatMessages.clear();
        }
        pollingStop.onNext(Boolean.TRUE);
        prefs.edit().remove(KEY_ACTIVE_ORDER).apply();
    }

    public List<CreatedOrder> getOrders() {
        return CreatedOrders.getInstance().getOrders();
    }

    /** The created orders that are not finished or cancelled. */
    public List<CreatedOrder> getActiveOrders() {
        List<CreatedOrder> result = new ArrayList<>();
        for (CreatedOrder order : CreatedOrders.getInstance().getOrders()) {
            if (order != null && !order.isOrderEnds()) {
                result.add(order);
            }
        }
        return result;
    }

    public int getActiveOrdersCount() {
        return getActiveOrders().size();
    }

    public boolean hasActiveOrders() {
        return getActiveOrdersCount() > 0;
    }

    /** The client follows more than one order at once. */
    public boolean isMultiOrder() {
        return getActiveOrdersCount() > 1;
    }

    /** Drops every created order. */
    public void clearOrders() {
        for (CreatedOrder order : CreatedOrders.getInstance().getOrders()) {
            CreatedOrders.getInstance().remove(order);
        }
        prefs.edit().remove(KEY_ACTIVE_ORDER).apply();
    }

    public void removeOrder(String orderId) {
        CreatedOrder order = findOrder(parseId(orderId));
        if (order != null) {
            CreatedOrders.getInstance().remove(order);
        }
    }

    /** An order created and waiting to be handed to the crew search. */
    public void setPendingOrder(CreatedOrder order) {
        pendingOrder = order;
    }

    public boolean hasPendingOrder() {
        return pendingOrder != null;
    }

    /** The created order's state is a final one. */
    public boolean isOrderClosed() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isOrderEnds();
    }

    /** An order is followed and not yet finished or cancelled: the client waits for it. */
    public boolean isWaiting() {
        CreatedOrder order = getCreatedOrder();
        return order != null && !order.isOrderEnds();
    }

    /** A crew is on the order: the trip has begun from the client's side. */
    public boolean isOrderStarted() {
        return isCrewAssigned();
    }

    public boolean isFinalState(String state) {
        return STATE_FINISHED.equals(state) || STATE_ABORTED.equals(state);
    }

    /** The order ended without being done (it was cancelled with a reason). */
    public boolean hasFinishOrderError() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isStateCancelled() && !TextUtils.isEmpty(order.getAbortReason());
    }

    public boolean isOrderInProgress() {
        return orderInProgress;
    }

    public void setOrderInProgress(boolean inProgress) {
        orderInProgress = inProgress;
    }

    public void setLastFinishedOrderId(String orderId) {
        prefs.edit().putString(KEY_LAST_FINISHED, orderId).apply();
    }

    /** The finish screen was shown for the order with this id. */
    public boolean isOrderFinished(String orderId) {
        return orderId != null && orderId.equals(prefs.getString(KEY_LAST_FINISHED, null));
    }

    /** The followed order finished, but its finish screen was not shown yet. */
    public boolean isFinishPending() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isStateFinished() && !isOrderFinished(String.valueOf(order.getOrderId()));
    }

    public void markOrder(String orderId) {
        Set<String> marked = new HashSet<>(prefs.getStringSet(KEY_MARKED_ORDERS, Collections.emptySet()));
        marked.add(orderId);
        prefs.edit().putStringSet(KEY_MARKED_ORDERS, marked).apply();
    }

    public void unmarkOrder(String orderId) {
        Set<String> marked = new HashSet<>(prefs.getStringSet(KEY_MARKED_ORDERS, Collections.emptySet()));
        marked.remove(orderId);
        prefs.edit().putStringSet(KEY_MARKED_ORDERS, marked).apply();
    }

    public boolean isOrderMarked(String orderId) {
        return prefs.getStringSet(KEY_MARKED_ORDERS, Collections.emptySet()).contains(orderId);
    }

    /** The client looked at the list of current orders: those orders are no longer new. */
    public void onCurrentOrdersOpened() {
        Set<String> seen = new HashSet<>();
        for (CreatedOrder order : getActiveOrders()) {
            seen.add(String.valueOf(order.getOrderId()));
        }
        prefs.edit().putStringSet(KEY_SEEN_ORDERS, seen).apply();
    }

    /** Whether the state change between the two copies of an order calls for its track. */
    public boolean isNeedToGetOrderTrack(CreatedOrder previous, CreatedOrder current) {
        if (current == null || !STATE_CLIENT_INSIDE.equals(current.getState()) && !current.isOrderEnds()) {
            return false;
        }
        return previous == null || previous.getOrderId() != current.getOrderId()
                || !TextUtils.equals(previous.getState(), current.getState()) || previous.getTrack() == null;
    }

    public TaxophoneTimeZone getTimeZone() {
        CreatedOrder order = getCreatedOrder();
        if (order != null && order.getDepartureTimezone() != null) {
            return order.getDepartureTimezone();
        }
        return uncreatedOrder.getDepartureTimezone();
    }

    /** The created order's trip length, from its track, as the finish screen shows it. */
    public String getTripDistanceText() {
        CreatedOrder order = getCreatedOrder();
        double km = 0;
        MapGeoPosition[] track = order != null ? order.getTrack() : null;
        if (track != null) {
            for (int i = 1; i < track.length; i++) {
                km += distanceKm(track[i - 1].getLatitude(), track[i - 1].getLongitude(),
                        track[i].getLatitude(), track[i].getLongitude());
            }
        }
        return TaxophoneApplication.getContext().getString(R.string.trip_distance_format, km);
    }

    public String getTripTimeText() {
        CreatedOrder order = getCreatedOrder();
        int minutes = order != null ? order.getDurationMinutes() : 0;
        return TaxophoneApplication.getContext().getString(R.string.trip_time_format, minutes);
    }

    public void setFinishTime(String finishTime) {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            prefs.edit().putString(KEY_FINISH_TIME + order.getOrderId(), finishTime).apply();
        }
    }

    // endregion

    // region the order's edit

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(UpdatedOrder order) {
        updatedOrder = order;
        CreatedOrder created = getCreatedOrder();
        // An edit keeps the created order's time until the client picks another one.
        if (order != null && order.getSourceTimeIso() == null && created != null) {
            order.setSourceTimeIso(created.getSourceTimeIso());
        }
        if (order != null) {
            updatedOrderSubject.onNext(order);
        }
    }

    /** Starts an edit of the created order. */
    public void createUpdatedOrder() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            setUpdatedOrder(new UpdatedOrder(order.getOrderId()));
            fillEdit(order);
        }
    }

    /**
     * The edit takes the followed order's tariff, time and options while it leaves them as they
     * are: it starts with the order's id only, often before the order's first state.
     */
    private void fillEdit(CreatedOrder order) {
        UpdatedOrder edit = updatedOrder;
        CreatedOrder followed = getCreatedOrder();
        if (edit == null || followed == null || followed.getOrderId() != order.getOrderId()) {
            return;
        }
        if (edit.getCrewGroupId() == null && order.getCrewGroupId() > 0) {
            edit.setCrewGroupId(order.getCrewGroupId());
        }
        if (edit.getSourceTimeIsNow() == null) {
            edit.setPrior(order.isPrior());
            if (edit.getSourceTimeIso() == null) {
                edit.setSourceTimeIso(order.getSourceTimeIso());
            }
        }
        if (edit.getDepartureTimezone() == null) {
            edit.setDepartureTimezone(order.getDepartureTimezone());
        }
        if (edit.getFlightNumber() == null) {
            edit.setFlightNumber(order.getFlightNumber());
        }
        if (edit.getRequirementsStates() == null && order.getRequirements() != null) {
            edit.setRequirementsStates(new ArrayList<>(order.getRequirements()));
        }
    }

    /** Drops the edit: the created order stays as the server has it. */
    public void resetUpdatedOrder() {
        updatedOrder = null;
        routeChanged = false;
    }

    /** Every edit of the created order as it is made. */
    public Observable<UpdatedOrder> getUpdatedOrderObservable() {
        return updatedOrderSubject.hide();
    }

    public boolean isOrderEditMode() {
        return updatedOrder != null;
    }

    public boolean hasChange(UpdatedOrder.OrderChangeType type) {
        return updatedOrder != null && updatedOrder.getComparator().hasChanged(type);
    }

    public boolean hasOrderChanges() {
        return hasChange(UpdatedOrder.OrderChangeType.ALL);
    }

    /** Fires when the edit's addresses change; the route is then laid again. */
    public PublishSubject<Boolean> getAddressesChangedEvent() {
        return addressesChangedEvent;
    }

    public boolean isRouteChanged() {
        return routeChanged;
    }

    /** The route drawn on the map is not the one given: its points differ. */
    public boolean routesDiffer(MapGeoPosition[] drawn, MapGeoPosition[] positions) {
        if (drawn == null || positions == null) {
            return drawn != positions;
        }
        if (drawn.length != positions.length) {
            return true;
        }
        for (int i = 0; i < drawn.length; i++) {
            if (drawn[i] == null || positions[i] == null
                    || drawn[i].getLatitude() != positions[i].getLatitude()
                    || drawn[i].getLongitude() != positions[i].getLongitude()) {
                return true;
            }
        }
        return false;
    }

    /** The map has drawn the changed route. */
    public void applyRouteChange() {
        routeChanged = false;
    }

    /** The created order can be changed now: it goes on and no other change is being sent. */
    public boolean canUpdateOrder() {
        CreatedOrder order = getCreatedOrder();
        return order != null && !order.isOrderEnds() && !orderUpdating && setting("edit_order");
    }

    public boolean isOrderEditLocked() {
        return orderUpdating;
    }

    public void setOrderUpdating(boolean updating) {
        orderUpdating = updating;
    }

    /** Sends the edit to the server. */
    public Single<UpdatedOrder.UpdateResult> updateOrder(UpdatedOrder order) {
        return Single.fromCallable(() -> {
            CreatedOrder created = getCreatedOrder();
            if (created == null) {
                throw new IllegalStateException("no created order");
            }
            setUpdatedOrder(order != null ? order : new UpdatedOrder(created.getOrderId()));
            Integer group = updatedOrder.getCrewGroupId();
            JsonObject json = rest.buildUpdateOrderJson(created.getOrderId(), group != null ? group : created.getCrewGroupId());
            orderUpdating = true;
            try {
                UpdatedOrder.UpdateResult result = rest.updateOrder(json);
                if (result.code == UpdatedOrder.SUCCESS) {
                    routeChanged = routeChanged || hasChange(UpdatedOrder.OrderChangeType.ADDRESSES);
                    // The raises sent are kept for the order: the acceleration panel reads them back (getAccelerationsJson).
                    List<RequirementState> raised = new ArrayList<>();
                    for (Requirement requirement : RequirementsManager.getInstance().getAccelerationRequirements(Boolean.FALSE)) {
                        raised.add(new RequirementState(requirement));
                    }
                    if (!raised.isEmpty()) {
                        rest.saveAcceleration(gson.toJson(raised), String.valueOf(created.getClientId()), String.valueOf(created.getOrderId()));
                    }
                    // The order's new state (tariff, route, ...) is taken before the details read it back.
                    CreatedOrder applied = applyState(fetchState(created.getOrderId()));
                    // The options sent are the order's now: the edit takes them as the server keeps them
                    // (unless the screen has dropped the edit meanwhile).
                    UpdatedOrder edit = updatedOrder;
                    if (edit != null) {
                        if (applied.getRequirements() != null) {
                            List<RequirementState> kept = new ArrayList<>();
                            for (RequirementState state : applied.getRequirements()) {
                                kept.add(new RequirementState(state));
                            }
                            edit.setRequirementsStates(kept);
                        }
                        edit.clearTempAttrs();
                    }
                }
                return result;
            } finally {
                orderUpdating = false;
            }
        });
    }

    /** The client's own price for the created order (an auction bid) as an order change. */
    public Single<UpdatedOrder.UpdateResult> updateOrderPrice(double price) {
        return Single.fromCallable(() -> {
            CreatedOrder created = getCreatedOrder();
            if (created == null) {
                throw new IllegalStateException("no created order");
            }
            JsonObject json = rest.sendAuctionJson(created.getOrderId(), price);
            orderUpdating = true;
            try {
                UpdatedOrder.UpdateResult result = rest.updateOrder(json);
                // The order's new state (its price) is taken before the price panel reads it back.
                if (result.code == UpdatedOrder.SUCCESS) applyState(fetchState(created.getOrderId()));
                return result;
            } finally {
                orderUpdating = false;
            }
        });
    }

    // endregion

    // region creating the order

    public boolean isOrderCreating() {
        return creatingOrder;
    }

    public void setCreatingOrder(boolean creating) {
        creatingOrder = creating;
    }

    /**
     * Creates the draft as an order on the server with the preliminary cost it was shown with; the
     * answer is taken as by {@link #setOrderResponse}.
     */
    public Single<OrderForCreatingResponse> createOrder(OrderPreliminaryInfo info) {
        return Single.fromCallable(() -> {
            if (info != null) {
                setPreliminaryInfo(info);
            }
            creatingOrder = true;
            try {
                OrderForCreatingResponse response = rest.createOrder(token(), uncreatedOrder);
                if (response != null && response.isOrderSuccessfullyCreated()) {
                    // The draft's next order is another one to the server, not a repeat of this.
                    uncreatedOrder.renewGuid();
                    // The order's places go into the address history (the address editor's recent list).
                    for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
                        if (address != null && !address.isEmptyTitle()) {
                            SavedAddressRepository.addHistoryAddress(new HistoryAddress(address)).onErrorComplete().blockingAwait();
                        }
                    }
                }
                setOrderResponse(response);
                return response;
            } finally {
                creatingOrder = false;
            }
        });
    }

    /** Forgets the last attempt to create the order and what it asked of the client. */
    public void resetOrderCreationState() {
        creatingOrder = false;
        orderResponse = null;
        crewSelectionEvent = null;
        lastCheckState = null;
        paymentRequest = null;
    }

    /**
     * The server's answer to the order's creation: a created order becomes the active one; a
     * refusal is kept with what the client may do about it.
     */
    public void setOrderResponse(OrderForCreatingResponse response) {
        orderResponse = response;
        creatingOrder = false;
        if (response == null) {
            crewSelectionEvent = null;
            lastCheckState = null;
            return;
        }
        lastCheckState = new OrderCheckState(response);
        crewSelectionEvent = response.isIncorrectAttrValue() || response.isCrewUnavailable()
                || response.isCrewWithIdNotFound() ? new CrewSelectionEvent(response) : null;
        if (response.isInsufficientFunds() || response.isNegativeBalance()) {
            paymentRequest = response;
        }
        if (response.isOrderSuccessfullyCreated() && response.data != null && response.data.orderId > 0) {
            crewChosenByClient = uncreatedOrder.getSelectedCrew() != null;
            List<AddressAfterCreating> addresses = new ArrayList<>();
            for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
                if (address != null) {
                    addresses.add(new AddressAfterCreating(address, true));
                }
            }
            CreatedOrders.getInstance().setActive(response.data.orderId, currentClientId(), addresses, false, false);
            CreatedOrder created = getCreatedOrder();
            if (created != null) {
                created.setDepartureTimezone(uncreatedOrder.getDepartureTimezone());
            }
            orderStartTime = System.currentTimeMillis();
            saveState();
        }
    }

    public CrewSelectionEvent getCrewSelectionEvent() {
        return crewSelectionEvent;
    }

    public OrderCheckState getLastCheckState() {
        return lastCheckState;
    }

    /** The last attempt failed for the chosen crew: the order must be made again with another. */
    public boolean needsRecreate() {
        return orderResponse != null && (orderResponse.isCrewUnavailable() || orderResponse.isCrewWithIdNotFound());
    }

    /** The server asked for money before the order (the answer that asked); null when answered. */
    public void setPaymentRequest(OrderForCreatingResponse request) {
        paymentRequest = request;
    }

    public void setAcceptingOrders(boolean accepting) {
        acceptingOrders = accepting;
    }

    /** New orders may be made now. */
    public boolean isOrderingEnabled() {
        return acceptingOrders && paymentRequest == null;
    }

    public long getOrderStartTime() {
        return orderStartTime;
    }

    public void setOrderStartTime(long time) {
        orderStartTime = time;
    }

    public void resetOrderTimers() {
        orderStartTime = -1L;
    }

    /** A pre-order waits for its time, so the crew search has no time limit. */
    public boolean isSearchTimeoutSuppressed() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isPrior();
    }

    public int getSearchTimeoutMinutes() {
        return settingInt("search_timeout_minutes");
    }

    /** The earliest a pre-order may start, in minutes from now. */
    public int getNearestPreOrderTime() {
        return settingInt("min_pre_order_minutes");
    }

    // endregion

    // region preliminary cost

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    /** Takes the preliminary cost reckoned elsewhere as the draft's. */
    public void setPreliminaryInfo(OrderPreliminaryInfo info) {
        preliminaryInfo = info;
        costActual = info != null;
        if (info != null) {
            preliminarySubject.onNext(info);
        }
    }

    /** The preliminary cost as it is now and each time it is reckoned again. */
    public Observable<OrderPreliminaryInfo> observePreliminaryInfo() {
        return preliminarySubject.hide();
    }

    public void clearPreliminaryInfo() {
        preliminaryInfo = null;
        preliminaryRoute = null;
        routeDistanceKm = 0;
        costActual = false;
    }

    /** A preliminary cost with at least one crew group's price is there. */
    public boolean isPreliminaryCostReady() {
        return preliminaryInfo != null && preliminaryInfo.getCostItem() != null;
    }

    /** The preliminary cost was reckoned for the order as it is now. */
    public boolean isActualCost() {
        return costActual && preliminaryInfo != null;
    }

    /** The client accepted the cost the server reckoned anew. */
    public void setCostChangeAccepted(boolean accepted) {
        costActual = accepted && preliminaryInfo != null;
    }

    public boolean isCostRecalculationEnabled() {
        return ConfigManager.getInstance().isCostCalculationEnabled();
    }

    /** The draft has what the server needs to reckon its cost. */
    public boolean canCalculateCost() {
        return isCostRecalculationEnabled() && hasDepartureCoordinates()
                && (isRouteReady() || !isDestinationNeeded());
    }

    /** Reckons the draft's cost for every crew group. */
    public Single<OrderPreliminaryInfo> calculatePreliminaryCost() {
        return Single.fromCallable(() -> {
            JsonObject request = costRequest(uncreatedOrder.getAddresses(), uncreatedOrder.isPrior(),
                    uncreatedOrder.getDepartureTimeInDateFormat());
            return applyCost(request);
        });
    }

    /** Reckons the cost of the created order as edited. */
    public Single<OrderPreliminaryInfo> calculatePreliminaryCost(UpdatedOrder order) {
        return Single.fromCallable(() -> {
            UpdatedOrder edit = order != null ? order : updatedOrder;
            if (edit == null) {
                throw new IllegalStateException("no order edit");
            }
            UpdatedOrder priced = edit;
            CreatedOrder created = getCreatedOrder();
            // An edit that leaves the route as it is carries no addresses: the created order's route is priced.
            if (edit.getUncreatedAddresses().isEmpty() && created != null && created.getAddresses() != null) {
                priced = new UpdatedOrder(edit);
                priced.initAddresses(created);
            }
            JsonObject request = costRequest(priced.getUncreatedAddresses(), edit.isPrior(), edit.getDepartureTimeInDateFormat());
            if (edit.getCrewGroupId() != null) {
                request.addProperty("crew_group_id", edit.getCrewGroupId());
            }
            return applyCost(request);
        });
    }

    private JsonObject costRequest(List<AddressBeforeCreating> addresses, boolean prior, Date time) {
        JsonObject request = new JsonObject();
        JsonArray points = new JsonArray();
        for (AddressBeforeCreating address : addresses) {
            if (address != null && address.withCoordinates()) {
                JsonObject point = new JsonObject();
                point.addProperty("lat", address.getLatitude());
                point.addProperty("lon", address.getLongitude());
                point.addProperty("title", address.getTitle());
                points.add(point);
            }
        }
        request.add("addresses", points);
        request.addProperty("is_prior", prior);
        if (prior && time != null) {
            request.addProperty("source_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(time));
        }
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null && crewType.getCrewTypeId() != null) {
            request.addProperty("crew_group_id", crewType.getCrewTypeId());
        }
        return request;
    }

    private OrderPreliminaryInfo applyCost(JsonObject request) throws IOException {
        JsonObject data = data(PaymentApiClient.getApi().calcOrderCost(token(), request));
        OrderPreliminaryInfo info = gson.fromJson(data, OrderPreliminaryInfo.class);
        JsonElement route = data.get("route");
        preliminaryRoute = route != null && route.isJsonArray() ? gson.fromJson(route, MapGeoPosition[].class) : null;
        JsonElement distance = data.get("distance_km");
        routeDistanceKm = distance != null && distance.isJsonPrimitive() ? distance.getAsDouble() : 0;
        preliminaryInfo = info;
        costActual = true;
        preliminarySubject.onNext(info);
        return info;
    }

    /** The route the server laid for the preliminary cost. */
    public MapGeoPosition[] getPreliminaryRoute() {
        return preliminaryRoute;
    }

    public boolean isRouteLoaded() {
        return preliminaryRoute != null && preliminaryRoute.length > 1;
    }

    /** Drops the laid route; the route must be laid again for the draft. */
    public void resetRoute() {
        preliminaryRoute = null;
        routeDistanceKm = 0;
        routeChanged = false;
    }

    /** The route the created order follows to its destination is known. */
    public boolean hasOrderRoute() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.getRouteToDestAddress() != null && order.getRouteToDestAddress().length > 1;
    }

    /** Forgets the created order's stored track. */
    public void clearOrderRoute() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            order.setTrack(null);
        }
    }

    public boolean isTrackingRoute() {
        return trackingRoute;
    }

    /** The map follows the crew along the route. */
    public void startTracking() {
        trackingRoute = true;
    }

    public boolean isPrizeTrip() {
        return preliminaryInfo != null && preliminaryInfo.isPrize();
    }

    private OrderPreliminaryInfo.Cost costFor(CrewType crewType) {
        if (preliminaryInfo == null || crewType == null) {
            return null;
        }
        return preliminaryInfo.getCostForCrewGroup(crewType);
    }

    /** The preliminary cost has a price for the crew type. */
    public boolean hasTariffForCrew(CrewType crewType) {
        OrderPreliminaryInfo.Cost cost = costFor(crewType);
        return cost != null && cost.getCost() > 0;
    }

    /** The created order is served by crews of this type. */
    public boolean hasOrderForCrew(CrewType crewType) {
        CreatedOrder order = getCreatedOrder();
        return order != null && crewType != null && crewType.getCrewTypeId() != null
                && order.getCrewGroupId() == crewType.getCrewTypeId();
    }

    /** The crew type's price is a lowered or raised tariff, not the usual one. */
    public boolean hasSpecialCost(CrewType crewType) {
        OrderPreliminaryInfo.Cost cost = costFor(crewType);
        return cost != null && cost.getTariffKind() != null && cost.getTariffKind() != OrderPreliminaryInfo.TariffKind.NORMAL;
    }

    /** The crew type's price is reckoned and will not change: the client pays it as shown. */
    public boolean isFixedCost(CrewType crewType) {
        return hasTariffForCrew(crewType) && crewType.isEstimateIsFinal();
    }

    /** The estimate for the crew type is final (the company's default when no type is known). */
    public boolean isFinalCost(CrewType crewType) {
        return rest.isEstimateFinalForCrew(crewType);
    }

    /** The estimate for the selected crew type is final. */
    public boolean isEstimateFinal() {
        return rest.isEstimateFinal();
    }

    /** The lowest price of the selected crew type: its reckoned price, else the tariff's minimum. */
    public double getMinCost() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        OrderPreliminaryInfo.Cost cost = costFor(crewType);
        if (cost != null && cost.getCost() > 0) {
            return cost.getCost();
        }
        return crewType != null ? crewType.getMinCost() : 0;
    }

    public boolean hasSelectedCrewType() {
        return CrewTypeManager.getInstance().getSelectedCrewType() != null;
    }

    public boolean isSuperGroupSelected() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return crewType != null && (crewType.isSuperGroup() || crewType.isInSuperGroup());
    }

    /** No crew type is chosen for the draft any more. */
    public void clearTariff() {
        CrewTypeManager.getInstance().setSelectedCrewType(null);
        markerIconsChanged = true;
        costActual = false;
    }

    // endregion

    // region auction

    /** Auctions are on for the company, the client and the crew type. */
    public boolean isAuctionCrewType(CrewType crewType) {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return OrderFeatureFlags.isAuctionEnabled() && crewType != null && crewType.canUseAuctionOrders()
                && client != null && client.canUseAuctionOrders();
    }

    public boolean isAuctionSupported() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return OrderFeatureFlags.isAuctionEnabled() && client != null && client.canUseAuctionOrders();
    }

    /** The client set an own price for the crew type. */
    public boolean hasAuctionCost(CrewType crewType) {
        return PaymentManager.getInstance().getAuctionCost(crewType) > 0;
    }

    /** The client's own price stands in for the reckoned one. */
    public boolean isManualCost() {
        return PaymentManager.getInstance().isAuction() && PaymentManager.getInstance().getAuctionCost() > 0;
    }

    /** The estimate is shown as the auction's starting price. */
    public boolean isAuctionEstimateTransform() {
        return isAuctionSupported() && PaymentManager.getInstance().isAuction();
    }

    /**
     * The price an auction order of the crew type is shown with: the client's own price when set,
     * kept within the type's auction bounds.
     */
    public double adjustCost(double cost, CrewType crewType) {
        double result = cost;
        double own = PaymentManager.getInstance().getAuctionCost(crewType);
        if (own > 0) {
            result = own;
        }
        if (crewType != null) {
            if (crewType.getMinAuctionCost() > 0) {
                result = Math.max(result, crewType.getMinAuctionCost());
            }
            if (crewType.getMaxAuctionCost() > 0) {
                result = Math.min(result, crewType.getMaxAuctionCost());
            }
        }
        return result;
    }

    /** Sends the client's bid for the order; true when the server took it. */
    public Single<Boolean> requestAuction(AuctionRequestParam param) {
        return Single.fromCallable(() -> rest.submitAuction(token(), param));
    }

    /** Drops the client's price: the next order is not an auction one. */
    public void resetAuction() {
        PaymentManager.getInstance().setAuction(false);
        PaymentManager.getInstance().setAuctionCost(0);
    }

    // endregion

    // region crews

    /** The crews near the draft's departure, every time the client's view of them is refreshed. */
    public Flowable<List<CrewInfo>> getPromoObservable() {
        return Flowable.interval(0L, POLL_SECONDS * 2, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .map(tick -> loadCrews());
    }

    private List<CrewInfo> loadCrews() throws IOException {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        if (departure == null || !departure.withCoordinates()) {
            departure = departureDraft;
        }
        if (departure == null || !departure.withCoordinates()) {
            return new ArrayList<>();
        }
        crewSearchActive = true;
        try {
            JsonObject data = data(PaymentApiClient.getApi().getCrewsInfo(token(), departure.getLatitude(), departure.getLongitude()));
            Type listType = new TypeToken<List<CrewInfo>>() {}.getType();
            List<CrewInfo> loaded = data.has("crews") ? gson.fromJson(data.get("crews"), listType) : null;
            crews = loaded != null ? loaded : new ArrayList<>();
            return new ArrayList<>(crews);
        } finally {
            crewSearchActive = false;
        }
    }

    public void setCrewSearchActive(boolean active) {
        crewSearchActive = active;
    }

    /** Crews are being looked for now. */
    public boolean hasPendingCrews() {
        return crewSearchActive;
    }

    public void clearCrews() {
        crews = new ArrayList<>();
    }

    /** Looks the crew up again before the order is made with it; gives its id when it is there. */
    public Single<Long> loadCrew(long crewId) {
        return Single.fromCallable(() -> {
            JsonObject data = data(PaymentApiClient.getApi().getCrewInfo(token(), crewId));
            CrewInfo crew = gson.fromJson(data, CrewInfo.class);
            if (crew == null || crew.isEmpty()) {
                throw new IOException("crew " + crewId + " is not available");
            }
            crewChecked = true;
            if (uncreatedOrder.getSelectedCrew() != null && uncreatedOrder.getSelectedCrew().getId() == crewId) {
                uncreatedOrder.setSelectedCrew(crew);
            }
            return crewId;
        });
    }

    public boolean isCrewCheckRequired() {
        return setting("check_crew");
    }

    public boolean isCrewChecked() {
        return crewChecked;
    }

    /** The crew the client chose for the draft, or null for any crew. */
    public CrewInfo getSelectedCrew() {
        return uncreatedOrder.getSelectedCrew();
    }

    public void setSelectedCrew(CrewInfo crew) {
        uncreatedOrder.setSelectedCrew(crew);
        crewChecked = false;
        if (crew != null) {
            lastCrew = crew;
        }
    }

    public long getSelectedCrewId() {
        CrewInfo crew = uncreatedOrder.getSelectedCrew();
        return crew != null ? crew.getId() : -1L;
    }

    public boolean isCrewSelected() {
        return uncreatedOrder.getSelectedCrew() != null;
    }

    /** The crew whose card the client looks at. */
    public CrewInfo getCurrentCrew() {
        return currentCrew;
    }

    public void setCurrentCrew(CrewInfo crew) {
        currentCrew = crew;
    }

    /** A crew the client tapped and has to confirm. */
    public CrewInfo getPendingCrew() {
        return pendingCrew;
    }

    /** The confirmed crew becomes the draft's choice. */
    public void applyPendingCrew(CrewInfo crew) {
        setSelectedCrew(crew);
        pendingCrew = null;
    }

    /** The last crew the map showed for the order, kept while no other is known. */
    public CrewInfo getLastCrew() {
        CrewInfo assigned = getCrewInfo();
        if (assigned != null) {
            lastCrew = assigned;
        }
        return lastCrew;
    }

    /** No crew is chosen, pending or looked at any more. */
    public void clearCrewSelection() {
        uncreatedOrder.setSelectedCrew(null);
        pendingCrew = null;
        currentCrew = null;
        crewChecked = false;
    }

    /** The crew on the created order. */
    public CrewInfo getCrewInfo() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isCrewAssigned() ? order.getAssignedCrew() : null;
    }

    public boolean isCrewAssigned() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isCrewAssigned();
    }

    /** Forgets the crew of the created order until the next state names one. */
    public void resetAssignedCrew() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            order.setAssignedCrew(null);
        }
        lastCrew = null;
    }

    /** The crew's photo is loaded again for the next crew. */
    public void resetCrewPhoto() {
        crewPhotoShown = false;
    }

    public void clearCrewData() {
        lastCrew = null;
        currentCrew = null;
        crewPhotoShown = false;
    }

    /** Forgets everything about crews for the followed order: the choice, the crews, the crew on it. */
    public void resetCrewState() {
        clearCrewSelection();
        clearCrews();
        crewChosenByClient = false;
        crewSelecting = false;
        crewSelectionPending = false;
        dismissedSuggestionCrewId = -1L;
    }

    /** The order was made with the crew the client chose. */
    public boolean isCrewChosenByClient() {
        return crewChosenByClient;
    }

    public boolean isSelectingCrew() {
        return crewSelecting;
    }

    public void setOrderSelecting(boolean selecting) {
        crewSelecting = selecting;
    }

    /** The client is done choosing: the choice, if any, stays with the draft. */
    public void finishCrewSelection() {
        crewSelecting = false;
        pendingCrew = null;
    }

    /** The order made current waits for the start-up to open its order screen. */
    public boolean isCrewSelectionPending() {
        return crewSelectionPending;
    }

    public void setCrewSelectionPending(boolean pending) {
        crewSelectionPending = pending;
    }

    /** The crew the client likes is kept for the next order. */
    public void setPreferredCrew(CrewInfo crew) {
        preferredCrew = crew;
    }

    public boolean isPreferredCrewKept() {
        return preferredCrew != null;
    }

    /** The server suggests a crew for the created order and the client has not turned it down. */
    public boolean isCrewSuggestionActive() {
        CreatedOrder order = getCreatedOrder();
        CrewInfo suggested = order != null ? order.getSuggestedCrew() : null;
        return suggested != null && !suggested.isEmpty() && suggested.getId() != dismissedSuggestionCrewId;
    }

    public void clearCrewSuggestion() {
        CreatedOrder order = getCreatedOrder();
        CrewInfo suggested = order != null ? order.getSuggestedCrew() : null;
        dismissedSuggestionCrewId = suggested != null ? suggested.getId() : -1L;
    }

    /** While a crew is chosen the other crews on the map are shown dimmed. */
    public boolean isOtherCrewsDimmed() {
        return isCrewSelected();
    }

    public boolean isAccelerated() {
        return accelerated;
    }

    public void setAccelerated(boolean value) {
        accelerated = value;
    }

    /** The client may add to the price while the crew search goes on. */
    public boolean isAccelerationAllowed() {
        CreatedOrder order = getCreatedOrder();
        return setting("acceleration") && order != null && !order.isOrderEnds() && !order.isCrewAssigned();
    }

    public void setAccelerationHintShown(boolean shown) {
        prefs.edit().putBoolean(KEY_ACCELERATION_HINT, shown).apply();
    }

    /** The additions to the price the client made for the created order, as stored JSON. */
    public String getAccelerationsJson() {
        CreatedOrder order = getCreatedOrder();
        if (order == null) {
            return null;
        }
        return rest.getAcceleration(String.valueOf(order.getClientId()), String.valueOf(order.getOrderId()));
    }

    // endregion

    // region following the order

    /** The state of the order as the server has it now. */
    public Single<OrderForStateResponse> requestOrderState(long orderId) {
        return Single.fromCallable(() -> fetchState(orderId));
    }

    /** Loads the order's state into the created orders. */
    public Completable loadOrder(long orderId) {
        return Completable.fromAction(() -> applyState(fetchState(orderId)));
    }

    /** The followed order as the server has it now. */
    public Single<CreatedOrder> syncOrderStatus() {
        return Single.fromCallable(() -> {
            CreatedOrder order = getCreatedOrder();
            if (order == null) {
                throw new IllegalStateException("no created order");
            }
            return applyState(fetchState(order.getOrderId()));
        });
    }

    /** Refreshes the followed order in the background. */
    public void refreshOrder() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            Disposable ignored = loadOrder(order.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> { }, ErrorLogger.getInstance()::log);
        }
    }

    /** The followed order, anew every few seconds, until it is no longer followed. */
    public Flowable<CreatedOrder> observeOrder() {
        return Flowable.interval(0L, POLL_SECONDS, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .takeUntil(pollingStop.toFlowable(BackpressureStrategy.LATEST))
                .concatMapMaybe(tick -> {
                    CreatedOrder order = getCreatedOrder();
                    return order == null ? Maybe.<CreatedOrder>empty()
                            : Maybe.fromCallable(() -> {
                                CreatedOrder applied = applyState(fetchState(order.getOrderId()));
                                // The driver's messages are counted for the chat button's badge while the chat is closed.
                                if (isChatAvailable()) {
                                    fetchMessages(order.getOrderId(), 0L);
                                }
                                return applied;
                            });
                });
    }

    /** Stops the following started by observeOrder. */
    public void stopOrderPolling() {
        pollingStop.onNext(Boolean.TRUE);
    }

    /** Whether the followed order is closed, each time its state is asked for. */
    public Observable<Boolean> observeOrderClosing() {
        return observeOrder().toObservable()
                .map(CreatedOrder::isOrderEnds)
                .takeUntil(closed -> closed);
    }

    /** Loads the company's order settings and the client's current orders. */
    public Completable observeOrders() {
        return Completable.fromAction(() -> {
            String token = token();
            JsonObject loaded = data(PaymentApiClient.getApi().getOrderSettings(token));
            settings = loaded;
            prefs.edit().putString(KEY_SETTINGS, loaded.toString()).apply();
            settingsSubject.onNext(Boolean.TRUE);

            JsonObject data = data(PaymentApiClient.getApi().getCurrentOrders(token));
            Type listType = new TypeToken<List<OrderForStateResponse>>() {}.getType();
            List<OrderForStateResponse> orders = data.has("orders") ? gson.fromJson(data.get("orders"), listType) : null;
            CreatedOrders.getInstance().set(orders != null ? orders : new ArrayList<>());
            // The order followed before the app was closed is followed again while it goes on.
            CreatedOrder saved = findOrder(prefs.getLong(KEY_ACTIVE_ORDER, 0L));
            if (getCreatedOrder() == null && saved != null && !saved.isOrderEnds()) {
                CreatedOrders.getInstance().setActive(saved.getOrderId(), saved.getClientId(), saved.getAddresses(),
                        saved.isCanBeCombined(), saved.isPartOfCombined());
            }
            for (CreatedOrder order : getActiveOrders()) {
                if (order.isPartOfCombined()) {
                    combinedMode = true;
                }
            }
        });
    }

    /** True each time the company's order settings are loaded. */
    public Observable<Boolean> getSettingsFlag() {
        return settingsSubject.hide();
    }

    /** Whether the user is signed in, now and whenever the signed-in client changes. */
    public Observable<Boolean> observeLoginState() {
        return ClientManager.getInstance().getClientChanges()
                .map(client -> ConfigManager.getInstance().isAuthorized())
                .startWithItem(ConfigManager.getInstance().isAuthorized())
                .distinctUntilChanged();
    }

    /**
     * Opens the order a link names (order_id in its query, else its last path segment): its state
     * is loaded and it becomes the followed order. Gives the order's id.
     */
    public Single<String> parseDeepLink(Uri uri) {
        return Single.fromCallable(() -> {
            String id = uri.getQueryParameter("order_id");
            if (TextUtils.isEmpty(id)) {
                id = uri.getLastPathSegment();
            }
            long orderId = parseId(id);
            if (orderId <= 0) {
                throw new IllegalArgumentException("no order in link " + uri);
            }
            OrderForStateResponse response = fetchState(orderId);
            applyState(response);
            CreatedOrders.getInstance().setActive(orderId, currentClientId(), null,
                    response.isCanBeCombined(), response.isPartOfCombined());
            return String.valueOf(orderId);
        });
    }

    private OrderForStateResponse fetchState(long orderId) throws IOException {
        JsonObject data = data(PaymentApiClient.getApi().getOrderState(token(), orderId));
        OrderForStateResponse response = gson.fromJson(data, OrderForStateResponse.class);
        if (response == null) {
            throw new IOException("empty order state");
        }
        return response;
    }

    /** Puts the state into the created orders, keeping what the app added to the order. */
    private CreatedOrder applyState(OrderForStateResponse response) {
        CreatedOrder previous = findOrder(response.getOrderId());
        CreatedOrder order = new CreatedOrder(response);
        if (previous != null) {
            order.setDepartureTimezone(previous.getDepartureTimezone());
            order.setCorrectedLocation(previous.getCorrectedLocation());
            order.setSpecifiedLocation(previous.getSpecifiedLocation());
            order.setRefusedList(previous.getRefusedList());
            order.setTrack(previous.getTrack());
            order.setOrderCancelReason(previous.getOrderCancelReason());
        }
        order.setNeedToGetOrderTrack(isNeedToGetOrderTrack(previous, order));
        if (order.isNeedToGetOrderTrack()) {
            ArrayList<MapGeoPosition> track = rest.getOrderTrack(order.getOrderId());
            order.setTrack(track.toArray(new MapGeoPosition[0]));
        }
        if (order.isCrewAssigned()) {
            lastCrew = order.getAssignedCrew();
        }
        // The closed order's bill is what the payment screen splits and pays.
        if (response.getBill() != null && PaymentManager.getInstance().getOptions() != null) {
            PaymentManager.getInstance().getOptions().updateFromNewState(response.getBill(), response.getAutoPayment(), response.getClientName());
        }
        CreatedOrders.getInstance().set(order);
        fillEdit(order);
        return order;
    }

    /** The image shown for the order: its car's photo, else its driver's, as the server has it now. */
    public Single<String> getOrderImageUrl(long orderId) {
        return Single.fromCallable(() -> {
            CreatedOrder order = applyState(fetchState(orderId));
            CrewInfo crew = order.getAssignedCrew();
            String url = crew != null ? (!TextUtils.isEmpty(crew.getCarPhoto()) ? crew.getCarPhoto() : crew.getDriverPhoto()) : null;
            if (TextUtils.isEmpty(url)) {
                throw new IOException("the order has no image");
            }
            return url;
        });
    }

    /** The text the client shares about the trip: the car, the addresses and the order's web page. */
    public Single<String> loadShareTripText() {
        return Single.fromCallable(() -> {
            CreatedOrder order = getCreatedOrder();
            if (order == null) {
                throw new IllegalStateException("no created order");
            }
            Context context = TaxophoneApplication.getContext();
            StringBuilder text = new StringBuilder();
            CrewInfo crew = order.getAssignedCrew();
            if (crew != null && !crew.isEmpty()) {
                text.append(context.getString(R.string.share_trip_car, crew.getMarkModelNumber())).append('\n');
            }
            AddressAfterCreating from = order.getDepartureAddress();
            AddressAfterCreating to = order.getDestinationAddress();
            if (from != null) {
                text.append(context.getString(R.string.share_trip_from, from.getTitle())).append('\n');
            }
            if (to != null) {
                text.append(context.getString(R.string.share_trip_to, to.getTitle())).append('\n');
            }
            text.append(rest.getOrderFrameUrl(order.getOrderId()));
            return text.toString();
        });
    }

    /** Tells the driver the client is coming out. */
    public Completable sendAtPlaceNotice() {
        return Completable.fromAction(() -> {
            CreatedOrder order = getCreatedOrder();
            if (order == null) {
                throw new IllegalStateException("no created order");
            }
            rest.sendDriverNotification(order.getOrderId());
        });
    }

    /** Whether the followed order is paid; a paid order is remembered as such. */
    public Single<Boolean> checkPaymentState() {
        return Single.fromCallable(() -> {
            CreatedOrder order = getCreatedOrder();
            if (order == null) {
                return Boolean.FALSE;
            }
            OrderForStateResponse response = fetchState(order.getOrderId());
            applyState(response);
            JsonObject payment = response.getAutoPayment();
            boolean paid = payment != null && payment.has("state") && payment.get("state").isJsonPrimitive()
                    && "paid".equals(payment.get("state").getAsString());
            if (paid) {
                Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_PAID_ORDERS, Collections.emptySet()));
                ids.add(String.valueOf(order.getOrderId()));
                prefs.edit().putStringSet(KEY_PAID_ORDERS, ids).apply();
            }
            return paid;
        });
    }

    public Set<String> getPaidOrderIds() {
        return new HashSet<>(prefs.getStringSet(KEY_PAID_ORDERS, Collections.emptySet()));
    }

    /** The followed order is paid before the trip: by card or found paid. */
    public boolean isOrderPrepaid() {
        CreatedOrder order = getCreatedOrder();
        return order != null && (order.isCardPayUsed() || order.isGooglePayUsed()
                || getPaidOrderIds().contains(String.valueOf(order.getOrderId())));
    }

    /** Cancels the followed order. */
    public Completable cancelCreatedOrder() {
        return Completable.fromAction(() -> {
            CreatedOrder order = getCreatedOrder();
            if (order == null) {
                throw new IllegalStateException("no created order");
            }
            rest.cancelOrder(order);
            applyState(fetchState(order.getOrderId()));
        });
    }

    /** Cancels the order in the background; a failure is logged. */
    public void cancelOrder(long orderId) {
        CreatedOrder order = findOrder(orderId);
        if (order == null) {
            return;
        }
        Disposable ignored = Completable.fromAction(() -> rest.cancelOrder(order))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> order.setStage(STATE_ABORTED), ErrorLogger.getInstance()::log);
    }

    /** Forgets the cancel reason chosen for the followed order. */
    public void clearCancelReasons() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            order.setOrderCancelReason(null);
        }
    }

    /** Cancelling the followed order now costs the client a penalty. */
    public boolean hasPenalty() {
        return getCreatedOrder() != null && CancelReasonRepository.getInstance().getPenaltySum() > 0;
    }

    public boolean isPenaltyNotified() {
        CreatedOrder order = getCreatedOrder();
        return order != null && prefs.getBoolean(KEY_PENALTY_NOTIFIED + order.getOrderId(), false);
    }

    public void setPenaltyNotified() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            prefs.edit().putBoolean(KEY_PENALTY_NOTIFIED + order.getOrderId(), true).apply();
        }
    }

    /** The client was told the order is in the queue. */
    public boolean isQueueNotificationShown() {
        CreatedOrder order = getCreatedOrder();
        return order != null && prefs.getBoolean(KEY_QUEUE_NOTIFIED + order.getOrderId(), false);
    }

    public void setQueueNotificationShown() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            prefs.edit().putBoolean(KEY_QUEUE_NOTIFIED + order.getOrderId(), true).apply();
        }
    }

    /** The location the client shares with the driver of the followed order. */
    public void setSharedLocation(Location location) {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            order.setSpecifiedLocation(location);
        }
    }

    /** Where the driver said they are (from the chat): the order's map shows the crew there. */
    public void setDriverLocation(Location location) {
        driverLocation = location;
        setSharedLocation(location);
    }

    public void clearDriverData() {
        driverLocation = null;
    }

    /** Forgets the places the app corrected or the client shared for the followed order. */
    public void clearAddressData() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            order.setCorrectedLocation(null);
            order.setSpecifiedLocation(null);
        }
    }

    /** Forgets the order state of this screen's run: the attempt, the edit, the timers. */
    public void resetOrderState() {
        resetOrderCreationState();
        resetUpdatedOrder();
        orderInProgress = false;
        orderStartTime = -1L;
    }

    /** Forgets what is kept for the order with this id: chat marks, tips, finish time, notices. */
    public void resetOrderState(long orderId) {
        prefs.edit()
                .remove(KEY_LAST_READ + orderId)
                .remove(KEY_LAST_SEEN + orderId)
                .remove(KEY_TIPS + orderId)
                .remove(KEY_FINISH_TIME + orderId)
                .remove(KEY_PENALTY_NOTIFIED + orderId)
                .remove(KEY_QUEUE_NOTIFIED + orderId)
                .apply();
    }

    /** Forgets the followed order's tips and finish time and its mark. */
    public void clearOrderExtras() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            prefs.edit().remove(KEY_TIPS + order.getOrderId()).remove(KEY_FINISH_TIME + order.getOrderId()).apply();
            unmarkOrder(String.valueOf(order.getOrderId()));
        }
    }

    /** Forgets everything kept on the device for the followed order. */
    public void clearOrderCache() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            resetOrderState(order.getOrderId());
        }
        synchronized (chatMessages) {
            chatMessages.clear();
        }
    }

    public void saveTipsAmount(long orderId, double amount) {
        prefs.edit().putFloat(KEY_TIPS + orderId, (float) amount).apply();
    }

    /** The tips the client gave for the followed order. */
    public double getTipsAmount() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? prefs.getFloat(KEY_TIPS + order.getOrderId(), 0f) : 0d;
    }

    public boolean isCancelAvailable() {
        CreatedOrder order = getCreatedOrder();
        return setting("cancel_allowed") && order != null && !order.isOrderEnds();
    }

    // endregion

    // region combined orders

    /** The followed orders are parts of one combined trip. */
    public boolean isCombinedMode() {
        return combinedMode;
    }

    public void setCombinedMode(boolean combined) {
        combinedMode = combined;
        combinedStep = 0;
    }

    private int combinedCount() {
        int count = 0;
        for (CreatedOrder order : getActiveOrders()) {
            if (order.isPartOfCombined()) {
                count++;
            }
        }
        return count;
    }

    /** The combined trip is shown one order at a time. */
    public boolean isStepByStep() {
        return combinedMode && combinedCount() > 1;
    }

    public boolean isLastStep() {
        return combinedStep >= combinedCount() - 1;
    }

    public boolean hasNextStep() {
        return isStepByStep() && combinedStep < combinedCount() - 1;
    }

    public boolean isPrevAllowed() {
        return isStepByStep() && combinedStep > 0;
    }

    // endregion

    // region chat

    /** The chat is on in the company's app. */
    public boolean isChatEnabled() {
        return setting("chat_enabled");
    }

    /** The client can write to the driver of the followed order now. */
    public boolean isChatAvailable() {
        CreatedOrder order = getCreatedOrder();
        return isChatEnabled() && order != null && CreatedOrder.userCanUseChatStates().contains(order.getState());
    }

    public void setWorkMode(ChatView.WorkMode mode) {
        chatWorkMode = mode;
    }

    /** The order's messages, anew every few seconds. */
    public Flowable<List<ChatMessage>> loadOrderMessages(long orderId) {
        return Flowable.interval(0L, POLL_SECONDS, TimeUnit.SECONDS)
                .map(tick -> fetchMessages(orderId, 0L));
    }

    /** The newest message of the order, anew every few seconds. */
    public Flowable<Long> loadOrderStatus(long orderId) {
        return loadOrderMessages(orderId).map(OrderManager2::newestId);
    }

    /** The newest message of the followed order's chat, once. */
    public Single<Long> checkReadStatus(long lastReadId) {
        return Single.fromCallable(() -> {
            CreatedOrder order = getCreatedOrder();
            if (order == null) {
                return lastReadId;
            }
            return Math.max(newestId(fetchMessages(order.getOrderId(), 0L)), lastReadId);
        });
    }

    /** A page of an old order's chat: the last messages, at most a page of them. */
    public Single<List<ChatMessage>> loadHistoryPage(long orderId) {
        return Single.fromCallable(() -> {
            List<ChatMessage> messages = fetchMessages(orderId, 0L);
            int from = Math.max(0, messages.size() - HISTORY_PAGE_SIZE);
            return new ArrayList<>(messages.subList(from, messages.size()));
        });
    }

    public int getHistoryPageSize() {
        return HISTORY_PAGE_SIZE;
    }

    private List<ChatMessage> fetchMessages(long orderId, long lastId) throws IOException {
        JsonObject data = data(PaymentApiClient.getApi().getOrderMessages(token(), orderId, lastId));
        Type listType = new TypeToken<List<ChatMessage>>() {}.getType();
        List<ChatMessage> messages = data.has("messages") ? gson.fromJson(data.get("messages"), listType) : null;
        List<ChatMessage> result = messages != null ? messages : new ArrayList<>();
        CreatedOrder order = getCreatedOrder();
        if (order != null && order.getOrderId() == orderId) {
            synchronized (chatMessages) {
                chatMessages.clear();
                chatMessages.addAll(result);
            }
        }
        return result;
    }

    private static long newestId(List<ChatMessage> messages) {
        long newest = 0L;
        for (ChatMessage message : messages) {
            newest = Math.max(newest, message.getId());
        }
        return newest;
    }

    /** Sends the message to the driver of the followed order; true once the server has it. */
    public Single<Boolean> sendPendingMessage(ChatMessage message) {
        return sendPendingMessage(0L, message);
    }

    /** Sends the message to the driver of the order with the id (0: the followed order). */
    public Single<Boolean> sendPendingMessage(long orderId, ChatMessage message) {
        return Single.fromCallable(() -> {
            CreatedOrder order = getCreatedOrder();
            if (orderId <= 0 && order == null) {
                throw new IllegalStateException("no created order");
            }
            currentMessage = message;
            JsonObject body = new JsonObject();
            body.addProperty("order_id", orderId > 0 ? orderId : order.getOrderId());
            body.addProperty("text", message.getText());
            JsonObject data = data(PaymentApiClient.getApi().sendMessage(token(), body));
            if (data.has("message_id")) {
                message.setId(data.get("message_id").getAsLong());
            }
            if (data.has("time")) {
                message.setTime(data.get("time").getAsString());
            }
            message.setStatus(ChatMessage.Status.DELIVERED);
            return Boolean.TRUE;
        });
    }

    /** The message the client is sending now; null once it is sent. */
    public void setCurrentMessage(ChatMessage message) {
        currentMessage = message;
    }

    /** The order whose chat a notification asked to open; null once it is open. */
    public void setChatOpenRequest(Long orderId) {
        chatOpenRequest = orderId;
    }

    public long getSavedLastReadId() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? prefs.getLong(KEY_LAST_READ + order.getOrderId(), 0L) : 0L;
    }

    public void saveLastReadId(long id) {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            prefs.edit().putLong(KEY_LAST_READ + order.getOrderId(), id).apply();
        }
    }

    public long getSavedLastSeenId() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? prefs.getLong(KEY_LAST_SEEN + order.getOrderId(), 0L) : 0L;
    }

    public void saveLastSeenId(long id) {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            prefs.edit().putLong(KEY_LAST_SEEN + order.getOrderId(), id).apply();
        }
    }

    public void setLastMessageRead(boolean read) {
        lastMessageRead = read;
    }

    /** How many of the driver's messages the client has not read. */
    public int getBadgeCount() {
        long lastRead = getSavedLastReadId();
        int count = 0;
        synchronized (chatMessages) {
            for (ChatMessage message : chatMessages) {
                if (message.getSenderType() == ChatMessage.SenderType.DRIVER && message.getId() > lastRead) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Forgets the followed order's chat: the loaded messages and the read marks. */
    public void clearChatData() {
        synchronized (chatMessages) {
            chatMessages.clear();
        }
        currentMessage = null;
        lastMessageRead = true;
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            prefs.edit().remove(KEY_LAST_READ + order.getOrderId()).remove(KEY_LAST_SEEN + order.getOrderId()).apply();
        }
    }

    // endregion

    // region payment

    /** The client picked how to pay, or the company has a way to pay without a choice. */
    public boolean hasPaymentMethod() {
        return paymentChosen || PaymentManager.getInstance().getOptions() != null;
    }

    public void setPaymentChosen(boolean chosen) {
        paymentChosen = chosen;
    }

    public void setPaymentInProgress(boolean inProgress) {
        paymentInProgress = inProgress;
    }

    /** The client may pay with bonuses. */
    public boolean allowsBonuses() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.canWorkWithBonuses();
    }

    public boolean isCashDeniedForClient() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isCashDenied();
    }

    public boolean isCashlessAllowed() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isUseCashlessAccount();
    }

    /** The client whose order is made: the signed-in one. */
    public ClientInfo getOrderClientInfo() {
        return ClientManager.getInstance().getClientInfo();
    }

    /** Whether the client may pick another way to pay for the order now. */
    public boolean isPaymentSelectionAllowed() {
        return setting("payment_selection") && !paymentInProgress;
    }

    public boolean isGooglePayAllowed() {
        return setting("google_pay") && !isCashDeniedForClient();
    }

    public void setGpayFlow(boolean flow) {
        gpayFlow = flow;
    }

    public void setGpayPending(boolean pending) {
        gpayPending = pending;
    }

    /** The order is paid by Google Pay and its transaction is still to be made. */
    public boolean needsGooglePayTransaction() {
        return gpayFlow && !gpayPending;
    }

    public boolean isPrepaymentRequired() {
        return setting("prepayment_required");
    }

    public boolean isAutoHoldDone() {
        return holdShown;
    }

    /** The client was told the money for the order is held. */
    public void markHoldShown() {
        holdShown = true;
    }

    /** Forgets how the order was to be paid. */
    public void clearPaymentState() {
        paymentChosen = false;
        paymentInProgress = false;
        gpayFlow = false;
        gpayPending = false;
        holdShown = false;
        paymentRequest = null;
    }

    // endregion

    // region feedback

    private Feedback feedback(boolean current) {
        return current ? currentFeedback : historyFeedback;
    }

    /** Feedback is given by the order's requirements rather than by ready answers. */
    public boolean isRequirementsMode() {
        return setting("feedback_by_requirements");
    }

    public List<Requirement> getRequirementsList(boolean current) {
        return feedback(current).requirements;
    }

    public void saveRequirements(List<Requirement> requirements, boolean current) {
        feedback(current).requirements = requirements != null ? new ArrayList<>(requirements) : null;
    }

    /** Puts the changed requirement in place of the one with its id. */
    public void updateRequirement(Requirement requirement, boolean current) {
        List<Requirement> requirements = feedback(current).requirements;
        if (requirements == null || requirement == null) {
            return;
        }
        for (int i = 0; i < requirements.size(); i++) {
            Requirement stored = requirements.get(i);
            if (stored != null && stored.getRequirementId() == requirement.getRequirementId()) {
                requirements.set(i, requirement);
                feedback(current).changed = true;
                return;
            }
        }
    }

    /** The rating the feedback's choices were made for. */
    public int getFeedbackRating() {
        return currentFeedback.rating;
    }

    public void saveRating(int rating) {
        currentFeedback.rating = rating;
    }

    public void markFeedbackChanged(boolean changed) {
        currentFeedback.changed = changed;
    }

    public boolean isAnswerSelected(FinishOrderAnswer answer, boolean current) {
        return feedback(current).answers.contains(answer);
    }

    public void addAnswer(FinishOrderAnswer answer, boolean current) {
        Feedback feedback = feedback(current);
        if (!feedback.answers.contains(answer)) {
            feedback.answers.add(answer);
            feedback.changed = true;
        }
    }

    public void removeAnswer(FinishOrderAnswer answer, boolean current) {
        if (feedback(current).answers.remove(answer)) {
            feedback(current).changed = true;
        }
    }

    public List<FinishOrderAnswer> getSelectedFeedback(boolean current) {
        return new ArrayList<>(feedback(current).answers);
    }

    private static final int[] GOOD_ANSWERS = {
            R.string.finish_order_choice_0_good_msg, R.string.finish_order_choice_1_good_msg,
            R.string.finish_order_choice_2_good_msg, R.string.finish_order_choice_3_good_msg};
    private static final int[] BAD_ANSWERS = {
            R.string.finish_order_choice_0_bad_msg, R.string.finish_order_choice_1_bad_msg,
            R.string.finish_order_choice_2_bad_msg, R.string.finish_order_choice_3_bad_msg};

    private static List<FinishOrderAnswer> answers(int[]... groups) {
        List<FinishOrderAnswer> result = new ArrayList<>();
        for (int[] group : groups) {
            for (int title : group) {
                result.add(new FinishOrderAnswer(title));
            }
        }
        return result;
    }

    public List<FinishOrderAnswer> initGoodChoiceItems() {
        return answers(GOOD_ANSWERS);
    }

    public List<FinishOrderAnswer> initBadChoiceItems() {
        return answers(BAD_ANSWERS);
    }

    public List<FinishOrderAnswer> initAllChoiceItems() {
        return answers(GOOD_ANSWERS, BAD_ANSWERS);
    }

    // endregion

    // region the company's order form settings

    private boolean setting(String key) {
        JsonElement value = settingValue(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private int settingInt(String key) {
        JsonElement value = settingValue(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JsonElement settingValue(String key) {
        JsonObject loaded = settings;
        if (loaded != null && loaded.has(key) && !loaded.get(key).isJsonNull()) {
            return loaded.get(key);
        }
        return defaults.get(key);
    }

    public boolean isEntranceEnabled() {
        return setting("use_entrance");
    }

    public boolean isApartmentEnabled() {
        return setting("use_apartment");
    }

    public boolean isEntranceMandatory() {
        return isEntranceEnabled() && setting("entrance_required");
    }

    public boolean isCommentAllowed() {
        return setting("use_comment");
    }

    public boolean isOtherPhoneAvailable() {
        return setting("use_other_phone");
    }

    public boolean isFlightNumberEnabled() {
        return setting("use_flight_number");
    }

    public boolean isStopsEnabled() {
        return setting("use_stops");
    }

    public int getMaxStops() {
        return settingInt("max_stops");
    }

    /** The order needs a stop on the way (the company's form asks for one). */
    public boolean isStopRequired() {
        return isStopsEnabled() && setting("stop_required") && getStopsCount() == 0;
    }

    /** The client may give the arrival address. */
    public boolean isArrivalEnabled() {
        return setting("use_destination");
    }

    /** The order can't be made without the arrival address (deliveries always need one). */
    public boolean isDestinationNeeded() {
        return isArrivalEnabled() && (deliveryType || setting("destination_required"));
    }

    /** After the addresses the order is made at once, without the map step. */
    public boolean isDirectOrder() {
        return setting("direct_order");
    }

    public boolean canSelectAddressOnMap() {
        return setting("map_address_selection");
    }

    public boolean isPreScreenEnabled() {
        return setting("pre_screen");
    }

    /** The full order form (all tabs) rather than the fast one. */
    public boolean isFullOrderMode() {
        return setting("full_order_mode");
    }

    public boolean isExtendedModeEnabled() {
        return setting("extended_mode");
    }

    /** The extended bottom of the main menu is shown: it shows once the arrival is known. */
    public boolean isExtendedBottomShown() {
        return hasArrivalAddress();
    }

    public boolean isLargeHeader() {
        return setting("large_header");
    }

    public boolean isAutoSettingsEnabled() {
        return setting("auto_settings");
    }

    /** The main screen's order panel has a departure to order from. */
    public boolean isOrderPanelVisible() {
        return hasDepartureCoordinates() && !creatingOrder;
    }

    public boolean isCostVisible() {
        return setting("show_cost");
    }

    /** Preliminary estimates are not shown (the company or the server's settings turn them off). */
    public boolean isEstimateHidden() {
        return !setting("show_estimate") || !ConfigManager.getInstance().isCostCalculationEnabled();
    }

    /** Amounts are shown as formatted currency amounts rather than as price labels. */
    public boolean useAmountFormat() {
        return setting("amount_format");
    }

    /** The price is shown alone, without the crossed-out price. */
    public boolean isPriceOnly() {
        return setting("price_only");
    }

    /** The client's own (auction) price stands for the order's price. */
    public boolean isPriceFixed() {
        return isManualCost();
    }

    /** A cost may be shown as "being reckoned" before it is known. */
    public boolean isIndeterminateCostAllowed() {
        return setting("indeterminate_cost") && isCostRecalculationEnabled();
    }

    public boolean isCrewTypesEnabled() {
        return setting("crew_types");
    }

    public boolean isCrewGroupingEnabled() {
        return setting("crew_grouping");
    }

    public boolean isMultiOrderSupported() {
        return setting("multi_order");
    }

    public boolean isCrewChoiceAllowed() {
        return setting("crew_choice");
    }

    public boolean isCrewSelectionForced() {
        return setting("crew_choice_forced");
    }

    public boolean isSuggestedCrewEnabled() {
        return setting("suggested_crew");
    }

    /** The followed order's crew is not drawn on the map. */
    public boolean isCrewHidden() {
        return setting("hide_crew_on_map");
    }

    /** The map draws the crew's way to the client. */
    public boolean isCrewRouteEnabled() {
        return setting("show_crew_route");
    }

    public boolean isCrewCallAllowed() {
        return setting("crew_call");
    }

    /** The crew's distance to the client is not shown. */
    public boolean isDistanceHidden() {
        return setting("hide_crew_distance");
    }

    /** Crew types are shown with the icons of their groups. */
    public boolean useGroupIcons() {
        return setting("group_icons");
    }

    /** The selected crew type is a bus, so crew types are shown with bus icons. */
    public boolean useBusIcons() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return crewType != null && crewType.isBusType();
    }

    public boolean isTimeInPinAvailable() {
        return setting("time_in_pin");
    }

    /** No crews progress is shown: the company turned it off or an order is being followed. */
    public boolean isCrewsProgressSuppressed() {
        return !setting("crews_progress") || hasCreatedOrder();
    }

    public boolean isRouteVisible() {
        return setting("show_route");
    }

    public boolean isUserLocationVisible() {
        return setting("show_user_location");
    }

    public boolean isPreOrderAvailable() {
        return setting("pre_order");
    }

    public boolean isFeedbackEnabled() {
        return setting("feedback");
    }

    public boolean isPhotosAllowed() {
        return setting("photos_allowed");
    }

    public boolean isShareTripEnabled() {
        return setting("share_trip");
    }

    public boolean isAutoSearchMessagesEnabled() {
        return setting("auto_search_messages");
    }

    public boolean isRequirementsTitleShown() {
        return setting("requirements_title");
    }

    /** The requirements the company's form keeps out of the list. */
    public List<Integer> getHiddenRequirementIds() {
        List<Integer> ids = new ArrayList<>();
        JsonElement value = settingValue("hidden_requirements");
        if (value != null && value.isJsonArray()) {
            for (JsonElement id : value.getAsJsonArray()) {
                if (id.isJsonPrimitive()) {
                    ids.add(id.getAsInt());
                }
            }
        }
        return ids;
    }

    public boolean isHiddenRequirementsEnabled() {
        return !getHiddenRequirementIds().isEmpty();
    }

    public boolean isShortcutsEnabled() {
        return setting("shortcuts");
    }

    public boolean isStatisticsDetailsEnabled() {
        return setting("trip_statistics_details");
    }

    public boolean isFinishBundleAvailable() {
        return setting("finish_bundle");
    }

    /** Orders from the history are repeated as they were, without asking again. */
    public boolean isManualModeOrderOn() {
        return setting("manual_mode");
    }

    public boolean isOrderEditingEnabled() {
        return setting("edit_order");
    }

    public boolean isSourceAddressEditEnabled() {
        return isOrderEditingEnabled() && setting("edit_source_address");
    }

    public boolean isAddressEditEnabled() {
        return isOrderEditingEnabled() && setting("edit_addresses");
    }

    public boolean isTrackEditEnabled() {
        return isOrderEditingEnabled() && setting("edit_track");
    }

    public boolean isCrewTypeEditEnabled() {
        return isOrderEditingEnabled() && setting("edit_crew_type");
    }

    public boolean isPaymentEditEnabled() {
        return isOrderEditingEnabled() && setting("edit_payment");
    }

    /** A client without orders yet (made by the server on the first order). */
    public boolean isNewClient() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client == null || client.isUncreatedUser();
    }

    public boolean isPromoEnabled() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isCanUsePromoCodes();
    }

    // endregion

    // region helpers

    private static String token() throws IOException {
        String token = ConfigManager.getInstance().getAuthToken();
        if (TextUtils.isEmpty(token)) {
            throw new IOException("not signed in");
        }
        return token;
    }

    /** The data of a successful answer; a failed one throws with the server's code and text. */
    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        if (body == null) {
            throw new IOException("no answer: HTTP " + (response != null ? response.code() : 0));
        }
        int code = body.has("code") && body.get("code").isJsonPrimitive() ? body.get("code").getAsInt() : -1;
        if (code != 0) {
            JsonElement descr = body.get("descr");
            throw new IOException(code + " " + (descr != null && descr.isJsonPrimitive() ? descr.getAsString() : ""));
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject parseObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    private List<AddressBeforeCreating> readSavedAddresses() {
        String json = prefs.getString(KEY_DRAFT, null);
        if (json == null) {
            return null;
        }
        try {
            Type listType = new TypeToken<List<AddressBeforeCreating>>() {}.getType();
            return gson.fromJson(json, listType);
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    private UncreatedOrder restoreDraft() {
        UncreatedOrder order = new UncreatedOrder();
        List<AddressBeforeCreating> saved = readSavedAddresses();
        if (saved != null) {
            order.setAddresses(saved);
        }
        return order;
    }

    private static CreatedOrder findOrder(long orderId) {
        for (CreatedOrder order : CreatedOrders.getInstance().getOrders()) {
            if (order != null && order.getOrderId() == orderId) {
                return order;
            }
        }
        return null;
    }

    private static long parseId(String id) {
        try {
            return id != null ? Long.parseLong(id.trim()) : -1L;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private static int currentClientId() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null ? client.getId() : 0;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0] / 1000d;
    }

    // endregion
}
