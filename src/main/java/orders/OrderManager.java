package orders;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.provider.promotion_provider.models.PartnerLink;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.requirements.RequirementsManager;
import city.CityRepository;
import crewtypes.CrewTypeManager;
import customization.FeatureConfig;
import events.OrderEvent;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.PublishSubject;
import payment.PaymentManager;
import promo.PromoCodeManager;
import types.AddressType;

/**
 * The main screen's side of the order being put together, beside the order state kept by
 * {@link OrderManager2}: what changed in the draft since the screen last showed it (the draft as
 * last seen is kept here and compared with the draft now), the steps the screen is sent to, the
 * links the app was opened with (promo and invitation codes, a price comparison service's or a
 * partner's order), and a few switches of the company's order form.
 */
public class OrderManager {

    private static final String PREFS_NAME = "order_manager";
    private static final String KEY_LAST_ORDER_ID = "last_order_id";
    /** How often the cost of changing an order is asked for again. */
    private static final long COST_POLL_SECONDS = 30L;

    private static volatile OrderManager instance;

    private final SharedPreferences preferences;
    private final PublishSubject<OrderEvent> events = PublishSubject.create();

    /** The draft as the main screen last showed it; null until first taken. */
    private volatile DraftSnapshot seen;

    private OrderManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static OrderManager getInstance() {
        if (instance == null) {
            synchronized (OrderManager.class) {
                if (instance == null) {
                    instance = new OrderManager(TaxophoneApplication.getContext());
                }
            }
        }
        return instance;
    }

    // region Links

    /**
     * Reads a link the app was opened with. A partner's link ("partner_id", "partner_code") makes
     * that partner the order's; with a pickup or destination ("from_lat"/"from_lon"/"from",
     * "to_lat"/"to_lon"/"to", "crew_type_id") it is a price comparison service's link that
     * prefills the order. An invitation link ("ref_code", with "vtm" for the service it was made
     * for) is kept for its checks. Gives the code to apply ("promo_code", else "ref_code"), empty
     * when the link has none.
     */
    public Single<String> parseDeepLink(Uri uri) {
        return Single.fromCallable(() -> {
            PromoCodeManager promo = PromoCodeManager.getInstance();
            String partnerId = uri.getQueryParameter("partner_id");
            String partnerCode = uri.getQueryParameter("partner_code");
            AddressBeforeCreating from = linkAddress(uri, "from");
            AddressBeforeCreating to = linkAddress(uri, "to");
            if (!TextUtils.isEmpty(partnerId)) {
                if (from != null || to != null) {
                    String crewType = uri.getQueryParameter("crew_type_id");
                    Integer crewTypeId = crewType != null && crewType.matches("\\d+") ? Integer.valueOf(crewType) : null;
                    promo.setCompareTaxiLink(new CompareTaxiLink(partnerId, partnerCode, from, to, crewTypeId));
                } else {
                    promo.setPartnerLink(new PartnerLink(partnerId, partnerCode));
                }
            }
            String refCode = uri.getQueryParameter("ref_code");
            if (!TextUtils.isEmpty(refCode)) {
                promo.setReferralLink(refCode, uri.getQueryParameter("vtm"));
            }
            String promoCode = uri.getQueryParameter("promo_code");
            if (!TextUtils.isEmpty(promoCode)) {
                return promoCode;
            }
            return refCode != null ? refCode : "";
        });
    }

