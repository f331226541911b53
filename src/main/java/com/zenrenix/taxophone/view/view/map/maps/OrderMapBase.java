/*
 * Abstract Android map layout that decides, for the current MapMode, which markers and routes to
 * draw and where to put the camera, while subclasses do the drawing through drawMarkers,
 * drawRoute, moveCamera and setCameraTarget. A redraw runs through onContentReady: once the map is
 * ready and needRedraw is set, applyMarkersByType builds a marker list from the order singletons
 * (OrderManager2, AppConfig, RouteManager and others), and then applyInitialCamera places the
 * camera for the same mode. When geocoding is enabled, positions pushed into positionSubject pass
 * a one-second debounce and a reverse-geocode request. onAddressSelected then writes the resulting
 * address into the draft order, the favourite address being edited or the updated-order work copy.
 * setupMapCallbacks must run before geocoding or marker taps work, and release, or
 * releaseResources, stops timers, animations and subscriptions.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import city.CityRepository;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RoutePoint;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.routes_provider.models.Trip;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.view.MarkerView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import company.cache.TaxiCompanyCache;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Consumer;

import geo.LocationUtils;

import search.AddressSearch;

import com.google.maps.android.SphericalUtil;

import geo.DefaultGeoPoint;

import text.ArrayUtils;
import text.DateUtils;
import text.GeoUtils;
import text.NumberUtils;
import text.ScreenUtils;
import text.ThemeUtils;

import history.OrderFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import favorite.AddressSelectionListener;

import location.LocationProvider;

import logging.ErrorLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import types.AddressType;
import orderstate.CrewTab;
import mapmodels.InitiatingState;
import types.MapMode;
import mapmodels.MarkerInfo;
import mapmodels.RouteTrack;

import app.ui.base.OverscrollDisabledLayout;
import mapview.PinPositionProvider;

import ixmedex.AddressEntry;
import ixmedex.MarkerSorter;

import orders.OrderManager2;

import promo.PromoCodeManager;

import velvadex.VelvaDexManager;

import routes.RouteManager;

import app.jaldato.JaldaToRepository;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.subjects.PublishSubject;

import time.DateFormatter;

import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class OrderMapBase extends OverscrollDisabledLayout {
    /**
     * One interpolator serves every instance, since a LinearInterpolator keeps no per-animation
     * state.
     */
    protected static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    /**
     * Read once, when the class loads, from the application's resources, so the application
     * instance must exist by then; getDimension returns pixels and the cast drops the fraction.
     */
    public static final int standardMapPadding = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.standard_map_padding);
    /**
     * Read the same way as the standard padding, from the long padding dimension.
     */
    public static final int longMapPadding = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.long_map_padding);
    protected float density;
    /**
     * Set through setPinTopMargin. getPinViewTopMarginPx uses it on the favourite-address screen
     * only when it is above zero, and otherwise falls back to a dimension resource.
     */
    private int pinTopMargin;
    /**
     * The geocoding chain built by subscribeToCameraChanges. It stays null unless geocoding is
     * enabled at setupMapCallbacks, and nothing flows through it until subscribeToGeocoding
     * subscribes.
     */
    private Observable mapSubscription;
    protected Disposable crewsDisposable;
    /**
     * Handle of the live geocoding subscription. disposeGeocoding disposes it but leaves the field
     * set, and subscribeToGeocoding subscribes again only when the handle is null or disposed, so
     * a resume never runs two chains at once.
     */
    private Disposable geocodeDisposable;
    protected Disposable trackDisposable;
    protected Disposable routeDisposable;
    protected long lastCameraUpdateTime;
    /**
     * Remembers whether the last stops-and-buses draw was in route transport mode, so that
     * entering or leaving that mode makes the next draw animate exactly once.
     */
    private boolean routeTransportShown;
    private boolean touchedByUser;
    /**
     * Which crew list feeds the departure-with-available-crews view. Most marker builders reset it
     * to null, and getAvailableCrews turns null into NEAREST.
     */
    private CrewTab selectedListTab;
    /**
     * Set when the camera is sent to the device location while no departure exists, and cleared
     * once a geocoded address is applied; canGeocodeFromAnyPosition reads it together with the
     * map-position flag.
     */
    protected boolean canGeocodeFromCurrentPosition;
    protected boolean canGeocodeFromMapPosition;
    /**
     * Changed only through setBottomPadding, which ignores values above half the screen height.
     */
    protected int bottomPadding;
    /**
     * Route ids compared by isRouteFull and isRecentRouteAllowed; zero in expectedRouteId means no
     * route is expected, which makes both checks false.
     */
    protected int expectedRouteId;
    protected int currentRouteId;
    /**
     * The route tracks a subclass draws; clearRoute drops all of them except previousRoute.
     */
    protected RouteTrack mainRoute;
    protected RouteTrack secondaryRoute;
    protected RouteTrack tertiaryRoute;
    protected RouteTrack transportRoute;
    protected RouteTrack previousRoute;
    protected RouteTrack extraRoute;
    protected boolean mapVisible;
    protected RouteTrack ghostRoute;
    /**
     * The last centre a camera method worked out from the points it wants on screen. Each such
     * pass overwrites it, and it may become null when no centre could be found.
     */
    protected LatLng crewLatLng;
    /**
     * Stamp of the newest geocoding request. onAddressSelected drops any answer whose stamp
     * differs, so a slow reply for an older map position never overwrites a newer one.
     */
    protected long startTime;
    private AddressSelectionListener favoriteEditListener;
    protected boolean isMarkerLocked;
    protected MapListener listener;
    protected boolean cameraMoving;
    protected int pointsLimit;
    protected Handler handler;
    protected long lastPositionChangeTime;
    protected Runnable refreshRunnable;
    protected boolean needRedraw;
    /**
     * Route colours set by updateAccentColors when the callbacks are set up.
     */
    protected int routeColor;
    protected GestureDetector touchGestureDetector;
    protected int routeBackgroundColor;
    protected MotionEvent touchEvent;
    /**
     * Cached by getAnimTrackBackgroundColor; zero means it has not been computed yet.
     */
    private int animTrackBackground;
    /**
     * Created in setupMapCallbacks. isInitialized tests it, so a non-null value marks that setup
     * has run.
     */
    protected PinPositionProvider pinPositionProvider;
    /**
     * Work copy of an order under edit. In UPDATE_ORDER display, onAddressSelected writes the
     * geocoded address into it instead of into the draft order, and centerOnUpdatedOrder reads it.
     */
    private UpdatedOrder updatedOrder;
    protected float cameraZoom;
    protected Disposable refreshSubscription;
    protected boolean markersVisible;
    protected int markerSize;
    private boolean userInteracted;
    protected DefaultGeoPoint.MapType mapType;
    /**
     * Cleared 1.5 seconds after scheduleRecentlyMovedReset runs, unless cancelRecentlyMovedReset
     * removes the pending reset first.
     */
    protected boolean recentlyMoved;
    /**
     * Chooses where onAddressSelected stores a geocoded address and how the pin margin and the
     * starting point are found; in onAddressSelected a null value takes the draft-order branch.
     */
    protected DisplayType displayType;
    protected Handler recentlyMovedHandler;
    /**
     * Which address a map move edits: arrival, departure, departure with its entrance in focus, or
     * none. Set by setAddressTypeToSelectByMoving.
     */
    private AddressType addressSelectionType;
    protected Runnable recentlyMovedRunnable;
    protected Disposable markerAnimationDisposable;
    /**
     * Compared by refreshRippleAnimation with the created order's departure; when the two differ
     * the order animation restarts.
     */
    protected MapGeoPosition lastOrderPosition;
    /**
     * The mode that drives both applyMarkersByType and applyInitialCamera.
     * setMarkersDisplayingType keeps the former value in previousMarkersType, and
     * centerOnCreatedOrder moves without animation when the two are equal.
     */
    protected MapMode markersDisplayingType;
    /**
     * Pending runnable, with its handler below, that reopens marker-tap notices one second after a
     * tap; cancelPendingRedraw removes both.
     */
    private Runnable retryRunnable;
    protected MapMode previousMarkersType;
    private Handler retryHandler;
    protected boolean useCoordinatesCorrection;
    /**
     * Decides, at setupMapCallbacks and at onMapResume, whether the geocoding chain is built and
     * subscribed.
     */
    private boolean useGeocoding;
    /**
     * Makes only the next ripple draw animate: both ripple builders clear it once they have drawn
     * a non-empty list.
     */
    protected boolean animateRippleDraw;
    /**
     * Set back to true 500 ms after scheduleCameraReady runs.
     */
    protected boolean cameraReady = true;
    protected final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    /**
     * Target of the first camera move. setCityChanged replaces it with the new city's centre when
     * that centre is known.
     */
    protected MapGeoPosition initialPosition = new MapGeoPosition();
    /**
     * FIRST_INITIATING makes the next applyInitialCamera, or the first layout pass, move to
     * initialPosition; after that the camera is placed by mode.
     */
    protected InitiatingState initiatingState = InitiatingState.FIRST_INITIATING;
    /**
     * While true, the centring methods that test it still compute crewLatLng but skip
     * setCameraTarget and drawRoute.
     */
    protected boolean freezeCamera = false;
    /**
     * When false, the next accepted geocoded address skips the camera pass in onAddressSelected
     * and the flag returns to true, so it covers one answer only.
     */
    private boolean animateAfterGeocoding = true;
    /**
     * Positions to geocode enter here, from geocode() among others; subscribeToCameraChanges
     * builds the chain that reads them.
     */
    protected PublishSubject positionSubject = PublishSubject.create();
    /**
     * Tapped markers enter here; subscribeToMarkerTaps passes on only those seen in the
     * crew-related modes.
     */
    protected PublishSubject markerTapSubject = PublishSubject.create();
    /**
     * Holds the geocoding and marker-tap subscriptions; release clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Rx work tied to running animations, cleared together with the animators by clearAnimations.
     */
    protected CompositeDisposable animationDisposables = new CompositeDisposable();
    /**
     * A copy-on-write list, so clearAnimations can iterate and cancel while animators are added or
     * removed elsewhere without a concurrent modification error.
     */
    protected List animators = new CopyOnWriteArrayList<>();
    /**
     * Decides whether the next arrival-side draw animates. The departure-with-crews and ripple
     * builders set it; the ordered-crew builders clear it after drawing.
     */
    private boolean needToUpdateCrews = true;
    protected float lastZoom = -1.0F;
    protected float lastBearing = -1.0F;
    /**
     * Checked by the centring methods that can be locked; enableCameraMoving turns it back on.
     */
    protected boolean canMoveCamera = true;
    /**
     * Throttles marker-tap notices: a passed-on tap closes it, and the retry runnable opens it
     * again a second later.
     */
    private boolean canNotifyTap = true;
    protected boolean cameraAllowed = true;
    protected boolean routeVisible = true;
    protected boolean needCheckAllPointVisible = true;
    /** While true the map does not geocode its position (a camera animation of its own runs). */
    protected boolean isGeocodingBlocked;
    /** The route is drawn from the crew's position (set while the user moves the map). */
    protected boolean routeFromCrew;
    /** A delayed refresh of the markers is waiting in pendingRunnable. */
    protected boolean isRefreshing;
    protected Runnable pendingRunnable;
    /** The next drawing of the markers moves the camera to show them. */
    protected boolean shouldMoveCamera;
    /** True while no track animation runs, so a new one may start. */
    protected boolean mapLayer = true;
    /** The running track animation. */
    protected Disposable timerDisposable;
    private boolean gesturesEnabled = true;

    /**
     * Only passes the context on; setupMapCallbacks does the setup that isInitialized checks for.
     */
    public OrderMapBase(Context context) {
        super(context);
    }

    /**
     * True only when the created order has both a non-empty route to its release point (asked for
     * with true) and a non-empty route to its source address; setBalancedTrack then leaves the
     * crew's position out of the track.
     */
    private boolean hasReleaseAndSourceRoutes() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        boolean result = false;
        if (order != null) {
            MapGeoPosition[] routeToReleasePoint = order.getRouteToReleasePoint(true);
            MapGeoPosition[] routeToSourceAddress = order.getRouteToSourceAddress();
            if (routeToReleasePoint != null && routeToReleasePoint.length > 0 && routeToSourceAddress != null
                    && routeToSourceAddress.length > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Removes a pending tap-unlock runnable; the handler and runnable fields are cleared only when
     * both were set.
     */
    private void cancelPendingRedraw() {
        Runnable runnable = this.retryRunnable;
        if (runnable != null) {
            Handler retry = this.retryHandler;
            if (retry != null) {
                retry.removeCallbacks(runnable);
                this.retryHandler = null;
                this.retryRunnable = null;
            }
        }
        // Reopened even when nothing was pending, so after this call taps always get through.
        canNotifyTap = true;
    }

    /**
     * Returns the positions without nulls. When every entry is null, or the input is null or
     * empty, the original array comes back as it was. Example: [A, null, B] gives [A, B], while
     * [null, null] is returned unchanged.
     */
    private MapGeoPosition[] removeNullPositions(MapGeoPosition[] positions) {
        if (positions != null && positions.length > 0) {
            List sourceList = new ArrayList<>(Arrays.asList(positions));
            List filtered = new ArrayList<>();
            for (MapGeoPosition position : (List<MapGeoPosition>) sourceList) {
                if (position != null) {
                    filtered.add(position);
                }
            }
            if (!filtered.isEmpty()) {
                positions = (MapGeoPosition[]) filtered.toArray(new MapGeoPosition[filtered.size()]);
            }
        }
        return positions;
    }

    /**
     * A new Handler bound to the calling thread's looper runs onRetryTimeout after one second; the
     * handler and runnable are kept so cancelPendingRedraw can remove them.
     */
    private void scheduleTapUnlock() {
        retryHandler = new Handler();
        Runnable runnable = retryRunnable = () -> onRetryTimeout();
        retryHandler.postDelayed(runnable, 1000L);
    }

    /**
     * A tap is passed on only when the marker exists and the mode is one of the eight listed; any
     * other mode, or a null mode, drops it.
     */
    private boolean isCrewsMarkerMode(MarkerInfo marker) {
        return marker != null && markersDisplayingType != null
                && (markersDisplayingType.equals(MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
                || markersDisplayingType.equals(MapMode.MAIN_SCREEN_CREWS)
                || markersDisplayingType.equals(MapMode.PRE_SCREEN_CREWS)
                || markersDisplayingType.equals(MapMode.WORK_ADDRESS_WITH_ASSIGNED_TECH)
                || markersDisplayingType.equals(MapMode.RIPPLE_ANIMATION)
                || markersDisplayingType.equals(MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                || markersDisplayingType.equals(MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS)
                || markersDisplayingType.equals(MapMode.STOPS_BUSES_ADDRESSES));
    }

    /**
     * Counts a missing order, a missing state, and the states waiting_confirm and driver_refused
     * as not started; refreshDepartureAvailableCrews then hands the last crew on to be marked
     * among the available ones.
     */
    private boolean isOrderNotStarted() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order == null || order.getState() == null || order.getState().equals("waiting_confirm")
                || order.getState().equals("driver_refused");
    }

    /**
     * Builds the ripple-mode markers for a created order: the departure, the destination and
     * middle stops outside combined mode, selectable crews on the crew-choice screen, road events,
     * combined-order source points, and either the combined route with the suggested crew or the
     * order's own track.
     */
    private void refreshCreatedOrderRipple() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        AppConfig appConfig = AppConfig.getInstance();
        AddressAfterCreating departureAddress;
        if (order != null) {
            departureAddress = order.getDepartureAddress();
        } else {
            departureAddress = null;
        }
        AddressAfterCreating destinationAddress;
        if (order != null) {
            destinationAddress = order.getDestinationAddress();
        } else {
            destinationAddress = null;
        }
        boolean combinedMode = OrderManager2.getInstance().isCombinedMode();
        ArrayList addressMarkers = new ArrayList<>();
        // Taken before the departure gets city-centre coordinates below, so a departure with no
        // coordinates of its own keeps the destination and middle stops off the map instead of
        // drawing them next to a filled-in point.
        boolean departureWithCoordinates = departureAddress != null && departureAddress.withCoordinates();
        if (departureAddress != null) {
            // The coordinates are set on a new AddressAfterCreating built from the departure, not
            // on the order's departure object.
            if (!departureAddress.withCoordinates()) {
                departureAddress = new AddressAfterCreating(departureAddress);
                fillAddressWithCityCenter(departureAddress);
            }
            // The second AddressEntry argument is 0 for the departure; the destination uses 1 and
            // middle stops use 2 below.
            MarkerInfo marker = MarkerSorter.createAddressMarker(
                    new AddressEntry(new AddressBeforeCreating(departureAddress), 0), getContext());
            if (marker != null) {
                addressMarkers.add(marker);
            }
        }
        if (destinationAddress != null && destinationAddress.withCoordinates() && !combinedMode
                && departureWithCoordinates) {
            MarkerInfo marker = MarkerSorter.createAddressMarker(
                    new AddressEntry(new AddressBeforeCreating(destinationAddress), 1), getContext());
            if (marker != null) {
                addressMarkers.add(marker);
            }
        }
        if (order != null && !combinedMode && departureWithCoordinates) {
            List<AddressAfterCreating> addresses = order.getAddresses();
            // Only an order with more than two addresses has middle stops: indexes 1 through size
            // minus 2, skipping the first and last entries. Example: five addresses give stops at
            // indexes 1, 2 and 3.
            if (addresses != null && addresses.size() > 2) {
                int lastIndex = addresses.size() - 1;
                for (int index = 1; index < lastIndex; index++) {
                    AddressAfterCreating address = addresses.get(index);
                    if (address != null && address.withCoordinates()) {
                        addressMarkers.add(MarkerSorter.createAddressMarker(
                                new AddressEntry(new AddressBeforeCreating(address), 2), getContext()));
                    }
                }
            }
        }
        List selectableCrews;
        // Selectable crew markers appear only when the map sits in SelectCrewActivity and the crew
        // list is not hidden; the crews are filtered by the order's crew group.
        if (getContext() instanceof SelectCrewActivity && !AppConfig.getInstance().isCrewListHidden()) {
            int crewGroup = getCrewGroupFromOrder();
            selectableCrews = appConfig.filterCrews(appConfig.getCrews(), false, crewGroup);
        } else {
            selectableCrews = null;
        }
        ArrayList emptyMarkers = new ArrayList<>();
        ArrayList crewMarkers = selectableCrews != null
                ? MarkerSorter.createSelectableCrewMarkers(selectableCrews, getContext()) : emptyMarkers;
        List markers = new ArrayList<>();
        markers.addAll(addressMarkers);
        markers.addAll(crewMarkers);
        // Road-event markers from VelvaDexManager are added only while its cache is valid and
        // holds entries.
        if (VelvaDexManager.getInstance().isCacheValid()) {
            List velvaDex = VelvaDexManager.getInstance().getVelvaDex();
            if (!velvaDex.isEmpty()) {
                List roadEventMarkers = MarkerSorter.createRoadEventMarkers(velvaDex, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        List<MapGeoPosition> combinedOrderSourceAddressesPoints;
        if (order != null) {
            combinedOrderSourceAddressesPoints = order.getCombinedOrderSourceAddressesPoints();
        } else {
            combinedOrderSourceAddressesPoints = null;
        }
        // Source points of the combined order are drawn only when this order is part of a combined
        // one and the list has entries.
        if (order != null && order.isPartOfCombined() && !ArrayUtils.isEmptyList(combinedOrderSourceAddressesPoints)) {
            markers.addAll(MarkerSorter.createCombinedMarkers(getContext(), combinedOrderSourceAddressesPoints));
        }
        if (order != null) {
            // In combined mode the drawn line starts with the route to the release point, when
            // there is one, followed by the combo track for a part of a combined order or by
            // getCombinedSourceRoute otherwise.
            if (combinedMode) {
                MapGeoPosition[] routeToCombinedComboTrack;
                if (order.isPartOfCombined()) {
                    routeToCombinedComboTrack = order.getRouteToCombinedComboTrack();
                } else {
                    routeToCombinedComboTrack = getCombinedSourceRoute(order);
                }
                MapGeoPosition[] routeToReleasePoint = order.getRouteToReleasePoint(true);
                if (routeToCombinedComboTrack != null && routeToReleasePoint != null && routeToReleasePoint.length > 0) {
                    routeToCombinedComboTrack = (MapGeoPosition[]) ArrayUtils.concat(routeToReleasePoint,
                            routeToCombinedComboTrack);
                }
                // A line needs at least two points. The route marker gets id -107 and, when it is
                // a RouteTrack, is marked highlighted.
                if (routeToCombinedComboTrack != null && routeToCombinedComboTrack.length > 1) {
                    MarkerInfo routeMarker = MarkerSorter.createRouteMarker(routeToCombinedComboTrack, null, -107);
                    if (routeMarker instanceof RouteTrack) {
                        ((RouteTrack) routeMarker).setHighlighted(true);
                    }
                    markers.add(routeMarker);
                }
                // The suggested crew is shown only in combined mode and only with coordinates;
                // createCrewMarker gets false as its second argument here.
                CrewInfo suggestedCrew = order.getSuggestedCrew();
                if (suggestedCrew != null && suggestedCrew.withCoordinates()) {
                    markers.add(MarkerSorter.createCrewMarker(suggestedCrew, false, getContext()));
                }
            } else {
                MapGeoPosition[] track = order.getTrack();
                // Outside combined mode the order's own track is drawn as a route with id -104,
                // and only with two or more points.
                if (track != null && track.length > 1) {
                    markers.add(MarkerSorter.createRouteMarker(track, null, -104));
                }
            }
        }
        // An empty list leaves the map untouched, and animateRippleDraw stays set for a later
        // draw.
        if (!markers.isEmpty()) {
            drawMarkers(markers, animateRippleDraw);
            animateRippleDraw = false;
        }
    }

    /**
     * Same marker set as for a created order, but taken from the draft order: departure,
     * destination, middle stops, selectable crews, road events and the preliminary route of the
     * selected crew type. With no draft order nothing is drawn.
     */
    private void refreshUncreatedOrderRipple() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        AppConfig appConfig = AppConfig.getInstance();
        UncreatedOrder order = orderManager.getUncreatedOrder();
        if (order != null) {
            AddressBeforeCreating departureAddress = order.getDepartureAddress();
            AddressBeforeCreating destinationAddress = order.getDestinationAddress();
            ArrayList addressMarkers = new ArrayList<>();
            if (departureAddress != null) {
                // A departure without coordinates is drawn at the city centre, or at the default
                // geo point when the city has none, through a new copy so the draft keeps its own
                // values.
                if (!departureAddress.withCoordinates()) {
                    departureAddress = new AddressBeforeCreating(departureAddress);
                    fillAddressWithCityCenter(departureAddress);
                }
                MarkerInfo marker = MarkerSorter.createAddressMarker(new AddressEntry(departureAddress, 0), getContext());
                if (marker != null) {
                    addressMarkers.add(marker);
                }
            }
            // Unlike the created-order case, the destination here is shown whether or not the
            // departure has coordinates.
            if (destinationAddress != null && destinationAddress.withCoordinates()) {
                MarkerInfo marker = MarkerSorter.createAddressMarker(new AddressEntry(destinationAddress, 1), getContext());
                if (marker != null) {
                    addressMarkers.add(marker);
                }
            }
            List<AddressBeforeCreating> addresses = order.getAddresses();
            if (addresses != null && addresses.size() > 2) {
                int lastIndex = addresses.size() - 1;
                for (int index = 1; index < lastIndex; index++) {
                    AddressBeforeCreating address = addresses.get(index);
                    if (address != null && address.withCoordinates()) {
                        addressMarkers.add(MarkerSorter.createAddressMarker(new AddressEntry(address, 2), getContext()));
                    }
                }
            }
            List selectableCrews;
            if (getContext() instanceof SelectCrewActivity && !AppConfig.getInstance().isCrewListHidden()) {
                int crewGroup = getCrewGroupFromOrder();
                selectableCrews = appConfig.filterCrews(appConfig.getCrews(), false, crewGroup);
            } else {
                selectableCrews = null;
            }
            ArrayList emptyMarkers = new ArrayList<>();
            ArrayList crewMarkers = selectableCrews != null
                    ? MarkerSorter.createSelectableCrewMarkers(selectableCrews, getContext()) : emptyMarkers;
            List markers = new ArrayList<>();
            markers.addAll(addressMarkers);
            markers.addAll(crewMarkers);
            if (VelvaDexManager.getInstance().isCacheValid()) {
                List velvaDex = VelvaDexManager.getInstance().getVelvaDex();
                if (!velvaDex.isEmpty()) {
                    List roadEventMarkers = MarkerSorter.createRoadEventMarkers(velvaDex, getContext());
                    if (!roadEventMarkers.isEmpty()) {
                        markers.addAll(roadEventMarkers);
                    }
                }
            }
            OrderPreliminaryInfo info = orderManager.getPreliminaryInfo();
            if (info != null) {
                // The preliminary route is chosen by the selected crew type and drawn only with
                // two or more points, as route id -104.
                MapGeoPosition[] routeByCrewGroup = info.getRouteByCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType());
                if (routeByCrewGroup != null && routeByCrewGroup.length > 1) {
                    markers.add(MarkerSorter.createRouteMarker(routeByCrewGroup, null, -104));
                }
            }
            if (!markers.isEmpty()) {
                drawMarkers(markers, animateRippleDraw);
                animateRippleDraw = false;
            }
        }
    }

    /**
     * Builds, without subscribing, the chain each map position takes. Every position first tells
     * the listener that geocoding started; only a position followed by one second of quiet goes on
     * to onPositionChanged, is dropped in chat mode, and is reverse-geocoded. flatMapSingle lets
     * lookups overlap, so the start-time stamp decides which answer counts. debounce emits on Rx's
     * computation scheduler, which is why a second observeOn brings items back to the main thread.
     * The error handler's position is read from getPinPosition now, when the chain is built; on
     * error it emits one coordinate-only address and the stream ends.
     */
    private void subscribeToCameraChanges() {
        mapSubscription = positionSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> onPositionGeocoding((MapGeoPosition) position))
                .debounce(1000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> onPositionChanged((MapGeoPosition) position))
                .filter(position -> isNotChatMode((MapGeoPosition) position))
                .flatMapSingle(position -> geocodeMapPosition((MapGeoPosition) position))
                .onErrorReturn(createErrorHandler(getPinPosition()));
    }

    /**
     * True when two neighbouring entries differ by equals. A null or one-entry track, or one whose
     * points are all equal, counts as a single spot. Example: [A, A, B] is true at the third
     * entry, while [A, A] is false.
     */
    private boolean hasDistinctPositions(MapGeoPosition[] positions) {
        if (positions != null && positions.length > 1) {
            MapGeoPosition previous = null;
            for (MapGeoPosition position : positions) {
                if (previous != null && !previous.equals(position)) {
                    return true;
                }
                previous = position;
            }
        }
        return false;
    }

    /**
     * Draws the stops-and-buses screen outside route transport mode: order addresses, the selected
     * crew when one is chosen, every crew from AppConfig, the device location, road events, and
     * the selected route with its stops.
     */
    private void refreshStopsBusesMarkers() {
        selectedListTab = null;
        List crews = AppConfig.getInstance().getCrews();
        List<AddressEntry> addresses = getAddresses();
        // Automatic crew selection makes this draw animate; the flag is switched off afterwards,
        // so only one draw animates for it.
        boolean animate = CrewTypeManager.getInstance().isAutoCrewSelection();
        CrewInfo selectedCrew = OrderManager2.getInstance().getUncreatedOrder().getSelectedCrew();
        boolean crewSelected = OrderManager2.getInstance().isCrewSelected();
        Location location = LocationProvider.getInstance().getLastLocation();
        List markers = MarkerSorter.createMarkers(null, addresses, !crewSelected ? null : selectedCrew,
                DefaultGeoPoint.getInstance().isDeviceLocated(true), getContext());
        ArrayList crewMarkers = MarkerSorter.createCrewMarkersFromList(crews, getContext());
        if (!ArrayUtils.isEmptyList(crewMarkers)) {
            markers.addAll(crewMarkers);
        }
        // The device location counts only when both coordinates are non-zero.
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            MarkerInfo locationMarker = createLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        if (VelvaDexManager.getInstance().isCacheValid()) {
            List velvaDex = VelvaDexManager.getInstance().getVelvaDex();
            if (!velvaDex.isEmpty()) {
                List roadEventMarkers = MarkerSorter.createRoadEventMarkers(velvaDex, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        Route route = RouteManager.getInstance().getSelectedRoute();
        if (route != null) {
            List stops = collectRouteStops(route);
            if (!stops.isEmpty()) {
                // Stop markers get false as the last argument here; the route transport builder
                // passes true for its start and end stops.
                List stopMarkers = MarkerSorter.createStopMarkers(getContext(), stops, false);
                if (!stopMarkers.isEmpty()) {
                    markers.addAll(stopMarkers);
                }
            }
            MapGeoPosition[] positions = filterPositionsWithCoordinates(route.getCoordinates());
            if (!ArrayUtils.isEmptyArray(positions)) {
                MarkerInfo routeMarker = MarkerSorter.createRouteMarker(positions, route.getColor(), -109);
                // The route id goes on the track only when createRouteMarker returned a
                // RouteTrack; otherwise the cast failure is logged and the marker is still added.
                try {
                    ((RouteTrack) routeMarker).setRouteId(route.getId());
                } catch (ClassCastException e) {
                    ErrorLogger.getInstance().log(e);
                }
                markers.add(routeMarker);
            }
        }
        // Coming back from route transport mode animates this draw once and forgets that mode was
        // shown.
        if (!RouteManager.getInstance().isRouteTransportMode() && routeTransportShown) {
            routeTransportShown = false;
            animate = true;
        }
        // Running animations are cancelled first, so none of them keeps acting on markers this
        // draw replaces.
        clearAnimations();
        drawMarkers(markers, animate);
        updateRouteControls(true);
        if (animate) {
            CrewTypeManager.getInstance().setAutoCrewSelectionEnabled(false);
        }
    }

    /**
     * Chat mode shows the device location alone; the draw runs even with an empty list when no
     * location is known.
     */
    private void refreshChatMarkers() {
        List markers = new ArrayList<>();
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) {
            MarkerInfo locationMarker = createLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        clearAnimations();
        drawMarkers(markers, true);
    }

    /**
     * Compares, with GeoUtils.distance, the address's distance to the track's first point and to
     * its last; equal distances give false.
     */
    private boolean isFirstCloserToAddress(Address address, MapGeoPosition first, MapGeoPosition last) {
        return GeoUtils.distance(address.getLatitude(), address.getLongitude(), first.getLatitude(), first.getLongitude())
                < GeoUtils.distance(address.getLatitude(), address.getLongitude(), last.getLatitude(),
                last.getLongitude());
    }

    /**
     * Builds the departure-with-crews view: the departure (or the draft departure before an order
     * exists), the crews of the chosen list tab, road events, the route and destination while the
     * last crew has no coordinates, the assigned crew, the release point and combined-order source
     * points.
     */
    private void refreshDepartureAvailableCrews() {
        // Set so that the next arrival-side draw animates.
        needToUpdateCrews = true;
        OrderManager2 orderManager = OrderManager2.getInstance();
        CreatedOrder order = orderManager.getCreatedOrder();
        List<MapGeoPosition> combinedOrderSourceAddressesPoints = null;
        AddressAfterCreating departureAddress;
        if (order != null) {
            departureAddress = order.getDepartureAddress();
        } else {
            departureAddress = null;
        }
        // A prior order that already has a crew, or any order with a crew assigned, gets no crews
        // to choose from, and neither does a configuration with crew selection off.
        boolean priorWithCrew = order != null && order.isPrior() && order.getAssignedCrew() != null;
        List<CrewInfo> availableCrews;
        if (AppConfig.getInstance().isCrewSelectionEnabled() && !priorWithCrew
                && (order == null || !order.isCrewAssigned())) {
            availableCrews = getAvailableCrews();
        } else {
            availableCrews = null;
        }
        ArrayList markers = new ArrayList<>();
        // The map is first drawn with a null list and then, at the end, with the full list.
        drawMarkers(null, true);
        MarkerInfo departureMarker;
        if (departureAddress == null) {
            AddressBeforeCreating draftDeparture = orderManager.getDraftDeparture();
            if (draftDeparture != null) {
                departureMarker = new MarkerInfo(draftDeparture, true, getContext());
            } else {
                departureMarker = null;
            }
        } else {
            departureMarker = new MarkerInfo(departureAddress, true, getContext());
        }
        if (departureMarker != null) {
            markers.add(departureMarker);
        }
        List crewsToMark = new ArrayList<>();
        CrewInfo lastCrew = orderManager.getLastCrew();
        if (availableCrews != null) {
            // Example: crews [A, B, C] with last crew B become [A, C, B]. The last crew is
            // appended even when it was not among the available crews, and is the only entry when
            // that list is empty.
            if (lastCrew != null && !availableCrews.isEmpty()) {
                // the last selected crew goes to the end of the list so it is drawn on top
                for (CrewInfo crew : availableCrews) {
                    if (crew != null && !crew.equals(lastCrew)) {
                        crewsToMark.add(crew);
                    }
                }
                crewsToMark.add(lastCrew);
            } else if (!availableCrews.isEmpty()) {
                crewsToMark.addAll(availableCrews);
            } else if (lastCrew != null) {
                crewsToMark.add(lastCrew);
            }
            // Before the order starts the last crew is handed on to be marked; after that no crew
            // is.
            if (isOrderNotStarted()) {
                markers.addAll(MarkerSorter.createAvailableCrewMarkers(crewsToMark, lastCrew, getContext()));
            } else {
                markers.addAll(MarkerSorter.createAvailableCrewMarkers(crewsToMark, null, getContext()));
            }
        }
        if (VelvaDexManager.getInstance().isCacheValid()) {
            List velvaDex = VelvaDexManager.getInstance().getVelvaDex();
            if (!velvaDex.isEmpty()) {
                List roadEventMarkers = MarkerSorter.createRoadEventMarkers(velvaDex, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        // With no coordinates for the last crew, the route and the destination are shown instead.
        // The route is the loaded route, or the preliminary route when the loaded one is empty,
        // and only while the route is visible and loaded.
        if (lastCrew != null && !lastCrew.withCoordinates()) {
            if (OrderManager2.getInstance().isRouteVisible() && OrderManager2.getInstance().isRouteLoaded()) {
                MapGeoPosition[] routePositions = OrderManager2.getInstance().getRoutePositions();
                if (routePositions == null || routePositions.length == 0) {
                    routePositions = OrderManager2.getInstance().getPreliminaryRoute();
                }
                CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
                // Delivery crew types and a one-point route get no route line; a null route still
                // passes this check and reaches createRouteMarker.
                if ((type == null || !type.isDeliveryType()) && (routePositions == null || routePositions.length > 1)) {
                    markers.add(MarkerSorter.createRouteMarker(routePositions, null, -104));
                }
            }
            AddressAfterCreating destinationAddress;
            if (order != null) {
                destinationAddress = order.getDestinationAddress();
            } else {
                destinationAddress = null;
            }
            if (destinationAddress != null && destinationAddress.withCoordinates()) {
                MarkerInfo destinationMarker = MarkerSorter.createAddressMarker(
                        new AddressEntry(new AddressBeforeCreating(destinationAddress), 1), getContext());
                if (destinationMarker != null) {
                    markers.add(destinationMarker);
                }
            }
        }
        // The assigned crew is drawn whenever it has coordinates; createCrewMarker gets true as
        // its second argument only in the waiting_confirm state.
        if (order != null && order.getAssignedCrew() != null && order.getAssignedCrew().withCoordinates()) {
            markers.add(MarkerSorter.createCrewMarker(order.getAssignedCrew(),
                    order.getState() != null && order.getState().equals("waiting_confirm"), getContext()));
        }
        MapGeoPosition releasePoint;
        if (order != null) {
            releasePoint = order.getReleasePoint();
        } else {
            releasePoint = null;
        }
        // The release point gets its own marker, built from a bare address holding just its
        // coordinates, at AddressEntry index 2.
        if (releasePoint != null && releasePoint.withCoordinates()) {
            AddressBeforeCreating releaseAddress = new AddressBeforeCreating();
            releaseAddress.setLatitude(releasePoint.getLatitude());
            releaseAddress.setLongitude(releasePoint.getLongitude());
            MarkerInfo releaseMarker = MarkerSorter.createReleaseMarker(new AddressEntry(releaseAddress, 2), getContext());
            if (releaseMarker != null) {
                markers.add(releaseMarker);
            }
        }
        if (order != null) {
            combinedOrderSourceAddressesPoints = order.getCombinedOrderSourceAddressesPoints();
        }
        if (order != null && order.isPartOfCombined() && !ArrayUtils.isEmptyList(combinedOrderSourceAddressesPoints)) {
            markers.addAll(MarkerSorter.createCombinedMarkers(getContext(), combinedOrderSourceAddressesPoints));
        }
        // Drawn with animation, then the periodic refresh timer is stopped.
        drawMarkers(markers, true);
        cancelRefreshTimer();
    }

    /**
     * Runs for every position before the debounce, so the listener hears at once that geocoding
     * began while the map is still moving. The log line is written in every case; the
     * AddressSearch flag and the callback need a listener.
     */
    private void onPositionGeocoding(MapGeoPosition position) {
        ErrorLogger.getInstance().log(getClass(), "geocoding");
        if (listener != null) {
            AddressSearch.getInstance().setGeocoding(true);
            listener.onGeocodeStarted();
        }
    }

    /**
     * For a live order, draws the crew, the device location and the departure. Without an order,
     * draws the crew at the history location and the history item's departure. The refresh timer
     * stops only when something is drawn.
     */
    private void refreshDriverLocationMarkers() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        MarkerInfo departureMarker = null;
        if (order != null) {
            Location specifiedLocation = order.getSpecifiedLocation();
            MarkerInfo crewMarker;
            // The crew is drawn at the order's specified location when its coordinates are both
            // non-zero, otherwise at the assigned crew's own position.
            if (specifiedLocation != null && specifiedLocation.getLatitude() != 0.0
                    && specifiedLocation.getLongitude() != 0.0) {
                CrewInfo assignedCrew = order.getAssignedCrew();
                if (assignedCrew != null) {
                    // A fresh CrewInfo carries the specified location with the assigned crew's id
                    // and group, so the assigned crew object keeps its own coordinates.
                    CrewInfo crewInfo = new CrewInfo();
                    crewInfo.setLatitude(specifiedLocation.getLatitude());
                    crewInfo.setLongitude(specifiedLocation.getLongitude());
                    crewInfo.setId(assignedCrew.getId());
                    crewInfo.setCrewGroupId(assignedCrew.getCrewGroupId());
                    if (crewInfo.withCoordinates()) {
                        crewMarker = MarkerSorter.createCrewMarker(crewInfo, false, getContext());
                    } else {
                        crewMarker = null;
                    }
                } else {
                    crewMarker = null;
                }
            } else {
                CrewInfo assignedCrew = order.getAssignedCrew();
                if (assignedCrew != null && assignedCrew.withCoordinates()) {
                    crewMarker = MarkerSorter.createCrewMarker(assignedCrew, false, getContext());
                } else {
                    crewMarker = null;
                }
            }
            Location location = LocationProvider.getInstance().getLastLocation();
            MarkerInfo locationMarker;
            if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                locationMarker = createLocationMarker(location);
            } else {
                locationMarker = null;
            }
            AddressAfterCreating departureAddress = order.getDepartureAddress();
            if (departureAddress != null && departureAddress.withCoordinates()) {
                departureMarker = new MarkerInfo(departureAddress, true, getContext());
            }
            List markers = new ArrayList<>();
            if (crewMarker != null) {
                markers.add(crewMarker);
            }
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
            if (departureMarker != null) {
                markers.add(departureMarker);
            }
            if (!markers.isEmpty()) {
                cancelRefreshTimer();
                drawMarkers(markers, true);
            }
        } else {
            OrdersHistoryItem item = OrderFormatter.getInstance().getHistoryItem();
            Location location = OrderFormatter.getInstance().getHistoryLocation();
            if (location != null) {
                OrderDetails historyItemDetails;
                if (item != null) {
                    historyItemDetails = item.getHistoryItemDetails();
                } else {
                    historyItemDetails = null;
                }
                MarkerInfo crewMarker;
                // A history crew is drawn only with a non-zero location and the item's details,
                // which supply the crew group.
                if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0 && historyItemDetails != null) {
                    CrewInfo crewInfo = new CrewInfo();
                    crewInfo.setCrewGroupId(historyItemDetails.getCrewGroupId());
                    crewInfo.setLatitude(location.getLatitude());
                    crewInfo.setLongitude(location.getLongitude());
                    // The history crew takes the order id, cast to int, as its id.
                    crewInfo.setId((int) item.getOrderId());
                    if (crewInfo.withCoordinates()) {
                        crewMarker = MarkerSorter.createHistoryCrewMarker(crewInfo, getContext());
                    } else {
                        crewMarker = null;
                    }
                } else {
                    crewMarker = null;
                }
                if (item != null) {
                    AddressAfterCreating departureAddress = item.getDepartureAddress();
                    if (departureAddress != null && departureAddress.withCoordinates()) {
                        departureMarker = new MarkerInfo(departureAddress, true, getContext());
                    }
                }
                List markers = new ArrayList<>();
                if (crewMarker != null) {
                    markers.add(crewMarker);
                }
                if (departureMarker != null) {
                    markers.add(departureMarker);
                }
                if (!markers.isEmpty()) {
                    cancelRefreshTimer();
                    drawMarkers(markers, true);
                }
            }
        }
    }

    /**
     * Runs after the one-second debounce, so the listener hears only of positions where the map
     * settled.
     */
    private void onPositionChanged(MapGeoPosition position) {
        MapListener mapListener = this.listener;
        if (mapListener != null) {
            mapListener.onPositionChanged(position);
        }
    }

    /**
     * Ignores its argument. In chat mode positions stop before the reverse-geocode step, after
     * they have already reached onPositionChanged.
     */
    private boolean isNotChatMode(MapGeoPosition position) {
        return markersDisplayingType != MapMode.CHAT;
    }

    /**
     * Main screen. Crews appear only while JaldaTo is inactive and a selected crew type is neither
     * partner nor delivery. In all-crews mode those crews are drawn without addresses; otherwise
     * createMarkers also gets the order addresses, the selected crew when one is chosen, and the
     * result of TaxiCompanyCache's check of the draft departure against the current city and
     * radius.
     */
    private void refreshMainScreenCrews() {
        selectedListTab = null;
        OrderManager2 orderManager = OrderManager2.getInstance();
        CityRepository cityRepository = CityRepository.getInstance();
        DefaultGeoPoint geoPoint = DefaultGeoPoint.getInstance();
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        List crews;
        if (!JaldaToRepository.getInstance().isActive() && type != null && !type.isPartnerType()
                && !type.isDeliveryType()) {
            crews = AppConfig.getInstance().getCrews();
        } else {
            crews = null;
        }
        List<AddressEntry> addresses = getAddresses();
        boolean animate = CrewTypeManager.getInstance().isAutoCrewSelection();
        CrewInfo selectedCrew = orderManager.getUncreatedOrder().getSelectedCrew();
        boolean crewSelected = orderManager.isCrewSelected();
        Location location = LocationProvider.getInstance().getLastLocation();
        List markers;
        if (CrewTypeManager.getInstance().isAllCrewsMode()) {
            markers = MarkerSorter.createAllCrewsMarkers(crews, getContext());
        } else {
            // The radius is multiplied by 1000 and truncated to int before the check; for example
            // 2.5 becomes 2500.
            markers = MarkerSorter.createMarkers(crews, addresses, !crewSelected ? null : selectedCrew,
                    TaxiCompanyCache.getInstance().checkAddress(orderManager.getDraftDeparture(),
                            cityRepository.getCurrentCity(), geoPoint.getPosition(), (int) (geoPoint.getRadius() * 1000)),
                    getContext());
        }
        // The device location is shown only while there are no order addresses and the order
        // manager wants the user's location visible.
        if (location != null && addresses.isEmpty() && orderManager.isUserLocationVisible()) {
            MarkerInfo locationMarker = createLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        // The preliminary route is added for any selected type that is not delivery; with no type
        // selected it is left out.
        if (type != null && !type.isDeliveryType()) {
            markers.add(MarkerSorter.createRouteMarker(orderManager.getPreliminaryRoute(), null, -104));
        }
        if (VelvaDexManager.getInstance().isCacheValid()) {
            List velvaDex = VelvaDexManager.getInstance().getVelvaDex();
            if (!velvaDex.isEmpty()) {
                List roadEventMarkers = MarkerSorter.createRoadEventMarkers(velvaDex, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        clearAnimations();
        drawMarkers(markers, animate);
        // updateRouteControls gets false here and true in both stops-and-buses builders.
        updateRouteControls(false);
        if (animate) {
            CrewTypeManager.getInstance().setAutoCrewSelectionEnabled(false);
        }
    }

    /**
     * Keeps the reverse-geocoded suggestions that lie near the geocoded position.
     */
    private List filterSuggestedAddresses(MapGeoPosition position, ArrayList suggestedAddresses) {
        return filterAddressesWithinRadius(suggestedAddresses, position);
    }

    /**
     * Order edit reuses the chat markers (the device location alone), with the refresh timer
     * stopped, and then restarts the order animation.
     */
    private void refreshOrderEditMarkers() {
        cancelRefreshTimer();
        refreshChatMarkers();
        restartOrderAnimation();
    }

    /**
     * Frames the stops-and-buses screen outside route transport mode. It returns early while the
     * camera is locked or AddressSearch is not ready or is busy. Otherwise it gathers the selected
     * route's coordinates and stops, the device location and the order addresses, falls back to
     * the draft departure, always adds crews, and then moves to a single point or draws a route
     * over the points with coordinates.
     */
    private void updateStopsBusesCamera() {
        if (!canMoveCamera) {
            return;
        }
        if (!AddressSearch.getInstance().isReady()) {
            return;
        }
        if (AddressSearch.getInstance().isBusy()) {
            return;
        }
        Route route = RouteManager.getInstance().getSelectedRoute();
        List positions;
        if (route != null) {
            // With no selected route, no route, stop, location or address points are collected at
            // all.
            positions = ArrayUtils.toList(route.getCoordinates());
            List stops = collectRouteStops(route);
            if (!stops.isEmpty()) {
                for (Stop stop : (List<Stop>) stops) {
                    if (stop != null && stop.withCoordinates()) {
                        positions.add(new MapGeoPosition(stop.getLatitude(), stop.getLongitude()));
                    }
                }
            }
            Location location = LocationProvider.getInstance().getLastLocation();
            if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                positions.add(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
            }
            List<AddressEntry> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                for (int index = 0; index < size; index++) {
                    AddressEntry entry = addresses.get(index);
                    if (entry != null) {
                        AddressBeforeCreating address = entry.address;
                        if (address != null) {
                            positions.add(new MapGeoPosition(address.getLatitude(), entry.address.getLongitude()));
                        }
                    }
                }
            }
        } else {
            positions = null;
        }
        if (positions == null) {
            positions = new ArrayList<>();
        }
        // The draft departure is used only when nothing else was collected.
        if (positions.isEmpty()) {
            AddressBeforeCreating draftDeparture = OrderManager2.getInstance().getDraftDeparture();
            if (draftDeparture != null && draftDeparture.withCoordinates()) {
                positions.add(new MapGeoPosition(draftDeparture.getLatitude(), draftDeparture.getLongitude()));
            }
        }
        List crews = AppConfig.getInstance().getCrews();
        if (!ArrayUtils.isEmptyList(crews)) {
            for (CrewInfo crew : (List<CrewInfo>) crews) {
                // Crews count only with both coordinates above zero, so a crew at a negative
                // latitude or longitude is left out.
                if (crew != null && crew.getLatitude() > 0.0 && crew.getLongitude() > 0.0) {
                    positions.add(new MapGeoPosition(crew.getLatitude(), crew.getLongitude()));
                }
            }
        }
        int size = positions.size();
        MapGeoPosition[] allPositions = new MapGeoPosition[size];
        positions.toArray(allPositions);
        // A single point is reached by moving the camera there; two or more are centred, and the
        // route is drawn through them unless the camera is frozen.
        if (size == 1) {
            moveCamera(allPositions[0], true);
        } else {
            MapGeoPosition[] filteredPositions = filterPositionsWithCoordinates(allPositions);
            LatLng center = GeoUtils.getCenter(filteredPositions);
            crewLatLng = center;
            if (center != null && !freezeCamera) {
                MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                setCameraTarget(centerPosition);
                drawRoute(centerPosition, filteredPositions);
            }
        }
    }

    /**
     * Turns the first suggestion into the address for the map pin, stamped with the request's
     * geocode start time that onAddressSelected compares with startTime. When that suggestion has
     * no coordinates it takes the geocoded position's. With no usable suggestion the result is an
     * address built from the coordinates alone.
     */
    private static AddressBeforeCreating createAddressFromSuggestion(MapGeoPosition position, GeoPosition geoPosition,
            List suggestedAddresses) {
        if (!suggestedAddresses.isEmpty() && suggestedAddresses.get(0) != null) {
            SuggestedAddress address = (SuggestedAddress) suggestedAddresses.get(0);
            if (address != null && !address.withCoordinates()) {
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
            }
        }
        if (!suggestedAddresses.isEmpty() && suggestedAddresses.get(0) != null) {
            SuggestedAddress address = (SuggestedAddress) suggestedAddresses.get(0);
            if (address != null && !address.withCoordinates()) {
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
            }
        }
        AddressBeforeCreating addressBeforeCreating;
        if (!suggestedAddresses.isEmpty() && suggestedAddresses.get(0) != null) {
            // A suggestion becomes an address marked as obtained from "map", which
            // applyGeocodedAddress checks.
            addressBeforeCreating = new AddressBeforeCreating((SuggestedAddress) suggestedAddresses.get(0), "map");
        } else {
            addressBeforeCreating = new AddressBeforeCreatingByCoordinate(position);
        }
        // The stamp travels with the address so the answer can be matched to its request.
        addressBeforeCreating.setGeocodeStartTime(geoPosition.getGeocodeStartTime());
        if (!suggestedAddresses.isEmpty() && suggestedAddresses.get(0) != null) {
            // The city is copied only from a suggestion.
            addressBeforeCreating.setCity(((SuggestedAddress) suggestedAddresses.get(0)).getCity());
        }
        return addressBeforeCreating;
    }

    /**
     * Arrival-side view. It draws the assigned crew, or else the last crew, unless crews are
     * hidden; then the order's destination, else the draft destination, else the city centre; then
     * road events, combined destination points and the route to the destination.
     */
    private void refreshOrderArrivalMarkers() {
        selectedListTab = null;
        List markers = new ArrayList<>();
        OrderManager2 orderManager = OrderManager2.getInstance();
        CreatedOrder order = orderManager.getCreatedOrder();
        CrewInfo lastCrew = orderManager.getLastCrew();
        AddressBeforeCreating destinationAddress = orderManager.getUncreatedOrder().getDestinationAddress();
        CrewInfo assignedCrew;
        if (order != null) {
            assignedCrew = order.getAssignedCrew();
        } else {
            assignedCrew = null;
        }
        AddressAfterCreating orderDestinationAddress;
        if (order != null) {
            orderDestinationAddress = order.getDestinationAddress();
        } else {
            orderDestinationAddress = null;
        }
        if (orderManager.isCrewHidden()) {
            lastCrew = null;
            assignedCrew = null;
        }
        if (assignedCrew != null && assignedCrew.withCoordinates()) {
            markers.add(MarkerSorter.createCrewMarker(assignedCrew, false, getContext()));
        } else if (lastCrew != null && lastCrew.withCoordinates()) {
            markers.add(MarkerSorter.createCrewMarker(lastCrew, false, getContext()));
        }
        if (orderDestinationAddress != null && orderDestinationAddress.withCoordinates()) {
            markers.add(new MarkerInfo(orderDestinationAddress, false, getContext()));
        } else if (destinationAddress != null && destinationAddress.withCoordinates()) {
            markers.add(new MarkerInfo(destinationAddress, false, getContext()));
        } else if (assignedCrew == null || !assignedCrew.withCoordinates()) {
            AddressBeforeCreating cityCenterAddress = new AddressBeforeCreating();
            fillAddressWithCityCenter(cityCenterAddress);
            markers.add(new MarkerInfo(cityCenterAddress, false, getContext()));
        }
        if (VelvaDexManager.getInstance().isCacheValid()) {
            List velvaDex = VelvaDexManager.getInstance().getVelvaDex();
            if (!velvaDex.isEmpty()) {
                List roadEventMarkers = MarkerSorter.createRoadEventMarkers(velvaDex, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        List<MapGeoPosition> combinedOrderDestAddressesPoints;
        if (order != null) {
            combinedOrderDestAddressesPoints = order.getCombinedOrderDestAddressesPoints();
        } else {
            combinedOrderDestAddressesPoints = null;
        }
        if (order != null && order.isPartOfCombined() && !ArrayUtils.isEmptyList(combinedOrderDestAddressesPoints)) {
            markers.addAll(MarkerSorter.createCombinedMarkers(getContext(), combinedOrderDestAddressesPoints));
        }
        if (order != null) {
            MapGeoPosition[] routeToDestAddress = order.getRouteToDestAddress();
            if (order.isPartOfCombined()) {
                // A part of a combined order draws its route with id -112, any other order with
                // -113.
                if (!ArrayUtils.isEmptyArray(routeToDestAddress)) {
                    markers.add(MarkerSorter.createRouteMarker(routeToDestAddress, null, -112));
                }
            } else if (!ArrayUtils.isEmptyArray(routeToDestAddress)) {
                markers.add(MarkerSorter.createRouteMarker(routeToDestAddress, null, -113));
            }
        }
        if (!markers.isEmpty()) {
            clearAnimations();
            // Animates while needToUpdateCrews is set and then clears it, so further refreshes in
            // this mode do not animate again.
            drawMarkers(markers, needToUpdateCrews);
            needToUpdateCrews = false;
        }
        cancelRefreshTimer();
    }

    /**
     * Picks the chat camera target in this order: the order's departure when it differs from the
     * default geo point, the device location with non-zero coordinates, the city circle's centre,
     * and the default position. Each move is posted to run later on this thread's looper, without
     * animation.
     */
    private void centerOnChat() {
        Location location = LocationProvider.getInstance().getLastLocation();
        CityInfo city = CityRepository.getInstance().getCurrentCity();
        MapGeoPosition defaultPosition = DefaultGeoPoint.getInstance().getPosition();
        MapGeoPosition orderDeparture = getOrderDeparture();
        if (orderDeparture != null && orderDeparture.withCoordinates()) {
            new Handler().post(() -> centerOnOrderDeparture(orderDeparture));
        } else if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            MapGeoPosition devicePosition = new MapGeoPosition(location);
            new Handler().post(() -> centerOnDeviceLocation(devicePosition));
        } else if (city != null) {
            CityInfo.CityCircle cityCircle = city.getCityCircle();
            if (cityCircle != null && cityCircle.centerExists()) {
                MapGeoPosition cityCenter = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                new Handler().post(() -> centerOnCityCenter(cityCenter));
            } else {
                new Handler().post(() -> centerOnFallbackPosition(defaultPosition));
            }
        } else if (defaultPosition != null && defaultPosition.withCoordinates()) {
            new Handler().post(() -> centerOnDefaultGeoPoint(defaultPosition));
        }
    }

    /**
     * Last step of a successful lookup. An address taken from a suggestion gets the exact geocoded
     * coordinates, so the stored point matches the map position that was geocoded rather than the
     * suggestion's own point. Both geocoding permissions close, the awaiting flag drops, and the
     * listener hears that geocoding finished.
     */
    private AddressBeforeCreating applyGeocodedAddress(GeoPosition geoPosition, AddressBeforeCreating address) {
        if (address.getObtainedFrom().equals("map")) {
            address.setLatitude(geoPosition.getLatitude());
            address.setLongitude(geoPosition.getLongitude());
        }
        OrderManager2.getInstance().setAwaitingAddress(false);
        setCanGeocodeFromCurrentPosition(false);
        setCanGeocodeFromMapPosition(false);
        MapListener mapListener = this.listener;
        if (mapListener != null) {
            mapListener.onGeocodeFinished();
        }
        return address;
    }

    /**
     * Departure-side view for an ordered crew: the assigned crew, else the last crew, unless crews
     * are hidden; the departure, else the draft departure; road events; the route to the release
     * point and the combined combo track, each with its own id for combined parts; the release
     * point; and combined source points. It then stops the timer and restarts the order animation.
     */
    private void refreshOrderDepartureMarkers() {
        List<MapGeoPosition> combinedOrderSourceAddressesPoints = null;
        selectedListTab = null;
        List markers = new ArrayList<>();
        OrderManager2 orderManager = OrderManager2.getInstance();
        CreatedOrder order = orderManager.getCreatedOrder();
        CrewInfo lastCrew = orderManager.getLastCrew();
        UncreatedOrder uncreatedOrder = orderManager.getUncreatedOrder();
        CrewInfo assignedCrew;
        if (order != null) {
            assignedCrew = order.getAssignedCrew();
        } else {
            assignedCrew = null;
        }
        AddressAfterCreating departureAddress;
        if (order != null) {
            departureAddress = order.getDepartureAddress();
        } else {
            departureAddress = null;
        }
        if (orderManager.isCrewHidden()) {
            lastCrew = null;
            assignedCrew = null;
        }
        if (assignedCrew != null && assignedCrew.withCoordinates()) {
            markers.add(MarkerSorter.createCrewMarker(assignedCrew, false, getContext()));
        } else if (lastCrew != null && lastCrew.withCoordinates()) {
            markers.add(MarkerSorter.createCrewMarker(lastCrew, false, getContext()));
        }
        if (departureAddress != null) {
            // A departure without coordinates is drawn at the city centre through a copy, leaving
            // the order's own object unchanged.
            if (!departureAddress.withCoordinates()) {
                departureAddress = new AddressAfterCreating(departureAddress);
                fillAddressWithCityCenter(departureAddress);
            }
            markers.add(new MarkerInfo(departureAddress, true, getContext()));
        } else if (uncreatedOrder != null && uncreatedOrder.getDepartureAddress() != null) {
            AddressBeforeCreating draftDeparture = uncreatedOrder.getDepartureAddress();
            markers.add(new MarkerInfo(draftDeparture, true, getContext()));
        }
        if (VelvaDexManager.getInstance().isCacheValid()) {
            List velvaDex = VelvaDexManager.getInstance().getVelvaDex();
            if (!velvaDex.isEmpty()) {
                List roadEventMarkers = MarkerSorter.createRoadEventMarkers(velvaDex, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        if (order != null) {
            MapGeoPosition[] routeToReleasePoint = order.getRouteToReleasePoint(false);
            // Both routes need at least two points; a combined part uses ids -112 and -111, any
            // other order -106 and -107.
            if (routeToReleasePoint != null && routeToReleasePoint.length > 1) {
                markers.add(MarkerSorter.createRouteMarker(routeToReleasePoint, null,
                        order.isPartOfCombined() ? -112 : -106));
            }
        }
        if (order != null) {
            MapGeoPosition[] routeToCombinedComboTrack = order.getRouteToCombinedComboTrack();
            if (routeToCombinedComboTrack != null && routeToCombinedComboTrack.length > 1) {
                markers.add(MarkerSorter.createRouteMarker(routeToCombinedComboTrack, null,
                        order.isPartOfCombined() ? -111 : -107));
            }
        }
        MapGeoPosition releasePoint;
        if (order != null) {
            releasePoint = order.getReleasePoint();
        } else {
            releasePoint = null;
        }
        if (releasePoint != null && releasePoint.withCoordinates()) {
            AddressBeforeCreating releaseAddress = new AddressBeforeCreating();
            releaseAddress.setLatitude(releasePoint.getLatitude());
            releaseAddress.setLongitude(releasePoint.getLongitude());
            MarkerInfo releaseMarker = MarkerSorter.createReleaseMarker(new AddressEntry(releaseAddress, 2), getContext());
            if (releaseMarker != null) {
                markers.add(releaseMarker);
            }
        }
        if (order != null) {
            combinedOrderSourceAddressesPoints = order.getCombinedOrderSourceAddressesPoints();
        }
        if (order != null && order.isPartOfCombined() && !ArrayUtils.isEmptyList(combinedOrderSourceAddressesPoints)) {
            markers.addAll(MarkerSorter.createCombinedMarkers(getContext(), combinedOrderSourceAddressesPoints));
        }
        if (!markers.isEmpty()) {
            clearAnimations();
            // Drawn without animation, and needToUpdateCrews is cleared, so the following
            // arrival-side draw does not animate either.
            drawMarkers(markers, false);
            needToUpdateCrews = false;
        }
        cancelRefreshTimer();
        restartOrderAnimation();
    }

    /**
     * Default camera placement, tried in priority order: a selected address, consumed by clearing
     * it; a pending promo address, consumed the same way; the saved address for the current
     * selection type; and finally the device location while no departure exists yet, which also
     * allows geocoding from the current position. It returns early while the camera is locked or
     * AddressSearch is not ready or is busy.
     */
    private void centerOnDefaultPosition() {
        if (!canMoveCamera) {
            return;
        }
        if (!AddressSearch.getInstance().isReady()) {
            return;
        }
        if (AddressSearch.getInstance().isBusy()) {
            return;
        }
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        AddressAfterCreating createdDeparture = createdOrder != null ? createdOrder.getDepartureAddress() : null;
        AddressBeforeCreating selectedAddress = OrderManager2.getInstance().getSelectedAddress();
        AddressType selectionType = this.addressSelectionType;
        AddressBeforeCreating savedAddress;
        // For arrival, the saved address is the favourite map address on the favourite screen, and
        // otherwise the draft destination at the selected stop index.
        if (selectionType != null && selectionType.equals(AddressType.ARRIVAL)) {
            int arrivalIndex = OrderManager2.getInstance().getSelectedStopIndex();
            if (displayType == DisplayType.FAVORITE_ADDRESS) {
                savedAddress = SavedAddressesProvider.getInstance().getMapAddress();
            } else {
                savedAddress = uncreatedOrder.getDestinationAddressAtIndex(arrivalIndex);
            }
        } else {
            AddressType currentSelectionType = this.addressSelectionType;
            if (currentSelectionType != null && currentSelectionType.equals(AddressType.DEPARTURE)) {
                if (displayType == DisplayType.FAVORITE_ADDRESS) {
                    savedAddress = SavedAddressesProvider.getInstance().getMapAddress();
                } else {
                    savedAddress = OrderManager2.getInstance().getDraftDeparture();
                }
            } else {
                savedAddress = null;
            }
        }
        AddressBeforeCreating pendingAddress;
        if (PromoCodeManager.getInstance().isPromoActive()) {
            pendingAddress = OrderManager2.getInstance().getPendingAddress();
        } else {
            pendingAddress = null;
        }
        if (selectedAddress != null && selectedAddress.withCoordinates()) {
            moveCamera(new MapGeoPosition(selectedAddress), true);
            OrderManager2.getInstance().setSelectedAddress(null);
        } else if (pendingAddress != null && pendingAddress.withCoordinates()) {
            moveCamera(new MapGeoPosition(pendingAddress), true);
            OrderManager2.getInstance().setPendingAddress(null);
        } else if (savedAddress != null && savedAddress.withCoordinates()) {
            // Without the awaiting flag the camera stays put even though a saved address exists,
            // and the device-location branch is not tried either.
            if (OrderManager2.getInstance().isAwaitingAddress()) {
                moveCamera(new MapGeoPosition(savedAddress), true);
                OrderManager2.getInstance().setAwaitingAddress(false);
            }
        } else if (LocationProvider.getInstance().getLastLocation() != null && uncreatedOrder != null
                && uncreatedOrder.getDepartureAddress() == null && (createdOrder == null || createdDeparture == null)) {
            MapGeoPosition devicePosition = new MapGeoPosition(LocationProvider.getInstance().getLastLocation());
            setCanGeocodeFromCurrentPosition(true);
            moveCamera(devicePosition, true);
        }
    }

    /**
     * One reverse-geocode request. Suggestions are cut to the search radius, the first one (or the
     * bare coordinates) becomes an address stamped with the request time, and applyGeocodedAddress
     * finishes it on the main thread. Any error inside becomes a coordinate-only address for this
     * position, so the outer chain keeps running.
     */
    private Single geocodeMapPosition(MapGeoPosition position) {
        GeoPosition geoPosition = new GeoPosition(position);
        return AddressSearch.getInstance().reverseGeocode(geoPosition)
                .map(addresses -> filterSuggestedAddresses(position, (ArrayList) addresses))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(addresses -> createAddressFromSuggestion(position, geoPosition, (List) addresses))
                .map(address -> applyGeocodedAddress(geoPosition, (AddressBeforeCreating) address))
                .onErrorReturn(createErrorHandler(position));
    }

    /**
     * Draws a past order: departure (AddressEntry 0), stops (2), arrival (3 in ORDERS_HISTORY mode
     * and 4 in any other mode) and the recorded track as route id -104. When no address has
     * coordinates nothing is drawn, not even the track.
     */
    private void refreshOrdersHistoryMarkers() {
        OrdersHistoryItem item = OrderFormatter.getInstance().getHistoryItem();
        if (item == null) {
            return;
        }
        List addresses = new ArrayList<>();
        AddressAfterCreating departureAddress = item.getDepartureAddress();
        List<AddressAfterCreating> stopsAddress = item.getStopsAddress();
        AddressAfterCreating arrivalAddress = item.getArrivalAddress();
        if (departureAddress != null && departureAddress.withCoordinates()) {
            addresses.add(new AddressEntry(new AddressBeforeCreating(departureAddress), 0));
        }
        if (stopsAddress != null && !stopsAddress.isEmpty()) {
            for (AddressAfterCreating stopAddress : stopsAddress) {
                if (stopAddress != null && stopAddress.withCoordinates()) {
                    AddressBeforeCreating intermediateAddress = new AddressBeforeCreating(stopAddress);
                    addresses.add(new AddressEntry(intermediateAddress, 2));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.withCoordinates()) {
            addresses.add(new AddressEntry(new AddressBeforeCreating(arrivalAddress),
                    markersDisplayingType == MapMode.ORDERS_HISTORY ? 3 : 4));
        }
        if (!addresses.isEmpty()) {
            CrewInfo selectedCrew = OrderManager2.getInstance().getUncreatedOrder().getSelectedCrew();
            List markers = MarkerSorter.createMarkers(null, addresses,
                    !OrderManager2.getInstance().isCrewSelected() ? null : selectedCrew, false, getContext());
            List orderTrack = item.getOrderTrack();
            if (orderTrack != null && !orderTrack.isEmpty()) {
                MapGeoPosition[] positions = new MapGeoPosition[orderTrack.size()];
                orderTrack.toArray(positions);
                markers.add(MarkerSorter.createRouteMarker(positions, null, -104));
            }
            drawMarkers(markers, true);
        }
    }

    /**
     * Frames the departure-with-crews view. With a located last crew, it centres between that crew
     * and the draft departure (or the created order's departure), or moves to the crew alone.
     * Without one, a draft with several addresses is framed by its addresses plus the route
     * points; otherwise all crews plus the draft departure are framed, posted for later.
     */
    private void centerOnDepartureAddressWithCrews() {
        CrewInfo lastCrew = OrderManager2.getInstance().getLastCrew();
        List draftAddresses = OrderManager2.getInstance().getUncreatedOrder().getAddresses();
        if (lastCrew != null && lastCrew.withCoordinates()) {
            MapGeoPosition crewPosition = new MapGeoPosition(lastCrew);
            AddressBeforeCreating departureAddress = OrderManager2.getInstance().getDraftDeparture();
            if (departureAddress == null) {
                CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
                if (order != null) {
                    AddressAfterCreating createdDeparture = order.getDepartureAddress();
                    if (createdDeparture != null && createdDeparture.withCoordinates()) {
                        departureAddress = new AddressBeforeCreating(createdDeparture);
                    }
                }
            }
            if (departureAddress != null && departureAddress.withCoordinates()) {
                MapGeoPosition[] positions = {crewPosition, new MapGeoPosition(departureAddress)};
                LatLng center = GeoUtils.getCenter(positions);
                crewLatLng = center;
                if (center != null) {
                    MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                    setCameraTarget(centerPosition);
                    drawRoute(centerPosition, positions);
                } else {
                    moveCamera(crewPosition, true);
                }
            } else {
                moveCamera(crewPosition, true);
            }
        } else {
            int index = 0;
            if (draftAddresses != null && draftAddresses.size() > 1) {
                MapGeoPosition[] routePositions = OrderManager2.getInstance().getRoutePositions();
                int routeLength;
                if (routePositions != null) {
                    routeLength = routePositions.length;
                } else {
                    routeLength = 0;
                }
                int size = draftAddresses.size();
                // Slots are sized for every address plus every route point, and entries for points
                // without coordinates stay null. Example: three addresses and a 40-point route
                // give 43 slots, addresses at 0 to 2 and route points at 3 to 42.
                MapGeoPosition[] trackPoints = new MapGeoPosition[draftAddresses.size() + routeLength];
                for (int addressIndex = 0; addressIndex < size; addressIndex++) {
                    AddressBeforeCreating address = (AddressBeforeCreating) draftAddresses.get(addressIndex);
                    if (address != null && !address.withCoordinates()) {
                        address = new AddressBeforeCreating(address);
                        fillAddressWithCityCenter(address);
                    }
                    if (address != null && address.withCoordinates()) {
                        trackPoints[addressIndex] = new MapGeoPosition(address);
                    }
                }
                if (routeLength > 0) {
                    for (; index < routeLength; index++) {
                        MapGeoPosition position = routePositions[index];
                        if (position != null && position.withCoordinates()) {
                            trackPoints[index + size] = position;
                        }
                    }
                }
                LatLng center = GeoUtils.getCenter(trackPoints);
                crewLatLng = center;
                if (center != null) {
                    drawRoute(new MapGeoPosition(center.latitude, center.longitude), trackPoints);
                } else {
                    AddressBeforeCreating draftDeparture = OrderManager2.getInstance().getDraftDeparture();
                    if (draftDeparture != null && draftDeparture.withCoordinates()) {
                        moveCamera(new MapGeoPosition(draftDeparture), true);
                    } else {
                        MapGeoPosition defaultPosition = DefaultGeoPoint.getInstance().getPosition();
                        if (defaultPosition != null && defaultPosition.withCoordinates()) {
                            moveCamera(defaultPosition, true);
                        }
                    }
                }
            } else {
                List crews = AppConfig.getInstance().getCrews();
                if (crews != null && !crews.isEmpty()) {
                    AddressBeforeCreating draftDeparture = OrderManager2.getInstance().getDraftDeparture();
                    MapGeoPosition departurePosition;
                    if (draftDeparture != null && draftDeparture.withCoordinates()) {
                        departurePosition = new MapGeoPosition(draftDeparture);
                    } else {
                        departurePosition = null;
                    }
                    // One extra slot at the end holds the departure when it has coordinates.
                    // Without a departure nothing is framed, although the crew positions are
                    // filled.
                    int count = crews.size() + (departurePosition != null ? 1 : 0);
                    MapGeoPosition[] positions = new MapGeoPosition[count];
                    int size = crews.size();
                    for (; index < size; index++) {
                        positions[index] = new MapGeoPosition((CrewInfo) crews.get(index));
                    }
                    if (departurePosition != null) {
                        positions[count - 1] = departurePosition;
                    }
                    if (departurePosition != null) {
                        LatLng center = GeoUtils.getCenter(positions);
                        crewLatLng = center;
                        if (center != null) {
                            MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                            // The draw is posted, so it runs after the current work on this
                            // thread's looper.
                            new Handler().post(() -> showCrewsRoute(centerPosition, positions));
                        } else {
                            MapGeoPosition defaultPosition = DefaultGeoPoint.getInstance().getPosition();
                            // When no centre can be found, the crews go to showRouteList with the
                            // default position instead.
                            new Handler().post(() -> showCrewsList(defaultPosition, positions));
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes at most one tap per second to the listener: the first tap closes the gate and
     * schedules its reopening, and taps in between are dropped, not queued.
     */
    private void notifyMarkerClicked(MarkerInfo marker) {
        MapListener mapListener = this.listener;
        if (mapListener != null && canNotifyTap) {
            canNotifyTap = false;
            mapListener.onMarkerSelected(marker);
            scheduleTapUnlock();
        }
    }

    /**
     * Pre-screen: crews are shown unless JaldaTo is active or the type is missing or a partner
     * type; unlike the main screen, delivery types still show crews. getAddresses returns nothing
     * in this mode, so a known device location is always added, along with a route marker made
     * from null positions and road events.
     */
    private void refreshPreScreenCrews() {
        selectedListTab = null;
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        List crews = !JaldaToRepository.getInstance().isActive() && type != null && !type.isPartnerType()
                ? AppConfig.getInstance().getCrews() : null;
        List<AddressEntry> addresses = getAddresses();
        boolean animate = CrewTypeManager.getInstance().isAutoCrewSelection();
        CrewInfo selectedCrew = OrderManager2.getInstance().getUncreatedOrder().getSelectedCrew();
        List markers = MarkerSorter.createMarkers(crews, addresses,
                !OrderManager2.getInstance().isCrewSelected() ? null : selectedCrew, true, getContext());
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null && addresses.isEmpty()) {
            MarkerInfo locationMarker = createLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        markers.add(MarkerSorter.createRouteMarker(null, null, -104));
        if (VelvaDexManager.getInstance().isCacheValid()) {
            List velvaDex = VelvaDexManager.getInstance().getVelvaDex();
            if (!velvaDex.isEmpty()) {
                List roadEventMarkers = MarkerSorter.createRoadEventMarkers(velvaDex, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        clearAnimations();
        drawMarkers(markers, animate);
        if (animate) {
            CrewTypeManager.getInstance().setAutoCrewSelectionEnabled(false);
        }
    }

    /**
     * Frames the driver-location view around the crew. When the crew has some distance to the
     * departure or the device, twenty random points at the larger of those two distances are
     * framed with the crew as the centre; otherwise the departure and the device location are
     * framed. Without an order, the history location and the history departure are used the same
     * way, with no device point.
     */
    private void centerOnDriverLocation() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        int index = 0;
        MapGeoPosition departurePosition = null;
        if (order != null) {
            Location specifiedLocation = order.getSpecifiedLocation();
            CrewInfo assignedCrew = order.getAssignedCrew();
            MapGeoPosition crewPosition;
            // The crew point is the order's specified location when both its coordinates are
            // non-zero, otherwise the assigned crew's position.
            if (specifiedLocation != null && specifiedLocation.getLatitude() != 0.0
                    && specifiedLocation.getLongitude() != 0.0) {
                crewPosition = new MapGeoPosition();
                crewPosition.setLatitude(specifiedLocation.getLatitude());
                crewPosition.setLongitude(specifiedLocation.getLongitude());
            } else if (assignedCrew != null) {
                crewPosition = new MapGeoPosition();
                crewPosition.setLatitude(assignedCrew.getLatitude());
                crewPosition.setLongitude(assignedCrew.getLongitude());
            } else {
                crewPosition = null;
            }
            Location location = LocationProvider.getInstance().getLastLocation();
            MapGeoPosition devicePosition;
            if (location != null) {
                devicePosition = new MapGeoPosition();
                devicePosition.setLatitude(location.getLatitude());
                devicePosition.setLongitude(location.getLongitude());
            } else {
                devicePosition = null;
            }
            AddressAfterCreating departureAddress = order.getDepartureAddress();
            if (departureAddress != null) {
                departurePosition = new MapGeoPosition();
                departurePosition.setLatitude(departureAddress.getLatitude());
                departurePosition.setLongitude(departureAddress.getLongitude());
            }
            // distanceBetween fills index 0 with metres; an array left untouched keeps 0, which
            // counts as no distance.
            float[] departureDistance = new float[1];
            if (crewPosition != null && crewPosition.withCoordinates() && departurePosition != null
                    && departurePosition.withCoordinates()) {
                Location.distanceBetween(crewPosition.getLatitude(), crewPosition.getLongitude(),
                        departurePosition.getLatitude(), departurePosition.getLongitude(), departureDistance);
            }
            float[] deviceDistance = new float[1];
            if (crewPosition != null && crewPosition.withCoordinates() && devicePosition != null
                    && devicePosition.withCoordinates()) {
                Location.distanceBetween(crewPosition.getLatitude(), crewPosition.getLongitude(),
                        devicePosition.getLatitude(), devicePosition.getLongitude(), deviceDistance);
            }
            // Example: a crew 800 m from the departure and 1200 m from the device gives points
            // 1200 m around the crew.
            double distance = Math.max(departureDistance[0], deviceDistance[0]);
            if (distance > 0.0) {
                // points around the crew at the largest distance keep the crew in the middle of the view
                List positions = new ArrayList<>();
                if (crewPosition.withCoordinates()) {
                    for (; index < 20; index++) {
                        Location crewLocation = new Location("");
                        crewLocation.setLatitude(crewPosition.getLatitude());
                        crewLocation.setLongitude(crewPosition.getLongitude());
                        Location point = GeoUtils.randomPointAtDistance(crewLocation, distance);
                        if (point != null) {
                            positions.add(new MapGeoPosition(point.getLatitude(), point.getLongitude()));
                        }
                    }
                }
                if (!positions.isEmpty()) {
                    MapGeoPosition[] positionsArray = (MapGeoPosition[]) positions.toArray(new MapGeoPosition[positions.size()]);
                    if (crewPosition.withCoordinates()) {
                        LatLng center = new LatLng(crewPosition.getLatitude(), crewPosition.getLongitude());
                        crewLatLng = center;
                        MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                        setCameraTarget(centerPosition);
                        drawRoute(centerPosition, positionsArray);
                    }
                }
            } else {
                List positions = new ArrayList<>();
                if (departurePosition != null && departurePosition.withCoordinates()) {
                    positions.add(departurePosition);
                }
                if (devicePosition != null && devicePosition.withCoordinates()) {
                    positions.add(devicePosition);
                }
                if (!positions.isEmpty()) {
                    if (positions.size() == 1) {
                        MapGeoPosition position = (MapGeoPosition) positions.get(0);
                        if (position != null) {
                            // A single point is moved to, with animation only while the map is
                            // visible.
                            moveCamera(position, mapVisible);
                        }
                    } else {
                        MapGeoPosition[] positionsArray = (MapGeoPosition[]) positions.toArray(new MapGeoPosition[positions.size()]);
                        LatLng center = GeoUtils.getCenter(positionsArray);
                        crewLatLng = center;
                        if (center != null) {
                            MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                            setCameraTarget(centerPosition);
                            drawRoute(centerPosition, positionsArray);
                        }
                    }
                }
            }
        } else {
            OrdersHistoryItem item = OrderFormatter.getInstance().getHistoryItem();
            Location location = OrderFormatter.getInstance().getHistoryLocation();
            OrderDetails details = item != null ? item.getHistoryItemDetails() : null;
            MapGeoPosition crewPosition;
            if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0 && details != null) {
                crewPosition = new MapGeoPosition();
                crewPosition.setLatitude(location.getLatitude());
                crewPosition.setLongitude(location.getLongitude());
            } else {
                crewPosition = null;
            }
            if (item != null) {
                AddressAfterCreating departureAddress = item.getDepartureAddress();
                if (departureAddress != null) {
                    departurePosition = new MapGeoPosition();
                    departurePosition.setLatitude(departureAddress.getLatitude());
                    departurePosition.setLongitude(departureAddress.getLongitude());
                }
            }
            float[] departureDistance = new float[1];
            if (crewPosition != null && crewPosition.withCoordinates() && departurePosition != null
                    && departurePosition.withCoordinates()) {
                Location.distanceBetween(crewPosition.getLatitude(), crewPosition.getLongitude(),
                        departurePosition.getLatitude(), departurePosition.getLongitude(), departureDistance);
            }
            // Only the departure distance counts here, since no device location is used for
            // history.
            double distance = departureDistance[0];
            if (distance > 0.0) {
                List positions = new ArrayList<>();
                if (crewPosition.withCoordinates()) {
                    for (; index < 20; index++) {
                        Location crewLocation = new Location("");
                        crewLocation.setLatitude(crewPosition.getLatitude());
                        crewLocation.setLongitude(crewPosition.getLongitude());
                        Location point = GeoUtils.randomPointAtDistance(crewLocation, distance);
                        if (point != null) {
                            positions.add(new MapGeoPosition(point.getLatitude(), point.getLongitude()));
                        }
                    }
                }
                if (!positions.isEmpty()) {
                    MapGeoPosition[] positionsArray = (MapGeoPosition[]) positions.toArray(new MapGeoPosition[positions.size()]);
                    if (crewPosition.withCoordinates()) {
                        LatLng center = new LatLng(crewPosition.getLatitude(), crewPosition.getLongitude());
                        crewLatLng = center;
                        MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                        setCameraTarget(centerPosition);
                        drawRoute(centerPosition, positionsArray);
                    }
                }
            }
        }
    }

    private static void logError(Throwable e) {
        ErrorLogger.getInstance().log(e);
    }

    /**
     * Ripple mode. Markers come from the created order when one exists, else from the draft. The
     * order animation restarts when the created order's departure (at the city centre if it lacks
     * coordinates) differs from lastOrderPosition, and the refresh timer is started if none runs.
     */
    private void refreshRippleAnimation() {
        selectedListTab = null;
        needToUpdateCrews = true;
        if (OrderManager2.getInstance().getCreatedOrder() != null) {
            refreshCreatedOrderRipple();
        } else {
            refreshUncreatedOrderRipple();
        }
        if (lastOrderPosition != null) {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if (order != null) {
                AddressAfterCreating departureAddress = order.getDepartureAddress();
                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = new AddressAfterCreating(departureAddress);
                    fillAddressWithCityCenter(departureAddress);
                }
                if (departureAddress != null) {
                    MapGeoPosition position = new MapGeoPosition(departureAddress.getLatitude(),
                            departureAddress.getLongitude());
                    if (!lastOrderPosition.equals(position)) {
                        cancelRefreshTimer();
                        restartOrderAnimation();
                    }
                }
            }
        }
        // subscribeToRefreshTimer does nothing while a timer subscription exists, so calling it on
        // each refresh leaves at most one timer.
        subscribeToRefreshTimer();
    }

    /**
     * Frames the main screen: the preliminary route; failing that, for non-delivery types, the
     * order addresses; failing that, the draft departure. One point is moved to, while several are
     * centred and drawn unless the camera is frozen. Returns early while the camera is locked or
     * AddressSearch is not ready or is busy.
     */
    private void centerOnMainScreenCrews() {
        if (!canMoveCamera) {
            return;
        }
        if (!AddressSearch.getInstance().isReady()) {
            return;
        }
        if (AddressSearch.getInstance().isBusy()) {
            return;
        }
        MapGeoPosition[] positions = OrderManager2.getInstance().getPreliminaryRoute();
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        // For a delivery type an empty preliminary route goes straight to the draft-departure
        // fallback.
        if ((type == null || !type.isDeliveryType()) && (positions == null || positions.length == 0)) {
            List<AddressEntry> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                positions = new MapGeoPosition[size];
                for (int index = 0; index < size; index++) {
                    AddressEntry entry = addresses.get(index);
                    if (entry != null) {
                        AddressBeforeCreating address = entry.address;
                        if (address != null) {
                            positions[index] = new MapGeoPosition(address.getLatitude(), entry.address.getLongitude());
                        }
                    }
                }
            }
        }
        if (positions == null || positions.length == 0) {
            AddressBeforeCreating draftDeparture = OrderManager2.getInstance().getDraftDeparture();
            if (draftDeparture != null && draftDeparture.withCoordinates()) {
                positions = new MapGeoPosition[]{new MapGeoPosition(draftDeparture.getLatitude(),
                        draftDeparture.getLongitude())};
            }
        }
        if (positions != null) {
            if (positions.length == 1) {
                moveCamera(positions[0], true);
            } else {
                MapGeoPosition[] filteredPositions = filterPositionsWithCoordinates(positions);
                LatLng center = GeoUtils.getCenter(filteredPositions);
                crewLatLng = center;
                if (center != null && !freezeCamera) {
                    MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                    setCameraTarget(centerPosition);
                    drawRoute(centerPosition, filteredPositions);
                }
            }
        }
    }

    /**
     * Runs from the delayed runnable posted by scheduleRecentlyMovedReset.
     */
    private void resetRecentlyMoved() {
        recentlyMoved = false;
    }

    /**
     * History of a JaldaTo bundle: the item's address marker and the last order's track. The whole
     * set is drawn only when the track holds two differing points; a track of one spot draws the
     * address alone, and with no track nothing is drawn.
     */
    private void refreshJaldaToHistory() {
        JaldaToRepository repository = JaldaToRepository.getInstance();
        BundlesHistoryItem item = repository.getHistoryItem();
        List markers = new ArrayList<>();
        AddressAfterCreating address;
        MarkerInfo addressMarker;
        if (item != null && (address = item.getAddress()) != null && address.withCoordinates()) {
            addressMarker = new MarkerInfo(address, true, getContext());
            markers.add(addressMarker);
        } else {
            addressMarker = null;
        }
        JaldaToOrder order = repository.getLastOrder();
        if (order != null && order.getTrack() != null) {
            MapGeoPosition[] track = order.getTrack();
            markers.add(MarkerSorter.createRouteMarker(track, null, -104));
            if (hasDistinctPositions(track)) {
                drawMarkers(markers, true);
            } else if (addressMarker != null) {
                List addressMarkers = new ArrayList<>();
                addressMarkers.add(addressMarker);
                drawMarkers(addressMarkers, true);
            }
        }
    }

    /**
     * Edit mode moves to the departure when no arrival is selected (index -1), or to the arrival
     * at the selected index. It waits for AddressSearch to be ready and idle but does not check
     * canMoveCamera.
     */
    private void centerOnUpdatedOrder() {
        if (!AddressSearch.getInstance().isReady()) {
            return;
        }
        if (AddressSearch.getInstance().isBusy()) {
            return;
        }
        UpdatedOrder order = this.updatedOrder;
        if (order != null) {
            int selectedArrivalIndex = order.getSelectedArrivalIndex();
            if (selectedArrivalIndex == -1) {
                AddressBeforeCreating departureAddress = this.updatedOrder.getDepartureAddress();
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    moveCamera(new MapGeoPosition(departureAddress), true);
                }
            } else {
                AddressBeforeCreating destinationAddress = this.updatedOrder.getDestinationAddressAtIndex(selectedArrivalIndex);
                if (destinationAddress != null && destinationAddress.withCoordinates()) {
                    moveCamera(new MapGeoPosition(destinationAddress), true);
                }
            }
        }
    }

    /**
     * Posted from centerOnChat; the move is not animated.
     */
    private void centerOnOrderDeparture(MapGeoPosition position) {
        moveCamera(position, false);
    }

    /**
     * Stops-and-buses screen in route transport mode. It is like the plain view, but shows the
     * start and end stops instead of the selected route's stops, and the route of a transport
     * suggestion instead of the selected route.
     */
    private void refreshStopsBusesRoute() {
        Route route = null;
        selectedListTab = null;
        List crews = AppConfig.getInstance().getCrews();
        List<AddressEntry> addresses = getAddresses();
        boolean animate = CrewTypeManager.getInstance().isAutoCrewSelection();
        CrewInfo selectedCrew = OrderManager2.getInstance().getUncreatedOrder().getSelectedCrew();
        boolean crewSelected = OrderManager2.getInstance().isCrewSelected();
        Location location = LocationProvider.getInstance().getLastLocation();
        List markers = MarkerSorter.createMarkers(null, addresses, !crewSelected ? null : selectedCrew,
                DefaultGeoPoint.getInstance().isDeviceLocated(true), getContext());
        ArrayList crewMarkers = MarkerSorter.createCrewMarkersFromList(crews, getContext());
        if (!ArrayUtils.isEmptyList(crewMarkers)) {
            markers.addAll(crewMarkers);
        }
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            MarkerInfo locationMarker = createLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        if (VelvaDexManager.getInstance().isCacheValid()) {
            List velvaDex = VelvaDexManager.getInstance().getVelvaDex();
            if (!velvaDex.isEmpty()) {
                List roadEventMarkers = MarkerSorter.createRoadEventMarkers(velvaDex, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        Stop startStop = RouteManager.getInstance().getStartStop();
        Stop endStop = RouteManager.getInstance().getEndStop();
        List stops = new ArrayList<>();
        if (startStop != null && startStop.withCoordinates()) {
            stops.add(startStop);
        }
        if (endStop != null && endStop.withCoordinates()) {
            stops.add(endStop);
        }
        if (!stops.isEmpty()) {
            List stopMarkers = MarkerSorter.createStopMarkers(getContext(), stops, true);
            if (!stopMarkers.isEmpty()) {
                markers.addAll(stopMarkers);
            }
        }
        List transportSuggests = RouteManager.getInstance().getTransportSuggests();
        if (!ArrayUtils.isEmptyList(transportSuggests)) {
            // The first forward suggestion with a route wins; failing that, the first suggestion's
            // route is taken even if it is not forward.
            for (RouteTransportSuggest suggest : (List<RouteTransportSuggest>) transportSuggests) {
                if (suggest != null && suggest.getRoute() != null && suggest.isForward()) {
                    route = suggest.getRoute();
                    break;
                }
            }
            if (route == null && transportSuggests.get(0) != null
                    && ((RouteTransportSuggest) transportSuggests.get(0)).getRoute() != null) {
                route = ((RouteTransportSuggest) transportSuggests.get(0)).getRoute();
            }
            if (route != null) {
                MapGeoPosition[] positions = filterPositionsWithCoordinates(route.getCoordinates());
                if (!ArrayUtils.isEmptyArray(positions)) {
                    MarkerInfo routeMarker = MarkerSorter.createRouteMarker(positions, route.getColor(), -109);
                    try {
                        ((RouteTrack) routeMarker).setRouteId(route.getId());
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().log(e);
                    }
                    markers.add(routeMarker);
                }
            }
        }
        // Entering route transport mode animates this draw once.
        if (RouteManager.getInstance().isRouteTransportMode() && !routeTransportShown) {
            routeTransportShown = true;
            animate = true;
        }
        clearAnimations();
        drawMarkers(markers, animate);
        updateRouteControls(true);
        if (animate) {
            CrewTypeManager.getInstance().setAutoCrewSelectionEnabled(false);
        }
    }

    /**
     * Frames the ride to the destination. With both the assigned crew (unless hidden) and the
     * destination located, the centre is the point LocationUtils.destinationLocation returns for
     * the two, and the crew, the destination and the combined destination points are drawn. With
     * only one located, the camera moves to it; with neither, to the city centre. Nothing moves
     * once the user has interacted.
     */
    private void centerOnOrderedCrewAndArrival() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        AddressAfterCreating destinationAddress = null;
        CrewInfo assignedCrew;
        if (order != null && !OrderManager2.getInstance().isCrewHidden()) {
            assignedCrew = order.getAssignedCrew();
        } else {
            assignedCrew = null;
        }
        if (order != null) {
            destinationAddress = order.getDestinationAddress();
        }
        if (assignedCrew != null && assignedCrew.withCoordinates() && destinationAddress != null
                && destinationAddress.withCoordinates()) {
            Location middleLocation = LocationUtils.destinationLocation(assignedCrew.getLatitude(),
                    assignedCrew.getLongitude(), destinationAddress.getLatitude(), destinationAddress.getLongitude());
            MapGeoPosition middlePosition = new MapGeoPosition(middleLocation);
            List<MapGeoPosition> combinedOrderDestAddressesPoints = order.getCombinedOrderDestAddressesPoints();
            List filteredPoints = new ArrayList<>();
            if (!ArrayUtils.isEmptyList(combinedOrderDestAddressesPoints)) {
                for (MapGeoPosition point : combinedOrderDestAddressesPoints) {
                    if (point != null && point.withCoordinates()) {
                        filteredPoints.add(point);
                    }
                }
            }
            // Two leading slots hold the crew and destination, and the rest hold the combined
            // points. The one with the lower latitude goes first: a crew at 55.70 and a
            // destination at 55.75 put the crew at index 0.
            MapGeoPosition[] trackPositions = new MapGeoPosition[filteredPoints.size() + 2];
            double destinationLatitude = destinationAddress.getLatitude();
            double crewLatitude = assignedCrew.getLatitude();
            int index = 0;
            if (destinationLatitude > crewLatitude) {
                trackPositions[0] = new MapGeoPosition(assignedCrew);
                trackPositions[1] = new MapGeoPosition(destinationAddress);
                if (!ArrayUtils.isEmptyList(filteredPoints)) {
                    for (; index < filteredPoints.size(); index++) {
                        int trackIndex = index + 2;
                        try {
                            trackPositions[trackIndex] = new MapGeoPosition((MapGeoPosition) filteredPoints.get(index));
                        } catch (Exception e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            } else {
                trackPositions[0] = new MapGeoPosition(destinationAddress);
                trackPositions[1] = new MapGeoPosition(assignedCrew);
                if (!ArrayUtils.isEmptyList(filteredPoints)) {
                    for (; index < filteredPoints.size(); index++) {
                        int trackIndex = index + 2;
                        try {
                            trackPositions[trackIndex] = new MapGeoPosition((MapGeoPosition) filteredPoints.get(index));
                        } catch (Exception e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            }
            // The frozen-camera check applies only to this two-point case; the single-point moves
            // below check user interaction alone.
            if (!userInteracted && !freezeCamera) {
                LatLng center = new LatLng(middlePosition.getLatitude(), middlePosition.getLongitude());
                crewLatLng = center;
                MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                setCameraTarget(centerPosition);
                drawRoute(centerPosition, trackPositions);
            }
        } else if (assignedCrew != null && assignedCrew.withCoordinates()
                || destinationAddress != null && destinationAddress.withCoordinates()) {
            if (destinationAddress != null && destinationAddress.withCoordinates()
                    && (assignedCrew == null || !assignedCrew.withCoordinates())) {
                MapGeoPosition position = new MapGeoPosition(destinationAddress);
                if (!userInteracted) {
                    moveCamera(position, true);
                }
            } else if (assignedCrew != null && assignedCrew.withCoordinates()
                    && (destinationAddress == null || !destinationAddress.withCoordinates())) {
                MapGeoPosition position = new MapGeoPosition(assignedCrew);
                if (!userInteracted) {
                    moveCamera(position, true);
                }
            } else {
                AddressAfterCreating cityCenterAddress = new AddressAfterCreating();
                fillAddressWithCityCenter(cityCenterAddress);
                MapGeoPosition position = new MapGeoPosition(cityCenterAddress);
                if (!userInteracted) {
                    moveCamera(position, true);
                }
            }
        } else {
            AddressAfterCreating cityCenterAddress = new AddressAfterCreating();
            fillAddressWithCityCenter(cityCenterAddress);
            MapGeoPosition position = new MapGeoPosition(cityCenterAddress);
            if (!userInteracted) {
                moveCamera(position, true);
            }
        }
    }

    private void centerOnDeviceLocation(MapGeoPosition position) {
        moveCamera(position, false);
    }

    /**
     * Frames the approach to the departure. getOrderedRoutePositions returns the known route
     * points with free slots at the end, which are filled with the crew and/or the departure. With
     * no such route, a crew-and-departure pair is centred on LocationUtils.destinationLocation, or
     * the camera moves to the single located point or to the default geo point. Nothing happens
     * once the user has interacted.
     */
    private void centerOnOrderedCrewAndDeparture() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        CrewInfo assignedCrew = null;
        AddressAfterCreating departureAddress;
        if (order != null) {
            departureAddress = order.getDepartureAddress();
        } else {
            departureAddress = null;
        }
        if (order != null && !OrderManager2.getInstance().isCrewHidden()) {
            assignedCrew = order.getAssignedCrew();
        }
        if (assignedCrew != null && assignedCrew.withCoordinates() && departureAddress != null
                && departureAddress.withCoordinates()) {
            if (!userInteracted) {
                MapGeoPosition[] positions = getOrderedRoutePositions(2);
                if (positions != null) {
                    MapGeoPosition crewPosition = new MapGeoPosition(assignedCrew);
                    MapGeoPosition departurePosition = new MapGeoPosition(departureAddress);
                    // The two free slots are the last two: the crew, then the departure.
                    positions[positions.length - 2] = crewPosition;
                    positions[positions.length - 1] = departurePosition;
                    LatLng center = GeoUtils.getCenter(positions);
                    if (center != null) {
                        MapGeoPosition middlePosition = new MapGeoPosition(center.latitude, center.longitude);
                        LatLng middleLatLng = new LatLng(middlePosition.getLatitude(), middlePosition.getLongitude());
                        crewLatLng = middleLatLng;
                        MapGeoPosition centerPosition = new MapGeoPosition(middleLatLng.latitude, middleLatLng.longitude);
                        setCameraTarget(centerPosition);
                        drawRoute(centerPosition, positions);
                    }
                } else {
                    MapGeoPosition[] trackPositions = {new MapGeoPosition(assignedCrew),
                            new MapGeoPosition(departureAddress)};
                    Location middleLocation = LocationUtils.destinationLocation(assignedCrew.getLatitude(),
                            assignedCrew.getLongitude(), departureAddress.getLatitude(), departureAddress.getLongitude());
                    MapGeoPosition middlePosition = new MapGeoPosition(middleLocation);
                    LatLng middleLatLng = new LatLng(middlePosition.getLatitude(), middlePosition.getLongitude());
                    crewLatLng = middleLatLng;
                    MapGeoPosition centerPosition = new MapGeoPosition(middleLatLng.latitude, middleLatLng.longitude);
                    setCameraTarget(centerPosition);
                    drawRoute(centerPosition, trackPositions);
                }
            }
        } else if (assignedCrew != null && assignedCrew.withCoordinates()) {
            if (!userInteracted) {
                MapGeoPosition[] positions = getOrderedRoutePositions(1);
                if (positions != null) {
                    MapGeoPosition crewPosition = new MapGeoPosition(assignedCrew);
                    positions[positions.length - 1] = crewPosition;
                    LatLng center = GeoUtils.getCenter(positions);
                    if (center != null) {
                        MapGeoPosition middlePosition = new MapGeoPosition(center.latitude, center.longitude);
                        LatLng middleLatLng = new LatLng(middlePosition.getLatitude(), middlePosition.getLongitude());
                        crewLatLng = middleLatLng;
                        MapGeoPosition centerPosition = new MapGeoPosition(middleLatLng.latitude, middleLatLng.longitude);
                        setCameraTarget(centerPosition);
                        drawRoute(centerPosition, positions);
                    }
                } else {
                    moveCamera(new MapGeoPosition(assignedCrew), true);
                }
            }
        } else if (departureAddress != null && departureAddress.withCoordinates()) {
            if (!userInteracted) {
                MapGeoPosition[] positions = getOrderedRoutePositions(1);
                if (positions != null) {
                    MapGeoPosition departurePosition = new MapGeoPosition(departureAddress);
                    positions[positions.length - 1] = departurePosition;
                    LatLng center = GeoUtils.getCenter(positions);
                    if (center != null) {
                        MapGeoPosition middlePosition = new MapGeoPosition(center.latitude, center.longitude);
                        LatLng middleLatLng = new LatLng(middlePosition.getLatitude(), middlePosition.getLongitude());
                        crewLatLng = middleLatLng;
                        MapGeoPosition centerPosition = new MapGeoPosition(middleLatLng.latitude, middleLatLng.longitude);
                        setCameraTarget(centerPosition);
                        drawRoute(centerPosition, positions);
                    }
                } else {
                    moveCamera(new MapGeoPosition(departureAddress), true);
                }
            }
        } else if (!userInteracted) {
            // With neither crew nor departure located, the route alone is framed and no slot is
            // filled.
            MapGeoPosition[] positions = getOrderedRoutePositions(0);
            if (positions != null) {
                LatLng center = GeoUtils.getCenter(positions);
                if (center != null) {
                    MapGeoPosition middlePosition = new MapGeoPosition(center.latitude, center.longitude);
                    LatLng middleLatLng = new LatLng(middlePosition.getLatitude(), middlePosition.getLongitude());
                    crewLatLng = middleLatLng;
                    MapGeoPosition centerPosition = new MapGeoPosition(middleLatLng.latitude, middleLatLng.longitude);
                    setCameraTarget(centerPosition);
                    drawRoute(centerPosition, positions);
                }
            } else {
                DefaultGeoPoint geoPoint = DefaultGeoPoint.getInstance();
                Location defaultLocation = new Location("");
                defaultLocation.setLongitude(geoPoint.getLongitude());
                defaultLocation.setLatitude(geoPoint.getLatitude());
                moveCamera(new MapGeoPosition(defaultLocation), true);
            }
        }
    }

    private void centerOnCityCenter(MapGeoPosition position) {
        moveCamera(position, false);
    }

    /**
     * Starts a three-second timer whose single tick calls refreshMarkersOnTick on the main thread.
     * The field stays set after that tick, so another timer starts only after cancelRefreshTimer
     * has cleared it.
     */
    public void subscribeToRefreshTimer() {
        if (refreshSubscription == null) {
            Observable timer = Observable.timer(3000L, TimeUnit.MILLISECONDS).cache().observeOn(AndroidSchedulers.mainThread());
            Consumer onTick = tick -> onRefreshTick((Long) tick);
            ErrorLogger logger = ErrorLogger.getInstance();
            refreshSubscription = timer.subscribe(onTick, error -> logger.log((Throwable) error));
        }
    }

    /**
     * Frames a past order: the recorded track plus the departure, stops and arrival that have
     * coordinates. One point is moved to, several are centred and drawn unless the camera is
     * frozen, and none makes it return early.
     */
    private void centerOnOrdersHistory() {
        OrdersHistoryItem item = OrderFormatter.getInstance().getHistoryItem();
        if (item == null) {
            return;
        }
        AddressAfterCreating departureAddress = item.getDepartureAddress();
        List<AddressAfterCreating> stopsAddress = item.getStopsAddress();
        AddressAfterCreating arrivalAddress = item.getArrivalAddress();
        ArrayList orderTrack = item.getOrderTrack();
        // A new list is built from the track, so the address points added below do not go into the
        // history item's own list.
        List positions = orderTrack != null ? new ArrayList<>(orderTrack) : new ArrayList<>();
        if (departureAddress != null && departureAddress.withCoordinates()) {
            positions.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }
        if (stopsAddress != null && !stopsAddress.isEmpty()) {
            for (AddressAfterCreating stopAddress : stopsAddress) {
                if (stopAddress != null && stopAddress.withCoordinates()) {
                    positions.add(new MapGeoPosition(stopAddress.getLatitude(), stopAddress.getLongitude()));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.withCoordinates()) {
            positions.add(new MapGeoPosition(arrivalAddress.getLatitude(), arrivalAddress.getLongitude()));
        }
        if (positions.isEmpty()) {
            return;
        }
        MapGeoPosition[] positionsArray = new MapGeoPosition[positions.size()];
        positions.toArray(positionsArray);
        if (positionsArray.length == 1) {
            moveCamera(positionsArray[0], true);
        } else {
            LatLng center = GeoUtils.getCenter(positionsArray);
            crewLatLng = center;
            if (center != null && !freezeCamera) {
                MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                setCameraTarget(centerPosition);
                drawRoute(centerPosition, positionsArray);
            }
        }
    }

    private void centerOnFallbackPosition(MapGeoPosition position) {
        moveCamera(position, false);
    }

    /**
     * Camera for ripple mode with a created order, picked in order: combined mode without tracking
     * moves to the departure; a non-delivery track of two or more points with auto refresh on is
     * framed; a multi-address order frames its addresses; route tracking frames the route to the
     * source plus four points around the departure; otherwise the camera centres on the departure.
     */
    private void centerOnCreatedOrder() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
        if (order != null) {
            AddressAfterCreating departureAddress = order.getDepartureAddress();
            boolean animate = true;
            // Before the created order has a departure, the draft departure is used.
            if (departureAddress == null && uncreatedOrder != null) {
                AddressBeforeCreating draftDeparture = uncreatedOrder.getDepartureAddress();
                if (draftDeparture != null) {
                    departureAddress = new AddressAfterCreating(draftDeparture, true);
                }
            }
            MapGeoPosition[] track = order.getTrack();
            int crewGroupId = order.getCrewGroupId();
            CrewType type = CrewTypeManager.getInstance().getCrewType(crewGroupId);
            int index = 0;
            boolean deliveryOrder = type != null && type.isDeliveryType();
            boolean trackingRoute = OrderManager2.getInstance().isTrackingRoute();
            boolean combinedMode = OrderManager2.getInstance().isCombinedMode();
            // A departure without coordinates is replaced by a copy at the city centre, or at the
            // default geo point when the city has none.
            if (departureAddress != null && !departureAddress.withCoordinates()) {
                departureAddress = new AddressAfterCreating(departureAddress);
                fillAddressWithCityCenter(departureAddress);
            }
            if (combinedMode && !trackingRoute) {
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    moveCamera(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()), true);
                }
            } else if (!deliveryOrder && track != null && track.length > 1 && isAutoRefreshEnabled() && !trackingRoute) {
                MapGeoPosition[] positions = filterPositionsWithCoordinates(track);
                LatLng center = GeoUtils.getCenter(positions);
                crewLatLng = center;
                if (center != null) {
                    MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                    setCameraTarget(centerPosition);
                    new Handler().post(() -> showTrackRoute(centerPosition, positions));
                    updateRouteAnimations();
                }
            } else if (OrderManager2.getInstance().isMultiAddress() && !trackingRoute) {
                List<AddressAfterCreating> addresses = order.getAddresses();
                // A null address leaves a null slot, which filterPositionsWithCoordinates then
                // drops.
                int size = addresses.size();
                MapGeoPosition[] positions = new MapGeoPosition[size];
                for (; index < size; index++) {
                    AddressAfterCreating address = addresses.get(index);
                    if (address != null) {
                        positions[index] = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                    }
                }
                if (size > 0) {
                    MapGeoPosition[] filteredPositions = filterPositionsWithCoordinates(positions);
                    LatLng center = GeoUtils.getCenter(filteredPositions);
                    crewLatLng = center;
                    if (center != null) {
                        MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                        setCameraTarget(centerPosition);
                        new Handler().post(() -> showAddressesRoute(centerPosition, filteredPositions));
                        updateRouteAnimations();
                    }
                }
            } else if (trackingRoute) {
                MapGeoPosition[] routeToSourceAddress = order.getRouteToSourceAddress();
                if (routeToSourceAddress != null && routeToSourceAddress.length > 1 && departureAddress != null) {
                    MapGeoPosition[] positions = filterPositionsWithCoordinates(routeToSourceAddress);
                    LatLng departureLatLng = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                    // The distance from the departure to the suggested crew becomes the radius; a
                    // crew 600 m away adds points 600 m north, south, east and west of the
                    // departure.
                    double distance = SphericalUtil.computeDistanceBetween(departureLatLng,
                            new LatLng(order.getSuggestedCrew().getLatitude(), order.getSuggestedCrew().getLongitude()));
                    // points around the departure at the crew's distance keep the crew visible from every side
                    LatLng north = SphericalUtil.computeOffset(departureLatLng, distance, 0.0);
                    LatLng south = SphericalUtil.computeOffset(departureLatLng, distance, 180.0);
                    LatLng east = SphericalUtil.computeOffset(departureLatLng, distance, 90.0);
                    LatLng west = SphericalUtil.computeOffset(departureLatLng, distance, 270.0);
                    List trackList = new ArrayList<>(Arrays.asList(positions));
                    trackList.add(new MapGeoPosition(north.latitude, north.longitude));
                    trackList.add(new MapGeoPosition(south.latitude, south.longitude));
                    trackList.add(new MapGeoPosition(east.latitude, east.longitude));
                    trackList.add(new MapGeoPosition(west.latitude, west.longitude));
                    MapGeoPosition[] trackPositions = new MapGeoPosition[trackList.size()];
                    trackList.toArray(trackPositions);
                    LatLng center = GeoUtils.getCenter(trackPositions);
                    crewLatLng = center;
                    if (center != null) {
                        MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                        setCameraTarget(centerPosition);
                        updateRouteAnimations();
                        // The refresh timer is restarted, so the next marker refresh comes three
                        // seconds after this framing.
                        cancelRefreshTimer();
                        subscribeToRefreshTimer();
                        new Handler().post(() -> showCombinedRoute(centerPosition, trackPositions));
                    }
                }
            } else if (departureAddress != null && departureAddress.withCoordinates()) {
                // Staying in the same mode moves without animation, while a mode change animates.
                centerOnMapPosition(new MapGeoPosition(departureAddress),
                        previousMarkersType == markersDisplayingType ? false : animate);
            }
        }
    }

    private void centerOnDefaultGeoPoint(MapGeoPosition position) {
        moveCamera(position, false);
    }

    /**
     * Frames a JaldaTo history: the centre of the last order's track, widened to include the
     * item's address when both exist, or the address alone when the track gives no centre. A track
     * of a single spot moves the camera to the address, or to the centre, instead of drawing.
     */
    private void centerOnJaldaToHistory() {
        JaldaToRepository repository = JaldaToRepository.getInstance();
        JaldaToOrder order = repository.getLastOrder();
        if (order != null && order.getTrack() != null) {
            BundlesHistoryItem item = repository.getHistoryItem();
            MapGeoPosition[] track = order.getTrack();
            this.crewLatLng = GeoUtils.getCenter(track);
            if (this.crewLatLng == null) {
                if (item != null) {
                    AddressAfterCreating address = item.getAddress();
                    if (address != null && address.withCoordinates()) {
                        this.crewLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                    }
                }
            } else if (item != null) {
                AddressAfterCreating address = item.getAddress();
                if (address != null && address.withCoordinates()) {
                    MapGeoPosition addressPosition = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                    int length = track.length;
                    // Example: a 10-point track gains the address as an eleventh point, and that
                    // longer array is also what the distinct-points check below sees.
                    MapGeoPosition[] trackWithAddress = new MapGeoPosition[length + 1];
                    if (track.length > 0) {
                        System.arraycopy(track, 0, trackWithAddress, 0, track.length);
                    }
                    trackWithAddress[length] = addressPosition;
                    this.crewLatLng = GeoUtils.getCenter(trackWithAddress);
                    track = trackWithAddress;
                }
            }
            LatLng center = this.crewLatLng;
            if (center != null && !freezeCamera) {
                MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                setCameraTarget(centerPosition);
                if (hasDistinctPositions(track)) {
                    drawRoute(centerPosition, track);
                } else if (item != null) {
                    AddressAfterCreating address = item.getAddress();
                    if (address != null && address.withCoordinates()) {
                        moveCamera(new MapGeoPosition(address.getLatitude(), address.getLongitude()), true);
                    } else {
                        moveCamera(centerPosition, true);
                    }
                } else {
                    moveCamera(centerPosition, true);
                }
            }
        }
    }

    /**
     * This and the other small show methods are the targets of posted runnables, so the drawing
     * happens later on this thread's looper.
     */
    private void showCrewsRoute(MapGeoPosition center, MapGeoPosition[] positions) {
        drawRoute(center, positions);
    }

    /**
     * Frames route transport mode: the device location, the start and end stops, order addresses,
     * crews with positive coordinates and the points of the chosen suggestion's route. Returns
     * early while the camera is locked or AddressSearch is not ready or is busy.
     */
    private void centerOnStopsAndRoute() {
        if (!canMoveCamera) {
            return;
        }
        if (!AddressSearch.getInstance().isReady()) {
            return;
        }
        if (AddressSearch.getInstance().isBusy()) {
            return;
        }
        List positions = new ArrayList<>();
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            positions.add(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
        }
        Stop startStop = RouteManager.getInstance().getStartStop();
        if (startStop != null && startStop.withCoordinates()) {
            positions.add(new MapGeoPosition(startStop.getLatitude(), startStop.getLongitude()));
        }
        Stop endStop = RouteManager.getInstance().getEndStop();
        if (endStop != null && endStop.withCoordinates()) {
            positions.add(new MapGeoPosition(endStop.getLatitude(), endStop.getLongitude()));
        }
        List<AddressEntry> addresses = getAddresses();
        if (!addresses.isEmpty()) {
            for (AddressEntry entry : addresses) {
                AddressBeforeCreating address = entry.address;
                if (address != null && address.withCoordinates()) {
                    positions.add(new MapGeoPosition(entry.address.getLatitude(), entry.address.getLongitude()));
                }
            }
        }
        List crews = AppConfig.getInstance().getCrews();
        if (!ArrayUtils.isEmptyList(crews)) {
            for (CrewInfo crew : (List<CrewInfo>) crews) {
                if (crew != null && crew.getLatitude() > 0.0 && crew.getLongitude() > 0.0) {
                    positions.add(new MapGeoPosition(crew.getLatitude(), crew.getLongitude()));
                }
            }
        }
        List transportSuggests = RouteManager.getInstance().getTransportSuggests();
        if (!ArrayUtils.isEmptyList(transportSuggests)) {
            Iterator iterator = transportSuggests.iterator();
            Route route;
            // The same choice as in refreshStopsBusesRoute, written with an explicit iterator: the
            // first forward suggestion with a route, else the first suggestion's route.
            while (true) {
                if (!iterator.hasNext()) {
                    route = null;
                    break;
                }
                RouteTransportSuggest suggest = (RouteTransportSuggest) iterator.next();
                if (suggest != null && suggest.getRoute() != null && suggest.isForward()) {
                    route = suggest.getRoute();
                    break;
                }
            }
            if (route == null && transportSuggests.get(0) != null
                    && ((RouteTransportSuggest) transportSuggests.get(0)).getRoute() != null) {
                route = ((RouteTransportSuggest) transportSuggests.get(0)).getRoute();
            }
            if (route != null) {
                MapGeoPosition[] routePositions = filterPositionsWithCoordinates(route.getCoordinates());
                if (!ArrayUtils.isEmptyArray(routePositions)) {
                    for (MapGeoPosition position : routePositions) {
                        if (position != null && position.withCoordinates()) {
                            positions.add(new MapGeoPosition(position.getLatitude(), position.getLongitude()));
                        }
                    }
                }
            }
        }
        int size = positions.size();
        MapGeoPosition[] allPositions = new MapGeoPosition[size];
        positions.toArray(allPositions);
        if (size == 1) {
            moveCamera(allPositions[0], true);
        } else {
            MapGeoPosition[] filteredPositions = filterPositionsWithCoordinates(allPositions);
            LatLng center = GeoUtils.getCenter(filteredPositions);
            crewLatLng = center;
            if (center != null && !freezeCamera) {
                MapGeoPosition centerPosition = new MapGeoPosition(center.latitude, center.longitude);
                setCameraTarget(centerPosition);
                drawRoute(centerPosition, filteredPositions);
            }
        }
    }

    /**
     * Hands the positions to showRouteList as a new list.
     */
    private void showCrewsList(MapGeoPosition center, MapGeoPosition[] positions) {
        showRouteList(center, new ArrayList<>(Arrays.asList(positions)));
    }

    /**
     * With a current JaldaTo order the camera goes to its crew, else to the bundle's first
     * address. With no order, it goes to the bundle's first address without checking that address
     * for coordinates.
     */
    private void centerOnWorkAddress() {
        JaldaToOrder order = JaldaToRepository.getInstance().getCurrentOrder();
        if (order != null) {
            CrewInfo crewInfo = order.getCrewInfo();
            AddressAfterCreating workAddress = getWorkAddress();
            if (crewInfo != null && crewInfo.withCoordinates()) {
                moveCamera(new MapGeoPosition(crewInfo), true);
            } else if (workAddress != null && workAddress.withCoordinates()) {
                moveCamera(new MapGeoPosition(workAddress), true);
            }
        } else {
            OrderBundle bundle = JaldaToRepository.getInstance().getCurrentOrderBundle();
            if (bundle != null) {
                List<AddressAfterCreating> addresses = bundle.getAddresses();
                if (addresses != null && !addresses.isEmpty()) {
                    AddressAfterCreating workAddress = addresses.get(0);
                    moveCamera(new MapGeoPosition(workAddress), true);
                }
            }
        }
    }

    private void showTrackRoute(MapGeoPosition center, MapGeoPosition[] positions) {
        drawRoute(center, positions);
    }

    /**
     * Order addresses drawn as markers, as AddressEntry with index 0 for the departure, 2 for
     * middle stops and 1 for the destination. The list is empty in pre-screen mode, when search is
     * off and no route is ready, with a single crew type, with an undefined crew type, and in
     * all-crews mode without a ready route.
     */
    private List<AddressEntry> getAddresses() {
        List<AddressEntry> addresses = new ArrayList<>();
        if (markersDisplayingType == MapMode.PRE_SCREEN_CREWS) {
            return addresses;
        }
        if (!AddressSearch.getInstance().isSearchEnabled() && !RouteManager.getInstance().isRouteReady()) {
            return addresses;
        }
        if (CrewTypeManager.getInstance().isSingleCrewType()) {
            return addresses;
        }
        if (CrewTypeManager.getInstance().isSelectedCrewTypeUndefined()) {
            return addresses;
        }
        if (CrewTypeManager.getInstance().isAllCrewsMode() && !RouteManager.getInstance().isRouteReady()) {
            return addresses;
        }
        OrderManager2 orderManager = OrderManager2.getInstance();
        AddressBeforeCreating departureAddress = orderManager.getDraftDeparture();
        if (departureAddress != null && departureAddress.withCoordinates()) {
            addresses.add(new AddressEntry(departureAddress, 0));
        }
        // Middle stops are left out in route transport mode; unlike the departure and destination
        // they are added even without coordinates.
        if (!RouteManager.getInstance().isRouteTransportMode()) {
            List<AddressBeforeCreating> orderAddresses = orderManager.getUncreatedOrder().getAddresses();
            if (orderAddresses != null && orderAddresses.size() > 2) {
                int lastIndex = orderAddresses.size() - 1;
                for (int index = 1; index < lastIndex; index++) {
                    AddressBeforeCreating intermediateAddress = orderAddresses.get(index);
                    if (intermediateAddress != null) {
                        addresses.add(new AddressEntry(intermediateAddress, 2));
                    }
                }
            }
        }
        AddressBeforeCreating destinationAddress = orderManager.getUncreatedOrder().getDestinationAddress();
        if (destinationAddress != null && destinationAddress.withCoordinates()) {
            addresses.add(new AddressEntry(destinationAddress, 1));
        }
        return addresses;
    }

    /**
     * The crew list behind the selected tab. No tab means NEAREST, and the field is set to it so
     * later calls agree; a tab other than the three handled gives null.
     */
    private List<CrewInfo> getAvailableCrews() {
        if (selectedListTab == null) {
            selectedListTab = CrewTab.NEAREST;
        }
        AppConfig appConfig = AppConfig.getInstance();
        return selectedListTab.equals(CrewTab.NEAREST) ? appConfig.getNearestCrews()
                : selectedListTab.equals(CrewTab.MOST_RATED) ? appConfig.getMostRatedCrews()
                : selectedListTab.equals(CrewTab.FAVOURITE) ? appConfig.getFavouriteCrews() : null;
    }

    /**
     * Centre of the current city's circle, or null when there is no city, no circle or no centre.
     */
    private MapGeoPosition getCityCenter() {
        CityInfo city = CityRepository.getInstance().getCurrentCity();
        if (city != null) {
            CityInfo.CityCircle cityCircle = city.getCityCircle();
            if (cityCircle != null && cityCircle.centerExists()) {
                return new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
            }
        }
        return null;
    }

    /**
     * A return of 0 means neither an order nor a selected type exists; getSelectedCrewGrewType
     * then falls back to the selected crew type.
     */
    private int getCrewGroupFromOrder() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            return order.getCrewGroupId();
        }
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null) {
            return type.getCrewTypeId();
        }
        return 0;
    }

    /**
     * The default geo point, or null when either coordinate is exactly zero.
     */
    private MapGeoPosition getMapCenter() {
        DefaultGeoPoint geoPoint = DefaultGeoPoint.getInstance();
        double latitude = geoPoint.getLatitude();
        double longitude = geoPoint.getLongitude();
        if (latitude != 0.0 && longitude != 0.0) {
            return new MapGeoPosition(latitude, longitude);
        }
        return null;
    }

    /**
     * The created order's departure only when it has coordinates and differs from the default geo
     * point in either coordinate. A departure exactly at the default point counts as none, and so
     * does any departure while the default position is null.
     */
    private MapGeoPosition getOrderDeparture() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        MapGeoPosition defaultPosition = DefaultGeoPoint.getInstance().getPosition();
        if (order != null) {
            AddressAfterCreating departureAddress = order.getDepartureAddress();
            if (departureAddress != null && defaultPosition != null && departureAddress.withCoordinates()
                    && (departureAddress.getLatitude() != defaultPosition.getLatitude()
                    || departureAddress.getLongitude() != defaultPosition.getLongitude())) {
                return new MapGeoPosition(departureAddress);
            }
        }
        return null;
    }

    /**
     * Prefers the crew type of the created order's group, and falls back to the selected crew type
     * when the group is 0 or unknown.
     */
    private CrewType getSelectedCrewGrewType() {
        int crewGroupFromOrder = getCrewGroupFromOrder();
        if (crewGroupFromOrder > 0) {
            CrewType orderType = CrewTypeManager.getInstance().getCrewType(crewGroupFromOrder);
            if (orderType != null) {
                return orderType;
            }
        }
        return CrewTypeManager.getInstance().getSelectedCrewType();
    }

    private AddressAfterCreating getWorkAddress() {
        OrderBundle bundle = JaldaToRepository.getInstance().getCurrentOrderBundle();
        if (bundle == null) {
            return null;
        }
        List<AddressAfterCreating> addresses = bundle.getAddresses();
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        }
        return null;
    }

    /**
     * Keeps suggestions within AddressSearch's search radius of the position, with
     * GeoUtils.distance multiplied by 1000 before the comparison; for example a distance of 0.3
     * becomes 300 and passes a radius of 500. Suggestions without coordinates are kept and nulls
     * dropped; an unusable position, or a null or empty list, returns the input as it is.
     */
    private List filterAddressesWithinRadius(List addresses, MapGeoPosition position) {
        if (position != null && position.withCoordinates() && addresses != null && !addresses.isEmpty()) {
            double radius = AddressSearch.getInstance().getSearchRadius();
            List filtered = new ArrayList<>();
            for (SuggestedAddress address : (List<SuggestedAddress>) addresses) {
                if (address != null) {
                    if (address.withCoordinates()) {
                        if (GeoUtils.distance(position.getLatitude(), position.getLongitude(), address.getLatitude(),
                                address.getLongitude()) * 1000.0 <= radius) {
                            filtered.add(address);
                        }
                        continue;
                    }
                    filtered.add(address);
                }
            }
            return filtered;
        }
        return addresses;
    }

    private void showAddressesRoute(MapGeoPosition center, MapGeoPosition[] positions) {
        drawRoute(center, positions);
    }

    /**
     * Never returns null: a null input, or one without any located point, gives an empty array.
     */
    private MapGeoPosition[] filterPositionsWithCoordinates(MapGeoPosition[] positions) {
        if (positions != null) {
            List filtered = new ArrayList<>();
            for (MapGeoPosition position : positions) {
                if (position != null && position.withCoordinates()) {
                    filtered.add(position);
                }
            }
            if (!filtered.isEmpty()) {
                return (MapGeoPosition[]) filtered.toArray(new MapGeoPosition[filtered.size()]);
            }
        }
        return new MapGeoPosition[0];
    }

    private void showCombinedRoute(MapGeoPosition center, MapGeoPosition[] positions) {
        drawRoute(center, positions);
    }

    /**
     * Logs the error and falls back to an address made from the coordinates alone.
     */
    private static AddressBeforeCreating createFallbackAddress(MapGeoPosition position, Throwable e) {
        ErrorLogger.getInstance().log(e);
        return new AddressBeforeCreatingByCoordinate(position);
    }

    /**
     * The position is fixed when the handler is made, not when the error happens.
     */
    private Function createErrorHandler(MapGeoPosition position) {
        return error -> createFallbackAddress(position, (Throwable) error);
    }

    private void markCameraReady() {
        cameraReady = true;
    }

    /**
     * The first pass moves to initialPosition without animation, skipping the history modes, and
     * switches to per-mode placement for later passes; later passes call the centring method for
     * the current mode. For one of the two map types tested here the state stays FIRST_INITIATING
     * and this method does nothing; for the other the state advances without a move.
     */
    private void applyInitialCamera() {
        if (initiatingState.equals(InitiatingState.FIRST_INITIATING)
                && DefaultGeoPoint.getInstance().getMapType() != DefaultGeoPoint.MapType.YANDEX) {
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
            if (DefaultGeoPoint.getInstance().getMapType() != DefaultGeoPoint.MapType.DOUBLE_GIS_VECTOR) {
                MapMode mode = this.markersDisplayingType;
                if (mode != MapMode.ORDERS_HISTORY && mode != MapMode.ORDERS_HISTORY_DETAIL) {
                    moveCamera(initialPosition, false);
                }
            }
        } else if (initiatingState.equals(InitiatingState.AFTER_FIRST_INITIATING)) {
            MapMode mode = this.markersDisplayingType;
            if (mode != null) {
                switch (mode) {
                    case MAIN_SCREEN_CREWS:
                        centerOnMainScreenCrews();
                        break;
                    case RIPPLE_ANIMATION:
                        centerOnCreatedOrder();
                        break;
                    case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                        centerOnDepartureAddressWithCrews();
                        break;
                    case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                        centerOnOrderedCrewAndDeparture();
                        break;
                    case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                        centerOnOrderedCrewAndArrival();
                        break;
                    case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                        centerOnWorkAddress();
                        break;
                    case SPECIAL_TRANSPORT_HISTORY:
                        centerOnJaldaToHistory();
                        break;
                    case ORDERS_HISTORY:
                    case ORDERS_HISTORY_DETAIL:
                        centerOnOrdersHistory();
                        break;
                    case CHAT:
                        centerOnChat();
                        break;
                    case ORDER_EDIT:
                        centerOnUpdatedOrder();
                        break;
                    case DRIVER_LOCATION:
                        centerOnDriverLocation();
                        break;
                    case STOPS_BUSES_ADDRESSES:
                        // Route transport mode frames the stops and the suggested route; otherwise
                        // the selected route is framed.
                        if (RouteManager.getInstance().isRouteTransportMode()) {
                            centerOnStopsAndRoute();
                            break;
                        }
                        updateStopsBusesCamera();
                        break;
                    default:
                        centerOnDefaultPosition();
                        break;
                }
            } else {
                centerOnDefaultPosition();
            }
        }
    }

    /**
     * Returns, as a pair, the average and the longest segment length in whole metres, over
     * neighbouring pairs that both have coordinates. Example: segments of 100, 100 and 400 m give
     * (200, 400). Fewer than two points, or a total of zero, give (0, 0).
     */
    private Pair calcSegmentDistanceStats(MapGeoPosition[] positions) {
        int index = 0;
        Integer zero = 0;
        if (positions != null && positions.length > 1) {
            List distances = new ArrayList<>(positions.length);
            long distanceSum = 0L;
            int maxDistance = 0;
            int nextIndex;
            for (; index < positions.length; index = nextIndex) {
                nextIndex = index + 1;
                if (nextIndex < positions.length) {
                    MapGeoPosition position = positions[index];
                    MapGeoPosition nextPosition = positions[nextIndex];
                    if (position != null && position.withCoordinates() && nextPosition != null
                            && nextPosition.withCoordinates()) {
                        int distance = (int) SphericalUtil.computeDistanceBetween(
                                new LatLng(position.getLatitude(), position.getLongitude()),
                                new LatLng(nextPosition.getLatitude(), nextPosition.getLongitude()));
                        distances.add(Integer.valueOf(distance));
                        distanceSum += (long) distance;
                        if (distance > maxDistance) {
                            maxDistance = distance;
                        }
                    }
                }
            }
            if (distanceSum > 0.0 && !distances.isEmpty()) {
                // average and maximal segment length
                return Pair.create((int) (distanceSum / distances.size()), maxDistance);
            }
        }
        return Pair.create(zero, zero);
    }

    /**
     * Reopens taps and clears the handler and runnable that have just run.
     */
    private void onRetryTimeout() {
        canNotifyTap = true;
        cancelPendingRedraw();
    }

    /**
     * The timer's single tick asks the subclass to refresh its markers.
     */
    private void onRefreshTick(Long tick) {
        refreshMarkersOnTick();
    }

    /**
     * Receives each geocoded address. A stamp other than startTime marks an older request: the
     * pending address is cleared, the AddressSearch flag drops, map-position geocoding opens
     * again, and nothing is stored. Otherwise the address goes to the favourite being edited, the
     * order under edit, or the draft order; then the listener is told to refresh, and the camera
     * is placed again.
     */
    private void onAddressSelected(AddressBeforeCreating address) {
        if (startTime != address.getGeocodeStartTime()) {
            OrderManager2.getInstance().setPendingAddress(null);
            AddressSearch.getInstance().setGeocoding(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }
        DisplayType type = this.displayType;
        if (type == DisplayType.FAVORITE_ADDRESS) {
            // The favourite address is marked as coming from the map before it is saved and passed
            // to the edit listener.
            address.setObtainedFrom("map");
            SavedAddressesProvider.getInstance().setMapAddress(address);
            AddressSelectionListener selectionListener = this.favoriteEditListener;
            if (selectionListener != null) {
                selectionListener.onAddressSelected(address);
            }
        } else if (type == DisplayType.UPDATE_ORDER) {
            if (updatedOrder != null) {
                // In edit mode an arrival needs a selected index; with -1 the address is dropped.
                if (addressSelectionType.equals(AddressType.ARRIVAL)) {
                    int selectedArrivalIndex = updatedOrder.getSelectedArrivalIndex();
                    if (selectedArrivalIndex != -1) {
                        updatedOrder.setDestinationAddressAtIndex(address, selectedArrivalIndex);
                    }
                } else if (addressSelectionType.equals(AddressType.DEPARTURE)
                        || addressSelectionType.equals(AddressType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                    updatedOrder.setDepartureAddress(address);
                }
            }
        } else {
            OrderManager2.getInstance().setPendingAddress(null);
            if (addressSelectionType.equals(AddressType.ARRIVAL)) {
                int arrivalIndex = OrderManager2.getInstance().getSelectedStopIndex();
                // In the draft order the arrival goes to the selected stop, or becomes the
                // destination when no stop is selected.
                if (arrivalIndex != -1) {
                    OrderManager2.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(address, arrivalIndex);
                } else {
                    OrderManager2.getInstance().getUncreatedOrder().setDestinationAddress(address);
                }
            } else if (addressSelectionType.equals(AddressType.DEPARTURE)
                    || addressSelectionType.equals(AddressType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                OrderManager2.getInstance().setDepartureDraft(address);
                if (listener != null) {
                    // A new departure may lie in another city; the listener hears of it only when
                    // findCity returns one.
                    CityInfo city = LocationProvider.getInstance().findCity(address, false);
                    if (city != null) {
                        listener.onCityChanged(city);
                    }
                }
            }
        }
        if (listener != null) {
            AddressSearch.getInstance().setGeocoding(false);
            listener.onAddressReset();
            listener.onDataChanged();
        }
        // Normally the camera is placed again after each answer; a false flag skips one such pass
        // and resets itself.
        if (animateAfterGeocoding) {
            applyInitialCamera();
        } else {
            animateAfterGeocoding = true;
        }
    }

    /**
     * Work address of the current bundle, the crew of every bundle order that has coordinates, and
     * road events; an empty list draws nothing.
     */
    private void refreshWorkAddressMarkers() {
        List markers = new ArrayList<>();
        AddressAfterCreating workAddress = getWorkAddress();
        if (workAddress != null) {
            markers.add(new MarkerInfo(workAddress, true, getContext()));
        }
        List bundleOrders = JaldaToRepository.getInstance().getCurrentBundleItems();
        if (!bundleOrders.isEmpty()) {
            for (JaldaToOrder order : (List<JaldaToOrder>) bundleOrders) {
                if (order != null) {
                    CrewInfo crewInfo = order.getCrewInfo();
                    if (crewInfo != null && crewInfo.withCoordinates()) {
                        MarkerInfo crewMarker = MarkerSorter.createCrewInfoMarker(crewInfo, getContext());
                        if (crewMarker != null) {
                            markers.add(crewMarker);
                        }
                    }
                }
            }
        }
        if (VelvaDexManager.getInstance().isCacheValid()) {
            List velvaDex = VelvaDexManager.getInstance().getVelvaDex();
            if (!velvaDex.isEmpty()) {
                List roadEventMarkers = MarkerSorter.createRoadEventMarkers(velvaDex, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        if (!markers.isEmpty()) {
            drawMarkers(markers, true);
        }
    }

    /**
     * An error that reaches the subscriber ends the geocoding subscription; the AddressSearch flag
     * is cleared so it is not left on, and the disposed handle lets subscribeToGeocoding subscribe
     * again.
     */
    private static void logAndStopGeocoding(Throwable e) {
        ErrorLogger.getInstance().log(e);
        AddressSearch.getInstance().setGeocoding(false);
    }

    /**
     * Starting point when the map opens for choosing an address: the current map position by
     * default, the selected arrival stop for arrival (used even without coordinates), and the
     * draft departure for the departure types, or null when that departure has no coordinates.
     */
    private LatLng getSelectedAddressLatLng(boolean useCurrentPosition) {
        if (useCurrentPosition) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (AddressSearch.getInstance().isBusy()) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order == null) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (addressSelectionType != null) {
            UncreatedOrder currentOrder = OrderManager2.getInstance().getUncreatedOrder();
            switch (addressSelectionType) {
                case ARRIVAL:
                    {
                        AddressBeforeCreating destinationAddress = currentOrder.getDestinationAddressAtIndex(
                                OrderManager2.getInstance().getSelectedStopIndex());
                        if (destinationAddress != null) {
                            return new LatLng(destinationAddress.getLatitude(), destinationAddress.getLongitude());
                        }
                        MapGeoPosition currentPosition = getCurrentPosition();
                        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                    }
                case NONE:
                    {
                        MapGeoPosition currentPosition = getCurrentPosition();
                        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                    }
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                case DEPARTURE:
                    {
                        AddressBeforeCreating departureAddress = order.getDepartureAddress();
                        if (departureAddress != null && departureAddress.withCoordinates()) {
                            return new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                        }
                        return null;
                    }
                default:
                    break;
            }
        }
        MapGeoPosition currentPosition = getCurrentPosition();
        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
    }

    /**
     * Joins the route to the release point, the release point, the route to the source address
     * and, for combined parts, their located source points, leaving extraSlots null entries at the
     * end; returns null with no order or no points. Example: 10 + 1 + 15 points with two extra
     * slots give 28 entries, with indexes 26 and 27 free.
     */
    private MapGeoPosition[] getOrderedRoutePositions(int extraSlots) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            List positions = new ArrayList<>();
            MapGeoPosition[] routeToReleasePoint = order.getRouteToReleasePoint(false);
            if (routeToReleasePoint != null && routeToReleasePoint.length > 1) {
                positions.addAll(Arrays.asList(routeToReleasePoint));
            }
            MapGeoPosition releasePoint = order.getReleasePoint();
            if (releasePoint != null && releasePoint.withCoordinates()) {
                positions.add(releasePoint);
            }
            MapGeoPosition[] routeToSourceAddress = order.getRouteToSourceAddress();
            if (routeToSourceAddress != null && routeToSourceAddress.length > 1) {
                positions.addAll(Arrays.asList(routeToSourceAddress));
            }
            if (order.isPartOfCombined()) {
                List<MapGeoPosition> combinedOrderSourceAddressesPoints = order.getCombinedOrderSourceAddressesPoints();
                if (!ArrayUtils.isEmptyList(combinedOrderSourceAddressesPoints)) {
                    List filteredPoints = new ArrayList<>();
                    for (MapGeoPosition point : combinedOrderSourceAddressesPoints) {
                        if (point != null && point.withCoordinates()) {
                            filteredPoints.add(point);
                        }
                    }
                    if (!ArrayUtils.isEmptyList(filteredPoints)) {
                        positions.addAll(filteredPoints);
                    }
                }
            }
            if (!positions.isEmpty()) {
                // the free slots at the end are filled by the caller
                return (MapGeoPosition[]) positions.toArray(new MapGeoPosition[positions.size() + extraSlots]);
            }
        }
        return null;
    }

    /**
     * Collects distinct stops with coordinates from the direct and back stop lists and then from
     * each trip's direct and back ways, in that order; a stop equal to one already collected is
     * kept only at its first place.
     */
    private List collectRouteStops(Route route) {
        List stops = new ArrayList<>();
        Stop[] directWayStops = route.getDirectWayStops();
        if (!ArrayUtils.isEmptyArray(directWayStops)) {
            for (Stop stop : directWayStops) {
                if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                    stops.add(stop);
                }
            }
        }
        Stop[] backWayStops = route.getBackWayStops();
        if (!ArrayUtils.isEmptyArray(backWayStops)) {
            for (Stop stop : backWayStops) {
                if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                    stops.add(stop);
                }
            }
        }
        Trip[] trips = route.getTrips();
        if (!ArrayUtils.isEmptyArray(trips)) {
            for (Trip trip : trips) {
                RoutePoint[] directWay = trip.getDirectWay();
                if (!ArrayUtils.isEmptyArray(directWay)) {
                    for (RoutePoint point : directWay) {
                        Stop stop = point.getStop();
                        if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                            stops.add(stop);
                        }
                    }
                }
                RoutePoint[] backWay = trip.getBackWay();
                if (!ArrayUtils.isEmptyArray(backWay)) {
                    for (RoutePoint point : backWay) {
                        Stop stop = point.getStop();
                        if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                            stops.add(stop);
                        }
                    }
                }
            }
        }
        return stops;
    }

    /**
     * Cuts tracks longer than 270 points. From twice that length on, every round(ratio)-th point
     * is kept; between 1.1 and 2 times, every step-th point, with step = (int)((ratio - 1) * 10).
     * Examples: 1000 points give ratio 3.70, step 4 and 250 points; 405 points give ratio 1.5,
     * step 5 and 81 points. Up to 296 points nothing changes.
     */
    private MapGeoPosition[] thinPositions(MapGeoPosition[] positions) {
        if (positions != null && positions.length > 270) {
            int length = positions.length;
            float ratio = length / 270.0F;
            if (ratio >= 2.0F) {
                int step = Math.round(ratio);
                ArrayList thinned = new ArrayList<>(positions.length);
                for (int index = 0; index < length && index >= 0; index += step) {
                    thinned.add(positions[index]);
                }
                return (MapGeoPosition[]) thinned.toArray(new MapGeoPosition[0]);
            }
            if (ratio > 1.1F) {
                ArrayList thinned = new ArrayList<>(positions.length);
                int step = (int) ((ratio - 1.0F) * 10.0F);
                int index = 0;
                while (index < length && index >= 0) {
                    thinned.add(positions[index]);
                    if (index % step == 0) {
                        index += step;
                        continue;
                    }
                    index++;
                }
                positions = (MapGeoPosition[]) thinned.toArray(new MapGeoPosition[0]);
            }
        }
        return positions;
    }

    /**
     * Splits every segment longer than twice averageDistance at its midpoint and repeats on the
     * new list until no segment is that long, with the average fixed across passes. Example: an
     * average of 100 m and a 500 m segment give two 250 m halves, then four 125 m pieces. Returns
     * null for a null or empty list or a non-positive average.
     */
    private List insertSpacingPoints(List positions, int averageDistance) {
        if (positions != null && !positions.isEmpty() && averageDistance > 0) {
            int size = positions.size();
            // Room for a quarter more points, as a starting capacity only.
            List result = new ArrayList<>((int) (size * 1.25));
            int index = 0;
            boolean modified = false;
            while (index < size) {
                MapGeoPosition position = (MapGeoPosition) positions.get(index);
                result.add(position);
                if (++index < size) {
                    MapGeoPosition nextPosition = (MapGeoPosition) positions.get(index);
                    if (position != null && position.withCoordinates() && nextPosition != null
                            && nextPosition.withCoordinates()) {
                        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                        LatLng nextLatLng = new LatLng(nextPosition.getLatitude(), nextPosition.getLongitude());
                        // a midpoint goes between points more than twice the average distance apart
                        if ((double) (int) SphericalUtil.computeDistanceBetween(latLng, nextLatLng) / averageDistance > 2.0) {
                            result.add(GeoUtils.midpoint(latLng.latitude, latLng.longitude, nextLatLng.latitude,
                                    nextLatLng.longitude));
                            modified = true;
                        }
                    }
                }
            }
            if (modified) {
                return insertSpacingPoints(result, averageDistance);
            }
            return result;
        }
        return null;
    }

    /**
     * A dark accent (brightness under 127) gets alpha 40 and a light one 70; the background is the
     * same colour with alpha 0.
     */
    private void updateAccentColors() {
        if (BitmapUtils.getBrightness(ContextCompat.getColor(getContext(), R.color.accent)) < 127) {
            routeColor = ColorUtils.setAlphaComponent(getResources().getColor(R.color.accent), 40);
        } else {
            routeColor = ColorUtils.setAlphaComponent(getResources().getColor(R.color.accent), 70);
        }
        routeBackgroundColor = ColorUtils.setAlphaComponent(routeColor, 0);
    }

    /**
     * Moves to the draft address for the type (the selected arrival stop for ARRIVAL, the draft
     * departure for NONE and both departure types), and falls back to the created order's
     * departure when that address has no coordinates.
     */
    public void centerOnAddressType(AddressType type) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        AddressBeforeCreating address;
        switch (type) {
            case ARRIVAL:
                {
                    int arrivalIndex = OrderManager2.getInstance().getSelectedStopIndex();
                    address = OrderManager2.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(arrivalIndex);
                    break;
                }
            case NONE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE:
                address = OrderManager2.getInstance().getDraftDeparture();
                break;
            default:
                address = null;
                break;
        }
        if (address != null && address.withCoordinates()) {
            moveCamera(new MapGeoPosition(address), true);
        } else if (order != null && order.getDepartureAddress() != null && order.getDepartureAddress().withCoordinates()) {
            moveCamera(new MapGeoPosition(order.getDepartureAddress()), true);
        }
    }

    /**
     * Markers with id -110 count as transport markers; a null marker or id gives false.
     */
    protected boolean isTransportMarker(MarkerInfo marker) {
        if (marker == null) {
            return false;
        }
        Integer markerId = marker.getId();
        if (markerId == null) {
            return false;
        }
        return markerId.intValue() == -110;
    }

    public abstract void clearMap();

    public abstract void moveCamera(MapGeoPosition position, boolean animate);

    protected abstract void showRouteList(MapGeoPosition center, List<MapGeoPosition> positions);

    public abstract void refreshMap();

    protected abstract void drawRoute(MapGeoPosition center, MapGeoPosition[] positions);

    /**
     * Only in the three crew-choice modes: true when the marker's id equals the draft order's
     * selected crew id.
     */
    protected boolean isSelectedCrewMarker(MarkerInfo marker) {
        MapMode mode = this.markersDisplayingType;
        if (mode != MapMode.MAIN_SCREEN_CREWS && mode != MapMode.PRE_SCREEN_CREWS
                && mode != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            return false;
        }
        if (marker == null) {
            return false;
        }
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order == null) {
            return false;
        }
        CrewInfo selectedCrew = order.getSelectedCrew();
        if (selectedCrew == null) {
            return false;
        }
        Integer markerId = marker.getId();
        if (markerId == null) {
            return false;
        }
        return selectedCrew.getId() == markerId.intValue();
    }

    protected abstract void restartOrderAnimation();

    /**
     * Draws the preliminary route for the selected crew type around its centre, passing null when
     * no centre is found; a frozen camera or an empty route does nothing.
     */
    public void centerOnPreliminaryRoute() {
        OrderPreliminaryInfo info = OrderManager2.getInstance().getPreliminaryInfo();
        if (info == null) {
            return;
        }
        MapGeoPosition[] routeByCrewGroup = info.getRouteByCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType());
        if (routeByCrewGroup != null && routeByCrewGroup.length > 0 && !freezeCamera) {
            LatLng center = GeoUtils.getCenter(routeByCrewGroup);
            crewLatLng = center;
            drawRoute(center != null ? new MapGeoPosition(center.latitude, center.longitude) : null, routeByCrewGroup);
        }
    }

    /**
     * Markers with id -100 or -101 count here; a null marker or id gives false.
     */
    protected boolean isCrewSpecialMarker(MarkerInfo marker) {
        if (marker == null) {
            return false;
        }
        Integer markerId = marker.getId();
        if (markerId == null) {
            return false;
        }
        return markerId.intValue() == -101 || markerId.intValue() == -100;
    }

    /**
     * Offset = padding / size * 30, with padding 20 for a start marker and 40 otherwise; sizes
     * above 100 are first cut to their last two digits plus 100. Example: size 250 becomes 150,
     * and a start marker gives 20 / 150 * 30 = 4; size 60 stays and gives 20 / 60 * 30 = 10.
     */
    protected int calcMarkerOffset(int size, boolean startMarker) {
        int padding = startMarker ? 20 : 40;
        if (size > 100) {
            size -= size / 100 * 100;
            if (size < 100) {
                size += 100;
            }
        }
        return (int) ((double) padding / size * 30.0);
    }

    protected abstract boolean isMapReady();

    /**
     * Returns 1 when the point lies above the maximum latitude or longitude, -1 when it lies below
     * both minimums, and 0 otherwise, including a point below only one minimum.
     */
    protected int compareBounds(double maxLatitude, double minLatitude, double maxLongitude, double minLongitude,
            double latitude, double longitude) {
        return !(latitude > maxLatitude) && !(longitude > maxLongitude)
                ? latitude < minLatitude && longitude < minLongitude ? -1 : 0 : 1;
    }

    /**
     * True when this map's type is the one DefaultGeoPoint currently uses.
     */
    public boolean isCurrentMapType() {
        return DefaultGeoPoint.getInstance().getMapType() == getMapType();
    }

    /**
     * With a created order, true only for multi-address orders. Without one, true in the history
     * modes and otherwise only when an order route exists.
     */
    protected boolean isAutoRefreshEnabled() {
        if (OrderManager2.getInstance().getCreatedOrder() != null) {
            return OrderManager2.getInstance().isMultiAddress();
        }
        MapMode mode = this.markersDisplayingType;
        if (mode != MapMode.SPECIAL_TRANSPORT_HISTORY && mode != MapMode.ORDERS_HISTORY
                && mode != MapMode.ORDERS_HISTORY_DETAIL) {
            return OrderManager2.getInstance().hasOrderRoute();
        }
        return true;
    }

    public void enableCameraMoving() {
        canMoveCamera = true;
    }

    /**
     * False in all-crews mode or with an undefined crew type, whatever the two flags say.
     */
    public boolean canGeocodeFromAnyPosition() {
        boolean allCrewsMode = CrewTypeManager.getInstance().isAllCrewsMode();
        boolean freeMode = CrewTypeManager.getInstance().isSelectedCrewTypeUndefined();
        return !allCrewsMode && !freeMode && (canGeocodeFromCurrentPosition || canGeocodeFromMapPosition);
    }

    /**
     * On the main screen, true for any route of two or more points. Otherwise true when the
     * route's first point is nearer than its last to the departure, taken from the created order
     * or else the draft; without a located departure, false.
     */
    protected boolean shouldShowFullRoute(MapGeoPosition[] positions) {
        if (positions != null && positions.length > 1) {
            if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS) {
                return true;
            }
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if (order != null) {
                AddressAfterCreating departureAddress = order.getDepartureAddress();
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    return isFirstCloserToAddress(departureAddress, positions[0], positions[positions.length - 1]);
                }
            } else {
                UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
                    if (departureAddress != null && departureAddress.withCoordinates()) {
                        return isFirstCloserToAddress(departureAddress, positions[0], positions[positions.length - 1]);
                    }
                }
            }
        }
        return false;
    }

    public abstract void hideMarkers();

    /**
     * True when no crew type is known or the type is not a bus type.
     */
    protected boolean isNotBusType() {
        CrewType selectedCrewGrewType = getSelectedCrewGrewType();
        return selectedCrewGrewType == null || !selectedCrewGrewType.isBusType();
    }

    /**
     * Only marks the need; drawing happens in onContentReady once the map is ready.
     */
    public void requestRedraw() {
        needRedraw = true;
    }

    /** Draws the markers and camera for the current mode again. */
    public void refresh() {
        // Draws at once when the map is ready; otherwise the flag waits for the next
        // onContentReady.
        requestRedraw();
        onContentReady();
    }

    /** Reverse-geocodes a position as if the map had stopped there. */
    public void geocode(MapGeoPosition position) {
        if (position != null) {
            // Stamped as a stop of the map is, so its answer is the one awaited.
            startTime = System.currentTimeMillis();
            position.setGeocodeStartTime(startTime);
            positionSubject.onNext(position);
        }
    }

    /** True once init has run on this map. */
    public boolean isInitialized() {
        return pinPositionProvider != null;
    }

    /** The screen is leaving: the periodic refresh and the geocoding stop. */
    public void onMapPause() {
        cancelRefreshTimer();
        disposeGeocoding();
    }

    /** The screen is back: geocoding resumes and, when asked, the map is drawn again. */
    public void onMapResume(boolean redraw) {
        // Geocoding resumes only when it was enabled for this map.
        if (useGeocoding) {
            subscribeToGeocoding();
        }
        if (redraw) {
            refresh();
        }
    }

    public void onMapStart() {
        // Visibility also decides whether centerOnDriverLocation animates its single-point move.
        mapVisible = true;
        requestRedraw();
    }

    public void onMapStop() {
        mapVisible = false;
        clearAnimations();
    }

    /** The order's address markers are drawn with the next redraw, which happens now. */
    public void showAddressMarkers() {
        markersVisible = true;
        refresh();
    }

    /** Drops the drawn route; the map draws again without it. */
    public void clearRoute() {
        // The pending route request is stopped before the tracks are dropped and the map is
        // cleared.
        disposeRoute();
        mainRoute = null;
        secondaryRoute = null;
        tertiaryRoute = null;
        transportRoute = null;
        extraRoute = null;
        ghostRoute = null;
        clearMap();
        requestRedraw();
    }

    /**
     * The order's city changed: the next draw places the camera anew, on the new city's centre when
     * it is known.
     */
    public void setCityChanged(boolean cityChanged) {
        // A new city sends the next camera placement back to the first-pass move, at the new city
        // centre, or at the former initial position when no centre is known.
        if (cityChanged) {
            MapGeoPosition cityCenter = getCityCenter();
            if (cityCenter != null) {
                initialPosition = cityCenter;
            }
            initiatingState = InitiatingState.FIRST_INITIATING;
        }
    }

    /** A frozen camera stays where it is while routes and crews are drawn. */
    public void setFrozen(boolean frozen) {
        freezeCamera = frozen;
    }

    /** While false the map takes no touches: it cannot be moved or zoomed. */
    public void setGestureEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true takes every touch away from the child views, so the map cannot be dragged
        // or zoomed.
        if (!gesturesEnabled) {
            return true;
        }
        // A touch sequence starts with one ACTION_DOWN, so the listener hears once per gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onMapTouched();
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While gestures are off every touch is consumed here; otherwise the layout's own handling
        // decides.
        return !gesturesEnabled || super.onTouchEvent(event);
    }

    /** The route drawn is older than the route the server now has for the order. */
    protected boolean isRecentRouteAllowed() {
        // False while no route id is expected, and false once the drawn route has the expected id.
        return expectedRouteId != 0 && !isRouteFull();
    }

    /**
     * The pause between two steps of a track animation: the whole track takes about two seconds
     * to draw (one second when it is drawn again).
     */
    protected long getTrackAnimationDuration(int pointCount, boolean firstDraw) {
        // Example: 400 points on a first draw wait 2000 / 400 = 5 ms per step; above 2000 points
        // every step still waits at least 1 ms.
        long total = firstDraw ? 2000L : 1000L;
        return Math.max(1L, total / Math.max(pointCount, 1));
    }

    /** Shows or stops following the crew's movement (the order's track) on the map. */
    public abstract void setTrackingEnabled(boolean enabled);

    /**
     * Points are inserted only when the longest segment is more than twice the average. Stats of
     * (0, 0) give 0 / 0, which is NaN and fails the test, so the input comes back unchanged.
     * Example: segments 100, 100 and 400 give a ratio of exactly 2 and nothing changes; 100, 100
     * and 700 give an average of 300, and the 700 m segment is split into two 350 m halves.
     */
    protected MapGeoPosition[] balanceRoutePositions(MapGeoPosition[] positions) {
        if (positions != null && positions.length > 1) {
            Pair stats = calcSegmentDistanceStats(positions);
            int averageDistance = (Integer) stats.first;
            if ((double) ((Integer) stats.second).intValue() / averageDistance > 2.0) {
                List balanced = insertSpacingPoints(new ArrayList<>(Arrays.asList(positions)), averageDistance);
                if (balanced != null && !balanced.isEmpty()) {
                    positions = (MapGeoPosition[]) balanced.toArray(new MapGeoPosition[balanced.size()]);
                }
            }
        }
        return positions;
    }

    /**
     * Compares the marker id with the created order's assigned crew id; false without an order or
     * an assigned crew.
     */
    protected boolean isAssignedCrewMarker(MarkerInfo marker) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            return false;
        }
        CrewInfo assignedCrew = order.getAssignedCrew();
        if (assignedCrew == null) {
            return false;
        }
        return marker != null && marker.getId().intValue() == assignedCrew.getId();
    }

    /**
     * Frees what the map holds: the refresh timer, animations and running requests. Subclasses free
     * their own map objects first and then call this.
     */
    public void releaseResources() {
        cancelRefreshTimer();
        clearAnimations();
        disposeGeocoding();
        disposeMarkerAnimation();
    }

    /** The full release before the map is thrown away; subclasses add their overlays and views. */
    public void releaseResourcesAll() {
        releaseResources();
    }

     /** Takes away the ripple and other transient markers the map added on its own. */
    protected abstract void refreshMarkers();

    /**
     * Converts the current time to server time with DateFormatter and tests it against the range
     * with DateUtils.isBetween.
     */
    protected boolean isNowBetween(Date from, Date to) {
        return DateUtils.isBetween(DateFormatter.getInstance().toServerTime(new Date()), from, to);
    }

    /**
     * Does nothing until subscribeToCameraChanges has built the chain. The subscription also joins
     * disposables, so release ends it.
     */
    public void subscribeToGeocoding() {
        if (mapSubscription != null) {
            Disposable handle = geocodeDisposable;
            if (handle == null || handle.isDisposed()) {
                Disposable subscription = geocodeDisposable = mapSubscription.subscribe(
                        address -> onAddressSelected((AddressBeforeCreating) address),
                        error -> logAndStopGeocoding((Throwable) error));
                disposables.add(subscription);
            }
        }
    }

    /**
     * Only taps seen in the crew-related modes reach notifyMarkerClicked; the subscription joins
     * disposables so release ends it.
     */
    protected void subscribeToMarkerTaps() {
        Disposable subscription = markerTapSubject.filter(marker -> isCrewsMarkerMode((MarkerInfo) marker))
                .subscribe(marker -> notifyMarkerClicked((MarkerInfo) marker), error -> logError((Throwable) error));
        disposables.add(subscription);
    }

    /**
     * With a created order, compares the id with the assigned crew, or with the last crew when
     * none is assigned; without an order it is always false.
     */
    protected boolean isSelectedCrewId(int crewId) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        boolean selected = false;
        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            if (assignedCrew == null) {
                assignedCrew = OrderManager2.getInstance().getLastCrew();
            }
            if (assignedCrew != null && assignedCrew.getId() == crewId) {
                selected = true;
            }
        }
        return selected;
    }

    /**
     * Builds a MarkerView from the marker's layout and images. When scaling, crew images (ids
     * above 0) and ids -100 and -103 shrink to 65% and id -101 to 50%, while other ids keep full
     * size.
     */
    protected MarkerView createMarkerView(MarkerInfo marker, boolean scaleImages) {
        MarkerView markerView = new MarkerView(getContext());
        markerView.setRootViewLayoutResource(marker.getLayoutResource());
        if (scaleImages) {
            List imageViews = marker.getImageViews();
            if (imageViews != null && !imageViews.isEmpty()) {
                Iterator iterator = imageViews.iterator();
                while (iterator.hasNext()) {
                    View view = (ImageView) iterator.next();
                    if (view != null) {
                        if (marker.getId().intValue() > 0) {
                            view.setScaleX(0.65F);
                            view.setScaleY(0.65F);
                            continue;
                        }
                        if (marker.getId().intValue() == -100) {
                            view.setScaleX(0.65F);
                            view.setScaleY(0.65F);
                            continue;
                        }
                        if (marker.getId().intValue() == -103) {
                            view.setScaleX(0.65F);
                            view.setScaleY(0.65F);
                            continue;
                        }
                        if (marker.getId().intValue() == -101) {
                            view.setScaleX(0.5F);
                            view.setScaleY(0.5F);
                        }
                    }
                }
                markerView.setImageViewDrawable(imageViews);
            }
        } else {
            markerView.setImageViewDrawable(marker.getImageViews());
        }
        markerView.inflateContent();
        markerView.onContentReady();
        return markerView;
    }

    /**
     * True only while the user has touched the map and a route is ready.
     */
    protected boolean isTouchedRoute() {
        return touchedByUser && RouteManager.getInstance().isRouteReady();
    }

    /**
     * Used when no mode is set: crews and order addresses (while JaldaTo is inactive and crews
     * exist) plus the given location, drawn without animation; with neither, nothing is drawn.
     */
    public void refreshWithLocation(Location location) {
        boolean jaldaToActive = JaldaToRepository.getInstance().isActive();
        List crews;
        if (!jaldaToActive) {
            crews = AppConfig.getInstance().getCrews();
        } else {
            crews = null;
        }
        List markers;
        if (crews != null && !crews.isEmpty()) {
            CrewInfo selectedCrew = OrderManager2.getInstance().getUncreatedOrder().getSelectedCrew();
            boolean crewSelected = OrderManager2.getInstance().isCrewSelected();
            markers = MarkerSorter.createMarkers(crews, getAddresses(), crewSelected ? selectedCrew : null, true,
                    getContext());
        } else {
            markers = new ArrayList<>();
        }
        if (location != null) {
            markers.add(createLocationMarker(location));
        }
        if (!markers.isEmpty()) {
            clearAnimations();
            drawMarkers(markers, false);
        }
    }

    /**
     * Same marker type, same order, and exactly equal coordinates by Double.compare; a null
     * position on either side never matches.
     */
    protected boolean isSameMarker(MarkerInfo marker, MarkerInfo otherMarker) {
        boolean same = false;
        if (marker != null && otherMarker != null) {
            if (marker.getMarkerType() != otherMarker.getMarkerType()) {
                return false;
            }
            if (marker.getOrder() != otherMarker.getOrder()) {
                return false;
            }
            LatLng position = marker.getLatLng();
            LatLng otherPosition = otherMarker.getLatLng();
            if (position != null && otherPosition != null && Double.compare(position.latitude, otherPosition.latitude) == 0
                    && Double.compare(position.longitude, otherPosition.longitude) == 0) {
                same = true;
            }
        }
        return same;
    }

    /**
     * The field is cleared only when the handle was still live; an already disposed handle stays
     * in place.
     */
    protected void disposeMarkerAnimation() {
        Disposable handle = this.markerAnimationDisposable;
        if (handle != null && !handle.isDisposed()) {
            this.markerAnimationDisposable.dispose();
            this.markerAnimationDisposable = null;
        }
    }

    /**
     * Removes the pending reset so recentlyMoved keeps its value; the fields are cleared only when
     * both the handler and the runnable exist.
     */
    protected void cancelRecentlyMovedReset() {
        Handler resetHandler = this.recentlyMovedHandler;
        if (resetHandler != null) {
            Runnable resetRunnable = this.recentlyMovedRunnable;
            if (resetRunnable != null) {
                resetHandler.removeCallbacks(resetRunnable);
                this.recentlyMovedHandler = null;
                this.recentlyMovedRunnable = null;
            }
        }
    }

    protected abstract void updateRouteControls(boolean routeMode);

    /**
     * Readiness of the map itself, as the subclass reports it.
     */
    protected boolean isContentReady() {
        return isMapReady();
    }

    protected void disposeRoute() {
        Disposable handle = routeDisposable;
        if (handle != null) {
            handle.dispose();
            routeDisposable = null;
        }
    }

    /**
     * Each call replaces the stored handler and runnable, so only the newest reset can be
     * cancelled.
     */
    protected void scheduleRecentlyMovedReset() {
        recentlyMovedRunnable = () -> resetRecentlyMoved();
        (recentlyMovedHandler = new Handler()).postDelayed(recentlyMovedRunnable, 1500L);
    }

    @Override
    public void onContentReady() {
        // Markers are built first and the camera placed second, so the centring methods run on the
        // same mode the markers were built for.
        if (isContentReady() && needRedraw) {
            if (markersDisplayingType != null) {
                ErrorLogger.getInstance().log(getClass(), "MapViewBase", markersDisplayingType.toString());
            }
            applyMarkersByType();
            applyInitialCamera();
        }
    }

    protected abstract void refreshMarkersOnTick();

    public abstract void centerOnMapPosition(MapGeoPosition position, boolean animate);

    /**
     * Cancels only animators that are still running, then empties the list whatever their state,
     * and clears the Rx animation work.
     */
    public void clearAnimations() {
        List runningAnimators = animators;
        if (runningAnimators != null && !runningAnimators.isEmpty()) {
            for (ValueAnimator animator : (List<ValueAnimator>) animators) {
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
            }
            animators.clear();
        }
        if (animationDisposables.size() > 0) {
            animationDisposables.clear();
        }
    }

    /**
     * Nulling the field lets subscribeToRefreshTimer start a new timer.
     */
    public void cancelRefreshTimer() {
        Disposable subscription = this.refreshSubscription;
        if (subscription != null) {
            subscription.dispose();
            this.refreshSubscription = null;
        }
    }

    public abstract void stopAnimations();

    public abstract void updateRouteAnimations();

    public AddressType getAddressSelectionType() {
        return addressSelectionType;
    }

    /**
     * The theme's route colour (dark or light) at alpha 90, computed once; a later theme change
     * keeps the cached value.
     */
    protected int getAnimTrackBackgroundColor() {
        if (animTrackBackground == 0) {
            int colorId = ThemeUtils.isDarkTheme() ? R.color.route_color_dark : R.color.route_color;
            animTrackBackground = ColorUtils.setAlphaComponent(getResources().getColor(colorId), 90);
        }
        return animTrackBackground;
    }

    /**
     * Reads the created order's suggested crew, not its assigned crew; null without an order, a
     * crew or coordinates.
     */
    protected MapGeoPosition getAssignedCrewPosition() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            return null;
        }
        CrewInfo suggestedCrew = order.getSuggestedCrew();
        if (suggestedCrew == null) {
            return null;
        }
        if (!suggestedCrew.withCoordinates()) {
            return null;
        }
        return new MapGeoPosition(suggestedCrew.getLatitude(), suggestedCrew.getLongitude());
    }

    public abstract MapGeoPosition getCurrentPosition();

    public abstract float getCurrentZoom();

    protected abstract LatLng getMapCurrentPoint();

    public DefaultGeoPoint.MapType getMapType() {
        return mapType;
    }

    public MapMode getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    protected abstract MapGeoPosition getPinPosition();

    /**
     * Top margin plus the pin's approximate height, each rounded on its own. The favourite screen
     * uses pinTopMargin when it is positive, else its own dimension; every other display type uses
     * the pre-screen dimension.
     */
    protected int getPinViewTopMarginPx() {
        Resources resources = getResources();
        float topMargin;
        switch (displayType) {
            case FAVORITE_ADDRESS:
                {
                    int margin = pinTopMargin;
                    topMargin = margin > 0 ? margin : resources.getDimension(R.dimen.favor_screen_position_pin_top_margin);
                    break;
                }
            default:
                topMargin = resources.getDimension(R.dimen.pre_screen_position_pin_top_margin);
                break;
        }
        return Math.round(topMargin) + Math.round(resources.getDimension(R.dimen.pin_approximate_height));
    }

    /**
     * The selected-crew background tinted with the accent colour, as a bitmap; null when the
     * drawable cannot be loaded.
     */
    protected Bitmap getSelectionBitmap() {
        Drawable drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_selected_crew_background,
                R.color.accent);
        if (drawable != null) {
            return BitmapUtils.drawableToBitmap(drawable);
        }
        return null;
    }

    /**
     * Midpoint of a two-finger touch in whole pixels; any other pointer count, or a pointer index
     * the event rejects, gives null. Example: fingers at (100, 200) and (300, 400) give (200,
     * 300).
     */
    protected Point getTouchEventMiddlePoint() {
        MotionEvent event = this.touchEvent;
        if (event != null && event.getPointerCount() == 2) {
            Point first = new Point();
            Point second = new Point();
            Point middle = new Point();
            try {
                MotionEvent firstXEvent = this.touchEvent;
                first.x = (int) firstXEvent.getX(0);
                MotionEvent firstYEvent = this.touchEvent;
                first.y = (int) firstYEvent.getY(0);
                MotionEvent secondXEvent = this.touchEvent;
                second.x = (int) secondXEvent.getX(1);
                MotionEvent secondYEvent = this.touchEvent;
                int secondY = second.y = (int) secondYEvent.getY(1);
                middle.x = (first.x + second.x) / 2;
                middle.y = (first.y + secondY) / 2;
                return middle;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    public UpdatedOrder getUpdatedOrderWorkCopy() {
        return updatedOrder;
    }

    public abstract MapGeoPosition toMapPosition(double x, double y);

    /**
     * Writes the position into the created order's assigned crew object itself, so every reader of
     * that order sees the change.
     */
    protected void updateAssignedCrewPosition(double latitude, double longitude) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            if (assignedCrew != null) {
                assignedCrew.setLatitude(latitude);
                assignedCrew.setLongitude(longitude);
            }
        }
    }

    /**
     * Tells the listener to refresh crews, only in pre-screen mode.
     */
    protected void notifyPreScreenCrews() {
        MapListener mapListener = this.listener;
        if (mapListener != null && markersDisplayingType == MapMode.PRE_SCREEN_CREWS) {
            mapListener.onCrewsRefresh();
        }
    }

    /**
     * Dispatches to the marker builder for the mode; with no mode set, the crews and the device
     * location are drawn instead.
     */
    protected void applyMarkersByType() {
        MapMode mode = this.markersDisplayingType;
        if (mode != null) {
            switch (mode) {
                case MAIN_SCREEN_CREWS:
                    refreshMainScreenCrews();
                    break;
                case PRE_SCREEN_CREWS:
                    refreshPreScreenCrews();
                    break;
                case RIPPLE_ANIMATION:
                    refreshRippleAnimation();
                    break;
                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    refreshDepartureAvailableCrews();
                    break;
                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                    refreshOrderDepartureMarkers();
                    break;
                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                    refreshOrderArrivalMarkers();
                    break;
                case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                    refreshWorkAddressMarkers();
                    break;
                case SPECIAL_TRANSPORT_HISTORY:
                    refreshJaldaToHistory();
                    break;
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    refreshOrdersHistoryMarkers();
                    break;
                case CHAT:
                    refreshChatMarkers();
                    break;
                case ORDER_EDIT:
                    refreshOrderEditMarkers();
                    break;
                case DRIVER_LOCATION:
                    refreshDriverLocationMarkers();
                    break;
                case STOPS_BUSES_ADDRESSES:
                    if (RouteManager.getInstance().isRouteTransportMode()) {
                        refreshStopsBusesRoute();
                        break;
                    }
                    refreshStopsBusesMarkers();
                    break;
                default:
                    break;
            }
        } else {
            selectedListTab = null;
            refreshWithLocation(LocationProvider.getInstance().getLastLocation());
        }
    }

    /**
     * Full teardown: the subclass's release first, then the geocoding and tap subscriptions, then
     * the route request.
     */
    public void release() {
        releaseResourcesAll();
        CompositeDisposable bag = disposables;
        if (bag != null) {
            bag.clear();
        }
        disposeRoute();
    }

    protected abstract void setCameraTarget(MapGeoPosition position);

    /**
     * A transport route with positions takes precedence over the route passed in.
     */
    protected MapGeoPosition[] getRouteTrackPositions(RouteTrack defaultRoute) {
        RouteTrack route = transportRoute;
        if (route != null && route.getPositions() != null) {
            return transportRoute.getPositions();
        }
        if (defaultRoute != null) {
            return defaultRoute.getPositions();
        }
        return null;
    }

    /**
     * Moves the address to the city centre, else to the default geo point; with neither available
     * the address keeps its coordinates.
     */
    protected void fillAddressWithCityCenter(Address address) {
        if (address != null) {
            MapGeoPosition cityCenter = getCityCenter();
            if (cityCenter != null) {
                address.setLatitude(cityCenter.getLatitude());
                address.setLongitude(cityCenter.getLongitude());
            } else {
                MapGeoPosition mapCenter = getMapCenter();
                if (mapCenter != null) {
                    address.setLatitude(mapCenter.getLatitude());
                    address.setLongitude(mapCenter.getLongitude());
                }
            }
        }
    }

    /**
     * Sets the scale on the marker and draws its bitmap. Outside route modes a non-bus crew gets
     * its type's marker image, scaled. Otherwise the bus crew with the marker's id gets a bus
     * bitmap, with the crew type passed only outside route modes. No matching bus crew, or a null
     * marker, gives null.
     */
    protected Bitmap createCrewMarkerBitmap(int index, float scale, MarkerInfo marker) {
        if (marker != null) {
            marker.setScale(scale);
            boolean routeMode;
            if (!RouteManager.getInstance().isRouteReady() && !RouteManager.getInstance().isRouteTransportMode()) {
                routeMode = false;
            } else {
                routeMode = true;
            }
            CrewType crewType = CrewTypeManager.getInstance().getCrewType(marker.getCrewGroupId());
            if (!routeMode && (crewType == null || !crewType.isBusType())) {
                return BitmapUtils.scaleBitmap(CrewType.getMarkerImage(marker.getImageKey(index)), scale);
            }
            List busCrews = AppConfig.getInstance().getBusCrews();
            if (busCrews != null && !busCrews.isEmpty()) {
                for (CrewInfo crew : (List<CrewInfo>) busCrews) {
                    if (crew != null && crew.getId() == marker.getId().intValue()) {
                        return MarkerSorter.createBusMarkerBitmap(crew, !routeMode ? crewType : null, scale, getContext());
                    }
                }
            }
        }
        return null;
    }

    /**
     * The release route (asked for with true) followed by the source route when both have points;
     * otherwise the source route alone, which may be null. Example: 12 and 30 points give 42.
     */
    protected MapGeoPosition[] getCombinedSourceRoute(CreatedOrder order) {
        if (order != null) {
            MapGeoPosition[] routeToReleasePoint = order.getRouteToReleasePoint(true);
            MapGeoPosition[] routeToSourceAddress = order.getRouteToSourceAddress();
            if (routeToReleasePoint != null && routeToReleasePoint.length > 0 && routeToSourceAddress != null
                    && routeToSourceAddress.length > 0) {
                MapGeoPosition[] positions = Arrays.copyOf(routeToReleasePoint,
                        routeToReleasePoint.length + routeToSourceAddress.length);
                System.arraycopy(routeToSourceAddress, 0, positions, routeToReleasePoint.length,
                        routeToSourceAddress.length);
                return positions;
            }
            return routeToSourceAddress;
        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer is stopped before the view leaves the window, so no later tick runs
        // refreshMarkersOnTick on the detached map.
        cancelRefreshTimer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The first layout pass places the camera unless a promo is active, and in every case
        // leaves the first-pass state.
        if (initiatingState.equals(InitiatingState.FIRST_INITIATING)) {
            if (!PromoCodeManager.getInstance().isPromoActive()) {
                applyInitialCamera();
            }
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
        }
    }

    /**
     * Returns the route's positions whether or not they are empty; null only for a null route.
     */
    protected MapGeoPosition[] getTrackPositions(RouteTrack route) {
        if (route != null) {
            if (route.getPositions() != null && route.getPositions().length > 0) {
                return route.getPositions();
            }
            return route.getPositions();
        }
        return null;
    }

    /**
     * Matches by id only; entries with null ids never match.
     */
    protected boolean containsMarker(List markers, MarkerInfo marker) {
        boolean found = false;
        if (markers != null && marker != null) {
            Iterator iterator = markers.iterator();
            MarkerInfo candidate;
            do {
                if (!iterator.hasNext()) {
                    return found;
                }
                candidate = (MarkerInfo) iterator.next();
            } while (candidate == null || candidate.getId() == null || !candidate.getId().equals(marker.getId()));
            found = true;
        }
        return found;
    }

    public MarkerInfo createLocationMarker(Location location) {
        return new MarkerInfo(getContext(), location);
    }

    public abstract void animateTo(MapGeoPosition position);

    /** The picture of a moving crew: its car, turned the way it drives. */
    protected Bitmap createRouteMarkerBitmap(int iconIndex, float rotation, MarkerInfo marker) {
        // The crew bitmap, drawn at the marker's own scale (1 without a marker) and rotated by the
        // given angle; null when no crew bitmap could be made.
        Bitmap bitmap = createCrewMarkerBitmap(iconIndex, marker != null ? marker.getScale() : 1f, marker);
        return bitmap != null ? BitmapUtils.rotate(bitmap, rotation) : null;
    }

    /**
     * The tag of the marker's first image view when it is an Integer, else null.
     */
    protected Integer getMarkerTag(MarkerInfo marker) {
        List imageViews;
        Object tag;
        if (marker != null && (imageViews = marker.getImageViews()) != null && imageViews.size() > 0) {
            tag = ((ImageView) imageViews.get(0)).getTag();
        } else {
            tag = null;
        }
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        return null;
    }

    /**
     * Without a created order any ripple mode counts; with one, only when exactly one of its
     * addresses is non-empty.
     */
    protected boolean isSingleAddressRipple() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            MapMode mode = this.markersDisplayingType;
            return mode != null && mode.equals(MapMode.RIPPLE_ANIMATION);
        }
        List<AddressAfterCreating> nonEmptyAddresses = order.getNonEmptyAddresses();
        MapMode mode = this.markersDisplayingType;
        return mode != null && mode.equals(MapMode.RIPPLE_ANIMATION) && nonEmptyAddresses != null
                && nonEmptyAddresses.size() == 1;
    }

    /**
     * True only with a created order and in one of the two ordered-crew modes.
     */
    protected boolean isOrderedCrewMode() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            return false;
        }
        MapMode mode = this.markersDisplayingType;
        return mode == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS || mode == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
    }

    public void setAddressTypeToSelectByMoving(AddressType addressSelectionType) {
        this.addressSelectionType = addressSelectionType;
    }

    /**
     * Prepares the order track for drawing: nulls removed, padded up to 50 points, long segments
     * split, then thinned. The last setPositions always runs, so the route ends up holding the
     * thinned array even when balancing changed nothing.
     */
    protected void setBalancedOrderTrack(RouteTrack route) {
        if (route != null) {
            MapGeoPosition[] positions = addMidpointsRecursively(removeNullPositions(route.getPositions()));
            MapGeoPosition[] balancedPositions = balanceRoutePositions(positions);
            if (positions != null && balancedPositions != null && positions.length != balancedPositions.length) {
                route.setPositions(balancedPositions);
            }
            route.setPositions(thinPositions(balancedPositions));
            System.gc();
        }
    }

    /**
     * Like setBalancedOrderTrack, but the suggested crew's position goes first unless the order
     * has both release and source routes. The route is replaced only when balancing added points
     * and no transport route with positions exists.
     */
    protected void setBalancedTrack(RouteTrack route) {
        MapGeoPosition[] positions = addMidpointsRecursively(removeNullPositions(route.getPositions()));
        MapGeoPosition crewPosition;
        if (hasReleaseAndSourceRoutes()) {
            crewPosition = null;
        } else {
            crewPosition = getAssignedCrewPosition();
        }
        if (crewPosition != null) {
            MapGeoPosition[] positionsWithCrew = prependPosition(positions, crewPosition);
            RouteTrack currentTransportRoute = transportRoute;
            if (currentTransportRoute == null || currentTransportRoute.getPositions() == null) {
                MapGeoPosition[] balancedPositions = balanceRoutePositions(positionsWithCrew);
                if (positionsWithCrew != null && balancedPositions != null
                        && positionsWithCrew.length != balancedPositions.length) {
                    route.setPositions(thinPositions(balancedPositions));
                }
            }
        } else {
            RouteTrack currentTransportRoute = transportRoute;
            if (currentTransportRoute == null || currentTransportRoute.getPositions() == null) {
                MapGeoPosition[] balancedPositions = balanceRoutePositions(positions);
                if (positions != null && balancedPositions != null && positions.length != balancedPositions.length) {
                    route.setPositions(thinPositions(balancedPositions));
                }
            }
        }
        System.gc();
    }

    public void setBottomPadding(int padding) {
        // Example: with a screen height of 2000, a padding of 1100 is ignored and 1000 is kept.
        if (padding <= ScreenUtils.getScreenHeight() / 2) {
            bottomPadding = padding;
        }
    }

    public void setCanGeocodeFromCurrentPosition(boolean value) {
        canGeocodeFromCurrentPosition = value;
    }

    public void setCanGeocodeFromMapPosition(boolean value) {
        canGeocodeFromMapPosition = value;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setFavoriteEditListener(AddressSelectionListener favoriteEditListener) {
        this.favoriteEditListener = favoriteEditListener;
    }

    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    public void setMapInitialPosition(MapGeoPosition initialPosition) {
        this.initialPosition = initialPosition;
    }

    public void setMapType(DefaultGeoPoint.MapType mapType) {
        this.mapType = mapType;
    }

    public void setMapVisible(boolean visible) {
        mapVisible = visible;
    }

    public void setMarkersDisplayingType(MapMode markersDisplayingType) {
        // The former mode is kept so centerOnCreatedOrder can tell a redraw in the same mode from
        // a mode change.
        previousMarkersType = this.markersDisplayingType;
        this.markersDisplayingType = markersDisplayingType;
    }

    public void setNeedCheckAllPointVisible(boolean value) {
        needCheckAllPointVisible = value;
    }

    public void setNeedToAnimateAfterGeocoding(boolean value) {
        animateAfterGeocoding = value;
    }

    public void setNeedToUpdateCrews(boolean value) {
        needToUpdateCrews = value;
    }

    public void setPinTopMargin(int margin) {
        pinTopMargin = margin;
    }

    public void setSelectedListTab(CrewTab tab) {
        selectedListTab = tab;
    }

    public void setShouldUseCoordinatesCorrection(boolean useCoordinatesCorrection) {
        this.useCoordinatesCorrection = useCoordinatesCorrection;
    }

    public void setShouldUseGeocoding(boolean useGeocoding) {
        this.useGeocoding = useGeocoding;
    }

    public void setTouchedByUser(boolean value) {
        touchedByUser = value;
    }

    public void setUpdatedOrderWorkCopy(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setUserInteracted(boolean value) {
        userInteracted = value;
    }

    public abstract void setZoom(float zoom);

    /**
     * True when an expected route id is set and the drawn route has it.
     */
    protected boolean isRouteFull() {
        int expected = expectedRouteId;
        return expected != 0 && currentRouteId == expected;
    }

    protected boolean isNotTracking() {
        return !OrderManager2.getInstance().isTrackingRoute();
    }

    /**
     * False on the main screen and in ripple mode unless combined mode is on; true in every other
     * mode.
     */
    protected boolean canShowRoute() {
        MapMode mode = this.markersDisplayingType;
        return mode != MapMode.MAIN_SCREEN_CREWS && mode != MapMode.RIPPLE_ANIMATION
                || OrderManager2.getInstance().isCombinedMode();
    }

    /**
     * First marker whose id equals the given id; null entries are skipped and a null id finds
     * nothing.
     */
    protected MarkerInfo findMarkerById(Integer id, List markers) {
        if (markers != null && !markers.isEmpty() && id != null) {
            for (MarkerInfo marker : (List<MarkerInfo>) markers) {
                if (marker == null) {
                    continue;
                }
                Integer markerId = marker.getId();
                if (markerId != null && markerId.equals(id)) {
                    return marker;
                }
            }
        }
        return null;
    }

    /**
     * Grows a track of 2 to 49 points by one point per call until it has 50. With two points the
     * new point goes between them. Otherwise a random index i is taken: the point for i and i+1 is
     * placed after i, or, when i+1 is the last index, the point for i and i-1 is placed at i.
     * Shorter or longer inputs come back unchanged.
     */
    protected MapGeoPosition[] addMidpointsRecursively(MapGeoPosition[] positions) {
        if (positions != null && positions.length > 1 && positions.length < 50) {
            // a midpoint is inserted next to a random point until the track has 50 points
            int randomIndex = NumberUtils.randomInt(1, positions.length - 1);
            MapGeoPosition[] extendedPositions = new MapGeoPosition[positions.length + 1];
            int length = positions.length;
            boolean insertAfter = false;
            // A neighbour without coordinates leaves this null, and the null is inserted all the
            // same.
            MapGeoPosition midpoint = null;
            if (length == 2) {
                MapGeoPosition first = positions[0];
                MapGeoPosition second = positions[1];
                if (first != null && first.withCoordinates() && second != null && second.withCoordinates()) {
                    midpoint = LocationUtils.destinationPosition(first.getLatitude(), first.getLongitude(),
                            second.getLatitude(), second.getLongitude());
                }
            } else {
                int nextIndex = randomIndex + 1;
                if (nextIndex < positions.length - 1) {
                    MapGeoPosition first = positions[randomIndex];
                    MapGeoPosition second = positions[nextIndex];
                    if (first != null && first.withCoordinates() && second != null && second.withCoordinates()) {
                        midpoint = LocationUtils.destinationPosition(first.getLatitude(), first.getLongitude(),
                                second.getLatitude(), second.getLongitude());
                    }
                    insertAfter = true;
                } else {
                    MapGeoPosition first = positions[randomIndex];
                    MapGeoPosition second = positions[randomIndex - 1];
                    if (first != null && first.withCoordinates() && second != null && second.withCoordinates()) {
                        midpoint = LocationUtils.destinationPosition(first.getLatitude(), first.getLongitude(),
                                second.getLatitude(), second.getLongitude());
                    }
                }
            }
            List positionList = new ArrayList<>(Arrays.asList(positions));
            if (positions.length == 2) {
                positionList.add(1, midpoint);
            } else if (insertAfter) {
                positionList.add(randomIndex + 1, midpoint);
            } else {
                positionList.add(randomIndex, midpoint);
            }
            positionList.toArray(extendedPositions);
            return addMidpointsRecursively(extendedPositions);
        }
        return positions;
    }

    /**
     * The handle stays set after disposal; subscribeToGeocoding sees it as disposed and subscribes
     * anew.
     */
    public void disposeGeocoding() {
        Disposable handle = geocodeDisposable;
        if (handle != null && !handle.isDisposed()) {
            geocodeDisposable.dispose();
        }
    }

    /**
     * Where the map starts. The favourite screen uses its saved map address unless the current
     * position is asked for. The order and history modes listed give null. Any other mode uses
     * getSelectedAddressLatLng, except that outside pre-screen a draft with more than one address
     * gives null.
     */
    protected LatLng getInitialLatLng(boolean useCurrentPosition) {
        if (displayType == DisplayType.FAVORITE_ADDRESS) {
            AddressBeforeCreating favoriteAddress = SavedAddressesProvider.getInstance().getMapAddress();
            if (favoriteAddress != null && !useCurrentPosition) {
                return new LatLng(favoriteAddress.getLatitude(), favoriteAddress.getLongitude());
            }
            return getSelectedAddressLatLng(useCurrentPosition);
        }
        MapMode mode = this.markersDisplayingType;
        if (mode != MapMode.SPECIAL_TRANSPORT_HISTORY && mode != MapMode.ORDERS_HISTORY
                && mode != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && mode != MapMode.RIPPLE_ANIMATION
                && mode != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS && mode != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                && mode != MapMode.WORK_ADDRESS_WITH_ASSIGNED_TECH && mode != MapMode.STOPS_BUSES_ADDRESSES) {
            if (mode != MapMode.PRE_SCREEN_CREWS) {
                UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
                if (order.getAddresses() != null && order.getAddresses().size() > 1) {
                    return null;
                }
                return getSelectedAddressLatLng(useCurrentPosition);
            }
            return getSelectedAddressLatLng(useCurrentPosition);
        }
        return null;
    }

    /**
     * A position without coordinates leaves the array as it was; a null position is put first
     * anyway, and a null or empty array becomes a one-entry array.
     */
    protected MapGeoPosition[] prependPosition(MapGeoPosition[] positions, MapGeoPosition position) {
        if (position != null && !position.withCoordinates()) {
            return positions;
        }
        if (positions != null && positions.length != 0) {
            MapGeoPosition[] result = new MapGeoPosition[positions.length + 1];
            result[0] = position;
            System.arraycopy(positions, 0, result, 1, positions.length);
            return result;
        }
        return new MapGeoPosition[]{position};
    }

    /**
     * Must run before the map is used: colours, the geocoding chain and its subscription when
     * geocoding is on, marker taps, and the pin provider that isInitialized checks.
     */
    public void setupMapCallbacks() {
        updateAccentColors();
        if (useGeocoding) {
            subscribeToCameraChanges();
            subscribeToGeocoding();
        }
        subscribeToMarkerTaps();
        pinPositionProvider = new PinPositionProvider();
    }

    /**
     * Public entry to cancelPendingRedraw: removes a pending tap unlock and reopens taps at once.
     */
    public void cancelDelayedRedraw() {
        cancelPendingRedraw();
    }

    /**
     * Sets startTime without a position; only an answer stamped with this same time is then
     * accepted by onAddressSelected.
     */
    public void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    protected abstract void drawMarkers(List<MarkerInfo> markers, boolean animate);

    /**
     * cameraReady turns true half a second after this call, on the calling thread's looper.
     */
    protected void scheduleCameraReady() {
        new Handler().postDelayed(() -> markCameraReady(), 500L);
    }

    /**
     * Decides where onAddressSelected stores a geocoded address: the favourite being edited, the
     * order under edit, or the draft order for any other value.
     */
    public enum DisplayType {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER
    }

    /**
     * Callbacks to the screen that owns the map; each call site in this class checks for a null
     * listener first.
     */
    public interface MapListener {
        void onAddressReset();

        void onMarkerSelected(MarkerInfo marker);

        void onMapTouched();

        void onDataChanged();

        void onPositionChanged(MapGeoPosition position);

        void onCrewsRefresh();

        void onCityChanged(CityInfo city);

        void onGeocodeFinished();

        void onGeocodeStarted();

        void onCameraReady();
    }
}
