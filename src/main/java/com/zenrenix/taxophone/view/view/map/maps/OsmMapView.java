/*
 * Shows the order map on an osmdroid MapView: markers for crews and addresses, route polylines of
 * several kinds, a rippling departure circle, and its own camera moves for pinch, double tap and
 * fitting a route. The MapView is inflated 500 ms after setupMapCallbacks; until then most methods
 * do nothing, because they check mapView for null. drawMarkers drives each update: it drops stale
 * markers and routes, creates or updates one Marker per MarkerInfo, and hands RouteTrack entries
 * to onTrackEventReceived, which picks a draw method by track id. Marker motion, route reveals and
 * zooms run on ValueAnimators, Rx timers and Handler loops whose handles sit in fields so later
 * calls can cancel them.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.overlay.Polyline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import config.AppConfig;
import crewtypes.CrewTypeManager;
import geo.DegreeConverter;
import app.ui.base.PinchGestureDetector;
import logging.ErrorLogger;
import types.MapMode;
import mapmodels.MarkerInfo;
import mapmodels.RouteTrack;
import orders.OrderManager;
import orders.OrderManager2;
import velvadex.VelvaDexManager;
import routes.RouteManager;
import search.AddressSearch;
import geo.DefaultGeoPoint;
import ixmedex.MarkerSorter;

import text.ArrayUtils;
import text.GeoUtils;
import text.NumberUtils;
import text.ScreenUtils;
import text.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class OsmMapView extends OrderMapBase {
    /**
     * Null until initMapView inflates the layout, which setupMapCallbacks posts with a 500 ms
     * delay; callers check it for null, so calls made before that silently do nothing.
     */
    protected MapView mapView;

    /**
     * Zoom when the current double-tap zoom started; zoomStep stops once the zoom reaches 1.125
     * times this value.
     */
    private double savedZoomLevel;
    /**
     * Center of the route last passed to drawRoute; the stepwise zoom and the recentering methods
     * put the camera on it, shifted by setCameraTarget.
     */
    private LatLng centerLatLng;
    private PinchGestureDetector touchGestureHandler;
    private org.osmdroid.events.MapListener tileEventListener;
    /**
     * Working zoom shared by the fit-to-route loop in animateZoomToBounds and the slow zoom-out in
     * startZoomOutAnimation; each of them steps it and applies it.
     */
    private double currentZoomLevel;
    /**
     * Polylines kept so each can be removed on its own. routeOverlay pairs with mainRoute,
     * releaseRouteOverlay with secondaryRoute and sourceRouteOverlay with tertiaryRoute; each draw
     * method does nothing while its paired route field is set.
     */
    private Polyline routeOverlay;
    private Polyline releaseRouteOverlay;
    private Polyline sourceRouteOverlay;
    /**
     * Full-length background line under the animated -107 track; drawCombinedTrack draws it only
     * while this is null.
     */
    private Polyline balancedTrackOverlay;
    private Polyline orderTrackOverlay;
    /** The bus route drawn as orderTrackOverlay, while it is on the map. */
    private RouteTrack orderTrack;
    /**
     * combinedRouteOverlay pairs with ghostRoute and destRouteOverlay with extraRoute; each pair
     * is set together and cleared together.
     */
    private Polyline combinedRouteOverlay;
    private Polyline destRouteOverlay;
    /**
     * Set by setUserInteracted, for example at the end of a pinch; while it is true, drawRoute
     * stops moving the camera and the fit-to-route loop ends.
     */
    private boolean userInteracted2;
    /**
     * Ground width in meters across 380 pixels at the middle of the screen, measured once, on the
     * first tick that has a departure address.
     */
    private int screenWidthInMeters;
    /**
     * Rx subscription stepping the double-tap zoom; disposed by a new double tap, by zoomStep when
     * it is done and by cancelDelayedRedraw.
     */
    private Disposable zoomAnimationTask;
    /**
     * Handler and runnable of the slow zoom-out, kept so stopAnimations and releaseResources can
     * remove the pending step.
     */
    private Handler zoomHandler;
    private Runnable zoomRunnable;
    /**
     * Map point held fixed for the whole pinch; reset to null together with lastZoom when the
     * gesture ends.
     */
    private LatLng pinnedPoint;
    /**
     * Zoom as a float, shared by two users: the pinch adds its steps here, and
     * isZoomThresholdCrossed overwrites it with the current zoom.
     */
    private float zoomLevelFloat;

    /**
     * Ripple circles now on the map. Copy-on-write, so refreshMarkers iterates a snapshot while
     * animation callbacks remove entries.
     */
    private final CopyOnWriteArrayList<Marker> rippleOverlays = new CopyOnWriteArrayList<>();
    /**
     * The four tinted quadrant polygons of updateRouteControls; a non-empty list means they are on
     * the map.
     */
    private final List<Polygon> polygonOverlays = new ArrayList<>();
    /**
     * Pieces added by the looping -107 track reveal (addTrackSegmentAlt); removeTrackOverlays
     * takes them off.
     */
    private final List<Polyline> trackOverlays = new ArrayList<>();
    /**
     * Pieces of the order route reveal (addTrackSegment); removeAllOverlays or
     * removeDepartureMarkers take them off.
     */
    private final List<Polyline> temporaryOverlays = new ArrayList<>();
    /**
     * Each Marker on the map with the MarkerInfo it was made from. The stored entry is kept and
     * updated in place, because it holds the marker's animation progress. removeStaleMarkers and
     * setTrackingEnabled(true) drop entries together with their markers.
     */
    private final HashMap<Marker, MarkerInfo> markerToEntry = new HashMap<>(AppConfig.getInstance().getMarkersCapacity());

    /**
     * osmdroid's global Configuration is set here, before any MapView exists, because the map view
     * itself is only inflated later.
     */
    public OsmMapView(Context context) {
        super(context);
        initOsmdroidConfig();
    }

    /**
     * Adds one more ripple circle at the departure address on each call; circles from earlier
     * calls are still growing, so several overlap into a ripple. An address without coordinates is
     * copied and filled with the city center, which leaves the order's own address untouched. Each
     * circle starts at size 10, goes in at overlay index 4 above the routes, and removes itself
     * when its 6 s animation ends.
     */
    @Override
    protected void refreshMarkersOnTick() {
        if (mapView != null) {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if (order != null) {
                AddressAfterCreating departureAddress = order.getDepartureAddress();
                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = new AddressAfterCreating(departureAddress);
                    fillAddressWithCityCenter(departureAddress);
                }
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    lastOrderPosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
                    GeoPoint geoPoint = new GeoPoint(departureAddress.getLatitude(), departureAddress.getLongitude());
                    if (screenWidthInMeters == 0) {
                        screenWidthInMeters = (int) getScreenWidthInMeters();
                    }
                    // createMarkerIcon is not used here: the circle is a tinted round drawable,
                    // redrawn larger on every animation frame.
                    IndexedOverlay indexedOverlay = createDepartureMarker(createRoundMarkerDrawable(routeColor, 10), geoPoint);
                    rippleOverlays.add(indexedOverlay);
                    if (mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().add(4, indexedOverlay);
                    }
                    mapView.invalidate();
                    if (indexedOverlay != null) {
                        animateDepartureMarker(indexedOverlay);
                    }
                }
            }
        }
    }

    @Override
    protected boolean isMapReady() {
        return mapView != null;
    }

    /**
     * Fits the camera to the route track unless the user has touched the route or the map. The
     * four extreme points decide the direction: computeZoomForBounds gives -1 (zoom in), 1 (zoom
     * out) or 0, stored in both expectedRouteId and currentRouteId. A nonzero direction starts the
     * stepwise zoom, and 0 only recenters. Nothing moves while every point is already on screen,
     * unless needCheckAllPointVisible forces that check to fail.
     */
    @Override
    protected void drawRoute(MapGeoPosition fromPos, MapGeoPosition[] track) {
        if (isTouchedRoute()) {
            return;
        }
        // Saved even when the camera doesn't move, because the zoom loop and
        // recenterOnCenterAndZoom read it later.
        centerLatLng = GeoUtils.getCenter(track);
        if (mapView != null && fromPos != null && !userInteracted2) {
            LatLng north = GeoUtils.getExtremePoint(track, GeoUtils.Direction.NORTH);
            LatLng south = GeoUtils.getExtremePoint(track, GeoUtils.Direction.SOUTH);
            LatLng east = GeoUtils.getExtremePoint(track, GeoUtils.Direction.EAST);
            LatLng west = GeoUtils.getExtremePoint(track, GeoUtils.Direction.WEST);
            if (north != null && south != null && east != null && west != null && !isAllInsideViewport(track)) {
                int direction = computeZoomForBounds(north, south, east, west);
                expectedRouteId = direction;
                currentRouteId = direction;
                if (direction != 0) {
                    animateZoomToBounds(north, south, east, west);
                } else {
                    if (centerLatLng != null) {
                        MapGeoPosition center = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        // setCameraTarget moves the latitude south by about half the bottom
                        // padding in pixels, so the route center shows in the middle of the area
                        // above the panel.
                        setCameraTarget(center);
                        GeoPoint lastOverlay = new GeoPoint(center.getLatitude(), center.getLongitude());
                        mapView.getController().setCenter(lastOverlay);
                    }
                    ErrorLogger.getInstance().log(OsmMapView.class, "MAP_ZOOM", "zoom ok");
                    needCheckAllPointVisible = false;
                }
            }
        }
    }

    /**
     * Removes only the ripple circles from the map; their animators keep running, and their end
     * callbacks remove them again from the list and the map.
     */
    @Override
    protected void refreshMarkers() {
        if (mapView != null && !rippleOverlays.isEmpty()) {
            for (Marker overlay : rippleOverlays) {
                if (overlay != null && mapView.getOverlayManager() != null) {
                    mapView.getOverlayManager().remove(overlay);
                }
            }
        }
        rippleOverlays.clear();
    }

    /**
     * Animates the circle's color from routeColor to routeBackgroundColor over 6 s on an
     * accelerating curve, and grows it on every frame through onDepartureAnimate. End and cancel
     * both remove it from rippleOverlays and from the map, so a circle never outlives its
     * animator. The size is reset to 10 first. Nothing starts when the overlay has no icon, for
     * example when the drawable could not be built.
     */
    public void animateDepartureMarker(final IndexedOverlay overlay) {
        Drawable drawable = overlay.getIcon();
        overlay.setSize(10);
        if (drawable != null) {
            ValueAnimator color = new ValueAnimator();
            color.setInterpolator(new AccelerateInterpolator());
            color.setIntValues(routeColor, routeBackgroundColor);
            color.setEvaluator(colorEvaluator);
            color.addUpdateListener(animator -> onDepartureAnimate(overlay, animator));
            color.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    rippleOverlays.remove(overlay);
                    if (mapView != null && mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().remove(overlay);
                    }
                    invalidate();
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    rippleOverlays.remove(overlay);
                    if (mapView != null && mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().remove(overlay);
                    }
                    invalidate();
                    super.onAnimationEnd(animation);
                }
            });
            color.setDuration(6000L);
            color.start();
        }
    }

    /**
     * Sets the zoom straight to the configured maximum, without animation.
     */
    public void resetZoom() {
        if (mapView != null) {
            float maxZoom = DefaultGeoPoint.getInstance().getMaxZoom();
            mapView.getController().setZoom(maxZoom);
        }
    }

    /**
     * Shifts a position north or south by the pixel gap between the view's center and the pin's
     * top margin, so the map center and the point under the pin can be converted into each other.
     * GroundResolution gives meters per pixel at that latitude and zoom. Example: height 1600 and
     * margin 500 give 300 px, which at 2 m per px is 600 m, then turned into degrees. invertY
     * false gives the center that puts the point under the pin (moveCamera); true gives the point
     * under the pin from the center (getCurrentPosition).
     */
    protected MapGeoPosition offsetPositionForPin(MapGeoPosition position, double zoom, boolean invertY) {
        // Смещение по широте на расстояние от метки до центра карты
        double latitudeScale = TileSystem.GroundResolution(position.getLatitude(), zoom);
        int offsetInPixels = getPinViewTopMarginPx();
        double latitude = DegreeConverter.metersToLongitudeDegrees((int) ((getHeight() / 2 - offsetInPixels) * latitudeScale),
                position.getLatitude());
        MapGeoPosition mapPosition = new MapGeoPosition();
        mapPosition.setLongitude(position.getLongitude());
        mapPosition.setLatitude(position.getLatitude() - (invertY ? -latitude : latitude));
        return mapPosition;
    }

    /**
     * Clears map content. true also removes every Marker in markerToEntry. Either value removes
     * the main, release and source routes, the animated tracks, the bus route and the combined and
     * destination routes, and stops the route animation. The route fields are nulled along with
     * their overlays, so the draw methods, which skip while a route field is set, can draw again.
     */
    @Override
    public void setTrackingEnabled(boolean enabled) {
        if (mapView != null) {
            List<Overlay> overlaysList = mapView.getOverlays();
            if (enabled) {
                for (Marker overlay : markerToEntry.keySet()) {
                    if (overlaysList != null && overlay != null) {
                        overlaysList.remove(overlay);
                    }
                }
                markerToEntry.clear();
            }
            if (overlaysList != null) {
                if (routeOverlay != null) {
                    overlaysList.remove(routeOverlay);
                    routeOverlay = null;
                }
                if (releaseRouteOverlay != null) {
                    overlaysList.remove(releaseRouteOverlay);
                    releaseRouteOverlay = null;
                }
                if (sourceRouteOverlay != null) {
                    overlaysList.remove(sourceRouteOverlay);
                    sourceRouteOverlay = null;
                }
            }
            mainRoute = null;
            secondaryRoute = null;
            tertiaryRoute = null;
            removeTrackOverlays();
            cancelNextTask();
            removeOrderTrackOverlay();
            removeCombinedRouteOverlay();
            removeDestRoute();
            mapView.invalidate();
            ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS", "All markers removed");
        }
    }

    /**
     * Opacity for a crew marker. Bus-type maps always get full opacity. With an ordered crew, the
     * assigned crew's marker is dimmed only when isOtherCrewsDimmed holds. Otherwise markers that
     * are neither selected nor active are dimmed, to 0.5 on the GOOGLE map type and 0.65 on the
     * others.
     */
    protected float markerAlpha(MarkerInfo markerInfo) {
        if (!isNotBusType()) {
            return 1.0F;
        }

        if (isOrderedCrewMode() && isAssignedCrewMarker(markerInfo)) {
            if (OrderManager2.getInstance().isOtherCrewsDimmed()) {
                return mapType == DefaultGeoPoint.MapType.GOOGLE ? 0.5F : 0.65F;
            }
            return 1.0F;
        }

        if (!isSelectedCrewId(markerInfo.getId().intValue()) && !markerInfo.isActive()) {
            return mapType == DefaultGeoPoint.MapType.GOOGLE ? 0.5F : 0.65F;
        }

        return 1.0F;
    }

    /**
     * With autoCenter true, lays four tinted polygons, built from corners at latitude 0 and ±85
     * and longitude 0 and ±180, under every other overlay at index 0. The isEmpty check keeps a
     * repeat call from stacking a second set. With false, removes them and empties the list.
     */
    @Override
    protected void updateRouteControls(boolean autoCenter) {
        if (mapView != null) {
            if (autoCenter) {
                if (polygonOverlays.isEmpty()) {
                    mapView.getOverlayManager().add(0, addPolygonOverlay(new BoundingBox(85.0, 0.0, 0.0, 180.0)));
                    mapView.getOverlayManager().add(0, addPolygonOverlay(new BoundingBox(0.0, 0.0, -85.0, 180.0)));
                    mapView.getOverlayManager().add(0, addPolygonOverlay(new BoundingBox(85.0, -180.0, 0.0, 0.0)));
                    mapView.getOverlayManager().add(0, addPolygonOverlay(new BoundingBox(0.0, -180.0, -85.0, 0.0)));
                    mapView.invalidate();
                }
            } else if (!polygonOverlays.isEmpty()) {
                List<Overlay> overlaysList = mapView.getOverlays();
                if (overlaysList != null) {
                    for (Polygon overlay : polygonOverlays) {
                        if (overlay != null) {
                            overlaysList.remove(overlay);
                        }
                    }
                    polygonOverlays.clear();
                }
            }
        }
    }

    /**
     * Center that keeps basePosition under the fingers' middle point at the given zoom. The pixel
     * distance from the view's center to the touch point is scaled by meters per pixel, turned
     * into degrees and applied to both axes. Example: a touch 200 px right of center gives a
     * negative offset, so the center moves west and the base point stays 200 px to its right.
     * Without a touch point, the base position comes back unchanged.
     */
    protected MapGeoPosition offsetPositionForTouch(MapGeoPosition basePosition, float zoom) {
        Point point = getTouchEventMiddlePoint();
        if (point != null) {
            double scale = TileSystem.GroundResolution(basePosition.getLatitude(), zoom);
            int lat = point.y;
            int lon = point.x;

            int centerLat = getHeight() / 2;
            int centerLon = getWidth() / 2;

            double latOffset = DegreeConverter.metersToLongitudeDegrees((int) ((centerLat - lat) * scale), basePosition.getLatitude());
            double lonOffset = DegreeConverter.metersToLongitudeDegrees((int) ((centerLon - lon) * scale), basePosition.getLatitude());

            MapGeoPosition result = new MapGeoPosition();
            result.setLongitude(basePosition.getLongitude() + lonOffset);
            result.setLatitude(basePosition.getLatitude() - latOffset);
            return result;
        }
        return basePosition;
    }

    /**
     * Uses osmdroid's standard OpenStreetMap tile source. In the dark theme the tiles overlay
     * inverts its colors; the tiles themselves stay the same.
     */
    protected void setupTileSource(MapView mapView) {
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        if (ThemeUtils.isDarkTheme()) {
            mapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
        }
        configureTileProvider();
    }

    /**
     * Decides whether createMarkerView gets the ripple variant. A positive-id crew is a ripple
     * marker only in RIPPLE_ANIMATION mode, with an order track of at least two points, and only
     * below zoom 14. The zoom is truncated to an int first, so 13.9 counts. Ids -100, -101 and
     * -103 always are ripple markers in ORDERS_HISTORY_DETAIL. When this result differs from
     * isMarkerLocked, removeStaleMarkers recreates the marker.
     */
    protected boolean isRippleMarker(MarkerInfo markerInfo) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (markerInfo != null && mapView != null) {
            if (markerInfo.getId().intValue() > 0 && order != null && order.getTrack() != null && order.getTrack().length > 1) {
                if (markersDisplayingType != null && markersDisplayingType == MapMode.RIPPLE_ANIMATION) {
                    if (mapView != null) {
                        return (int) mapView.getZoomLevelDouble() < 14.0F;
                    }
                }
            }

            if ((markerInfo.getId().intValue() == -100 || markerInfo.getId().intValue() == -103
                    || markerInfo.getId().intValue() == -101) && markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns off DPI scaling of tiles and empties the tile cache, including its protected tile
     * computers. It then stops the cache from growing its capacity on its own and marks memory as
     * stressed.
     */
    protected void configureTileProvider() {
        if (mapView != null) {
            mapView.setTilesScaledToDpi(false);
            mapView.getTileProvider().getTileCache().getProtectedTileComputers().clear();
            mapView.getTileProvider().clearTileCache();
            mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);
            mapView.getTileProvider().getTileCache().setStressedMemory(true);
        }
    }

    /**
     * Brings the markers in line with entries. A null list or clear removes everything first.
     * Otherwise stale markers and routes go, then for each marker entry a Marker is either created
     * and inserted at overlay index 5 above the routes, or the one findMarker matches is updated
     * and its animation continued. Non-marker RouteTrack entries go to onTrackEventReceived.
     * Counts and ids are logged at the end.
     */
    @Override
    protected void drawMarkers(List<MarkerInfo> entries, boolean clear) {
        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS", "--------------");
        if (entries == null || clear) {
            setTrackingEnabled(true);
        }
        if (mapView != null && entries != null) {
            StringBuilder addedList = new StringBuilder();
            StringBuilder updatedList = new StringBuilder();
            removeStaleMarkers(entries);
            updateRouteOverlays();
            // The order from MarkerSorter decides which new marker starts at once, and against
            // which one each later delay is measured.
            Collections.sort(entries, MarkerSorter.getComparator());
            int nNewMarkers = 0;
            Calendar prev = null;
            int nUpdMarkers = 0;
            for (MarkerInfo entry : entries) {
                if (entry == null || !entry.isMarker()) {
                    if (entry != null && !entry.isMarker() && entry instanceof RouteTrack) {
                        onTrackEventReceived((RouteTrack) entry);
                    }
                } else {
                    Marker existingMarker = findMarker(entry);
                    // Only positive ids get a computed opacity; negative-id markers keep the
                    // opacity they were created with.
                    if (existingMarker != null && entry.getId().intValue() > 0) {
                        existingMarker.setAlpha(markerAlpha(entry));
                    }
                    if (existingMarker == null) {
                        Marker created = createMarker(entry);
                        // A new negative-id marker whose getPosition() reports 0.0, 0.0 is given the entry
                        // position instead, or its current key point when that has coordinates.
                        if (created != null && entry.getId().intValue() < 0 && created.getPosition() != null
                                && created.getPosition().getLatitude() == 0.0 && created.getPosition().getLongitude() == 0.0
                                && entry.getLatLng() != null) {
                            GeoPoint point = new GeoPoint(entry.getLatLng().latitude, entry.getLatLng().longitude);
                            if (entry.getCurrentKeyPoint() != null && entry.getCurrentKeyPoint().getLatLng() != null) {
                                point = new GeoPoint(entry.getCurrentKeyPoint().getLatLng().latitude,
                                        entry.getCurrentKeyPoint().getLatLng().longitude);
                            }
                            created.setPosition(point);
                        }

                        if (created != null) {
                            List<Overlay> overlaysList = mapView.getOverlayManager();
                            if (overlaysList != null) {
                                overlaysList.add(5, created);
                            }

                            markerToEntry.put(created, entry);

                            if (entry.getId().intValue() > 0) {
                                created.setAlpha(markerAlpha(entry));
                            }

                            // The first new marker seen before any key point time is known starts
                            // at once. Each later one waits the time between its first key point
                            // and the previous new marker's, and every wait counts from now, not
                            // from the previous start. Example: key points at 10:00:00, 10:00:03
                            // and 10:00:05 give waits of 0, 3000 and 2000 ms; an earlier time
                            // gives 0.
                            if (prev == null) {
                                scheduleMarkerAnimation(created, 0L);
                                if (entry.getId().intValue() == 1) {
                                    ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 0");
                                }
                                // peek leaves the key point in the queue; nextKeyPoint takes it
                                // out when the animation runs.
                                KeyPoint front = (KeyPoint) entry.getKeyPoints().peek();
                                if (front != null) {
                                    prev = front.getTimeInCalendarFormat();
                                }
                            } else {
                                KeyPoint front = (KeyPoint) entry.getKeyPoints().peek();
                                if (front != null) {
                                    Calendar requested = front.getTimeInCalendarFormat();
                                    long diff = requested.getTimeInMillis() - prev.getTimeInMillis();
                                    if (entry.getId().intValue() == 1) {
                                        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 1");
                                    }
                                    scheduleMarkerAnimation(created, Math.max(diff, 0L));
                                    prev = requested;
                                }
                            }
                            addedList.append(created.getId());
                            addedList.append(",");
                            nNewMarkers++;
                        }
                        continue;
                    }

                    // Existing marker: the stored entry takes the new key points and position,
                    // then animateMarker continues from wherever the marker is now.
                    updateMarkerEntry(existingMarker, entry);

                    if (entry.getId().intValue() == 1) {
                        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 2");
                    }
                    animateMarker(existingMarker);
                    updatedList.append(existingMarker.getId());
                    updatedList.append(",");
                    nUpdMarkers++;
                }
            }
            ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers added (%1$d): %2$s",
                    nNewMarkers, MarkerIdHelper.trimTrailingComma(addedList.toString())));
            ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers updated (%1$d): %2$s",
                    nUpdMarkers, MarkerIdHelper.trimTrailingComma(updatedList.toString())));
            if (mapView.getOverlays() != null) {
                ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS", String.format(Locale.US,
                        "Overlay list size %1$d elements", mapView.getOverlays().size()));
            }
            // describeMarkers must run before getMarkerCount, because it resets and recounts the
            // static counter.
            final String markersList = MarkerIdHelper.describeMarkers(mapView);
            ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS", String.format(Locale.US,
                    "Markers in overlay list (%1$d): %2$s", MarkerIdHelper.getMarkerCount(), markersList));
        }
    }

    /**
     * Steps the zoom by 0.1 per run, re-posted every 2 ms on the calling thread's Looper, until a
     * zoom limit is reached or the track fits. Geocoding stays blocked until finishZoomAnimation clears it. Example:
     * from 12.0 with a maximum of 18.0, at most 60 steps reach the limit.
     */
    public void animateZoomToBounds(LatLng north, LatLng south, LatLng east, LatLng west) {
        isGeocodingBlocked = true;
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loop steps only while the single-address ripple condition holds and the user
                // hasn't touched the map; otherwise it ends at once and animates to the route
                // center.
                if (isSingleAddressRipple() && !userInteracted2) {
                    if (mapView != null) {
                        currentZoomLevel = mapView.getZoomLevelDouble();
                        final double maxZoomLevel = getMaxZoomLevel();
                        final double minZoomLevel = getMinZoomLevel();

                        // -1: приближаем, 1: отдаляем
                        if (expectedRouteId == -1 && currentZoomLevel < maxZoomLevel) {
                            currentZoomLevel += 0.1F;
                        } else if (expectedRouteId == 1 && currentZoomLevel > minZoomLevel) {
                            currentZoomLevel -= 0.1F;
                        }

                        if (centerLatLng != null) {
                            applyZoomAndCenter();
                            // The direction is recomputed after each step, so the loop stops once
                            // it reports 0, or once a zoom limit is reached.
                            if (!(currentZoomLevel >= maxZoomLevel) && !(currentZoomLevel <= minZoomLevel)) {
                                expectedRouteId = computeZoomForBounds(north, south, east, west);
                                if (expectedRouteId != 0) {
                                    handler.postDelayed(this, 2L);
                                    return;
                                }
                            }
                            finishZoomAnimation(handler, this, true);
                            return;
                        }
                        // Without a route center no step was applied, so the recentering in
                        // finishZoomAnimation is skipped.
                        finishZoomAnimation(handler, this, false);
                        return;
                    }
                }
                if (mapView != null) {
                    finishZoomAnimation(handler, this, true);
                    recenterOnCenterAndZoom();
                }
            }
        });
    }

    /**
     * Centers on position unless cameraReady is false, as it is during animateTo and the
     * double-tap zoom. On the order-creation screen it animates only while the map is visible.
     * With coordinate correction the center is offset so that position sits under the pin; the
     * RIPPLE_ANIMATION and DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS modes skip the offset and center
     * exactly.
     */
    @Override
    public void moveCamera(MapGeoPosition position, boolean animateCamera) {
        if (cameraReady && mapView != null && position != null && position.withCoordinates()) {
            if (displayType == OrderMapBase.DisplayType.CREATE_ORDER) {
                animateCamera &= mapVisible;
            }

            GeoPoint point;
            if (useCoordinatesCorrection && markersDisplayingType != MapMode.RIPPLE_ANIMATION
                    && markersDisplayingType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                MapGeoPosition mapPosition = offsetPositionForPin(position, mapView.getZoomLevelDouble(), false);
                point = new GeoPoint(mapPosition.getLatitude(), mapPosition.getLongitude());
            } else {
                point = new GeoPoint(position.getLatitude(), position.getLongitude());
            }
            if (animateCamera) {
                mapView.getController().animateTo(point);
            } else {
                mapView.getController().setCenter(point);
            }
        }
    }

    /**
     * Stops the slow zoom-out. The fields are cleared only when a runnable was pending; a step
     * that is running checks zoomHandler for null before posting again.
     */
    @Override
    public void releaseResources() {
        Handler handler = zoomHandler;
        if (handler != null) {
            Runnable runnable = zoomRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                zoomHandler = null;
                zoomRunnable = null;
            }
        }
    }

    /**
     * Applies the zoom bounds from DefaultGeoPoint, or 4 to 21 when it has no limits, and jumps to
     * the default zoom.
     */
    protected void applyZoomLimits() {
        if (mapView != null) {
            mapView.setMinZoomLevel(getMinZoomLevel());
            mapView.setMaxZoomLevel(getMaxZoomLevel());
            mapView.getController().setZoom(DefaultGeoPoint.getInstance().getDefaultZoom());
        }
    }

    /**
     * Pixel shift that puts a point in the middle of the area above the bottom panel: height/2 -
     * (height - bottomPadding)/2, about half the padding. Example: height 1600 and padding 600
     * give 800 - 500 = 300.
     */
    protected int getCorrectedRouteCenter() {
        int height = getHeight();
        int base = height - bottomPadding;
        return ((height / 2) - (base / 2));
    }

    /**
     * Centers on centerPos and zooms to span the positions. Points outside ±85.0511 latitude or
     * ±180 longitude are left out of the box. Any exception, for example from building the box or
     * from zoomToSpan, is logged, and the camera stays where the steps before it left it.
     */
    @Override
    protected void showRouteList(MapGeoPosition centerPos, List<MapGeoPosition> positions) {
        if (mapView != null && !isTouchedRoute()) {
            try {
                ArrayList<GeoPoint> list = new ArrayList<>();
                for (MapGeoPosition position : positions) {
                    double lat = position.getLatitude();
                    double lon = position.getLongitude();
                    if (lat >= -85.05112877980658 && lat <= 85.05112877980658 && lon <= 180.0 && lon >= -180.0) {
                        list.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                BoundingBox box = BoundingBox.fromGeoPoints(list);
                mapView.getController().setCenter(new GeoPoint(centerPos.getLatitude(), centerPos.getLongitude()));
                mapView.getController().zoomToSpan(box.getLatitudeSpan(), box.getLongitudeSpan());
            } catch (Exception e) {
                ErrorLogger.getInstance().log(e);
            }
        }
    }

    public void refreshOverlays() {
    }

    /**
     * With coordinate correction, returns the point under the pin rather than the view center;
     * null before the map exists.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        MapGeoPosition pos = new MapGeoPosition();
        if (mapView != null) {
            if (useCoordinatesCorrection) {
                pos.setLatitude(mapView.getMapCenter().getLatitude());
                pos.setLongitude(mapView.getMapCenter().getLongitude());
                return offsetPositionForPin(pos, mapView.getZoomLevelDouble(), true);
            }
            pos.setLatitude(mapView.getMapCenter().getLatitude());
            pos.setLongitude(mapView.getMapCenter().getLongitude());
            return pos;
        }
        return null;
    }

    /**
     * -1 before the map exists.
     */
    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return (float) mapView.getZoomLevelDouble();
        }
        return -1.0F;
    }

    /**
     * Map point under the middle of the current touch, or null without a touch or a map.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        Point middle = getTouchEventMiddlePoint();
        if (mapView != null && middle != null) {
            IGeoPoint fromPixels = mapView.getProjection().fromPixels(middle.x, middle.y);

            if (fromPixels != null) {
                return new LatLng(fromPixels.getLatitude(), fromPixels.getLongitude());
            }
        }
        return null;
    }

    /**
     * Point under the pin, always offset, whatever useCoordinatesCorrection says.
     */
    @Override
    protected MapGeoPosition getPinPosition() {
        if (mapView != null) {
            IGeoPoint center = mapView.getMapCenter();
            MapGeoPosition mapPosition = new MapGeoPosition(center.getLatitude(), center.getLongitude());
            return offsetPositionForPin(mapPosition, mapView.getZoomLevelDouble(), true);
        }
        return null;
    }

    /**
     * Converts screen pixels to a map position. The point is first moved up by the road-event
     * offset dimension and clamped at the top edge, so a y near 0 maps to row 0.
     */
    @Override
    public MapGeoPosition toMapPosition(double left, double top) {
        if (mapView != null) {
            double adjustedTop = top - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
            if (mapView != null) {
                IGeoPoint eventPos = mapView.getProjection().fromPixels((int) left, (int) Math.max(adjustedTop, 0.0));
                return new MapGeoPosition(eventPos.getLatitude(), eventPos.getLongitude());
            }
        }
        return null;
    }

    /**
     * Tears down in order: markers and routes, track overlays, both route animations and the
     * reveal pieces, then the MapView's listener and tile cache, and only then the base class.
     */
    @Override
    public void releaseResourcesAll() {
        setTrackingEnabled(true);
        removeTrackOverlays();
        removeOrderTrackOverlay();
        cancelNextTask();
        cancelCurrentTask();
        removeAllOverlays();
        releaseMapView();
        super.releaseResourcesAll();
    }

    /**
     * Moves the latitude south by getCorrectedRouteCenter pixels, in degrees at the current zoom,
     * so a point centered this way shows in the middle of the area above the bottom panel. It
     * changes the position in place.
     */
    @Override
    protected void setCameraTarget(MapGeoPosition position) {
        double delta = zoomScaleMeters(position, getCorrectedRouteCenter());
        position.setLatitude(position.getLatitude() - delta);
    }

    /**
     * Animates over 750 ms to the default zoom, with the point under the pin. cameraReady stays
     * false for those same 750 ms, so moveCamera calls in between are ignored. The pin offset is
     * computed at the target zoom, not at the current one.
     */
    @Override
    public void animateTo(MapGeoPosition position) {
        if (position != null) {
            cameraReady = false;
            mapView.getController().stopAnimation(false);
            double zoom = (float) DefaultGeoPoint.getInstance().getDefaultZoom();
            MapGeoPosition target = offsetPositionForPin(position, zoom, false);
            GeoPoint current = new GeoPoint(target.getLatitude(), target.getLongitude());
            mapView.getController().animateTo(current, zoom, 750L);
            new Handler().postDelayed(this::clearUserMoving, 750L);
        }
    }

    @Override
    public void setUserInteracted(boolean b) {
        userInteracted2 = b;
    }

    /**
     * A zoom outside the configured min-max range is ignored, not clamped.
     */
    @Override
    public void setZoom(float zoom) {
        float minZoom = DefaultGeoPoint.getInstance().getMinZoom();
        float maxZoom = DefaultGeoPoint.getInstance().getMaxZoom();
        if (mapView != null && zoom <= maxZoom && zoom >= minZoom) {
            mapView.getController().setZoom(zoom);
        }
    }

    /**
     * Builds the map 500 ms later on the calling thread's Looper; super.setupMapCallbacks runs
     * only then, from initMapView.
     */
    @Override
    public void setupMapCallbacks() {
        new Handler().postDelayed(this::initMapView, 500L);
    }

    /**
     * On every scroll, sends the point under the pin (with correction) or the map center to
     * positionSubject for geocoding, stamped with startTime. It does so only when geocoding from
     * any position is allowed and AddressSearch.shouldGeocode accepts that point. Zoom events are
     * ignored.
     */
    protected void registerMapListener() {
        tileEventListener = new org.osmdroid.events.MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                if (mapView != null) {
                    MapGeoPosition mapGeoPosition = new MapGeoPosition();
                    mapGeoPosition.setLatitude(mapView.getMapCenter().getLatitude());
                    mapGeoPosition.setLongitude(mapView.getMapCenter().getLongitude());
                    if (useCoordinatesCorrection) {
                        mapGeoPosition = offsetPositionForPin(mapGeoPosition, mapView.getZoomLevelDouble(), true);
                    }
                    if (canGeocodeFromAnyPosition() && mapGeoPosition != null) {
                        LatLng pinLatLng = new LatLng(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
                        if (AddressSearch.getInstance().shouldGeocode(pinLatLng)) {
                            startTime = System.currentTimeMillis();
                            mapGeoPosition.setGeocodeStartTime(startTime);
                            positionSubject.onNext(mapGeoPosition);
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        };
        if (mapView != null) {
            mapView.addMapListener(tileEventListener);
        }
    }

    @Override
    public void refreshMap() {
    }

    /**
     * Also stops a running double-tap zoom before the base class cleanup.
     */
    @Override
    public void cancelDelayedRedraw() {
        if (zoomAnimationTask != null && !zoomAnimationTask.isDisposed()) {
            zoomAnimationTask.dispose();
        }
        super.cancelDelayedRedraw();
    }

    /**
     * Only stops the camera animation and unblocks geocoding; markers are not touched here.
     */
    @Override
    public void hideMarkers() {
        if (mapView != null) {
            mapView.getController().stopAnimation(false);
            isGeocodingBlocked = false;
        }
    }

    /**
     * Sets up the inflated MapView. The six placeholder overlays go in before anything else, so
     * later inserts at indices 1 to 5 have room. Then the map is centered, the tile source and
     * zoom limits are set, and the listeners and gesture detectors are made; only after all that
     * is the listener told the camera is ready.
     */
    private void initMapView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);
        mapView = (MapView) findViewById(R.id.osm_map_view);
        mapView.setMultiTouchControls(true);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // List.add(index, ...) needs the list to already hold at least index items; the
        // placeholders make the fixed indices used later valid.
        addOverlaysToManager();
        updateRouteOverlaysMarkers();
        setupTileSource(mapView);
        applyZoomLimits();
        registerMapListener();
        initGestureHandler();
        initGestureDetector();
        onContentReady();
        super.setupMapCallbacks();
        MapListener callback = listener;
        if (callback != null) {
            callback.onCameraReady();
        }
    }

    /**
     * From Android 10 on, tiles are cached in an osmdroid folder inside the app cache, created if
     * missing. It returns null if the folder can't be made, which leaves osmdroid's default in
     * place. Older versions use the cache path osmdroid already has.
     */
    private File cacheDirectory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File cacheDir = new File(getContext().getCacheDir(), "osmdroid");
            if (!cacheDir.exists() ? cacheDir.mkdir() : true) {
                return cacheDir;
            }
            return null;
        }
        return Configuration.getInstance().getOsmdroidTileCache();
    }

    /**
     * Removes the order-route reveal pieces and clears previousRoute, which lets drawOrderRoute
     * start a new reveal.
     */
    private void removeAllOverlays() {
        if (!temporaryOverlays.isEmpty() && mapView != null) {
            List<Overlay> overlaysList = mapView.getOverlayManager();
            if (overlaysList != null) {
                for (Polyline overlay : temporaryOverlays) {
                    if (overlay != null) {
                        overlaysList.remove(overlay);
                    }
                }
            }
            mapView.invalidate();
        }
        temporaryOverlays.clear();
        previousRoute = null;
    }

    /**
     * Same work as removeAllOverlays: removes the reveal pieces and clears previousRoute.
     */
    private void removeDepartureMarkers() {
        if (!temporaryOverlays.isEmpty() && mapView != null) {
            List<Overlay> overlaysList = mapView.getOverlayManager();
            if (overlaysList != null) {
                for (Polyline overlay : temporaryOverlays) {
                    if (overlay != null) {
                        overlaysList.remove(overlay);
                    }
                }
            }
            mapView.invalidate();
        }
        temporaryOverlays.clear();
        previousRoute = null;
    }

    /**
     * Target of scheduleMarkerAnimation's timer.
     */
    private void animateMarkerDelayed(Marker marker) {
        animateMarker(marker);
    }

    /**
     * Runs once per animation frame. The circle grows 2 units per frame, so its final size depends
     * on the frame count, and its icon is redrawn in the frame's color at 75% opacity.
     */
    private void onDepartureAnimate(final IndexedOverlay overlay, ValueAnimator animator) {
        int color = (Integer) animator.getAnimatedValue();
        overlay.setSize(overlay.getSize() + 2);
        overlay.setIcon(createRoundMarkerDrawable(color, overlay.getSize()));
        overlay.setAlpha(0.75F);
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * One zoom step: centers on the route center shifted by setCameraTarget, applies
     * currentZoomLevel and logs it. It needs centerLatLng to be non-null, which its caller checks.
     */
    private void applyZoomAndCenter() {
        if (mapView != null) {
            MapGeoPosition captured = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
            setCameraTarget(captured);
            GeoPoint point = new GeoPoint(captured.getLatitude(), captured.getLongitude());
            mapView.getController().setCenter(point);
            mapView.getController().setZoom(currentZoomLevel);
            ErrorLogger.getInstance().log(OsmMapView.class, "MAP_ZOOM", formatZoomLog(currentZoomLevel));
        }
    }

    /**
     * Log text by direction: -1 is zoom in, 1 is zoom out, and anything else is zoom ok.
     */
    private String formatZoomLog(double zoom) {
        if (expectedRouteId == -1) {
            return String.format(Locale.ENGLISH, "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f",
                    zoom, centerLatLng.latitude, centerLatLng.longitude);
        }
        if (expectedRouteId == 1) {
            return String.format(Locale.ENGLISH, "zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f",
                    zoom, centerLatLng.latitude, centerLatLng.longitude);
        }
        return "zoom ok";
    }

    /**
     * On each frame, writes the animated position into fromPoint and into the entry, so an
     * interrupted animation can resume from where the marker was last drawn. The assigned crew's
     * position follows too. The ValueAnimator holds its own start LatLng, so changing fromPoint
     * doesn't change the running animation.
     */
    private void onMarkerAnimationUpdate(KeyPoint fromPoint, MarkerInfo entry, Marker marker, ValueAnimator valueAnimator) {
        if (valueAnimator.getAnimatedValue() instanceof LatLng) {
            LatLng update = (LatLng) valueAnimator.getAnimatedValue();
            if (update != null) {
                if (fromPoint != null) {
                    fromPoint.setLatLng(update);
                }
                if (entry != null) {
                    entry.setCurrentKeyPoint(fromPoint);
                    if (fromPoint != null && fromPoint.getLatLng() != null) {
                        entry.setLatLng(fromPoint.getLatLng());
                    }
                }
                updateAssignedCrewPosition(update.latitude, update.longitude);
                if (moveMarkerTo(marker, new GeoPoint(update.latitude, update.longitude))) {
                    mapView.invalidate();
                }
            }
        }
    }

    /**
     * One tick of the double-tap zoom, every 5 ms. It raises the zoom by 0.02, capped at
     * finalZoom, and recenters so latLng stays under the pin (needOffset false) or the touch point
     * (true). It stops, disposing its own subscription and setting cameraReady, once the zoom plus
     * 0.02 reaches finalZoom or the zoom reaches 1.125 times the start. Example: from 14 with a
     * maximum of 18, the cap is 15.75, reached after about 88 steps, roughly half a second.
     */
    private void zoomStep(float finalZoom, LatLng latLng, boolean needOffset, Long tick) {
        if (mapView != null && mapView.getZoomLevelDouble() < savedZoomLevel * 1.125) {
            double gap = mapView.getZoomLevelDouble() + 0.02F;
            double targetZoom = finalZoom;
            if (gap < targetZoom) {
                double increasedZoom = (float) mapView.getZoomLevelDouble() + 0.01F;
                MapGeoPosition zoomedPosition = new MapGeoPosition();
                zoomedPosition.setLatitude(latLng.latitude);
                zoomedPosition.setLongitude(latLng.longitude);
                MapGeoPosition calculatedPosition;
                if (needOffset) {
                    calculatedPosition = offsetPositionForTouch(zoomedPosition, (float) increasedZoom - 0.0027F);
                } else {
                    calculatedPosition = offsetPositionForPin(zoomedPosition, increasedZoom - 0.0027F, false);
                }
                GeoPoint geoPoint = new GeoPoint(calculatedPosition.getLatitude(), calculatedPosition.getLongitude());
                double capped = mapView.getZoomLevelDouble() + 0.02F;
                mapView.getController().setCenter(geoPoint);
                mapView.getController().setZoom((float) Math.min(capped, targetZoom));
                return;
            }
        }
        if (mapView != null) {
            zoomAnimationTask.dispose();
            cameraReady = true;
        }
    }

    /**
     * Ends the fit-to-route zoom. It unblocks geocoding, clears needCheckAllPointVisible and, in
     * ORDERS_HISTORY, recenters on the route if the camera is off it. It asks for a redraw when
     * the zoom crossed 14, the same threshold isRippleMarker uses.
     */
    private void finishZoomAnimation(Handler handler, Runnable runnable, boolean needBalancedTrack) {
        handler.removeCallbacksAndMessages(runnable);
        isGeocodingBlocked = false;
        needCheckAllPointVisible = false;
        if (needBalancedTrack && centerLatLng != null && markersDisplayingType == MapMode.ORDERS_HISTORY) {
            recenterIfMoved();
        }
        ErrorLogger.getInstance().log(OsmMapView.class, "MAP_ZOOM", "zoom ok");
        if (isZoomThresholdCrossed()) {
            needRedraw = true;
            onContentReady();
        }
    }

    /**
     * Every 2 s, animates over 250 ms to position at currentZoomLevel, then lowers that zoom by
     * 0.01, for as long as the zoom is above 13 and the map is in RIPPLE_ANIMATION. Example: from
     * 16 down to 13 takes 300 steps, about 10 minutes. Reaching the end unblocks geocoding. Once
     * isZoomOutAllowed fails, for example after the user touches the map, a step does nothing and
     * the loop stops.
     */
    private void startZoomOutAnimation(MapGeoPosition position) {
        zoomHandler = new Handler();
        zoomRunnable = new Runnable() {
            @Override
            public void run() {
                if (mapView != null && isZoomOutAllowed()) {
                    GeoPoint geoPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
                    mapView.getController().animateTo(geoPoint, currentZoomLevel, 250L);
                    if (currentZoomLevel > 13.0 && canContinueZoomOut()) {
                        currentZoomLevel = currentZoomLevel - 0.01F;
                        if (zoomHandler != null) {
                            zoomHandler.postDelayed(this, 2000L);
                        }
                    } else if (zoomHandler != null) {
                        zoomHandler.removeCallbacks(this);
                        isGeocodingBlocked = false;
                    }
                }
            }
        };
        zoomHandler.postDelayed(zoomRunnable, 2000L);
    }

    /**
     * Re-enables drawOrderRoute, which clears canMoveCamera while its pieces are being added.
     */
    private void cancelCurrentTask() {
        Disposable task = trackDisposable;
        if (task != null) {
            task.dispose();
            trackDisposable = null;
        }
        canMoveCamera = true;
    }

    /**
     * Adds one reveal piece at overlay index 1. tick runs from 1 to count, so the index count -
     * tick goes from the last slot down to 0; slots that are not on a step multiple are null and
     * skipped.
     */
    private void addTrackSegment(int count, Polyline[] overlays, Long tick) {
        Polyline polyline = overlays[count - tick.intValue()];
        if (polyline != null && mapView.getOverlayManager() != null) {
            mapView.getOverlayManager().add(1, polyline);
            mapView.invalidate();
            temporaryOverlays.add(polyline);
        }
    }

    /**
     * Log of lhs/rhs in base π, used as a zoom step from the change in finger distance. Example:
     * 100 to 110 px gives ln 1.1 / ln π ≈ 0.083.
     */
    private float logRatio(float lhs, float rhs) {
        return (float) (Math.log(lhs / rhs) / Math.log(Math.PI));
    }

    /**
     * Finds the marker already showing key by scanning the overlay list through an unmodifiable
     * view. Positive ids match by id only. Negative ids match by id for crew special markers;
     * otherwise the first marker whose stored entry is at key's location is returned, whatever its
     * id. Markers without an id or with a non-numeric id are skipped, the latter with a log entry.
     */
    private Marker findMarker(MarkerInfo key) {
        if (key != null && mapView != null && mapView.getOverlays() != null) {
            for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
                if (overlay instanceof Marker) {
                    Marker marker = (Marker) overlay;
                    if (TextUtils.isEmpty(marker.getId())) {
                        continue;
                    }
                    try {
                        int iconId = Integer.parseInt(marker.getId());
                        MarkerInfo entry = markerToEntry.get(marker);
                        if (iconId > 0) {
                            if (key.getId() != null && key.getId().equals(iconId)) {
                                return marker;
                            }
                            continue;
                        }

                        if (iconId < 0) {
                            if (isCrewSpecialMarker(key)) {
                                if (key.getId() != null && key.getId().equals(iconId)) {
                                    return marker;
                                }
                                continue;
                            }
                            if (iconId == -102) {
                                if (entry != null && GeoUtils.isSameLocation(key.getLatLng(), entry.getLatLng())) {
                                    return marker;
                                }
                                continue;
                            }

                            LatLng keyPos = key.getLatLng();
                            if (entry != null && GeoUtils.isSameLocation(keyPos, entry.getLatLng())) {
                                return marker;
                            }
                        }
                    } catch (NumberFormatException e) {
                        ErrorLogger.getInstance().log(e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a fill-only polygon over box, in the transparent-layer color, with no outline and no
     * info window, and records it in polygonOverlays; the caller adds it to the map. Returns null
     * on failure or without a map.
     */
    private Polygon addPolygonOverlay(BoundingBox box) {
        if (mapView != null) {
            try {
                List<IGeoPoint> fromBounds = Polygon.pointsAsRect(box);
                List<GeoPoint> points = new ArrayList<>();
                for (IGeoPoint point : fromBounds) {
                    points.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                }
                Polygon result = new Polygon(mapView);
                result.setPoints(points);
                result.getFillPaint().setColor(ContextCompat.getColor(getContext(), R.color.gis_transparent_layer));
                result.getOutlinePaint().setStrokeWidth(0.0F);
                result.setInfoWindow(null);
                polygonOverlays.add(result);
                return result;
            } catch (Exception e) {
                ErrorLogger.getInstance().log(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Projects the four extreme points to pixels and compares the route's pixel height (south y
     * minus north y) and width (east x minus west x) with two heights and two widths of the free
     * area, each inside a different padding. The result goes into expectedRouteId, where -1 zooms
     * in, 1 zooms out and 0 stops. Missing points or no map give 0.
     */
    private int computeZoomForBounds(LatLng north, LatLng south, LatLng east, LatLng west) {
        if (north != null && south != null && east != null && west != null && mapView != null) {
            GeoPoint geoNorth = new GeoPoint(north.latitude, north.longitude);
            GeoPoint geoSouth = new GeoPoint(south.latitude, south.longitude);
            GeoPoint geoEast = new GeoPoint(east.latitude, east.longitude);
            GeoPoint geoWest = new GeoPoint(west.latitude, west.longitude);

            Point northPoint = new Point();
            Point southPoint = new Point();
            Point westPoint = new Point();
            Point eastPoint = new Point();

            Projection projection = mapView.getProjection();
            projection.toPixels(geoNorth, northPoint);
            projection.toPixels(geoSouth, southPoint);
            projection.toPixels(geoWest, westPoint);
            projection.toPixels(geoEast, eastPoint);

            int height = getHeight();
            double heightInPx = Math.max(height - (bottomPadding + OrderMapBase.longMapPadding * 2), 0.0);
            int width = getWidth();
            double widthInPx = Math.max(width - OrderMapBase.standardMapPadding * 2, 0.0);
            return compareBounds(Math.max(getHeight() - (bottomPadding + OrderMapBase.longMapPadding + 100), 0.0), heightInPx,
                    Math.max(getWidth() - OrderMapBase.standardMapPadding, 0), widthInPx,
                    Math.max(southPoint.y - northPoint.y, 0.0), Math.max(eastPoint.x - westPoint.x, 0.0));
        }
        return 0;
    }

    /**
     * Animates to the route center shifted by setCameraTarget; needs centerLatLng to be set.
     */
    private void recenterOnCenterAndZoom() {
        if (mapView != null) {
            MapGeoPosition mapGeoPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
            setCameraTarget(mapGeoPosition);
            GeoPoint geoPoint = new GeoPoint(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
            mapView.getController().animateTo(geoPoint);
        }
    }

    /**
     * Moves the camera to the route center when the map center isn't about equal to it. Coordinate
     * correction is turned off for that one call and then restored, so the route center lands at
     * the view center rather than under the pin.
     */
    private void recenterIfMoved() {
        if (mapView != null) {
            MapGeoPosition position = new MapGeoPosition();
            MapGeoPosition target = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
            position.setLatitude(mapView.getMapCenter().getLatitude());
            position.setLongitude(mapView.getMapCenter().getLongitude());
            if (!position.approximatelyEquals(target)) {
                boolean correction = useCoordinatesCorrection;
                useCoordinatesCorrection = false;
                moveCamera(target, true);
                useCoordinatesCorrection = correction;
            }
        }
    }

    private void clearUserMoving() {
        cameraReady = true;
    }

    /**
     * Tints the round marker drawable and renders it as a square bitmap sizeDp on each side; null
     * if the resource or the tint is missing.
     */
    private Drawable createRoundMarkerDrawable(int color, int sizeDp) {
        Drawable baseDrawable = ContextCompat.getDrawable(getContext(), R.drawable.round_marker);
        if (baseDrawable != null) {
            Drawable tinted = BitmapUtils.tintDrawable(baseDrawable, color);
            if (tinted != null) {
                Bitmap resized = BitmapUtils.drawableToBitmap(tinted, sizeDp, sizeDp);
                return new BitmapDrawable(getResources(), resized);
            }
        }
        return null;
    }

    /**
     * The circle is flat, centered on its point and has no info window; null without a map.
     */
    private IndexedOverlay createDepartureMarker(Drawable drawable, GeoPoint geoPoint) {
        if (mapView != null) {
            IndexedOverlay overlay = new IndexedOverlay(mapView);
            overlay.setInfoWindow(null);
            overlay.setFlat(true);
            overlay.setIcon(drawable);
            overlay.setPosition(geoPoint);
            overlay.setAnchor(0.5F, 0.5F);
            return overlay;
        }
        return null;
    }

    /**
     * Called at the end of a pinch, so the next pinch records its own starting distance and pinned
     * point.
     */
    private void resetZoomState() {
        lastZoom = -1.0F;
        pinnedPoint = null;
    }

    /**
     * Custom pinch zoom that keeps one map point fixed: under the pin when getInitialLatLng gives
     * one, otherwise under the fingers' middle point. Steps are at least 20 ms apart. Each step
     * adds the log-π ratio of the finger distance to zoomLevelFloat and recenters. Steps under
     * 0.01 in size, or that would leave the zoom limits, aren't applied, but they still add to
     * zoomLevelFloat, so small moves build up. The end of the gesture marks the user as having
     * interacted.
     */
    private void initGestureHandler() {
        touchGestureHandler = new PinchGestureDetector(new PinchGestureDetector.PinchListener() {
            @Override
            public void onGestureEnd() {
                resetZoomState();
                setUserInteracted(true);
            }

            @Override
            public void onPinchChanged(PinchGestureDetector.PinchState event) {
                if (mapView != null) {
                    try {
                        if (event.getTime() - lastPositionChangeTime >= 20L) {
                            // lastZoom is -1 only right after onGestureEnd. The first event then
                            // records the starting scale and zoom.
                            if (lastZoom == -1.0F) {
                                lastZoom = event.getDistance();
                                zoomLevelFloat = (float) mapView.getZoomLevelDouble();
                            }

                            lastPositionChangeTime = event.getTime();
                            LatLng targetLatLng = getInitialLatLng(true);
                            LatLng mapCurrentPoint = getMapCurrentPoint();
                            float factor = logRatio(event.getDistance(), lastZoom);

                            zoomLevelFloat = zoomLevelFloat + factor;
                            if (targetLatLng != null) {
                                if (pinnedPoint == null) {
                                    pinnedPoint = targetLatLng;
                                }
                                if (pinnedPoint != null) {
                                    MapGeoPosition geoPosition = new MapGeoPosition();
                                    geoPosition.setLatitude(pinnedPoint.latitude);
                                    geoPosition.setLongitude(pinnedPoint.longitude);
                                    MapGeoPosition shifted = offsetPositionForPin(geoPosition, zoomLevelFloat - 0.0027F, false);
                                    GeoPoint geoPoint2 = new GeoPoint(shifted.getLatitude(), shifted.getLongitude());
                                    if (mapView != null && canZoomByFactor(factor) && (factor > 0.01F || factor < -0.01F)) {
                                        mapView.getController().setCenter(geoPoint2);
                                        mapView.getController().setZoom(zoomLevelFloat);
                                    }
                                }
                            } else if (mapView != null) {
                                if (pinnedPoint == null && mapCurrentPoint != null) {
                                    pinnedPoint = mapCurrentPoint;
                                }
                                if (pinnedPoint != null) {
                                    MapGeoPosition geoPosition = new MapGeoPosition();
                                    geoPosition.setLatitude(pinnedPoint.latitude);
                                    geoPosition.setLongitude(pinnedPoint.longitude);
                                    MapGeoPosition shifted = offsetPositionForTouch(geoPosition, zoomLevelFloat - 0.0027F);
                                    GeoPoint geoPoint2 = new GeoPoint(shifted.getLatitude(), shifted.getLongitude());

                                    if (canZoomByFactor(factor) && (factor > 0.01F || factor < -0.01F)) {
                                        mapView.getController().setCenter(geoPoint2);
                                        mapView.getController().setZoom(zoomLevelFloat);
                                    }
                                }
                            }
                            cameraAllowed = false;
                            lastZoom = event.getDistance();
                        }
                    } catch (Throwable e) {
                        ErrorLogger.getInstance().log(e);
                    }
                }
            }
        });
    }

    /**
     * Double tap zooms smoothly toward the maximum zoom. It keeps getInitialLatLng's point under
     * the pin when there is one, and otherwise the tapped point under the finger, which is why
     * switchoverZoom is true exactly when there is no initial point.
     */
    private void initGestureDetector() {
        touchGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event) {
                        LatLng targetPoint = getInitialLatLng(false);
                        LatLng clickPoint = getClickPoint();
                        int targetZoom = DefaultGeoPoint.getInstance().getMaxZoom();
                        cameraReady = false;
                        scheduleZoomAdjust(targetPoint != null ? targetPoint : clickPoint, targetZoom, targetPoint == null);
                        cameraAllowed = false;
                        return true;
                    }
                });
    }

    private LatLng getClickPoint() {
        LatLng point = null;
        if (touchEvent != null) {
            Point origin = new Point();
            origin.x = (int) touchEvent.getX();
            origin.y = (int) touchEvent.getY();
            if (mapView != null) {
                IGeoPoint geoPoint = mapView.getProjection().fromPixels(origin.x, origin.y);
                if (geoPoint != null) {
                    point = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                }
            }
        }
        return point;
    }

    /**
     * Without configured limits the range is 4 to 21.
     */
    private double getMaxZoomLevel() {
        if (DefaultGeoPoint.getInstance().hasZoomLimits()) {
            return DefaultGeoPoint.getInstance().getMaxZoom();
        }
        return 21.0;
    }

    private double getMinZoomLevel() {
        if (DefaultGeoPoint.getInstance().hasZoomLimits()) {
            return DefaultGeoPoint.getInstance().getMinZoom();
        }
        return 4.0;
    }

    /**
     * Ground distance in meters between two points 190 px left and right of the screen's
     * horizontal middle on the top row, so the span of 380 px at the current zoom.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            Point leftPixelPoint = new Point(ScreenUtils.getScreenWidth() / 2 - 190, 0);
            Point rightPixelPoint = new Point(ScreenUtils.getScreenWidth() / 2 + 190, 0);
            Projection projection = mapView.getProjection();
            IGeoPoint leftGeoPoint = projection.fromPixels(leftPixelPoint.x, leftPixelPoint.y);
            IGeoPoint rightGeoPoint = projection.fromPixels(rightPixelPoint.x, rightPixelPoint.y);
            float[] result = new float[1];
            Location.distanceBetween(leftGeoPoint.getLatitude(), leftGeoPoint.getLongitude(),
                    rightGeoPoint.getLatitude(), rightGeoPoint.getLongitude(), result);
            return result[0];
        }
        return 0.0F;
    }

    /**
     * Turns a pixel count into degrees at the position's latitude and the current zoom, via meters
     * per pixel; the parameter named meters is used as pixels. Returns 0 without a map, a position
     * or a pixel count.
     */
    private double zoomScaleMeters(MapGeoPosition mapGeoPosition, int meters) {
        if (mapView != null && mapGeoPosition != null && meters != 0) {
            return DegreeConverter.metersToLongitudeDegrees(
                    (int) (meters * TileSystem.GroundResolution(mapGeoPosition.getLatitude(), mapView.getZoomLevelDouble())),
                    mapGeoPosition.getLatitude());
        }
        return 0.0;
    }

    /**
     * Handles id -107 tracks, after removing the combined and destination routes. An animated
     * track starts only when mapLayer is true, meaning no track animation is running: old pieces
     * and tasks go, the full background line is drawn, and the piece-by-piece reveal starts. A
     * non-animated track is drawn whole in the source-route slot.
     */
    private void onTrackUpdated(RouteTrack track) {
        removeCombinedRouteOverlay();
        removeDestRoute();
        if (track.isAnimated()) {
            if (mapLayer) {
                removeTrackOverlays();
                removeOrderTrackOverlay();
                cancelNextTask();
                setBalancedTrack(track);
                drawCombinedTrack(track);
                drawTrackOverlay(track);
            }
        } else {
            drawRouteOverlay(track);
        }
    }

    /**
     * Copies key points, payload and position into the stored entry instead of replacing it, so
     * its current key point, where an interrupted animation resumes, survives.
     */
    private void updateMarkerEntry(final Marker marker, final MarkerInfo entry) {
        MarkerInfo oldEntry = markerToEntry.get(marker);

        if (oldEntry != null && oldEntry != entry) {
            oldEntry.setKeyPoints(entry.getKeyPoints());
            oldEntry.setPayload(entry.getPayload());
            oldEntry.setLatLng(entry.getLatLng());
        }
    }

    private void moveMarker(Marker marker, LatLng latLng) {
        if (marker != null && latLng != null && moveMarkerTo(marker, new GeoPoint(latLng.latitude, latLng.longitude))) {
            if (mapView != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Animates the marker one leg, from nextKeyPoint's point to the head of the queue; the
     * listener then chains the next leg. The icon is rebuilt each leg, turned by the key point's
     * rotation or, when that is -1, by the bearing between the points, and a selected crew gets
     * the highlight on top. A leg with equal points just places the marker and drops the head. The
     * time is the remainder an interrupted run saved, if any, otherwise the key point's duration.
     * The animator goes into animators so it can be stopped with the rest.
     */
    private void animateMarker(Marker marker) {
        KeyPoint fromPoint = nextKeyPoint(marker);
        if (fromPoint == null) {
            return;
        }
        MarkerInfo entry = markerToEntry.get(marker);
        if (entry == null) {
            return;
        }
        Queue queue = entry.getKeyPoints();
        if (queue.isEmpty()) {
            return;
        }
        KeyPoint toPoint = (KeyPoint) queue.peek();
        if (toPoint == null || !toPoint.withCoordinates()) {
            return;
        }

        // Определяем направление между точками
        float validRotation = fromPoint.getValidRotation(toPoint);
        float direction = validRotation == -1.0F
                ? new GeoUtils().getBearing(fromPoint.getLatLng(), toPoint.getLatLng())
                : validRotation;

        Bitmap markerBitmap = createRouteMarkerBitmap(MarkerSorter.crewIconRes(), direction, entry);

        // Если ТС выбрано, накладываем на него подсветку
        if (isSelectedCrewMarker(entry)) {
            Bitmap selectionBitmap = getSelectionBitmap();
            if (selectionBitmap != null) {
                markerBitmap = BitmapUtils.mergeBitmaps(markerBitmap, selectionBitmap);
            }
        }
        marker.setIcon(new BitmapDrawable(getResources(), markerBitmap));

        if (fromPoint.sameCoordinates(toPoint)) {
            moveMarker(marker, entry.getLatLng());
            queue.poll();
            return;
        }

        // Если передали актуальную продолжительность (то есть анимация была отменена), используем ее
        long duration = Math.max(0L, fromPoint.getActualDuration() != 0L ? fromPoint.getActualDuration() : fromPoint.getDuration());

        // Подготавливаем анимацию
        final ValueAnimator animator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), fromPoint.getLatLng(), toPoint.getLatLng());

        if (fromPoint.sameCoordinates(toPoint)) {
            moveMarker(marker, fromPoint.getLatLng());
            if (entry.getId().intValue() == 1) {
                ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS_ANIM", String.format(Locale.US,
                        "static1 %1$s in %2$d ms", fromPoint.getLatLng().toString(), duration));
            }
            queue.poll();
            scheduleMarkerAnimation(marker, duration);
            return;
        }

        if (entry.getId().intValue() == 1) {
            ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS_ANIM", String.format(Locale.US,
                    "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", fromPoint.getLatLng().toString(),
                    toPoint.getLatLng().toString(), duration, queue.size()));
        }

        animator.setDuration(duration);
        animator.setInterpolator(OrderMapBase.linearInterpolator);
        animator.addUpdateListener(createMarkerUpdateListener(marker, fromPoint, entry));
        animator.addListener(createMarkerAnimatorListener(marker, fromPoint, toPoint, duration, animator, entry, queue));
        animators.add(animator);
        animator.start();
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(Marker marker, KeyPoint fromPoint, MarkerInfo entry) {
        return valueAnimator -> onMarkerAnimationUpdate(fromPoint, entry, marker, valueAnimator);
    }

    /**
     * Starts animateMarker after duration ms; the timer runs on the io scheduler and the call on
     * the main thread. The subscription goes into animationDisposables, so clearing them cancels
     * pending starts; errors are only logged.
     */
    private void scheduleMarkerAnimation(Marker marker, long duration) {
        Completable completable = Completable.timer(duration, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable task = completable.subscribe(() -> animateMarkerDelayed(marker), throwable -> logger.log((Throwable) throwable));
        animationDisposables.add(task);
    }

    /**
     * Same as addTrackSegment, but records pieces in trackOverlays, which removeTrackOverlays
     * clears, instead of temporaryOverlays.
     */
    private void addTrackSegmentAlt(int count, Polyline[] overlays, Long tick) {
        Polyline polyline = overlays[count - tick.intValue()];
        if (polyline != null && mapView.getOverlayManager() != null) {
            mapView.getOverlayManager().add(1, polyline);
            mapView.invalidate();
            trackOverlays.add(polyline);
        }
    }

    /**
     * Renders the marker's view to a bitmap. isRippleMarker picks the ripple variant only at
     * creation, which is why a change in it means recreating the marker.
     */
    private Drawable createMarkerIcon(MarkerInfo entry) {
        Bitmap bitmap = BitmapUtils.createBitmapFromView(createMarkerView(entry, isRippleMarker(entry)));
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Returns true when the position was set, so the caller knows to redraw; false if anything is
     * null.
     */
    private boolean moveMarkerTo(Marker marker, GeoPoint geoPoint) {
        if (marker != null && geoPoint != null && mapView != null) {
            marker.setPosition(geoPoint);
            return true;
        }
        return false;
    }

    /**
     * Draws the whole -107 track once as a background line at overlay index 1, in the animation
     * background color, under the pieces the reveal adds later. Skipped while balancedTrackOverlay
     * exists; removeCombinedTrack clears it.
     */
    private void drawCombinedTrack(RouteTrack track) {
        if (balancedTrackOverlay == null && track != null && mapView != null) {
            if (track.getBalancedTrack() == null) {
                setBalancedTrack(track);
            }
            MapGeoPosition[] trackPositions = getRouteTrackPositions(track);
            if (trackPositions != null && trackPositions.length > 0) {
                List<GeoPoint> points = new ArrayList<>(trackPositions.length);
                for (MapGeoPosition position : trackPositions) {
                    if (position != null) {
                        points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                balancedTrackOverlay = new Polyline();
                balancedTrackOverlay.setPoints(points);
                balancedTrackOverlay.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                balancedTrackOverlay.getOutlinePaint().setColor(getAnimTrackBackgroundColor());
                balancedTrackOverlay.setInfoWindow(null);
                mapView.getOverlayManager().add(1, balancedTrackOverlay);
            }
            if (mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Reveals the track in pieces and loops: one piece per tick, then after 1 s
     * applyTrackAndUpdate removes them and calls this method again. mapLayer is false while it
     * runs; cancelNextTask disposes routeDisposable and sets mapLayer back. A track over 100
     * points is split into about 100 pieces of step+1 points each, so neighbouring pieces share an
     * end. Example: 250 points give step 2, with pieces starting at 0, 2, ... 248 in a 500-slot
     * array; the other slots stay null.
     */
    private void drawTrackOverlay(RouteTrack track) {
        if (track != null) {
            if (track.getBalancedTrack() == null) {
                setBalancedTrack(track);
            }
            MapGeoPosition[] source = getRouteTrackPositions(track);
            if (source != null && source.length > 0 && mapView != null) {
                mapLayer = false;
                int batchSize = source.length;
                int step = 1;
                if (batchSize > 100) {
                    step = Math.max(1, batchSize / 100);
                }
                int totalBatches = batchSize * step;
                Polyline[] overlays = new Polyline[totalBatches];
                for (int counter = 0; counter < batchSize; counter += step) {
                    // copyOfRange pads past the end with nulls, which the null check below drops,
                    // so the last piece may be shorter.
                    MapGeoPosition[] extracted = Arrays.copyOfRange(source, counter, counter + step + 1);
                    if (extracted.length > 0) {
                        List<GeoPoint> points = new ArrayList<>(extracted.length);
                        for (MapGeoPosition position : extracted) {
                            if (position != null && position.withCoordinates()) {
                                points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                            }
                        }
                        Polyline overlay = new Polyline();
                        overlay.setPoints(points);
                        overlay.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                        overlay.getOutlinePaint().setColor(track.getRouteColor(getContext()));
                        overlay.setInfoWindow(null);
                        overlays[counter] = overlay;
                    }
                }
                if (totalBatches > 0) {
                    // The tick period comes from calcMarkerOffset, and the first tick also waits
                    // one period.
                    long wait = calcMarkerOffset(source.length, false);
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    int finalBatchSize = batchSize;
                    // Ticks 0 to n-1 become 1 to n. Only the last one (n) passes the filter, and
                    // after a further second the track is redrawn. onBackpressureDrop drops ticks
                    // the main thread can't keep up with, so pieces may be skipped.
                    Flowable trackDelayObservable = Flowable.interval(wait, unit).take(finalBatchSize)
                            .map(tick -> incrementLong((Long) tick))
                            .onBackpressureDrop()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> addTrackSegmentAlt(finalBatchSize, overlays, (Long) tick))
                            .filter(tick -> isAtLeastAlt(finalBatchSize, (Long) tick))
                            .delay(1000L, unit)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> applyTrackAndUpdate(track, (Long) tick));
                    ErrorLogger logger = ErrorLogger.getInstance();
                    routeDisposable = trackDelayObservable.subscribe(tick -> ignoreLong((Long) tick),
                            throwable -> logger.log((Throwable) throwable));
                }
            }
        }
    }

    /**
     * Draws the -109 bus route once at overlay index 4 in its line color, and records its route id
     * in lastCameraUpdateTime; updateRouteOverlays removes it when a different route is selected.
     * Skipped while orderTrack is set.
     */
    private void drawOrderTrackOverlay(RouteTrack track) {
        if (mapView != null && orderTrack == null) {
            MapGeoPosition[] trackPositions = track.getPositions();
            if (trackPositions != null && trackPositions.length > 0 && mapView != null) {
                List<GeoPoint> points = new ArrayList<>(trackPositions.length);
                for (MapGeoPosition position : trackPositions) {
                    if (position != null) {
                        points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                orderTrackOverlay = new Polyline();
                orderTrackOverlay.setPoints(points);
                orderTrackOverlay.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                orderTrackOverlay.getOutlinePaint().setColor(track.getLineColor());
                orderTrackOverlay.setInfoWindow(null);
                mapView.getOverlayManager().add(4, orderTrackOverlay);
                orderTrack = track;
                lastCameraUpdateTime = track.getRouteId();
            }
            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Whether the zoom after adding delta stays inside the limits: the configured ones when there
     * are any, otherwise the MapView's own.
     */
    private boolean canZoomByFactor(float delta) {
        boolean result = false;
        if (mapView != null) {
            if (DefaultGeoPoint.getInstance().hasZoomLimits()) {
                float minZoom = DefaultGeoPoint.getInstance().getMinZoom();
                float maxZoom = DefaultGeoPoint.getInstance().getMaxZoom();
                float currentZoom = (float) mapView.getZoomLevelDouble() + delta;
                return currentZoom >= minZoom && currentZoom <= maxZoom;
            }

            float minZoom = (float) mapView.getMinZoomLevel();
            float maxZoom = (float) mapView.getMaxZoomLevel();
            float currentZoom = (float) mapView.getZoomLevelDouble() + delta;
            if (currentZoom >= minZoom && currentZoom <= maxZoom) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when every position with coordinates lies inside the box spanned by the screen corners,
     * with the bottom padding cut off; it uses the screen size, not the view's. Always false while
     * needCheckAllPointVisible is set, which makes drawRoute fit the route. Also false for no
     * positions and on any failure.
     */
    private boolean isAllInsideViewport(MapGeoPosition[] positions) {
        if (needCheckAllPointVisible) {
            return false;
        }
        if (mapView != null && positions != null && positions.length > 0) {
            Point topLeft = new Point(0, 0);
            Point topRight = new Point(ScreenUtils.getScreenWidth(), 0);
            Point bottomLeft = new Point(0, ScreenUtils.getScreenHeight() - bottomPadding);
            Point bottomRight = new Point(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - bottomPadding);
            IGeoPoint geoTopLeft = mapView.getProjection().fromPixels(topLeft.x, topLeft.y);
            IGeoPoint geoTopRight = mapView.getProjection().fromPixels(topRight.x, topRight.y);
            IGeoPoint geoBottomLeft = mapView.getProjection().fromPixels(bottomLeft.x, bottomLeft.y);
            IGeoPoint geoBottomRight = mapView.getProjection().fromPixels(bottomRight.x, bottomRight.y);
            if (geoTopLeft != null && geoTopRight != null && geoBottomLeft != null && geoBottomRight != null) {
                ArrayList<GeoPoint> corners = new ArrayList<>();
                corners.add(new GeoPoint(geoTopLeft));
                corners.add(new GeoPoint(geoTopRight));
                corners.add(new GeoPoint(geoBottomLeft));
                corners.add(new GeoPoint(geoBottomRight));
                try {
                    BoundingBox box = BoundingBox.fromGeoPoints(corners);
                    for (MapGeoPosition position : positions) {
                        if (position != null && position.withCoordinates()
                                && !box.contains(position.getLatitude(), position.getLongitude())) {
                            return false;
                        }
                    }
                    return true;
                } catch (Throwable e) {
                    ErrorLogger.getInstance().log(e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * True only when the zoom moves strictly across 14 from the zoom last stored in zoomLevelFloat:
     * 13.5 to 14.5 counts, but
     * 14.0 to 15.0 does not. Also stores the current zoom in zoomLevelFloat, and needs a map view.
     */
    private boolean isZoomThresholdCrossed() {
        float zoom = (float) mapView.getZoomLevelDouble();
        float previous = zoomLevelFloat;
        zoomLevelFloat = zoom;
        return previous < 14.0F && zoom > 14.0F || previous > 14.0F && zoom < 14.0F;
    }

    /**
     * Also clears ghostRoute, so drawCombinedRoute can draw again.
     */
    private void removeCombinedRouteOverlay() {
        if (mapView != null) {
            List<Overlay> overlaysList = mapView.getOverlayManager();
            if (overlaysList != null && combinedRouteOverlay != null) {
                overlaysList.remove(combinedRouteOverlay);
                combinedRouteOverlay = null;
            }
            ghostRoute = null;
        }
    }

    /**
     * Six placeholder location overlays at indices 0 to 5. Later inserts go in among them, so the
     * index chosen sets the drawing layer: polygons at 0, most routes at 1, the release route at
     * 3, the bus route and ripple circles at 4, markers at 5.
     */
    private void addOverlaysToManager() {
        if (mapView != null) {
            List<Overlay> overlaysList = mapView.getOverlayManager();
            if (overlaysList != null) {
                Context context = getContext();
                overlaysList.add(0, new DirectedLocationOverlay(context));
                overlaysList.add(1, new DirectedLocationOverlay(context));
                overlaysList.add(2, new DirectedLocationOverlay(context));
                overlaysList.add(3, new DirectedLocationOverlay(context));
                overlaysList.add(4, new DirectedLocationOverlay(context));
                overlaysList.add(5, new DirectedLocationOverlay(context));
            }
        }
    }

    /**
     * Centers on initialPosition if it is set.
     */
    private void updateRouteOverlaysMarkers() {
        if (initialPosition != null && mapView != null) {
            GeoPoint geoPoint = new GeoPoint(initialPosition.getLatitude(), initialPosition.getLongitude());
            mapView.getController().setCenter(geoPoint);
        }
    }

    /**
     * Removes each route whose source data changed, or whose mode no longer shows it, so the next
     * RouteTrack entries can draw it again; drawMarkers calls this before going through the
     * entries. It reads the current order, or the preliminary route when there is no order.
     */
    private void updateRouteOverlays() {
        if (mapView == null) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        MapGeoPosition[] trackPositions = order != null ? order.getTrack() : OrderManager2.getInstance().getPreliminaryRoute();
        boolean addressesChanged = order != null && order.isAddressesChanged();

        // Main route. Because && binds tighter than ||, only the first group needs a drawn route:
        // a gone or changed track, changed addresses, or isRecentRouteAllowed. Any later condition
        // clears it on its own: route hidden for the tariff, service or order, an order with a
        // route to the source address, or the PRE_SCREEN_CREWS or ORDER_EDIT mode. Clearing also
        // stops the reveal and removes its pieces.
        if (routeOverlay != null && mainRoute != null
                && (trackPositions == null || trackPositions.length == 0
                || OrderManager2.getInstance().routesDiffer(mainRoute.getPositions(), trackPositions) || addressesChanged || isRecentRouteAllowed())
                || CrewTypeManager.getInstance().isRouteHiddenForTariff() || CrewTypeManager.getInstance().isRouteHiddenForService()
                || CrewTypeManager.getInstance().isRouteHiddenForOrder()
                || order != null && order.getRouteToSourceAddress() != null && order.getRouteToSourceAddress().length > 0
                || markersDisplayingType == MapMode.PRE_SCREEN_CREWS || markersDisplayingType == MapMode.ORDER_EDIT) {
            cancelCurrentTask();
            removeDepartureMarkers();
            mapView.getOverlays().remove(routeOverlay);
            mainRoute = null;
            routeOverlay = null;
        }

        MapGeoPosition[] releaseRoute = order != null ? order.getRouteToReleasePoint(false) : null;
        boolean releasePointChanged = order != null && order.isReleasePointChanged();

        // The release-point route goes when that route is gone, the release point changed, or it
        // differs from the one drawn.
        if (secondaryRoute != null && releaseRouteOverlay != null && (releaseRoute == null || releaseRoute.length == 0
                || releasePointChanged || OrderManager2.getInstance().routesDiffer(secondaryRoute.getPositions(), releaseRoute))) {
            mapView.getOverlays().remove(releaseRouteOverlay);
            secondaryRoute = null;
            releaseRouteOverlay = null;
        }

        MapGeoPosition[] sourceRoute = order != null ? order.getRouteToSourceAddress() : null;

        // The route to the source address goes when it is gone or changed, and in the ORDER_EDIT
        // and CHAT modes.
        if (tertiaryRoute != null && sourceRouteOverlay != null && (sourceRoute == null || sourceRoute.length == 0
                || OrderManager2.getInstance().routesDiffer(tertiaryRoute.getPositions(), sourceRoute)
                || markersDisplayingType == MapMode.ORDER_EDIT || markersDisplayingType == MapMode.CHAT)) {
            mapView.getOverlays().remove(sourceRouteOverlay);
            tertiaryRoute = null;
            sourceRouteOverlay = null;
        }

        // previousRoute marks a finished order-route reveal. With an order, the reveal is cleared
        // when crew routes are off, the order has no route to source, or that route changed;
        // without an order, when the preliminary track is gone or changed. Clearing previousRoute
        // lets drawOrderRoute run again.
        if (order != null) {
            boolean hasRouteToSource = OrderManager2.getInstance().isCrewRouteEnabled()
                    && order.getRouteToSourceAddress() != null && order.getRouteToSourceAddress().length != 0;
            if (!hasRouteToSource || previousRoute != null
                    && OrderManager2.getInstance().routesDiffer(previousRoute.getPositions(), order.getRouteToSourceAddress())) {
                removeTrackOverlays();
                cancelNextTask();
                removeCombinedTrack();
                previousRoute = null;
            }
        } else if (previousRoute != null && (trackPositions == null || trackPositions.length == 0
                || OrderManager2.getInstance().routesDiffer(previousRoute.getPositions(), trackPositions))) {
            removeTrackOverlays();
            cancelNextTask();
            removeCombinedTrack();
            previousRoute = null;
        }

        // The bus route goes when routes aren't shown, when the mode isn't STOPS_BUSES_ADDRESSES,
        // or when the selected route's id (0 when none is selected) differs from the one stored
        // when it was drawn.
        if (orderTrack != null && orderTrackOverlay != null) {
            Route route = RouteManager.getInstance().getSelectedRoute();
            long routeId = route != null ? route.getId() : 0L;
            if (orderTrack != null && (!RouteManager.getInstance().isRouteShown()
                    || markersDisplayingType != MapMode.STOPS_BUSES_ADDRESSES || routeId != lastCameraUpdateTime)) {
                removeOrderTrackOverlay();
            }
        }

        // Combined route: for an order that is part of a combined one, it is removed outside
        // ORDERED_CREW_AND_DEPARTURE_ADDRESS or when it changed; otherwise it is removed when the
        // order can be combined but isn't yet, or outside that mode.
        if (ghostRoute != null && combinedRouteOverlay != null && order != null && order.isPartOfCombined()
                && (markersDisplayingType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || OrderManager2.getInstance().routesDiffer(ghostRoute.getPositions(), order.getRouteToCombinedComboTrack()))) {
            removeCombinedRouteOverlay();
        } else if (ghostRoute != null && combinedRouteOverlay != null && order != null
                && (order.isCanBeCombined() && !order.isPartOfCombined()
                || markersDisplayingType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
            removeCombinedRouteOverlay();
        }

        // Destination route: removed outside ORDERED_CREW_AND_ARRIVAL_ADDRESS or when the route to
        // the destination changed.
        if (extraRoute != null && destRouteOverlay != null && order != null
                && (markersDisplayingType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                || OrderManager2.getInstance().routesDiffer(extraRoute.getPositions(), order.getRouteToDestAddress()))) {
            removeDestRoute();
        } else if (extraRoute != null && destRouteOverlay != null && order != null
                && markersDisplayingType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
            removeDestRoute();
        }
    }

    /**
     * Sets osmdroid's global user agent, sent with tile requests, and 500 ms for both its short
     * and default animations, then points the tile cache at cacheDirectory when that gives a
     * folder.
     */
    private void initOsmdroidConfig() {
        Configuration.getInstance().setUserAgentValue("com.example.mapclient");
        Configuration.getInstance().setAnimationSpeedShort(500);
        Configuration.getInstance().setAnimationSpeedDefault(500);
        File cacheDir = cacheDirectory();
        if (cacheDir != null) {
            Configuration.getInstance().setOsmdroidTileCache(cacheDir);
        }
    }

    /**
     * Always consumes the tap; the entry is emitted only when isDisplayed() holds.
     */
    private boolean onMarkerTap(Marker marker, MarkerInfo entry, Marker clicked, MapView view) {
        if (marker.isDisplayed()) {
            markerTapSubject.onNext(entry);
        }
        return true;
    }

    /**
     * Detaches the scroll listener, empties the tile cache and removes the main route; the other
     * overlays are taken off by the earlier steps of releaseResourcesAll.
     */
    private void releaseMapView() {
        if (mapView != null) {
            mapView.removeMapListener(tileEventListener);
            mapView.getTileProvider().clearTileCache();
            if (routeOverlay != null && mapView.getOverlayManager() != null) {
                mapView.getOverlayManager().remove(routeOverlay);
            }
        }
    }

    /**
     * Collects markers that no longer fit entries and removes them after the scan. Positive ids go
     * when isSameMarkerPosition says so, or when their ripple state no longer matches
     * isMarkerLocked. Each negative id follows its own rule, mostly by display mode and by
     * isSameMarker against the new entry with that id. Removed markers also leave markerToEntry,
     * so drawMarkers creates them again.
     */
    private void removeStaleMarkers(List<MarkerInfo> entries) {
        List<Marker> markersList = new ArrayList<>();
        StringBuilder removedList = new StringBuilder();

        if (entries != null) {
            if (mapView != null && mapView.getOverlays() != null) {
                for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
                    if (overlay instanceof Marker) {
                        Marker marker = (Marker) overlay;
                        if (TextUtils.isEmpty(marker.getId())) {
                            continue;
                        }
                        try {
                            int iconId = Integer.parseInt(marker.getId());
                            // A positive-id marker whose selection or fixed position changed is
                            // removed here and then recreated.
                            if (iconId > 0 && !isSameMarkerPosition(entries, iconId, marker, markerToEntry.get(marker))) {
                                markersList.add(marker);
                                continue;
                            }
                            if (iconId > 0) {
                                boolean isRipple = isRippleMarker(markerToEntry.get(marker));
                                if (isMarkerLocked != isRipple) {
                                    markersList.add(marker);
                                }
                                continue;
                            }

                            if (iconId < 0) {
                                MarkerInfo entry = markerToEntry.get(marker);
                                MarkerInfo newEntry = findMarkerById(iconId, entries);

                                switch (iconId) {
                                    // -110 stays only in DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                    // and the two ordered-crew modes, and there only while
                                    // isSameMarker holds.
                                    case -110:
                                        if (markersDisplayingType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                && markersDisplayingType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                && markersDisplayingType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                            markersList.add(marker);
                                        } else if (!isSameMarker(entry, newEntry)) {
                                            markersList.add(marker);
                                        }
                                        break;

                                    // -108 stays only in STOPS_BUSES_ADDRESSES, and only while its
                                    // entry is still among the entries.
                                    case -108:
                                        if (markersDisplayingType != MapMode.STOPS_BUSES_ADDRESSES
                                                || !containsMarker(entries, entry)) {
                                            markersList.add(marker);
                                        }
                                        break;

                                    // -105 goes when VelvaDexManager asks for a refresh. The flag
                                    // is consumed here, so only the first such marker seen goes
                                    // for that reason. Otherwise it goes when now is outside its
                                    // entry's start and end dates.
                                    case -105:
                                        if (VelvaDexManager.getInstance().isRefreshRequired()) {
                                            VelvaDexManager.getInstance().setRefreshRequired(false);
                                            markersList.add(marker);
                                        } else if (entry != null && !isNowBetween(entry.getStartDate(), entry.getEndDate())) {
                                            markersList.add(marker);
                                        }
                                        break;

                                    // -103 goes outside the five modes listed; inside them it goes
                                    // when it differs from the new entry or when its ripple state
                                    // changed, and both checks can list it.
                                    case -103:
                                        if (markersDisplayingType != MapMode.MAIN_SCREEN_CREWS
                                                && markersDisplayingType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                && markersDisplayingType != MapMode.RIPPLE_ANIMATION
                                                && markersDisplayingType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                && markersDisplayingType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                            markersList.add(marker);
                                        } else {
                                            if (!isSameMarker(entry, newEntry)) {
                                                markersList.add(marker);
                                            }
                                            boolean isRipple = isRippleMarker(entry);
                                            if (isMarkerLocked != isRipple) {
                                                markersList.add(marker);
                                            }
                                        }
                                        break;

                                    // -102 goes when its entry is missing from entries, or when
                                    // the new entry has moved.
                                    case -102:
                                        if (!containsMarker(entries, entry)) {
                                            markersList.add(marker);
                                        } else if (entry != null && newEntry != null
                                                && !GeoUtils.isSameLocation(newEntry.getLatLng(), entry.getLatLng())) {
                                            markersList.add(marker);
                                        }
                                        break;

                                    // -101 depends on the mode: kept on MAIN_SCREEN_CREWS while
                                    // unchanged, always removed on PRE_SCREEN_CREWS and in modes
                                    // not listed, and in the ripple and ordered-crew modes removed
                                    // when changed or when its ripple state flipped.
                                    case -101:
                                        if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS) {
                                            if (!isSameMarker(entry, newEntry)) {
                                                markersList.add(marker);
                                            }
                                        } else if (markersDisplayingType == MapMode.PRE_SCREEN_CREWS) {
                                            markersList.add(marker);
                                        } else if (markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                || markersDisplayingType == MapMode.RIPPLE_ANIMATION
                                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                            if (!isSameMarker(entry, newEntry)) {
                                                markersList.add(marker);
                                            }
                                            boolean isRipple = isRippleMarker(entry);
                                            if (isMarkerLocked != isRipple) {
                                                markersList.add(marker);
                                            }
                                        } else {
                                            markersList.add(marker);
                                        }
                                        break;

                                    // -100 goes when its status changed or it differs from the new
                                    // entry. On MAIN_SCREEN_CREWS it also goes when the two
                                    // entries' marker tags differ or either is missing, and in the
                                    // ripple and ordered-crew modes when its ripple state flipped.
                                    case -100:
                                        if (newEntry != null && entry != null && entry.getStatus() != newEntry.getStatus()) {
                                            markersList.add(marker);
                                        }

                                        if (!isSameMarker(entry, newEntry)) {
                                            markersList.add(marker);
                                        } else if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS) {
                                            Integer newEntryId = getMarkerTag(newEntry);
                                            Integer entryId = getMarkerTag(entry);

                                            if (newEntryId == null || entryId == null || !newEntryId.equals(entryId)) {
                                                markersList.add(marker);
                                            }
                                        } else if (markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                || markersDisplayingType == MapMode.RIPPLE_ANIMATION
                                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                            if (!isSameMarker(entry, newEntry)) {
                                                markersList.add(marker);
                                            }
                                            boolean isRipple = isRippleMarker(entry);
                                            if (isMarkerLocked != isRipple) {
                                                markersList.add(marker);
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        } catch (NumberFormatException e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            }

            for (Marker marker : markersList) {
                if (mapView.getOverlays() != null) {
                    mapView.getOverlays().remove(marker);
                    markerToEntry.remove(marker);
                    removedList.append(marker.getId());
                    removedList.append(",");
                }
            }
            ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers removed (%1$d): %2$s",
                    markersList.size(), MarkerIdHelper.trimTrailingComma(removedList.toString())));
        }
    }

    /**
     * false means the marker must be rebuilt. It looks for the new entry with the same id, and
     * none found gives false. When that entry has positive latitude and longitude, a flip in
     * selection gives false, and for a fixed-position entry so does a change in the coordinates
     * rounded to 5 decimals, about a meter. Everything else gives true.
     */
    private boolean isSameMarkerPosition(List<MarkerInfo> newMarkers, int oldMarkerIconId, Marker oldMarker, MarkerInfo oldEntry) {
        if (newMarkers != null && oldMarker != null && oldMarker.getPosition() != null && oldEntry != null) {
            LatLng oldMarkerPosition = new LatLng(NumberUtils.round(oldMarker.getPosition().getLatitude(), 5),
                    NumberUtils.round(oldMarker.getPosition().getLongitude(), 5));
            for (MarkerInfo markerInfo : newMarkers) {
                if (markerInfo != null && markerInfo.getId() != null && markerInfo.getId().equals(oldMarkerIconId)) {
                    if (markerInfo.getLatLng() != null && markerInfo.getLatLng().latitude > 0.0
                            && markerInfo.getLatLng().longitude > 0.0) {
                        if (markerInfo.isSelected() && !oldEntry.isSelected() || !markerInfo.isSelected() && oldEntry.isSelected()) {
                            return false;
                        }

                        // Если адрес статичный
                        if (markerInfo.isFixedPosition()) {
                            LatLng newMarkerPosition = new LatLng(NumberUtils.round(markerInfo.getLatLng().latitude, 5),
                                    NumberUtils.round(markerInfo.getLatLng().longitude, 5));
                            return newMarkerPosition.equals(oldMarkerPosition);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the double-tap zoom. A prior one is disposed, and the start zoom is saved for
     * zoomStep's 1.125 cap. Then ticks every 5 ms, after a first wait of 100 ms, call zoomStep on
     * the main thread; ticks that arrive while the main thread is busy are dropped. A null point
     * starts nothing but still saves the zoom.
     */
    private void scheduleZoomAdjust(LatLng tp, float mz, boolean switchoverZoom) {
        Disposable task = zoomAnimationTask;
        if (task != null && !task.isDisposed()) {
            zoomAnimationTask.dispose();
        }
        if (mapView != null) {
            savedZoomLevel = mapView.getZoomLevelDouble();
        }
        if (tp == null) {
            return;
        }
        zoomAnimationTask = Flowable.interval(100L, 5L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> zoomStep(mz, tp, switchoverZoom, (Long) tick));
    }

    /**
     * A ValueAnimator calls onAnimationEnd on cancel too, so the end handler tells the cases apart
     * by wall time: ending before duration counts as interrupted. In that case the remaining time
     * goes into fromPoint's actual duration and fromPoint stays the current key point, so the next
     * animateMarker resumes the leg. Example: 4000 ms ended at 1500 leaves 2500. After a full run,
     * the next leg starts if the queue holds more points; otherwise toPoint becomes the current
     * point.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(Marker marker, final KeyPoint fromPoint, final KeyPoint toPoint,
            final long duration, final ValueAnimator valueAnimator, final MarkerInfo entry, final Queue queue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator a) {
            }

            @Override
            public void onAnimationRepeat(Animator a) {
            }

            @Override
            public void onAnimationStart(Animator a) {
                if (entry.getId().intValue() == 1) {
                    ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS_ANIM", "animation start");
                }
                // Each start, including a resumed one, resets the remainder, so a finished leg
                // doesn't reuse it.
                fromPoint.setStartTimestamp(System.currentTimeMillis());
                fromPoint.setActualDuration(0L);
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // Проверка на то, отменили анимацию или нет
                long elapsed = System.currentTimeMillis() - fromPoint.getStartTimestamp();

                if (elapsed < duration) {
                    if (entry.getId().intValue() == 1) {
                        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    fromPoint.setActualDuration(Math.max(duration - elapsed, 0L));
                    entry.setCurrentKeyPoint(fromPoint);
                } else {
                    if (entry.getId().intValue() == 1) {
                        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    if (!queue.isEmpty()) {
                        entry.setCurrentKeyPoint(null);
                        animateMarker(marker);
                    } else {
                        entry.setCurrentKeyPoint(toPoint);
                    }
                }
                animators.remove(valueAnimator);
            }
        };
    }

    /**
     * Start point of the next leg, or null when there is none. Negative ids are first placed at
     * the entry's position. With one key point or fewer, a positive-id marker is placed at its
     * entry's position and no leg runs. Otherwise an interrupted leg's point is resumed if set, or
     * the head is taken out of the queue. Example: queue A, B, C gives legs A to B and B to C;
     * then only C remains, and the marker is placed.
     */
    private KeyPoint nextKeyPoint(Marker marker) {
        if (marker == null) {
            return null;
        }
        MarkerInfo entry = markerToEntry.get(marker);
        if (entry == null) {
            return null;
        }
        if (entry.getId() == null) {
            return null;
        }
        if (entry.getId().intValue() < 0) {
            moveMarker(marker, entry.getLatLng());
        }

        Queue queue = entry.getKeyPoints();
        if (queue.size() <= 1) {
            if (entry.getId().intValue() > 0) {
                moveMarker(marker, entry.getLatLng());
                if (entry.getId().intValue() == 1) {
                    ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS_ANIM",
                            String.format("static0 %s", entry.getLatLng().toString()));
                }
            }
            return null;
        }
        KeyPoint fromPoint = entry.getCurrentKeyPoint();
        if (fromPoint != null && fromPoint.withCoordinates()) {
            return fromPoint;
        }
        return (KeyPoint) queue.poll();
    }

    /**
     * Draws the -112 route at index 1 in the destination color. It shares extraRoute and
     * destRouteOverlay with drawArrivalRoute, so only one of the two shows until removeDestRoute
     * runs.
     */
    private void drawDestRoute(RouteTrack track) {
        if (mapView != null && extraRoute == null) {
            MapGeoPosition[] trackPositions = track.getPositions();
            if (trackPositions != null && trackPositions.length > 0 && mapView != null) {
                List<GeoPoint> points = new ArrayList<>(trackPositions.length);
                for (MapGeoPosition position : trackPositions) {
                    if (position != null) {
                        points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                destRouteOverlay = new Polyline();
                destRouteOverlay.setPoints(points);
                destRouteOverlay.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                destRouteOverlay.getOutlinePaint().setColor(track.getDestinationColor(getContext()));
                destRouteOverlay.setInfoWindow(null);
                mapView.getOverlayManager().add(1, destRouteOverlay);
                extraRoute = track;
            }
            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Same as drawDestRoute, but for -113 and in the route color.
     */
    private void drawArrivalRoute(RouteTrack track) {
        if (mapView != null && extraRoute == null) {
            MapGeoPosition[] trackPositions = track.getPositions();
            if (trackPositions != null && trackPositions.length > 0 && mapView != null) {
                List<GeoPoint> points = new ArrayList<>(trackPositions.length);
                for (MapGeoPosition position : trackPositions) {
                    if (position != null) {
                        points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                destRouteOverlay = new Polyline();
                destRouteOverlay.setPoints(points);
                destRouteOverlay.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                destRouteOverlay.getOutlinePaint().setColor(track.getRouteColor(getContext()));
                destRouteOverlay.setInfoWindow(null);
                mapView.getOverlayManager().add(1, destRouteOverlay);
                extraRoute = track;
            }
            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Draws a track whole in the source-route slot (sourceRouteOverlay and tertiaryRoute) at index
     * 1; used for non-animated -107 tracks, with any exception logged.
     */
    private void drawRouteOverlay(RouteTrack track) {
        if (mapView != null && tertiaryRoute == null) {
            try {
                MapGeoPosition[] trackPositions = track.getPositions();
                if (trackPositions != null && trackPositions.length > 0 && mapView != null) {
                    List<GeoPoint> points = new ArrayList<>(trackPositions.length);
                    for (MapGeoPosition position : trackPositions) {
                        if (position != null) {
                            points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                        }
                    }
                    sourceRouteOverlay = new Polyline();
                    sourceRouteOverlay.setPoints(points);
                    sourceRouteOverlay.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                    sourceRouteOverlay.getOutlinePaint().setColor(track.getRouteColor(getContext()));
                    sourceRouteOverlay.setInfoWindow(null);
                    mapView.getOverlayManager().add(1, sourceRouteOverlay);
                    tertiaryRoute = track;
                }

                if (mapView != null && mapView.getOverlayManager() != null) {
                    mapView.invalidate();
                }
            } catch (Exception e) {
                ErrorLogger.getInstance().log(e);
            }
        }
    }

    /**
     * Draws the -111 track once at index 1 in the combined color; skipped while ghostRoute is set.
     */
    private void drawCombinedRoute(RouteTrack track) {
        if (mapView != null && ghostRoute == null) {
            MapGeoPosition[] trackPositions = track.getPositions();
            if (trackPositions != null && trackPositions.length > 0 && mapView != null) {
                List<GeoPoint> gP = new ArrayList<>(trackPositions.length);
                for (MapGeoPosition position : trackPositions) {
                    if (position != null) {
                        gP.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                combinedRouteOverlay = new Polyline();
                combinedRouteOverlay.setPoints(gP);
                combinedRouteOverlay.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                combinedRouteOverlay.getOutlinePaint().setColor(track.getCombinedColor(getContext()));
                combinedRouteOverlay.setInfoWindow(null);
                mapView.getOverlayManager().add(1, combinedRouteOverlay);
                ghostRoute = track;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Draws the main route once at index 1, only when canShowRoute allows. drawOrderRoute calls it
     * after its reveal, and the history modes call it directly.
     */
    private void drawMainRoute(RouteTrack track) {
        if (mapView != null && mainRoute == null && canShowRoute()) {
            MapGeoPosition[] trackPositions = track.getPositions();
            if (trackPositions != null && trackPositions.length > 0 && mapView != null) {
                List<GeoPoint> points = new ArrayList<>(trackPositions.length);
                for (MapGeoPosition position : trackPositions) {
                    if (position != null) {
                        points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                routeOverlay = new Polyline();
                routeOverlay.setPoints(points);
                routeOverlay.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                routeOverlay.getOutlinePaint().setColor(track.getRouteColor(getContext()));
                routeOverlay.setInfoWindow(null);
                mapView.getOverlayManager().add(1, routeOverlay);
                mainRoute = track;
            }
            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Draws the -106 release-point route once at index 3, above the lines at index 1.
     */
    private void drawReleaseRoute(RouteTrack track) {
        if (mapView != null && secondaryRoute == null) {
            try {
                MapGeoPosition[] trackPositions = track.getPositions();
                if (trackPositions != null && trackPositions.length > 0 && mapView != null) {
                    List<GeoPoint> points = new ArrayList<>(trackPositions.length);
                    for (MapGeoPosition position : trackPositions) {
                        if (position != null) {
                            points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                        }
                    }
                    releaseRouteOverlay = new Polyline();
                    releaseRouteOverlay.setPoints(points);
                    releaseRouteOverlay.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                    releaseRouteOverlay.getOutlinePaint().setColor(track.getRouteColor(getContext()));
                    releaseRouteOverlay.setInfoWindow(null);
                    mapView.getOverlayManager().add(3, releaseRouteOverlay);
                    secondaryRoute = track;
                }
                if (mapView != null && mapView.getOverlayManager() != null) {
                    mapView.invalidate();
                }
            } catch (Exception e) {
                ErrorLogger.getInstance().log(e);
            }
        }
    }

    /**
     * Clears extraRoute even when no overlay was drawn, so either destination draw method can run
     * again.
     */
    private void removeDestRoute() {
        if (mapView != null) {
            List<Overlay> overlaysList = mapView.getOverlayManager();
            if (overlaysList != null && destRouteOverlay != null) {
                overlaysList.remove(destRouteOverlay);
                destRouteOverlay = null;
            }
            extraRoute = null;
        }
    }

    /**
     * Reveals the -104 route piece by piece, then swaps the pieces for one full line through
     * drawMainRoute. It runs only for a non-empty track the crew type doesn't hide, and only while
     * canMoveCamera is true and previousRoute is null. The pieces are split as in
     * drawTrackOverlay; after the last piece and 1 s, previousRoute is set and onOrderTrackReady
     * draws the route. A hidden or empty track instead removes the reveal and the main route.
     */
    private void drawOrderRoute(RouteTrack mainTrack) {
        if (mainTrack != null && mainTrack.getPositions() != null
                && (mainTrack.getPositions() == null || mainTrack.getPositions().length != 0)
                && !CrewTypeManager.getInstance().isRouteHiddenForTariff() && !CrewTypeManager.getInstance().isRouteHiddenForService()
                && !CrewTypeManager.getInstance().isRouteHiddenForOrder()) {
            // canMoveCamera is false while the pieces are being added, and previousRoute is set
            // once they are done, so a second call can't start another run. cancelCurrentTask
            // enables it again.
            if (canMoveCamera && mapView != null && previousRoute == null) {
                if (mainTrack.getBalancedTrack() == null) {
                    setBalancedOrderTrack(mainTrack);
                }
                MapGeoPosition[] points = getTrackPositions(mainTrack);
                if (isRouteFull()) {
                    // Pieces go on from the last slot down, so without this the reveal starts at
                    // the array's end; reversing makes it start at the other end.
                    ArrayUtils.reverse(points);
                }

                if (points != null && points.length > 1) {
                    int size = points.length;
                    final int batchSize = (size > 100) ? Math.max(1, size / 100) : 1;
                    int total = size * batchSize;
                    final Polyline[] overlays = new Polyline[total];

                    for (int i = 0; i < size; i += batchSize) {
                        MapGeoPosition[] pointBounds = Arrays.copyOfRange(points, i, i + batchSize + 1);
                        if (pointBounds.length > 0) {
                            List<GeoPoint> myGeoList = new ArrayList<>(pointBounds.length);
                            for (MapGeoPosition position : pointBounds) {
                                if (position != null && position.withCoordinates()) {
                                    myGeoList.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                                }
                            }
                            Polyline tempOverlay = new Polyline();
                            tempOverlay.setPoints(myGeoList);
                            tempOverlay.getOutlinePaint().setStrokeWidth(mainTrack.getLineWidth());
                            tempOverlay.getOutlinePaint().setColor(mainTrack.getRouteColor(getContext()));
                            tempOverlay.setInfoWindow(null);
                            overlays[i] = tempOverlay;
                        }
                    }

                    if (total > 0) {
                        // canMoveCamera false blocks a second reveal; onOrderTrackReady or
                        // cancelCurrentTask sets it back.
                        canMoveCamera = false;
                        long delay = calcMarkerOffset(points.length, true);
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        Flowable segmentObservable = Flowable.interval(delay, unit).take(size)
                                .map(tick -> incrementLongValue((Long) tick))
                                .onBackpressureDrop()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(tick -> addTrackSegment(size, overlays, (Long) tick))
                                .filter(tick -> isAtLeast(size, (Long) tick))
                                .delay(1000L, unit)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(tick -> applyTrackOrder(mainTrack, (Long) tick));
                        ErrorLogger logger = ErrorLogger.getInstance();
                        trackDisposable = segmentObservable.subscribe(tick -> onOrderTrackReady(mainTrack, (Long) tick),
                                throwable -> logger.log((Throwable) throwable));
                    }
                }
            }
            return;
        }
        cancelCurrentTask();
        removeAllOverlays();
        mapView.getOverlays().remove(routeOverlay);
        mainRoute = null;
        routeOverlay = null;
    }

    private static Long incrementLong(Long tick) {
        return tick + 1L;
    }

    private static Long incrementLongValue(Long tick) {
        return tick + 1L;
    }

    private static void ignoreLong(Long tick) {
    }

    /**
     * Passes only the final tick, since ticks run from 1 to n after the +1 map.
     */
    private static boolean isAtLeast(int finalSize, Long tick) {
        return tick >= finalSize;
    }

    private static boolean isAtLeastAlt(int finalSize, Long tick) {
        return tick >= finalSize;
    }

    /**
     * End of one loop of the -107 reveal: sets previousRoute, removes the pieces and calls
     * drawTrackOverlay, which replaces routeDisposable with the next loop.
     */
    private void applyTrackAndUpdate(RouteTrack track, Long tick) {
        previousRoute = track;
        removeTrackOverlays();
        MapGeoPosition[] points = getRouteTrackPositions(track);
        if (points == null || points.length == 0) {
            setBalancedTrack(track);
        }
        drawTrackOverlay(track);
    }

    /**
     * Stops the -107 loop and sets mapLayer true, so onTrackUpdated may start another; pieces
     * already drawn stay until removeTrackOverlays.
     */
    private void cancelNextTask() {
        Disposable task = routeDisposable;
        if (task != null) {
            task.dispose();
            routeDisposable = null;
        }
        mapLayer = true;
    }

    /**
     * End of the order reveal: setting previousRoute makes drawOrderRoute skip until it is
     * cleared, and the balanced track is rebuilt if it gives no points.
     */
    private void applyTrackOrder(RouteTrack track, Long tick) {
        previousRoute = track;
        MapGeoPosition[] points = getRouteTrackPositions(track);
        if (points == null || points.length == 0) {
            setBalancedTrack(track);
        }
    }

    /**
     * Turns canMoveCamera back on, draws the full route and removes the reveal pieces;
     * removeDepartureMarkers also sets previousRoute back to null.
     */
    private void onOrderTrackReady(RouteTrack track, Long tick) {
        canMoveCamera = true;
        drawMainRoute(track);
        removeDepartureMarkers();
    }

    /**
     * Also clears orderTrack, so drawOrderTrackOverlay can draw again.
     */
    private void removeOrderTrackOverlay() {
        if (mapView != null) {
            List<Overlay> overlaysList = mapView.getOverlayManager();
            if (overlaysList != null && orderTrackOverlay != null) {
                overlaysList.remove(orderTrackOverlay);
                orderTrackOverlay = null;
            }
            orderTrack = null;
        }
    }

    /**
     * Removes the -107 background line, so drawCombinedTrack draws a new one.
     */
    private void removeCombinedTrack() {
        if (mapView != null && balancedTrackOverlay != null) {
            List<Overlay> overlaysList = mapView.getOverlayManager();
            if (overlaysList != null) {
                overlaysList.remove(balancedTrackOverlay);
                balancedTrackOverlay = null;
            }
        }
    }

    private void removeTrackOverlays() {
        if (!trackOverlays.isEmpty() && mapView != null) {
            List<Overlay> overlaysList = mapView.getOverlayManager();
            if (overlaysList != null) {
                for (Polyline overlay : trackOverlays) {
                    if (overlay != null) {
                        overlaysList.remove(overlay);
                    }
                }
            }
            mapView.invalidate();
        }
        trackOverlays.clear();
    }

    /**
     * New Marker with its id as a string, which findMarker and removeStaleMarkers parse back, and
     * with a click listener only when the entry has an id. Anchor: transport markers hang from
     * their bottom middle, crew special markers sit at three quarters down, and the rest are
     * centered. Returns null without a map repository, or if anything throws.
     */
    private Marker createMarker(MarkerInfo entry) {
        if (entry != null) {
            try {
                if (mapView != null && mapView.getRepository() != null) {
                    Marker marker = new Marker(mapView);
                    marker.setInfoWindow(null);
                    marker.setFlat(true);
                    if (entry.getId() != null) {
                        marker.setId(entry.getId().toString());
                        marker.setOnMarkerClickListener((clicked, view) -> onMarkerTap(marker, entry, clicked, view));
                    }
                    marker.setIcon(createMarkerIcon(entry));
                    if (isTransportMarker(entry)) {
                        marker.setAnchor(0.5F, 1.0F);
                    } else if (!isCrewSpecialMarker(entry)) {
                        marker.setAnchor(0.5F, 0.5F);
                    } else {
                        marker.setAnchor(0.5F, 0.75F);
                    }
                    return marker;
                }
            } catch (Throwable e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        return null;
    }

    /**
     * Sends a route track to its draw method by id. -104 is revealed piece by piece, except in the
     * three history modes, where it is drawn whole at once. Unknown ids are ignored.
     */
    public void onTrackEventReceived(RouteTrack track) {
        if (track != null) {
            switch (track.getId()) {
                case -113:
                    drawArrivalRoute(track);
                    break;
                case -112:
                    drawDestRoute(track);
                    break;
                case -111:
                    drawCombinedRoute(track);
                    break;
                case -109:
                    drawOrderTrackOverlay(track);
                    break;
                case -107:
                    onTrackUpdated(track);
                    break;
                case -106:
                    drawReleaseRoute(track);
                    break;
                case -104:
                    if (markersDisplayingType != MapMode.SPECIAL_TRANSPORT_HISTORY
                            && markersDisplayingType != MapMode.ORDERS_HISTORY
                            && markersDisplayingType != MapMode.ORDERS_HISTORY_DETAIL) {
                        drawOrderRoute(track);
                        break;
                    }
                    drawMainRoute(track);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Above zoom 13, starting from the default zoom when preciseZoom is set, it blocks geocoding
     * and starts the slow zoom-out toward target, but only when isZoomOutAllowed already holds. At
     * zoom 13 or below it animates straight there.
     */
    @Override
    public void centerOnMapPosition(MapGeoPosition target, boolean preciseZoom) {
        if (mapView != null) {
            if (preciseZoom) {
                currentZoomLevel = DefaultGeoPoint.getInstance().getDefaultZoom();
            } else {
                currentZoomLevel = (float) mapView.getZoomLevelDouble();
            }
            if (currentZoomLevel > 13.0) {
                if (isZoomOutAllowed()) {
                    isGeocodingBlocked = true;
                    startZoomOutAnimation(target);
                }
            } else {
                moveCamera(target, true);
            }
        }
    }

    /** Removes every route, track and marker overlay the map drew. */
    @Override
    public void clearMap() {
        setTrackingEnabled(true);
        removeTrackOverlays();
        removeOrderTrackOverlay();
        removeAllOverlays();
        refreshMarkers();
    }

    /**
     * The order's track animation starts again from its first point. The markers' refreshes call
     * this, so it doesn't draw the markers again (that came back here without end).
     */
    @Override
    protected void restartOrderAnimation() {
        previousRoute = null;
        updateRouteAnimations();
    }

    /** Stops the camera and the markers where they are. */
    @Override
    public void stopAnimations() {
        if (mapView != null) {
            mapView.getController().stopAnimation(false);
        }
        if (zoomHandler != null && zoomRunnable != null) {
            zoomHandler.removeCallbacks(zoomRunnable);
        }
        clearAnimations();
    }

    /** The route animations follow the route drawn now: a running one is dropped and drawn anew. */
    @Override
    public void updateRouteAnimations() {
        cancelNextTask();
        if (mainRoute != null) {
            onTrackUpdated(mainRoute);
        }
    }

    /** The slow zoom-out runs until the user touches the map. */
    private boolean isZoomOutAllowed() {
        return !userInteracted2 && isGeocodingBlocked;
    }

    /** Zooming out goes on only while crews are being searched for (the ripple). */
    private boolean canContinueZoomOut() {
        return markersDisplayingType == MapMode.RIPPLE_ANIMATION;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Builds the id strings for the marker logs. The state is static: describeMarkers resets and
     * refills markerCount, so getMarkerCount is right only right after it.
     */
    private abstract static class MarkerIdHelper {
        private static int markerCount;

        /**
         * Вспомогательный метод: получаем кол-во маркеров
         */
        static int getMarkerCount() {
            return markerCount;
        }

        /**
         * Вспомогательный метод: получаем список с идентификаторами всех маркеров на карте
         *
         * @param mapView Карта
         */
        static String describeMarkers(MapView mapView) {
            return collectMarkerIds(mapView);
        }

        /**
         * Вспомогательный метод: удаляем последнюю запятую
         *
         * @param strToHandle Необходимо обработать
         */
        static String trimTrailingComma(String strToHandle) {
            return removeLastChar(strToHandle);
        }

        /**
         * Markers without an id are listed as NO ID but not counted, and overlays that are not
         * Markers are skipped. Example: ids 1, 2 and an empty one give "1,2,NO ID" and a count of
         * 2.
         */
        private static String collectMarkerIds(MapView mapView) {
            markerCount = 0;

            if (mapView == null) {
                return "";
            }

            StringBuilder stringBuilder = new StringBuilder();

            if (mapView.getOverlayManager() != null) {
                for (Overlay overlay1 : Collections.unmodifiableList(mapView.getOverlayManager())) {
                    if (overlay1 instanceof Marker) {
                        Marker marker = (Marker) overlay1;
                        if (TextUtils.isEmpty(marker.getId())) {
                            stringBuilder.append("NO ID");
                            stringBuilder.append(",");
                            continue;
                        }
                        markerCount++;
                        stringBuilder.append(marker.getId());
                        stringBuilder.append(",");
                    }
                }
                return removeLastChar(stringBuilder.toString());
            }

            return "";
        }

        /**
         * Drops the last character, the trailing comma; an empty or null string gives an empty
         * string.
         */
        private static String removeLastChar(String strToHandle) {
            if (TextUtils.isEmpty(strToHandle)) {
                return "";
            }

            return strToHandle.substring(0, strToHandle.length() - 1);
        }
    }
}