    /** A link's address under the prefix: its position and, when given, its text. */
    @Nullable
    private static AddressBeforeCreating linkAddress(Uri uri, String prefix) {
        String lat = uri.getQueryParameter(prefix + "_lat");
        String lon = uri.getQueryParameter(prefix + "_lon");
        if (lat == null || lon == null) {
            return null;
        }
        try {
            String title = uri.getQueryParameter(prefix);
            SuggestedAddress suggested = new SuggestedAddress(title != null ? title : "");
            suggested.setLatitude(Double.parseDouble(lat));
            suggested.setLongitude(Double.parseDouble(lon));
            return new AddressBeforeCreating(suggested, "link");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // endregion

    // region What changed in the draft

    /**
     * The draft's changes since the main screen last showed it, with the draft's data now; null
     * when the screen has not shown a draft yet.
     */
    @Nullable
    public CrewSelectionEvent getPendingChanges() {
        DraftSnapshot before = seen;
        if (before == null) {
            return null;
        }
        DraftSnapshot now = DraftSnapshot.take();
        Set<CrewSelectionEvent.Change> changes = before.changesTo(now);
        for (CrewSelectionEvent.Change change : changes) {
            events.onNext(eventOf(change));
        }
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return new CrewSelectionEvent(changes, now.cityId, order.getAddresses(), now.crewTypeId,
                order.getComment(), OrderManager2.getInstance().getOtherPhone(), order.getFlightNumber(),
                order.getDepartureTimeInDateFormat(), RequirementsManager.getInstance().getRequirements(crewType),
                PaymentManager.getInstance().getOptions());
    }

    /** The main screen shows the draft as it is now: later changes are measured from here. */
    public void clearChanges() {
        seen = DraftSnapshot.take();
    }

    /** The draft was started in another city than the current one: the screen starts over. */
    public boolean isSelectionResetRequested() {
        DraftSnapshot before = seen;
        return before != null && !Objects.equals(before.cityId, CityRepository.getInstance().getCityCode());
    }

    /** The steps the main screen is sent to as the draft changes. */
    public Observable<OrderEvent> observeEvents() {
        return Observable.merge(events.hide(),
                OrderManager2.getInstance().getAddressesChangedEvent().map(changed -> OrderEvent.EDITING_ALL_ADDRESS));
    }

    private static OrderEvent eventOf(CrewSelectionEvent.Change change) {
        switch (change) {
            case CREW_TYPE:
                return OrderEvent.SELECTING_CREW_TYPE;
            case PRE_ORDER_TIME:
                return OrderEvent.SELECTING_PRE_ORDER_TIME;
            case PAYMENT:
                return OrderEvent.SELECTING_PAYMENT_OPTIONS;
            case COMMENT:
                return OrderEvent.ADDING_COMMENT;
            default:
                return OrderEvent.EDITING_ALL_ADDRESS;
        }
    }

    /**
     * The server refused an attribute value of the order: the next attempt asks the company's own
     * check again, and the screen is sent to the requirements.
     */
    public void applyIncorrectAttributes(OrderForCreatingResponse response) {
        if (response == null || !response.isIncorrectAttrValue()) {
            return;
        }
        OrderManager2.getInstance().getUncreatedOrder().setNeedCustomValidate(true);
        events.onNext(OrderEvent.SELECTING_REQUIREMENTS);
    }

    /** The draft is about to be sent: the last attempt's answer is forgotten. */
    public void prepareOrder() {
        OrderManager2.getInstance().resetOrderCreationState();
        clearChanges();
    }

    // endregion

    // region The order

    /** The followed order's state as the server names it ("new", "crew_assigned", ...), or null. */
    @Nullable
    public String getOrderState() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null ? order.getState() : null;
    }

    /** True each time the followed order's state changes. */
    public Flowable<Boolean> observeOrderState() {
        return OrderManager2.getInstance().observeOrder()
                .map(order -> order.getState() != null ? order.getState() : "")
                .distinctUntilChanged()
                .map(state -> Boolean.TRUE);
    }

    /** The cost of changing the order with this id, asked for again every half minute. */
    public Flowable<OrderPreliminaryInfo> observePreliminaryCost(long orderId) {
        return Flowable.interval(0L, COST_POLL_SECONDS, TimeUnit.SECONDS)
                .concatMapSingle(tick -> {
                    // The edit in progress belongs to the followed order.
                    UpdatedOrder updated = OrderManager2.getInstance().getUpdatedOrder();
                    CreatedOrder followed = OrderManager2.getInstance().getCreatedOrder();
                    if (updated == null || followed == null || followed.getOrderId() != orderId) {
                        updated = new UpdatedOrder(orderId);
                    }
                    return OrderManager2.getInstance().calculatePreliminaryCost(updated);
                });
    }

    /** Whether this crew is the one the client chose. */
    public boolean isSelectedCrew(@Nullable CrewInfo crew) {
        return crew != null && OrderManager2.getInstance().getSelectedCrewId() == crew.getId();
    }

    /** Which address the pin stands for: the destination once the draft has one. */
    public AddressType getCurrentAddressType() {
        return OrderManager2.getInstance().hasArrivalAddress() ? AddressType.ARRIVAL : AddressType.DEPARTURE;
    }

    /** The draft's route each time its addresses change. */
    public Observable<MapGeoPosition[]> getRoutePositionsSubject() {
        return OrderManager2.getInstance().getAddressesChangedEvent()
                .map(changed -> {
                    MapGeoPosition[] positions = OrderManager2.getInstance().getRoutePositions();
                    return positions != null ? positions : new MapGeoPosition[0];
                });
    }

    /** The preliminary cost names a cost for each crew group, not one for the whole order. */
    public boolean usesCrewGroupCosts() {
        OrderPreliminaryInfo info = OrderManager2.getInstance().getPreliminaryInfo();
        if (info == null || info.getCostItem() == null) {
            return false;
        }
        for (CrewType type : CrewTypeManager.getInstance().getCrewTypes(false)) {
            OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(type);
            if (cost != null && type.getCrewTypeId() != null && cost.getCrewGroupId() == type.getCrewTypeId()) {
                return true;
            }
        }
        return false;
    }

    /** The draft is for later but its time is not chosen yet, or the company takes only pre-orders. */
    public boolean isPreOrderTimeRequired() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        Date time = order.getDepartureTimeInDateFormat();
        if (CrewTypeManager.getInstance().isPreOrderOnly()) {
            return time == null;
        }
        return !order.isDepartureTimeNow() && time == null;
    }

    /** Keeps the id of the order last created, paid for with Google Pay. */
    public void setLastOrderId(String orderId) {
        preferences.edit().putString(KEY_LAST_ORDER_ID, orderId).apply();
    }

    /** Registers the phone with the payment gateway for the followed order's payment. */
    public Single<Boolean> registerPaymentDevice() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        String transaction = order != null ? String.valueOf(order.getOrderId()) : preferences.getString(KEY_LAST_ORDER_ID, "");
        return PaymentManager.getInstance().getDeviceInfoSingle(transaction).map(info -> info != null);
    }

    // endregion

    // region The company's order form

    /** The add-address button sits in the tighter row used while the draft has stops. */
    public boolean isAddButtonPaddingReduced() {
        return OrderManager2.getInstance().getStopsCount() > 0;
    }

    /** The pin drops by itself once a destination is set. */
    public boolean isAutoHidePinEnabled() {
        return FeatureConfig.getInstance().getBoolean("auto_hide_pin");
    }

    /** Crew group prices are shown as the minimum cost ("from ..."). */
    public boolean isMinimalCostMode() {
        return FeatureConfig.getInstance().getBoolean("minimal_cost_mode");
    }

    /** A hint about the entrance is shown where the entrance can't be typed. */
    public boolean isEntranceHintEnabled() {
        return FeatureConfig.getInstance().getBoolean("entrance_hint");
    }

    // endregion

    /** What of the draft the main screen compares: city, ends, time, comment, group and payment. */
    private static final class DraftSnapshot {
        final String cityId;
        final String departure;
        final String arrival;
        final Date departureTime;
        final String comment;
        final int crewTypeId;
        final String paymentType;

        private DraftSnapshot(String cityId, String departure, String arrival, Date departureTime,
                              String comment, int crewTypeId, String paymentType) {
            this.cityId = cityId;
            this.departure = departure;
            this.arrival = arrival;
            this.departureTime = departureTime;
            this.comment = comment;
            this.crewTypeId = crewTypeId;
            this.paymentType = paymentType;
        }

        static DraftSnapshot take() {
            UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
            PaymentOptions payment = PaymentManager.getInstance().getOptions();
            return new DraftSnapshot(CityRepository.getInstance().getCityCode(),
                    key(order.getDepartureAddress()), key(order.getDestinationAddress()),
                    order.getDepartureTimeInDateFormat(), order.getComment(),
                    CrewTypeManager.getInstance().getSelectedCrewTypeId(),
                    payment != null ? payment.getCurrentPaymentType() : null);
        }

        Set<CrewSelectionEvent.Change> changesTo(DraftSnapshot now) {
            Set<CrewSelectionEvent.Change> changes = EnumSet.noneOf(CrewSelectionEvent.Change.class);
            if (crewTypeId != now.crewTypeId) {
                changes.add(CrewSelectionEvent.Change.CREW_TYPE);
            }
            if (!Objects.equals(departureTime, now.departureTime)) {
                changes.add(CrewSelectionEvent.Change.PRE_ORDER_TIME);
            }
            if (!Objects.equals(paymentType, now.paymentType)) {
                changes.add(CrewSelectionEvent.Change.PAYMENT);
            }
            if (!Objects.equals(departure, now.departure)) {
                changes.add(CrewSelectionEvent.Change.DEPARTURE);
            }
            if (!Objects.equals(arrival, now.arrival)) {
                changes.add(CrewSelectionEvent.Change.ARRIVAL);
            }
            if (!Objects.equals(comment, now.comment)) {
                changes.add(CrewSelectionEvent.Change.COMMENT);
            }
            return changes;
        }

        @Nullable
        private static String key(@Nullable AddressBeforeCreating address) {
            if (address == null) {
                return null;
            }
            return address.getTitle() + "|" + address.getLatitude() + "|" + address.getLongitude();
        }
    }
}
