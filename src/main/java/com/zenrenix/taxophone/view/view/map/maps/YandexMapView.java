/*
 * Renders a Yandex MapKit map: it sets the map up, keeps one placemark per MarkerInfo, draws each
 * kind of route in its own z-ordered object collection, animates crew markers along their key
 * points, animates tracks segment by segment, and drives the camera. drawMarkers is the main entry
 * point. It prunes stale placemarks in updateMarkers, clears outdated routes in
 * updateRoutesForOrder, then adds or moves placemarks and passes RouteTrack items to
 * drawRouteByType. Fields such as mainRoute, previousRoute and departureRoute remember what is
 * drawn and work as drawn-once flags until a clear method nulls them. Inherited flags such as
 * cameraAllowed, cameraReady and isGeocodingBlocked gate camera moves, new track animations and
 * geocoding of the pin position. setupMapCallbacks must run first because it creates mapView and
 * the collections; releaseResources tears everything down and nulls mapView, after which the
 * methods that check mapView return early.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.MarkerView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.GestureFocusPointMode;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolygonMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import text.ArrayUtils;
import text.GeoUtils;
import text.NumberUtils;
import text.ScreenUtils;
import text.ThemeUtils;
import config.AppConfig;
import crewtypes.CrewTypeManager;
import search.AddressSearch;
import logging.ErrorLogger;
import types.MapMode;
import mapmodels.MarkerInfo;
import mapmodels.RouteTrack;
import geo.DefaultGeoPoint;
import ixmedex.MarkerSorter;
import orders.OrderManager2;
import velvadex.VelvaDexManager;
import routes.RouteManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The state used here but not declared here (markersDisplayingType, density, bottomPadding,
 * mainRoute and the other route fields, the subjects and the disposables) is inherited; this class
 * supplies the MapKit side of it.
 */
public class YandexMapView extends OrderMapBase
{
    /**
     * Set in setupMapCallbacks from the inflated layout and set to null at the end of
     * releaseResources, so most methods test it for null before touching the map.
     */
    private MapView mapView;

    /**
     * Kept in a field because MapKit holds listeners only through weak references; a lambda passed
     * straight to addCameraListener could be collected and stop firing. stopMap removes this same
     * instance.
     */
    private CameraListener cameraListener;
    /** The zoom steps toward a target zoom. */
    private io.reactivex.rxjava3.disposables.Disposable zoomDisposable;
    /** The zoom seen at the last camera move in the ripple mode. */
    private float pinTopPadding;
    /** The drawn route to the pickup point, the route to the destination, and the bus route. */
    private RouteTrack departureRoute;
    private RouteTrack arrivalRoute;
    private RouteTrack departureTrack;
    /**
     * Route id recorded by drawReleaseRoute; updateRoutesForOrder compares it with the route
     * selected in RouteManager and clears that drawing when the two differ.
     */
    private long departureRouteId;

    /**
     * Every placemark lives here; z-index 11 puts markers above all route layers and below the
     * pulse circles only.
     */
    private MapObjectCollection markerCollection;
    /**
     * Raw map from each MapObjectTapListener to its MarkerInfo. Holding the listeners here keeps
     * them strongly referenced, since MapKit holds them weakly. It is created in initMapListeners
     * and searched by marker id in findTapListener.
     */
    private HashMap markerTapListeners;
    /**
     * Receives the temporary segments of drawOrderRoute; clearPendingFlag and clearRouteCollection
     * empty it.
     */
    private MapObjectCollection routeCollection;
    /**
     * The remaining layers are filled as follows: sourceRouteCollection by drawSourceRoute,
     * releaseRouteCollection by drawRouteLine, trackCollection by drawTrack, polygonCollection by
     * updateRouteControls, circleCollection by the pulse circles, departureRouteCollection by
     * drawReleaseRoute, arrivalRouteCollection by drawArrivalRoute, combinedRouteCollection by
     * both departure draws, and passedRouteCollection by drawPassedRoute.
     */
    private MapObjectCollection sourceRouteCollection;
    private MapObjectCollection releaseRouteCollection;
    private MapObjectCollection trackCollection;
    private MapObjectCollection polygonCollection;
    private MapObjectCollection circleCollection;
    private MapObjectCollection departureRouteCollection;
    private MapObjectCollection arrivalRouteCollection;
    private MapObjectCollection combinedRouteCollection;
    private MapObjectCollection passedRouteCollection;

    /**
     * Receives the repeating segment animation of drawRouteSegments; at z-index 10 it lies above
     * the static background line that drawTrack puts in trackCollection at 9.
     */
    private MapObjectCollection orderRouteCollection;
    /**
     * The dimming polygon added by updateRouteControls(true); null while none is shown, which is
     * also how updateRouteControls avoids adding a second one.
     */
    private PolygonMapObject screenPolygon;

    /**
     * Set once drawTrack has added its background polyline; while it is true drawTrack returns at
     * once. Only clearWaypointTrack resets it, and only when trackCollection is still valid.
     */
    private boolean trackDrawn;
    /**
     * Created on the first refreshMarkersOnTick and reused by each later pulse circle until
     * refreshMarkers nulls both, so the pulse stays on the first departure point seen in that
     * time.
     */
    private Circle circleGeometry;
    private Point circleCenterPoint;

    /**
     * The map from each placemark to the MarkerInfo it shows; updateMarkers, findMarkerFor,
     * addMarker and the key-point animation all read or change it. Its initial capacity comes from
     * AppConfig.
     */
    private HashMap<PlacemarkMapObject, MarkerInfo> markerInfoByObject = new HashMap<>(AppConfig.getInstance().getMarkersCapacity());
    /**
     * Circles whose pulse animation is running. The copy-on-write list lets refreshMarkers remove
     * entries while it iterates, because the loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<CircleMapObject> pulseCircles = new CopyOnWriteArrayList<>();

    /**
     * Both are SMOOTH; getCurrentAnimation picks the 0.0005 s one for the crew, history and ripple
     * modes and the 0.0075 s one otherwise, so the fit-to-route zoom steps look almost instant.
     */
    private static final Animation smoothAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);
    private static final Animation linearSmoothAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);

    /**
     * Used by startRadiusAnimation so the pulse radius grows at a constant rate.
     */
    private final LinearInterpolator interpolator = new LinearInterpolator();
    /**
     * Two-second LINEAR move used by moveCameraToPosition for each step of the slow zoom-out.
     */
    private final Animation linearAnimation = new Animation(Animation.Type.LINEAR, 2f);
    /**
     * Last target given to moveCameraToPosition or moveCameraWithBounds; hideMarkers jumps back to
     * it.
     */
    private Point cameraTargetPoint;

    public YandexMapView(Context context)
    {
        super(context);
    }

    /**
     * Builds the detector that dispatchTouchEvent feeds with every event; only double taps are
     * handled. It is called from setupMapCallbacks, so touchGestureDetector exists before the
     * first touch.
     */
    private void setupGestureDetector() {
        touchGestureDetector =
            new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

                // Runs when the double-tap zoom move ends, whether or not it completed, and lets
                // pin geocoding resume.
                private void onZoomFinished(boolean finished) {
                    isGeocodingBlocked = false;
                }

                // Zooms toward the initial position if getInitialLatLng(true) gives one, else
                // toward the point under the last touch. Setting the gesture focus there first
                // keeps that spot fixed while the zoom changes. Nothing happens when neither point
                // exists or the map is gone.
                @Override
                public boolean onDoubleTapEvent(MotionEvent event) {
                    LatLng target;
                    if (getInitialLatLng(true) != null) {
                        target = getInitialLatLng(true);
                    } else {
                        target = getClickPoint();
                    }

                    if (target != null && mapView != null) {
                        Point point = new Point(target.latitude, target.longitude);
                        ScreenPoint focusPoint = mapView.getMapWindow().worldToScreen(point);
                        mapView.getMapWindow().setGestureFocusPoint(focusPoint);
                        mapView.getMapWindow()
                            .setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
                        // The new zoom is the current zoom doubled, with azimuth and tilt kept:
                        // zoom 7 becomes 14.
                        CameraPosition cameraPosition =
                            new CameraPosition(point,
                                mapView.getMapWindow().getMap().getCameraPosition().getZoom()
                                    * 2.0F,
                                mapView.getMapWindow().getMap().getCameraPosition()
                                    .getAzimuth(),
                                mapView.getMapWindow().getMap().getCameraPosition()
                                    .getTilt());
                        // isGeocodingBlocked stays true for the 0.75 s move and is cleared by
                        // onZoomFinished.
                        isGeocodingBlocked = true;
                        mapView.getMapWindow().getMap()
                            .move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75F),
                                finished -> onZoomFinished(finished));
                        // Also stops drawRouteOrTrack from starting a new animated track until a
                        // clear method sets cameraAllowed back to true.
                        cameraAllowed = false;
                    }

                    // The event counts as handled even when no zoom was started.
                    return true;
                }
            });
    }

    /**
     * Creates one child collection per layer. The z-index order decides what draws above what: the
     * dimming polygon at 1, the route layers from 2 to 10, markers at 11 and pulse circles at 12.
     * The draw methods use these fields without a null check, so this must have run first, from
     * initMapListeners.
     */
    private void createMapObjectCollections() {
        MapView view = mapView;
        if (view != null) {
            MapWindow mapWindow = view.getMapWindow();
            if (mapWindow != null) {
                mapWindow.getMap().getMapObjects().addPlacemark();
                polygonCollection = mapWindow.getMap().getMapObjects().addCollection();
                polygonCollection.setZIndex(1.0F);
                departureRouteCollection = mapWindow.getMap().getMapObjects().addCollection();
                departureRouteCollection.setZIndex(2.0F);
                arrivalRouteCollection = mapWindow.getMap().getMapObjects().addCollection();
                arrivalRouteCollection.setZIndex(3.0F);
                combinedRouteCollection = mapWindow.getMap().getMapObjects().addCollection();
                combinedRouteCollection.setZIndex(4.0F);
                routeCollection = mapWindow.getMap().getMapObjects().addCollection();
                routeCollection.setZIndex(5.0F);
                passedRouteCollection = mapWindow.getMap().getMapObjects().addCollection();
                passedRouteCollection.setZIndex(6.0F);
                releaseRouteCollection = mapWindow.getMap().getMapObjects().addCollection();
                releaseRouteCollection.setZIndex(7.0F);
                sourceRouteCollection = mapWindow.getMap().getMapObjects().addCollection();
                sourceRouteCollection.setZIndex(8.0F);
                trackCollection = mapWindow.getMap().getMapObjects().addCollection();
                trackCollection.setZIndex(9.0F);
                orderRouteCollection = mapWindow.getMap().getMapObjects().addCollection();
                orderRouteCollection.setZIndex(10.0F);
                markerCollection = mapWindow.getMap().getMapObjects().addCollection();
                markerCollection.setZIndex(11.0F);
                circleCollection = mapWindow.getMap().getMapObjects().addCollection();
                circleCollection.setZIndex(12.0F);
            }
        }
    }

    /**
     * Tells whether every position with coordinates lies inside the part of the screen above
     * bottomPadding. The four corners of that area are turned into world points and wrapped in a
     * LatLngBounds. The result is false, so drawRoute moves the camera, when
     * needCheckAllPointVisible is off, when the map or the array is missing or empty, or when a
     * corner has no world point. Null or coordinate-less entries are skipped, so an array holding
     * only such entries counts as visible.
     */
    private boolean areAllPositionsVisible(MapGeoPosition[] locations) {
        if (!needCheckAllPointVisible)
            return false;
        else {
            MapView mapview = mapView;
            if (mapview != null && locations != null && locations.length > 0) {
                MapWindow mapWindow = mapview.getMapWindow();
                if (mapWindow == null) {
                    return false;
                }
                // The corners use the full screen size, not this view's: on a 1080 by 2000 screen
                // with bottomPadding 500 the tested area spans y 0 to 1500.
                ScreenPoint topLeft = new ScreenPoint(0.0f, 0.0f);
                ScreenPoint topRight = new ScreenPoint(ScreenUtils.getScreenWidth(), 0.0f);
                ScreenPoint bottomLeft = new ScreenPoint(0.0f, ScreenUtils.getScreenHeight() - bottomPadding);
                ScreenPoint bottomRight = new ScreenPoint(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - bottomPadding);

                Point topLeftPoint = mapWindow.screenToWorld(topLeft);
                Point topRightPoint = mapWindow.screenToWorld(topRight);
                Point bottomLeftPoint = mapWindow.screenToWorld(bottomLeft);
                Point bottomRightPoint = mapWindow.screenToWorld(bottomRight);

                if (topLeftPoint == null || topRightPoint == null || bottomLeftPoint == null || bottomRightPoint == null) {
                    return false;
                }

                // The bounds are the smallest box around the four corners; rotate and tilt
                // gestures are turned off in setupMapCallbacks, which keeps the visible area a
                // north-up box.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(topLeftPoint.getLatitude(), topLeftPoint.getLongitude()));
                builder.include(new LatLng(topRightPoint.getLatitude(), topRightPoint.getLongitude()));
                builder.include(new LatLng(bottomLeftPoint.getLatitude(), bottomLeftPoint.getLongitude()));
                builder.include(new LatLng(bottomRightPoint.getLatitude(), bottomRightPoint.getLongitude()));

                LatLngBounds mapBounds = builder.build();

                for (MapGeoPosition position : locations) {
                    if (position == null || !position.withCoordinates()) {
                        continue;
                    }
                    if (!mapBounds.contains(position.getLatLng())) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Callback of drawRoute's centering move. calculateZoomForBounds compares the route's pixel
     * extent with the free screen area. A non-zero result is stored in both route id fields and
     * starts the step loop through moveCameraWithBounds at the current density, and
     * onZoomStepFinished repeats it. A zero result ends fitting and turns the visibility check
     * back on. The zoom at the start is saved in cameraZoom so isZoomCrossing14 can later tell
     * whether the loop crossed zoom 14.
     */
    private void onFitCameraFinished(LatLng north, LatLng south, LatLng east, LatLng west, final MapGeoPosition target, boolean success){
        int routeId = calculateZoomForBounds(north, south, east, west);
        expectedRouteId = routeId;
        currentRouteId = routeId;
        if(routeId != 0 && mapView != null) {
            isGeocodingBlocked = true;
            cameraZoom = mapView.getMapWindow().getMap().getCameraPosition().getZoom();
            moveCameraWithBounds(target, north, south, east, west, density);
        } else {
            needCheckAllPointVisible = true;
        }
    }

    /**
     * Ends moveCamera's animated move; cameraReady becomes true whether or not the move completed,
     * so a cancelled move does not lock moveCamera out.
     */
    private void onCameraMoveFinished(boolean success){
        cameraReady = true;
    }

    /**
     * One iteration of the fit-to-route zoom loop. A move that did not complete stops it silently.
     * If isRouteFull() is false the loop ends and density takes the real zoom. Otherwise
     * expectedRouteId -1 zooms in and 1 zooms out by 0.025 from the zoom just used while inside
     * the camera bounds. Any other value ends the loop, releasing geocoding and re-enabling the
     * visibility check. Each step re-centers on crewLatLng, recomputes expectedRouteId for the new
     * framing and moves again; that move's callback lands back here.
     */
    private void onZoomStepFinished(float targetZoom, float maxZoom, float minZoom, LatLng north, LatLng south, LatLng east, LatLng west, boolean success){
        if(!success)
            return;

        if(!isRouteFull()) {
            isGeocodingBlocked = false;
            needCheckAllPointVisible = true;
            if(mapView != null) {
                density = mapView.getMapWindow().getMap().getCameraPosition().getZoom();
                // When the loop has taken the zoom across 14 compared with cameraZoom,
                // shouldMoveCamera is set and markers are re-applied; isMarkerHighlighted has a
                // zoom-14 rule that can change with it.
                if(isZoomCrossing14()) {
                    shouldMoveCamera = true;
                    applyMarkersByType();
                }
            }

            return;
        }

        int routeId = expectedRouteId;
        float step;

        // Example: targetZoom 15.0 with result -1 and density below maxZoom gives step 15.025;
        // result 1 with density above minZoom gives 14.975.
        if(routeId == -1 && density < maxZoom) {
            step = targetZoom + 0.025f;
        } else if(routeId == 1 && density > minZoom) {
            step = targetZoom - 0.025f;
        } else {
            isGeocodingBlocked = false;
            needCheckAllPointVisible = true;
            return;
        }
        // Zoom limit reached
        if((routeId == -1 && density == maxZoom) ||
            (routeId == 1 && density == minZoom)) {
            isGeocodingBlocked = false;
            needCheckAllPointVisible = true;
            if(mapView != null) {
                density = mapView.getMapWindow().getMap().getCameraPosition().getZoom();
                if(isZoomCrossing14()) {
                    shouldMoveCamera = true;
                    applyMarkersByType();
                }
            }
            return;
        }

        // density holds the zoom the loop asked for, so the bound checks above compare the
        // requested zoom rather than the rendered one.
        density = step;
        LatLng crewPos = crewLatLng;
        if(crewPos != null) {
            MapGeoPosition newTarget = new MapGeoPosition(crewPos.latitude, crewPos.longitude);
            // setCameraTarget lowers the target's latitude so that, once it is the camera center,
            // the crew appears in the middle of the area above bottomPadding.
            setCameraTarget(newTarget);
            expectedRouteId = calculateZoomForBounds(north, south, east, west);

            moveCameraWithBounds(newTarget, north, south, east, west, step);
            // In the ripple mode the whole-number zoom is compared with the one saved at the
            // previous step: dropping from above 14 (say 15) to 14 or below re-applies markers
            // once, and then the new value is saved.
            if(markersDisplayingType == MapMode.RIPPLE_ANIMATION && mapView != null) {
                int mapZoom = (int)mapView.getMapWindow().getMap().getCameraPosition().getZoom();
                if (mapZoom <= 14.0f && pinTopPadding > 14.0f)
                {
                    shouldMoveCamera = true;
                    applyMarkersByType();
                }
                pinTopPadding = mapZoom;
            }
        } else {
            // Without a crew position the loop cannot re-center, so it stops and releases
            // geocoding.
            isGeocodingBlocked = false;
            needCheckAllPointVisible = true;
        }
    }

    /**
     * Camera listener; only moves made by the user's gestures are handled. Each one sets
     * cameraAllowed to false and, when canGeocodeFromAnyPosition() allows, publishes the camera
     * target to positionSubject. With useCoordinatesCorrection the target is first shifted to the
     * point under the pin by adjustForPin. AddressSearch.shouldGeocode can veto a position, and
     * each published position carries its start time, which is also kept in startTime.
     */
    private void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason reason, boolean initiatedByUser){
        if(!initiatedByUser)
            return;

        cameraAllowed = false;
        if(canGeocodeFromAnyPosition()) {
            MapGeoPosition geoPosition = new MapGeoPosition();
            geoPosition.setLatitude(cameraPosition.getTarget().getLatitude());
            geoPosition.setLongitude(cameraPosition.getTarget().getLongitude());

            if (useCoordinatesCorrection) {
                MapGeoPosition corrected = adjustForPin(geoPosition, cameraPosition.getZoom(), true);
                LatLng correctedLatLng = new LatLng(corrected.getLatitude(), corrected.getLongitude());
                if (AddressSearch.getInstance().shouldGeocode(correctedLatLng)) {
                    startTime = System.currentTimeMillis();
                    corrected.setGeocodeStartTime(startTime);
                    positionSubject.onNext(corrected);
                }
            } else {
                LatLng latLng = new LatLng(geoPosition.getLatitude(), geoPosition.getLongitude());
                if (AddressSearch.getInstance().shouldGeocode(latLng)) {
                    startTime = System.currentTimeMillis();
                    geoPosition.setGeocodeStartTime(startTime);
                    positionSubject.onNext(geoPosition);
                }
            }
        }
    }

    /**
     * Sends the tapped marker's info to markerTapSubject. Returning true tells MapKit the tap is
     * handled, so it is not passed to objects or the map below.
     */
    private boolean onMarkerTapped(MarkerInfo info, MapObject mapObject, Point point){
        markerTapSubject.onNext(info);
        return true;
    }

    /**
     * Turns the 0-based interval tick into a 1-based count, so the last of n ticks is n;
     * drawPolylineSegment and isCountReached rely on that.
     */
    private static Long incrementLong(Long l) {
        return l + 1L;
    }

    /**
     * Draws slot count - time of the segment array: tick 1 draws slot count-1 and tick count draws
     * slot 0, so segments appear from the end of the array back to its start. Unfilled slots are
     * null, and addRouteSegment ignores them.
     */
    private void drawPolylineSegment(int count, Polyline[] polylines, RouteTrack track, Long time){
        addRouteSegment(polylines[count - time.intValue()], (int) track.getLineWidth(), track.getRouteColor(getContext()));
    }

    /**
     * True only on the final tick, so exactly one item goes on to the one-second delay and the
     * finishing steps.
     */
    private static boolean isCountReached(int count, Long time) {
        return time >= count;
    }

    /**
     * Gives the track a balanced form when getRouteTrackPositions yields nothing, before
     * showTrackAndAnimate uses it.
     */
    private void balanceTrackIfEmpty(RouteTrack track, Long time) {
        MapGeoPosition[] trackPositions = getRouteTrackPositions(track);
        if (trackPositions == null || trackPositions.length == 0) {
            setBalancedTrack(track);
        }
    }

    /**
     * Last step of drawOrderRoute's animation. mainRoute is nulled first because drawPassedRoute
     * draws only while it is null; the full line then goes to passedRouteCollection. The temporary
     * segments are cleared 250 ms later by clearPendingFlag, which also re-allows new tracks, and
     * mainRoute is set back to the track. canMoveCamera is set so drawOrderRoute may start again.
     */
    private void showTrackAndAnimate(RouteTrack track, Long time) {
        canMoveCamera = true;
        mainRoute = null;
        drawPassedRoute(track);
        postClearPending();
        mainRoute = track;
    }

    /**
     * Same 0-based to 1-based shift as incrementLong, for the ticks of drawRouteSegments.
     */
    private static Long incrementLongAgain(Long l) {
        return l + 1L;
    }

    /**
     * Same reverse slot order as drawPolylineSegment, but into orderRouteCollection.
     */
    private void drawOrderPolylineSegment(int count, Polyline[] polylines, RouteTrack track, Long time){
        addOrderSegment(polylines[count - time.intValue()], (int) track.getLineWidth(), track.getRouteColor(getContext()));
    }

    private static boolean isCountReachedStatic(int count, Long time) {
        return time >= count;
    }

    /**
     * Milliseconds between zoom ticks in animateTo: 100 divided by the gap between the two zooms,
     * with gaps under 1 treated as 1. Zoom 10 to 15 gives 100 / 5 = 20 ms; 14.5 to 15 gives 100
     * ms. The cast drops any fraction.
     */
    private long calculateAnimationDuration(float targetMinutes, float currentMinutes) {
        return (long) Math.max(0.0F, 100.0F / Math.max(1.0F, Math.abs(targetMinutes - currentMinutes)));
    }

    /**
     * Runs one second after a drawRouteSegments pass ends. It records the track in previousRoute,
     * wipes the drawn segments and calls drawRouteSegments again, so the animated track replays in
     * a loop until cancelPendingTracks disposes routeDisposable.
     */
    private void drawOrderTrack(RouteTrack track, Long time){
        previousRoute = track;
        clearTrackCollection();
        MapGeoPosition[] trackPositions = getRouteTrackPositions(track);

        if (trackPositions == null || trackPositions.length == 0) {
            setBalancedTrack(track);
        }

        drawRouteSegments(track);
    }

    /**
     * Zoom change per animateTo tick: a quarter of 100 divided by the tick period. A 20 ms period
     * gives 100 / 20 * 0.25 = 1.25; a 100 ms period gives 0.25.
     */
    private float calculateZoomStep(long totalAnimationTime) {
        return Math.max(0.0F, 100.0F / totalAnimationTime * 0.25f);
    }

    /**
     * Subscriber body for drawRouteSegments; all the work happens in the chain's doOnNext steps.
     */
    private static void doNothing(Long time) {
    }

    /**
     * Runs on each animator frame. The interpolated position is written into the start key point,
     * which is made the marker's current key point, so a cancelled animation can resume from where
     * it stopped. It then updates the assigned crew position and moves the placemark.
     */
    private void onMarkerAnimationUpdate(final KeyPoint startPoint, final MarkerInfo currentMarkerInfo, final PlacemarkMapObject placemarkMapObject, ValueAnimator valueAnimator){
        if(valueAnimator.getAnimatedValue() instanceof LatLng){
            LatLng animatedLocation = (LatLng) valueAnimator.getAnimatedValue();
            if(animatedLocation != null){
                if (startPoint != null) {
                    startPoint.setLatLng(animatedLocation);
                }
                if (currentMarkerInfo != null) {
                    currentMarkerInfo.setCurrentKeyPoint(startPoint);
                }
                updateAssignedCrewPosition(animatedLocation.latitude, animatedLocation.longitude);
                Point updatedPoint = new Point(animatedLocation.latitude, animatedLocation.longitude);
                setMarkerPoint(placemarkMapObject, updatedPoint);
            }
        }
    }

    /**
     * Forgets every drawn-route field without touching the map; callers clear the collections
     * themselves.
     */
    private void resetTracks() {
        mainRoute = null;
        secondaryRoute = null;
        tertiaryRoute = null;
        previousRoute = null;
    }

    /**
     * Callback of scheduleMarkerMove's timer.
     */
    private void moveMarkerToNextPoint(final PlacemarkMapObject markerObject){
        animateMarker(markerObject);
    }

    /**
     * Removes the temporary segments of drawOrderRoute and lets drawRouteOrTrack start a new
     * animated track again.
     */
    private void clearPendingFlag() {
        if (routeCollection != null && routeCollection.isValid())
            routeCollection.clear();
        cameraAllowed = true;
    }

    /**
     * Sets the radius in meters from the animator's int value. The radius animation lasts 7 s and
     * the color animation 5.5 s; the color animation removes the circle when it ends, so the
     * validity check skips the frames that come after the removal.
     */
    private static void updateCircleRadius(CircleMapObject mapObject, Point point, ValueAnimator valueAnimator) {
        int radius = (Integer) valueAnimator.getAnimatedValue();

        if(mapObject != null && mapObject.isValid())
            mapObject.setGeometry(new Circle(point, radius));
    }

    /**
     * Invalid circles are skipped for the same reason as in updateCircleRadius.
     */
    private static void updateCircleColor(CircleMapObject mapObject, ValueAnimator valueAnimator) {
        if(mapObject != null && mapObject.isValid())
            mapObject.setFillColor((Integer) valueAnimator.getAnimatedValue());
    }

    /**
     * Renders the marker view to a bitmap and wraps it for MapKit.
     */
    private ImageProvider createMarkerImage(MarkerView markerView) {
        return ImageProvider.fromBitmap(BitmapUtils.createBitmapFromView(markerView));
    }

    /**
     * Fades one pulse circle from routeColor to routeBackgroundColor over 5.5 s using
     * colorEvaluator. Whether the animation ends or is cancelled, the circle then leaves
     * pulseCircles and circleCollection.
     */
    public void startCircleAnimation(CircleMapObject circleMapObject){
        final ValueAnimator colorValueAnimator = new ValueAnimator();
        colorValueAnimator.setIntValues(routeColor, routeBackgroundColor);
        colorValueAnimator.setEvaluator(colorEvaluator);
        colorValueAnimator.addUpdateListener(valueAnimator -> updateCircleColor(circleMapObject, valueAnimator));
        colorValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if(circleMapObject != null && circleMapObject.isValid())
                    pulseCircles.remove(circleMapObject);
                if(circleMapObject != null && circleMapObject.isValid())
                    circleCollection.remove(circleMapObject);
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each removal has its own try block, so a failure in the first still lets the
                // circle leave the map.
                try {
                    if (circleMapObject != null && circleMapObject.isValid()) {
                        pulseCircles.remove(circleMapObject);
                    }
                }catch (Throwable e) {
                    ErrorLogger.getInstance().log(e);
                }
                try{
                    if(circleMapObject != null && circleMapObject.isValid())
                        circleCollection.remove(circleMapObject);
                }catch (Throwable e){
                    ErrorLogger.getInstance().log(e);
                }
                super.onAnimationEnd(animation);
            }
        });
        colorValueAnimator.setDuration(5500);
        colorValueAnimator.start();
    }

    /**
     * One animateTo tick. The zoom moves toward targetZoom by step, and the camera is centered on
     * the target turned into a camera target by adjustForPin, with azimuth and tilt reset. When
     * the camera zoom already equals targetZoom, the subscription is disposed and cameraReady is
     * set, but this tick's move still runs. A gap of at most one step is closed at once: from 10
     * to 15 by 1.25 the ticks give 11.25, 12.5, then 15 instead of 13.75.
     */
    private void stepZoom(MapGeoPosition target, float targetZoom, float step, Animation animation, Long stepIndex) {
        MapGeoPosition targetAdjusted = adjustForPin(target, mapView.getMapWindow().getMap().getCameraPosition().getZoom(), false);
        Point point = new Point(targetAdjusted.getLatitude(), targetAdjusted.getLongitude());
        float currentZoom = mapView.getMapWindow().getMap().getCameraPosition().getZoom();

        if (currentZoom > targetZoom) {
            currentZoom -= step;
        } else if (currentZoom < targetZoom) {
            currentZoom += step;
        } else {
            zoomDisposable.dispose();
            cameraReady = true;
        }

        if (Math.abs(targetZoom - currentZoom) <= step) {
            currentZoom = targetZoom;
        }

        CameraPosition newPosition = new CameraPosition(point, currentZoom, 0, 0);
        mapView.getMapWindow().getMap().move(newPosition, animation, null);
    }

    /**
     * Delays clearPendingFlag by 250 ms on this view's message queue, so the temporary segments
     * disappear only after the full passed route is on the map.
     */
    private void postClearPending() {
        YandexMapView self = this;
        postDelayed(() -> {
            self.clearPendingFlag();
        }, 250);
    }

    /**
     * Runs 100 ms after a single finger goes down: the map may pan but not pinch-zoom.
     * routeFromCrew makes ACTION_MOVE keep the gesture focus updated until the finger lifts.
     */
    private void enableScrollGestures() {
        if (mapView != null) {
            routeFromCrew = true;
            mapView.getMapWindow().getMap().setScrollGesturesEnabled(true);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Creates a placemark for one MarkerInfo. A marker that already has a current key point starts
     * there instead of at the given position, so a re-created crew marker continues from where its
     * animation was.
     */
    private PlacemarkMapObject addMarker(MarkerInfo markerInfo, Point markerPosition, boolean isSelected){
        if(markerInfo.getCurrentKeyPoint() != null && markerInfo.getCurrentKeyPoint().getLatLng() != null)
            markerPosition = new Point(markerInfo.getCurrentKeyPoint().getLatLng().latitude, markerInfo.getCurrentKeyPoint().getLatLng().longitude);

        MarkerView markerView = createMarkerView(markerInfo, isSelected);
        PlacemarkMapObject markerObject = markerCollection.addPlacemark(markerPosition, createMarkerImage(markerView));
        // The anchor picks which point of the icon sits on the coordinate: bottom center for
        // address pins, center for ordinary markers, and three quarters down for the crew special
        // marker.
        if (isPinMarker(markerInfo)) {
            markerObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1f)));
        } else if (!isCrewSpecialMarker(markerInfo)) {
            markerObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
        } else {
            markerObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));
        }
        // Markers with no id, or with id -102, get no tap listener; the others are wired to
        // onMarkerTapped, and the listener is kept in markerTapListeners.
        if(markerInfo.getId() != null && markerInfo.getId() != -102) {
            MapObjectTapListener tapListener = createTapListener(markerInfo);
            markerTapListeners.put(tapListener, markerInfo);
            markerObject.addTapListener(tapListener);
        }
        putMarkerInfo(markerObject, markerInfo);
        return markerObject;
    }

    /**
     * A null placemark is ignored, and the map is recreated if it has been nulled.
     */
    private void putMarkerInfo(PlacemarkMapObject markerObject, MarkerInfo markerInfo) {
        if (markerObject == null) return;
        if (markerInfoByObject == null) markerInfoByObject = new HashMap<>();
        markerInfoByObject.put(markerObject, markerInfo);
    }

    /**
     * Each listener captures its own MarkerInfo, which is also its value in markerTapListeners.
     */
    private MapObjectTapListener createTapListener(MarkerInfo info){
        YandexMapView self = this;
        return (mapObject, point) -> self.onMarkerTapped(info, mapObject, point);
    }

    /**
     * Stops drawOrderRoute's running segment animation and sets canMoveCamera, which
     * drawOrderRoute needs before it starts another one.
     */
    private void cancelMarkerAnimations() {
        Disposable disposable = timerDisposable;
        if (disposable != null) {
            disposable.dispose();
            timerDisposable = null;
        }
        canMoveCamera = true;
    }

    /**
     * Runs animateMarker for the placemark after delayMs. The timer waits on the io scheduler and
     * the callback returns to the main thread, where map objects are changed. The disposable goes
     * into animationDisposables, and errors are logged.
     */
    private void scheduleMarkerMove(final PlacemarkMapObject markerObject, long delayMs){
        Completable delaySegmentCompletable = Completable.timer(delayMs, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

        YandexMapView self = this;
        Action action = () -> {
            self.moveMarkerToNextPoint(markerObject);
        };

        ErrorLogger logger = ErrorLogger.getInstance();
        Objects.requireNonNull(logger);
        Disposable disposable = delaySegmentCompletable.subscribe(action, value -> {
            logger.log((Throwable) value);
        });
        animationDisposables.add(disposable);
    }

    /**
     * Decides whether an existing placemark with id 0 or more can stay for its new MarkerInfo. A
     * missing or invalid placemark or info, or a change of selection, means it must be rebuilt.
     * Fixed-position markers must also sit where the new info says, compared after rounding both
     * to 5 decimals: 55.755826 and 55.755831 both round to 55.75583 and match. New coordinates
     * that are absent or not both above zero count as a change. Markers that move are otherwise
     * current, since their position is animated.
     */
    private boolean isMarkerUpToDate(PlacemarkMapObject placemarkMapObject, MarkerInfo newMarkerInfo, MarkerInfo currentMarkerInfo){
        if(placemarkMapObject == null || !placemarkMapObject.isValid() || newMarkerInfo == null || currentMarkerInfo == null){
            return false;
        }
        if((newMarkerInfo.isSelected() && !currentMarkerInfo.isSelected()) || (!newMarkerInfo.isSelected() && currentMarkerInfo.isSelected()))
            return false;
        else if(newMarkerInfo.isFixedPosition()){
            LatLng placemarkLatLng = new LatLng(NumberUtils
                .round(placemarkMapObject.getGeometry().getLatitude(), 5), NumberUtils
                .round(placemarkMapObject.getGeometry().getLongitude(), 5));

            LatLng newMarkerLatLng = newMarkerInfo.getLatLng();
            if(newMarkerLatLng == null || !(newMarkerLatLng.latitude > 0) || !(newMarkerLatLng.longitude > 0)) {
                return false;
            }else {
                newMarkerLatLng = new LatLng(NumberUtils
                    .round(newMarkerLatLng.latitude, 5), NumberUtils
                    .round(newMarkerLatLng.longitude, 5));
            }

            return newMarkerLatLng.equals(placemarkLatLng);
        }else {
            return true;
        }
    }

    /**
     * Removed placemarks become invalid; frames or callbacks that arrive after the removal are
     * skipped here.
     */
    private void setMarkerPoint(PlacemarkMapObject markerObject, Point point){
        if(markerObject == null || !markerObject.isValid() || point == null){
            return;
        }
        markerObject.setGeometry(point);
    }

    /**
     * Stops the looping drawRouteSegments animation and lets drawRouteOrTrack start a new one.
     */
    private void cancelPendingTracks() {
        Disposable disposable = routeDisposable;
        if (disposable != null) {
            disposable.dispose();
            routeDisposable = null;
        }

        cameraAllowed = true;
    }

    /**
     * Also forgets previousRoute, which drawOrderRoute treats as a sign that an animation is
     * already running.
     */
    private void clearRouteCollection(){
        if(routeCollection != null && routeCollection.isValid())
            routeCollection.clear();
        previousRoute = null;
        cameraAllowed = true;
    }

    /**
     * Moves the camera to the position at the given zoom, with azimuth and tilt reset, over
     * linearAnimation; onZoomAnimationFinished may chain another move.
     */
    private void moveCameraToPosition(MapGeoPosition position, float zoom){
        cameraTargetPoint = new Point(position.getLatitude(), position.getLongitude());
        CameraPosition cameraPosition = new CameraPosition(cameraTargetPoint, zoom, 0, 0);
        if(mapView != null && mapView.getMapWindow() != null) {
            YandexMapView self = this;
            mapView.getMapWindow().getMap().move(cameraPosition, linearAnimation, (isFinished) -> {
                self.onZoomAnimationFinished(zoom, position, isFinished);
            });
        }
    }

    /**
     * Drives the slow zoom-out started by centerOnMapPosition. While the zoom is above 13 and
     * isSingleAddressRipple() holds, each completed move starts another 0.04 lower: from 14 that
     * takes 25 moves of 2 s. Otherwise geocoding is released. A move that did not complete ends
     * the chain without releasing it.
     */
    private void onZoomAnimationFinished(float zoom, MapGeoPosition position, boolean isFinished){
        if(isFinished) {
            if(zoom > 13.0f && isSingleAddressRipple()) {
                moveCameraToPosition(position, zoom - 0.04f);
            } else {
                isGeocodingBlocked = false;
            }
        }
    }

    /**
     * True when cameraZoom, saved when fitting began, and the current density lie on opposite
     * sides of 14: 13.5 and 14.2 give true, while 13.5 and 13.9 give false. A value exactly 14
     * never counts as crossing.
     */
    private boolean isZoomCrossing14() {
        return (cameraZoom < 14.0f && density > 14.0f) || (cameraZoom > 14.0f  && density < 14.0f);
    }

    /**
     * Starts the segment-by-segment drawing of the order route, id -104. An empty route, or a crew
     * in the search, waiting or assigning state, instead stops any running animation and clears
     * the order route layers. Nothing starts while canMoveCamera is false or previousRoute is set,
     * so only one animation runs at a time.
     */
    private void drawOrderRoute(RouteTrack routeTrack) {
        if (routeTrack == null ||
            (routeTrack.getPositions() == null) || (routeTrack.getPositions() != null && routeTrack.getPositions().length == 0) ||
            CrewTypeManager.getInstance().isCrewSearch() || CrewTypeManager.getInstance().isCrewWaiting() || CrewTypeManager.getInstance().isCrewAssigning()) {
            cancelMarkerAnimations();
            clearRouteCollection();
            clearPassedRoute();
            mainRoute = null;
            previousRoute = null;
            return;
        }

        if (!canMoveCamera || mapView == null || previousRoute != null) {
            return;
        }

        previousRoute = routeTrack;
        mainRoute = routeTrack;

        // The track is balanced only once; later calls reuse getBalancedTrack.
        if (routeTrack.getBalancedTrack() == null) {
            setBalancedOrderTrack(routeTrack);
        }

        MapGeoPosition[] currentTrack = getTrackPositions(routeTrack);
        // When shouldShowFullRoute holds, the points are reversed in place before segments are
        // built.
        if (shouldShowFullRoute(currentTrack)) {
            ArrayUtils.reverse(currentTrack);
        }

        if (currentTrack == null || currentTrack.length <= 1) {
            return;
        }

        int totalSegments = currentTrack.length;
        // Up to 100 points every segment starts one point after the last; above that, segments
        // grow so there are about 100 of them. 250 points give step 2, segments starting at 0, 2,
        // ..., 248, each of three points.
        int step = totalSegments > 100 ? Math.max(1, totalSegments / 100) : 1;
        // The array is indexed by start point, so only slots that are multiples of step are filled
        // and the rest stay null.
        int polylineCount = totalSegments * step;
        final Polyline[] polylineSegments = new Polyline[polylineCount];

        for (int i = 0; i < totalSegments; i += step) {
            // Each segment overlaps the next one by one point
            MapGeoPosition[] segmentPositions = Arrays.copyOfRange(currentTrack, i, i + step + 1);
            if (segmentPositions.length > 0) {
                List<Point> points = new ArrayList<>(segmentPositions.length);
                for (MapGeoPosition pos : segmentPositions) {
                    if (pos != null) {
                        points.add(new Point(pos.getLatitude(), pos.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    polylineSegments[i] = new Polyline(points);
                }
            }
        }

        if (polylineCount > 0) {
            clearPassedRoute();
            cameraAllowed = false;
            // cameraAllowed stays false while the segments are drawn. drawRouteOrTrack skips new
            // animated tracks until clearPendingFlag, cancelPendingTracks or clearRouteCollection
            // sets it back.
            final long delayMillis = calcMarkerOffset(currentTrack.length, true);
            // Emits one tick per point and draws one segment per tick on the main thread. Only the
            // last tick passes the filter; it waits one second, balances the track if needed and
            // then shows the full passed route. onBackpressureDrop discards ticks the main thread
            // has not taken in time, so some segments can be missed under load.
            Flowable<Long> observable = Flowable.interval(delayMillis, TimeUnit.MILLISECONDS)
                .take(totalSegments)
                .map(YandexMapView::incrementLong)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(result -> drawPolylineSegment(totalSegments, polylineSegments, routeTrack, result))
                .filter(count -> isCountReached(totalSegments, count))
                .delay(1000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(ignored -> balanceTrackIfEmpty(routeTrack, ignored));

            ErrorLogger logger = ErrorLogger.getInstance();
            Objects.requireNonNull(logger);
            // Kept in timerDisposable so cancelMarkerAnimations and restartOrderAnimation can stop
            // it.
            timerDisposable = observable.subscribe(result -> showTrackAndAnimate(routeTrack, result), logger::log);
        } else {
            previousRoute = null;
            mainRoute = null;
        }
    }

    /**
     * A second finger has landed. This cancels the pending single-finger setup, marks the gesture
     * with isRefreshing, and allows pinch zoom while blocking panning, so the zoom stays around
     * the focus kept by updateGestureFocus.
     */
    private void disableScrollForTouch() {
        // Remove pending delayed scroll-reenabler, if any
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }

        isRefreshing = true;

        if (mapView != null) {
            mapView.getMapWindow().getMap().setScrollGesturesEnabled(false);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
        }
    }

    /**
     * Draws the static background line of an animated track once in trackCollection, in the
     * background track color; drawRouteSegments animates over it in orderRouteCollection.
     */
    private void drawTrack(RouteTrack routeTrack){
        if(routeTrack == null)
            return;

        if(mapView == null){
            return;
        }

        if (trackDrawn) {
            return;
        }

        if (routeTrack.getBalancedTrack() == null) {
            setBalancedTrack(routeTrack);
        }

        MapGeoPosition[] positions = getRouteTrackPositions(routeTrack);
        if(positions == null || positions.length == 0){
            return;
        }

        List<Point> points = new ArrayList<>(positions.length);
        for (MapGeoPosition pos : positions) {
            if (pos != null) {
                points.add(new Point(pos.getLatitude(), pos.getLongitude()));
            }
        }
        if (points.isEmpty()) {
            return;
        }

        PolylineMapObject polyline = trackCollection.addPolyline(new Polyline(points));
        // A turn radius of 0 keeps the corners at the exact track points.
        polyline.setTurnRadius(0);
        polyline.setStrokeColor(getAnimTrackBackgroundColor());
        polyline.setStrokeWidth(routeTrack.getLineWidth());
        trackDrawn = true;
    }

    /**
     * Turns the last touch stored by dispatchTouchEvent into a world point. The result is null
     * before any touch or when the screen point has no world point.
     */
    private LatLng getClickPoint() {
        LatLng ret = null;
        if (touchEvent != null) {
            android.graphics.Point point = new android.graphics.Point();
            point.x = (int)touchEvent.getX();
            point.y = (int)touchEvent.getY();

            if (mapView != null) {
                MapWindow mapWindow = mapView.getMapWindow();
                if (mapWindow == null) {
                    return null;
                }
                Point origin = mapWindow.screenToWorld(new ScreenPoint(point.x, point.y));
                if (origin != null) {
                    ret = new LatLng(origin.getLatitude(), origin.getLongitude());
                }
            }
        }
        return ret;
    }

    /**
     * Without a display mode the short animation is used.
     */
    private Animation getCurrentAnimation() {
        MapMode displayingType = markersDisplayingType;
        if (displayingType != null) {
            switch (displayingType) {
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                case RIPPLE_ANIMATION:
                    return smoothAnimation;
                default:
                    return linearSmoothAnimation;
            }
        }
        return smoothAnimation;
    }

    /**
     * The padding used in calculateZoomForBounds; ORDERS_HISTORY_DETAIL uses a quarter, for
     * example 100 becomes 25.
     */
    private int getFactor() {
        if (markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL) {
            return OrderMapBase.longMapPadding / 4;
        }
        return OrderMapBase.longMapPadding;
    }

    /**
     * Ground distance in meters between two points 380 px apart, 190 px on each side of the center
     * on the top screen edge. refreshMarkersOnTick uses it as the final pulse radius. It returns 0
     * when the map or a point conversion is missing.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            ScreenPoint left = new ScreenPoint(ScreenUtils.getScreenWidth() / 2.0F - 190.0F, 0.0F);
            ScreenPoint right = new ScreenPoint(ScreenUtils.getScreenWidth() / 2.0F + 190.0F, 0.0F);
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return 0.0F;
            }
            Point leftPoint = mapWindow.screenToWorld(left);
            Point rightPoint = mapWindow.screenToWorld(right);
            float[] results = new float[1];
            if (leftPoint != null && rightPoint != null) {
                Location.distanceBetween(leftPoint.getLatitude(), leftPoint.getLongitude(), rightPoint.getLatitude(),
                    rightPoint.getLongitude(), results);
                return results[0];
            }
        }
        return 0.0F;
    }

    /**
     * Animates an animated track (id -107) into orderRouteCollection, using the same slot layout
     * as drawOrderRoute. The chain ends in drawOrderTrack, which restarts this method, so the
     * drawing repeats until routeDisposable is disposed.
     */
    private void drawRouteSegments(RouteTrack routeTrack){
        if(routeTrack != null) {
            if (routeTrack.getBalancedTrack() == null) {
                setBalancedTrack(routeTrack);
            }

            MapGeoPosition[] trackPositions = getRouteTrackPositions(routeTrack);
            if (trackPositions == null || trackPositions.length <= 0 || mapView == null) {
                return;
            }
            // cameraAllowed stays false for the whole loop; drawRouteOrTrack starts nothing new
            // until cancelPendingTracks or another clear sets it back.
            cameraAllowed = false;

            int totalSegments = trackPositions.length;
            int step = totalSegments > 100 ? Math.max(1, totalSegments / 100) : 1;
            int polylineCount = totalSegments * step;
            final Polyline[] polylineSegments = new Polyline[polylineCount];

            for (int i = 0; i < totalSegments; i += step) {
                // Each segment overlaps the next one by one point
                MapGeoPosition[] segmentPositions = Arrays.copyOfRange(trackPositions, i, i + step + 1);
                if (segmentPositions.length > 0) {
                    List<Point> points = new ArrayList<>(segmentPositions.length);
                    for (MapGeoPosition pos : segmentPositions) {
                        if (pos != null) {
                            points.add(new Point(pos.getLatitude(), pos.getLongitude()));
                        }
                    }
                    if (!points.isEmpty()) {
                        polylineSegments[i] = new Polyline(points);
                    }
                }
            }

            if (polylineCount > 0) {
                final int segmentCount = totalSegments;
                final long delayMillis = calcMarkerOffset(trackPositions.length, false);
                // The new disposable replaces the field on each pass, so cancelPendingTracks
                // always stops the pass that is running now.
                routeDisposable = Flowable.interval(delayMillis, TimeUnit.MILLISECONDS)
                    .take(segmentCount)
                    .map(YandexMapView::incrementLongAgain)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(result -> drawOrderPolylineSegment(segmentCount, polylineSegments, routeTrack, result))
                    .filter(count -> isCountReachedStatic(segmentCount, count))
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(ignored -> drawOrderTrack(routeTrack, ignored))
                    .subscribe(YandexMapView::doNothing, ErrorLogger.getInstance()::log);
            }
        }
    }

    /**
     * The Handler is bound to the looper of the calling thread, the touch dispatch thread. handler
     * and pendingRunnable are kept so disableScrollForTouch can cancel the runnable if a second
     * finger lands within 100 ms.
     */
    private void scheduleScrollReenable() {
        // Create the handler and schedule re-enabling of scroll gestures
        handler = new Handler();
        YandexMapView self = this;
        pendingRunnable = () -> {
            self.enableScrollGestures();
        };
        handler.postDelayed(pendingRunnable, 100);
    }

    /**
     * Adds one temporary segment to routeCollection; a null slot or a released map adds nothing.
     */
    private void addRouteSegment(Polyline polyline, int strokeWidth, int strokeColor){
        if(mapView == null || polyline == null)
            return;

        PolylineMapObject polylineMapObj = routeCollection.addPolyline(polyline);
        polylineMapObj.setStrokeColor(strokeColor);
        polylineMapObj.setStrokeWidth(strokeWidth);
    }

    /**
     * Empties orderRouteCollection, the layer used by drawRouteSegments.
     */
    private void clearTrackCollection(){
        if(orderRouteCollection != null && orderRouteCollection.isValid())
            orderRouteCollection.clear();
    }

    /**
     * Adds one segment of the drawRouteSegments loop; null slots are skipped.
     */
    private void addOrderSegment(Polyline track, int trackWidth, int color){
        if(mapView == null || track == null)
            return;

        PolylineMapObject polylineMapObj =  orderRouteCollection.addPolyline(track);
        polylineMapObj.setStrokeColor(color);
        polylineMapObj.setStrokeWidth(trackWidth);
    }

    /**
     * Removes the camera listener before stopping the MapView so no camera events arrive during
     * teardown.
     */
    private void stopMap(){
        if(mapView != null && mapView.getMapWindow() != null) {
            mapView.getMapWindow().getMap().removeCameraListener(cameraListener);
            mapView.onStop();
        }
    }

    /**
     * Draws route -112 once; while departureRoute is set, later calls do nothing until
     * clearDepartureRoute. It shares combinedRouteCollection and that field with
     * drawCombinedDepartureRoute, so only the first of the two to run is drawn.
     */
    private void drawDepartureRoute(RouteTrack routeTrack){
        if(mapView == null || departureRoute != null){
            return;
        }

        MapGeoPosition[] positions = routeTrack.getPositions();
        if(positions == null || positions.length <= 0 || mapView == null)
            return;

        List<Point> points = new ArrayList<>(positions.length);
        for (MapGeoPosition pos : positions) {
            if (pos != null) {
                points.add(new Point(pos.getLatitude(), pos.getLongitude()));
            }
        }
        if (!points.isEmpty()) {
            PolylineMapObject polylineMapObject = combinedRouteCollection.addPolyline(new Polyline(points));
            polylineMapObject.setStrokeColor(routeTrack.getRouteColor(getContext()));
            // Screens under 320 dpi get a doubled stroke: line width 4 at 240 dpi is drawn as 8.
            if(ScreenUtils.getScreenDpi() >= 320.0F) {
                polylineMapObject.setStrokeWidth(routeTrack.getLineWidth());
            } else {
                polylineMapObject.setStrokeWidth(routeTrack.getLineWidth() * 2.0f);
            }
        }

        // Set even when every point was null, which still blocks later calls.
        departureRoute = routeTrack;
    }

    private void clearDepartureRoute(){
        departureRoute = null;
        if(combinedRouteCollection != null && combinedRouteCollection.isValid())
            combinedRouteCollection.clear();
    }

    /**
     * Draws route -111 once in the destination color; arrivalRoute blocks later calls until
     * clearArrivalRoute.
     */
    private void drawArrivalRoute(RouteTrack routeTrack){
        if(mapView == null || arrivalRoute != null){
            return;
        }

        MapGeoPosition[] positions = routeTrack.getPositions();
        if(positions == null || positions.length <= 0 || mapView == null)
            return;

        List<Point> points = new ArrayList<>(positions.length);
        for (MapGeoPosition pos : positions) {
            if (pos != null) {
                points.add(new Point(pos.getLatitude(), pos.getLongitude()));
            }
        }
        if (!points.isEmpty()) {
            PolylineMapObject polylineMapObject = arrivalRouteCollection.addPolyline(new Polyline(points));
            polylineMapObject.setStrokeColor(routeTrack.getDestinationColor(getContext()));

            if(ScreenUtils.getScreenDpi() >= 320.0F) {
                polylineMapObject.setStrokeWidth(routeTrack.getLineWidth());
            } else {
                polylineMapObject.setStrokeWidth(routeTrack.getLineWidth() * 2.0f);
            }
        }

        arrivalRoute = routeTrack;
    }

    private void clearArrivalRoute(){
        arrivalRoute = null;
        if(arrivalRouteCollection != null && arrivalRouteCollection.isValid())
            arrivalRouteCollection.clear();
    }

    /**
     * Draws the whole route as one line in passedRouteCollection, only while mainRoute is null and
     * isAutoRefreshEnabled() holds. mainRoute is set before the points are built, so a route whose
     * points are all null still blocks later calls.
     */
    private void drawPassedRoute(RouteTrack routeTrack){
        if(mapView == null || mainRoute != null || !isAutoRefreshEnabled()){
            return;
        }

        MapGeoPosition[] positions = routeTrack.getPositions();
        if(positions == null || positions.length <= 0 || mapView == null)
            return;

        mainRoute = routeTrack;

        List<Point> points = new ArrayList<>(positions.length);
        for (MapGeoPosition pos : positions) {
            if (pos != null) {
                points.add(new Point(pos.getLatitude(), pos.getLongitude()));
            }
        }
        if (points.isEmpty()) {
            return;
        }

        PolylineMapObject polylineMapObject = passedRouteCollection.addPolyline(new Polyline(points));
        polylineMapObject.setStrokeColor(routeTrack.getRouteColor(getContext()));
        polylineMapObject.setStrokeWidth(routeTrack.getLineWidth());
    }

    /**
     * Removes each valid placemark, clears the collection itself, and drops the tap listeners and
     * the info map, so the next drawMarkers builds every marker again.
     */
    private void clearAllMarkers() {
        for (PlacemarkMapObject placemarkMapObject : markerInfoByObject.keySet()) {
            if (placemarkMapObject != null && placemarkMapObject.isValid()) {
                markerCollection.remove(placemarkMapObject);
            }
        }
        if (markerCollection != null && markerCollection.isValid()) {
            markerCollection.clear();
        }
        if (markerTapListeners != null) {
            markerTapListeners.clear();
        }
        if (markerInfoByObject != null) {
            markerInfoByObject.clear();
        }
    }

    /**
     * Draws route -113 with the same rules, layer and departureRoute field as drawDepartureRoute.
     */
    private void drawCombinedDepartureRoute(RouteTrack routeTrack){
        if(mapView == null || departureRoute != null){
            return;
        }

        MapGeoPosition[] positions = routeTrack.getPositions();
        if(positions == null || positions.length <= 0 || mapView == null)
            return;

        List<Point> points = new ArrayList<>(positions.length);
        for (MapGeoPosition pos : positions) {
            if (pos != null) {
                points.add(new Point(pos.getLatitude(), pos.getLongitude()));
            }
        }
        if (!points.isEmpty()) {
            PolylineMapObject polylineMapObject = combinedRouteCollection.addPolyline(new Polyline(points));
            polylineMapObject.setStrokeColor(routeTrack.getRouteColor(getContext()));
            if(ScreenUtils.getScreenDpi() >= 320.0F) {
                polylineMapObject.setStrokeWidth(routeTrack.getLineWidth());
            } else {
                polylineMapObject.setStrokeWidth(routeTrack.getLineWidth() * 2.0f);
            }
        }

        departureRoute = routeTrack;
    }

    private void clearPassedRoute(){
        if(passedRouteCollection != null && passedRouteCollection.isValid())
            passedRouteCollection.clear();
    }

    /**
     * Draws route -106 once, without the low-dpi widening; secondaryRoute blocks later calls until
     * updateRoutesForOrder clears it.
     */
    private void drawSourceRoute(RouteTrack routeTrack){
        if(mapView == null || secondaryRoute != null){
            return;
        }

        MapGeoPosition[] positions = routeTrack.getPositions();
        if(positions == null || positions.length <= 0 || mapView == null)
            return;

        List<Point> points = new ArrayList<>(positions.length);
        for (MapGeoPosition pos : positions) {
            if (pos != null) {
                points.add(new Point(pos.getLatitude(), pos.getLongitude()));
            }
        }
        if (!points.isEmpty()) {
            PolylineMapObject polylineMapObject = sourceRouteCollection.addPolyline(new Polyline(points));
            polylineMapObject.setStrokeColor(routeTrack.getRouteColor(getContext()));
            polylineMapObject.setStrokeWidth(routeTrack.getLineWidth());
        }
        secondaryRoute = routeTrack;
    }

    /**
     * Clears what drawReleaseRoute drew and its departureTrack field.
     */
    private void clearTrackMarker(){
        departureTrack = null;
        if(departureRouteCollection != null && departureRouteCollection.isValid())
            departureRouteCollection.clear();
    }

    private void clearSourceRoute(){
        if(sourceRouteCollection != null && sourceRouteCollection.isValid())
            sourceRouteCollection.clear();
    }

    /**
     * Draws route -109 once in the track's own line color and records its route id, which
     * updateRoutesForOrder checks against the selected route.
     */
    private void drawReleaseRoute(RouteTrack routeTrack){
        if(mapView == null || departureTrack != null){
            return;
        }

        MapGeoPosition[] positions = routeTrack.getPositions();
        if(positions == null || positions.length <= 0 || mapView == null)
            return;

        List<Point> points = new ArrayList<>(positions.length);
        for (MapGeoPosition pos : positions) {
            if (pos != null) {
                points.add(new Point(pos.getLatitude(), pos.getLongitude()));
            }
        }
        if (!points.isEmpty()) {
            PolylineMapObject polylineMapObject = departureRouteCollection.addPolyline(new Polyline(points));
            polylineMapObject.setStrokeColor(routeTrack.getLineColor());
            if(ScreenUtils.getScreenDpi() >= 320.0F) {
                polylineMapObject.setStrokeWidth(routeTrack.getLineWidth());
            } else {
                polylineMapObject.setStrokeWidth(routeTrack.getLineWidth() * 2.0f);
            }
        }

        departureTrack = routeTrack;
        departureRouteId = routeTrack.getRouteId();
    }

    /**
     * trackDrawn is reset only when the collection is still valid.
     */
    private void clearWaypointTrack(){
        if(trackCollection != null && trackCollection.isValid()) {
            trackCollection.clear();
            trackDrawn = false;
        }
    }

    /**
     * Animated tracks are redrawn only while no segment animation is running, that is, while
     * cameraAllowed is true. Plain tracks go to the release-route collection.
     */
    private void drawRouteOrTrack(RouteTrack routeTrack) {
        // Plain tracks are drawn once by drawRouteLine into the release-route layer.
        if (routeTrack.isAnimated()) {
            if (cameraAllowed) {
                clearTrackCollection();
                cancelPendingTracks();
                setBalancedTrack(routeTrack);
                drawTrack(routeTrack);
                drawRouteSegments(routeTrack);
            }
        } else {
            drawRouteLine(routeTrack);
        }
    }

    private void clearReleaseRoute(){
        if(releaseRouteCollection != null && releaseRouteCollection.isValid())
            releaseRouteCollection.clear();
    }

    /**
     * Draws a plain -107 track once; tertiaryRoute blocks later calls until updateRoutesForOrder
     * or resetTracks clears it.
     */
    private void drawRouteLine(RouteTrack routeTrack){
        if(mapView == null || tertiaryRoute != null){
            return;
        }

        MapGeoPosition[] positions = routeTrack.getPositions();
        if(positions == null || positions.length <= 0 || mapView == null)
            return;

        List<Point> points = new ArrayList<>(positions.length);
        for (MapGeoPosition pos : positions) {
            if (pos != null) {
                points.add(new Point(pos.getLatitude(), pos.getLongitude()));
            }
        }
        if (!points.isEmpty()) {
            PolylineMapObject polylineMapObject = releaseRouteCollection.addPolyline(new Polyline(points));
            polylineMapObject.setStrokeColor(routeTrack.getLineColor());
            polylineMapObject.setStrokeWidth(routeTrack.getLineWidth());
        }
        tertiaryRoute = routeTrack;
    }

    /**
     * Keeps the gesture focus on the initial position if there is one, else on the mid-point
     * between the touches, so a pinch scales around that point. It also sets cameraAllowed to
     * false.
     */
    private void updateGestureFocus() {
        LatLng targetLatLng;
        if (getInitialLatLng(true) != null) {
            targetLatLng = getInitialLatLng(true);
        } else {
            targetLatLng = getMapCurrentPoint();
        }
        if (targetLatLng != null && mapView != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return;
            }
            ScreenPoint screenFocus = mapWindow.worldToScreen(new Point(targetLatLng.latitude, targetLatLng.longitude));
            mapView.getMapWindow().setGestureFocusPoint(screenFocus);
            mapView.getMapWindow().setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
            cameraAllowed = false;
        }
    }

    /**
     * Listener for one leg of a marker's key-point animation; the leg runs from startPoint to
     * endPoint over duration.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(final PlacemarkMapObject placemarkMapObject, final KeyPoint startPoint, final KeyPoint endPoint, final long duration, final ValueAnimator valueAnimator, final MarkerInfo currentMarkerInfo, final Queue<KeyPoint> pointQueue){
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // onAnimationEnd follows a cancel, so the flag tells it to save progress rather
                // than move on.
                currentMarkerInfo.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try{
                    if(currentMarkerInfo.isAnimationCanceled()){
                        if(currentMarkerInfo.getId() == 1){
                            ErrorLogger.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation canceled");
                        }
                        // Saves the time left so the next animateMarker resumes with it: a 3000 ms
                        // leg cancelled after 1200 ms keeps 1800 ms. The start point already holds
                        // the last interpolated position.
                        long delta = System.currentTimeMillis() - startPoint.getStartTimestamp();
                        startPoint.setActualDuration(Math.max(duration - delta, 0L));
                        currentMarkerInfo.setCurrentKeyPoint(startPoint);
                    }else {
                        if(currentMarkerInfo.getId() == 1){
                            ErrorLogger.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation finished");
                        }
                        // A finished leg goes on to the next point when the queue still has one;
                        // the peeked endPoint is then polled as the next start, because the
                        // current key point is cleared. With an empty queue the marker rests at
                        // endPoint.
                        if(!pointQueue.isEmpty()){
                            currentMarkerInfo.setCurrentKeyPoint(null);
                            animateMarker(placemarkMapObject);
                        }else {
                            currentMarkerInfo.setCurrentKeyPoint(endPoint);
                        }
                    }
                    // The finished animator leaves animators in every case.
                    if(valueAnimator != null){
                        animators.remove(valueAnimator);
                    }
                }catch (Exception e){
                    ErrorLogger.getInstance().log(e);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // Each run measures its own elapsed time from here, and actualDuration is reset so a
            // cancel computes the time left afresh.
            @Override
            public void onAnimationStart(Animator animation) {
                currentMarkerInfo.setAnimationCanceled(false);
                if(currentMarkerInfo.getId() == 1){
                    ErrorLogger.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation start");
                }
                startPoint.setStartTimestamp(System.currentTimeMillis());
                startPoint.setActualDuration(0L);
            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final PlacemarkMapObject placemarkMapObject, final KeyPoint startPoint, final MarkerInfo currentMarkerInfo) {
        YandexMapView self = this;
        return valueAnimator -> self.onMarkerAnimationUpdate(startPoint, currentMarkerInfo, placemarkMapObject, valueAnimator);
    }

    /**
     * Moves a placemark one leg along its key-point queue. It starts from getPendingKeyPoint and
     * heads for the queue head, which is only peeked. The icon is redrawn at the heading between
     * the two points, with the selection overlay for a selected crew. A leg whose two points
     * coincide is a pause: the head is dropped and the next leg is scheduled after the pause. Any
     * other leg runs as a linear ValueAnimator.
     */
    private void animateMarker(final PlacemarkMapObject placemarkMapObject) {
        KeyPoint validKeyPoint = this.getPendingKeyPoint(placemarkMapObject);
        if (validKeyPoint == null) return;
        MarkerInfo currentMarkerInfo = markerInfoByObject.get(placemarkMapObject);
        if (currentMarkerInfo == null) return;
        Queue<KeyPoint> pointQueue = currentMarkerInfo.getKeyPoints();
        if (pointQueue.isEmpty()) return;

        KeyPoint endPoint = pointQueue.peek();
        if (endPoint==null || !endPoint.withCoordinates()) return;

        // getValidRotation returns -1 when it has no rotation, and the bearing between the two
        // points is used instead.
        float rotationAngle = validKeyPoint.getValidRotation(endPoint);
        if (rotationAngle == -1.0F) {
            rotationAngle = new GeoUtils().getBearing(validKeyPoint.getLatLng(), endPoint.getLatLng());
        }

        Bitmap markerBitmap = createRouteMarkerBitmap(MarkerSorter.crewIconRes(), rotationAngle, currentMarkerInfo);
        if (isSelectedCrewMarker(currentMarkerInfo)) {
            Bitmap selectionBitmap = getSelectionBitmap();
            if (selectionBitmap!=null) markerBitmap = BitmapUtils.mergeBitmaps(markerBitmap, selectionBitmap);
        }

        // A fresh random id keeps each rotated bitmap from being taken for an image MapKit already
        // holds.
        placemarkMapObject.setIcon(ImageProvider.fromBitmap(markerBitmap, false, UUID.randomUUID().toString()));

        // A leg resumed after a cancel uses the time it had left; otherwise the key point's full
        // duration is used. Negative values become 0.
        long duration = Math.max(0L, validKeyPoint.getActualDuration()!=0L ? validKeyPoint.getActualDuration() : validKeyPoint.getDuration());
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), validKeyPoint.getLatLng(), endPoint.getLatLng());

        if (validKeyPoint.sameCoordinates(endPoint)) {
            pointQueue.poll();
            scheduleMarkerMove(placemarkMapObject, duration);
            if (currentMarkerInfo.getId() == 1) {
                ErrorLogger.getInstance().log(YandexMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", validKeyPoint.getLatLng().toString(), duration));
            }
        } else {
            if (currentMarkerInfo.getId() == 1) {
                ErrorLogger.getInstance().log(YandexMapView.class, "MARKERS_ANIM", String.format(Locale.US,
                    "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue",
                    validKeyPoint.getLatLng().toString(), endPoint.getLatLng().toString(), rotationAngle, duration, pointQueue.size()));
            }
            valueAnimator.setDuration(duration);
            valueAnimator.setInterpolator(linearInterpolator);
            valueAnimator.addUpdateListener(createMarkerUpdateListener(placemarkMapObject, validKeyPoint, currentMarkerInfo));
            valueAnimator.addListener(createMarkerAnimatorListener(placemarkMapObject, validKeyPoint, endPoint, duration, valueAnimator, currentMarkerInfo, pointQueue));
            animators.add(valueAnimator);
            valueAnimator.start();
        }
    }

    /**
     * Gives the point a marker's next leg starts from. Only valid placemarks with an info whose id
     * is 0 or more, and whose queue holds at least two points, get one. The current key point is
     * preferred when it has coordinates, which lets a cancelled leg resume; otherwise the queue
     * head is polled and so leaves the queue.
     */
    private KeyPoint getPendingKeyPoint(final PlacemarkMapObject placemarkMapObject) {
        if (placemarkMapObject != null && placemarkMapObject.isValid()) {
            final MarkerInfo markerInfo = markerInfoByObject.get(placemarkMapObject);
            if (markerInfo == null) {
                return null;
            }
            if (markerInfo.getId() != null && markerInfo.getId() >= 0) {
                final Queue<KeyPoint> pathPoints = markerInfo.getKeyPoints();
                if (pathPoints.size() <= 1) {
                    return null;
                } else {
                    KeyPoint providedPoint = markerInfo.getCurrentKeyPoint();
                    return providedPoint != null && providedPoint.withCoordinates() ? providedPoint : pathPoints.poll();
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Forwards to the six-argument version.
     */
    private void moveCameraWithBounds(MapGeoPosition target, LatLng north, LatLng south, LatLng east, LatLng west, float zoom, boolean unused) {
        moveCameraWithBounds(target, north, south, east, west, zoom);
    }

    /**
     * Linear search of markerTapListeners for the listener whose MarkerInfo has the same id; null
     * when none matches or info is null.
     */
    @SuppressWarnings("unchecked")
    private MapObjectTapListener findTapListener(MarkerInfo info) {
        if (info==null) return null;
        for (Object key : markerTapListeners.keySet()) {
            MapObjectTapListener tapListener = (MapObjectTapListener)key;
            if (tapListener==null) continue;
            MarkerInfo tapInfo = (MarkerInfo)markerTapListeners.get(tapListener);
            if (tapInfo!=null && tapInfo.getId()!=null && tapInfo.getId().equals(info.getId())) {
                return tapListener;
            }
        }
        return null;
    }

    /**
     * The stored info takes the new position, queue and payload only when the new queue is a
     * different object; passing the same queue again changes nothing, so a running animation is
     * not reset.
     */
    private void updateMarkerData(PlacemarkMapObject placemarkMapObject, MarkerInfo info) {
        MarkerInfo storedInfo = markerInfoByObject.get(placemarkMapObject);
        if (storedInfo != null && storedInfo.getKeyPoints() != info.getKeyPoints()) {
            storedInfo.setLatLng(info.getLatLng());
            storedInfo.setKeyPoints(info.getKeyPoints());
            storedInfo.setPayload(info.getPayload());
        }
    }

    /**
     * Picks the placemarks that no longer fit the new marker list and removes them with their tap
     * listeners; drawMarkers then re-creates what is still listed. Markers with id 0 or more go
     * when unlisted or not up to date. Each negative id has its own rule tied to
     * markersDisplayingType.
     */
    @SuppressWarnings("unchecked")
    private void updateMarkers(final List markersList) {
        final List<PlacemarkMapObject> placemarkObjectsToRemove = new ArrayList<>();
        // Removals are collected first and applied after the loop, because removing keys from a
        // HashMap while iterating its key set would throw.
        for (PlacemarkMapObject placemarkMapObject : markerInfoByObject.keySet()) {
            if (placemarkMapObject == null) continue;
            MarkerInfo currentMarkerInfo = markerInfoByObject.get(placemarkMapObject);
            if (currentMarkerInfo == null || currentMarkerInfo.getId() == null) continue;
            if (currentMarkerInfo.getId() >= 0 && (!containsMarker(markersList, currentMarkerInfo)
                || !isMarkerUpToDate(placemarkMapObject, findMarkerById(currentMarkerInfo.getId(), markersList), currentMarkerInfo))) {
                final boolean isHighlighted = isMarkerHighlighted(currentMarkerInfo);
                // isMarkerLocked still holds the value set for the last marker of the previous
                // drawMarkers pass.
                if (isMarkerLocked != isHighlighted) {
                    placemarkObjectsToRemove.add(placemarkMapObject);
                    final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                    if (existingTapListener != null) {
                        markerTapListeners.remove(existingTapListener);
                    }
                }
                placemarkObjectsToRemove.add(placemarkMapObject);
                final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                if (existingTapListener != null) {
                    markerTapListeners.remove(existingTapListener);
                }
                continue;
            }
            if (currentMarkerInfo.getId() < 0) {
                final MarkerInfo newMarkerInfo = findMarkerById(currentMarkerInfo.getId(), markersList);
                final int markerId = currentMarkerInfo.getId();
                switch (markerId) {
                    // -110 stays only in the departure-with-crews and ordered-crew modes and while
                    // isSameMarker matches the new info.
                    case -110: {
                        final MapMode displayType = this.markersDisplayingType;
                        if (displayType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && displayType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && displayType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                            continue;
                        }
                        if (!isSameMarker(currentMarkerInfo, newMarkerInfo)) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                        }
                        continue;
                    }
                    // -108 stays only in STOPS_BUSES_ADDRESSES while the list still has it; no tap
                    // listener is removed here.
                    case -108:
                        if (this.markersDisplayingType == MapMode.STOPS_BUSES_ADDRESSES && containsMarker(markersList, currentMarkerInfo)) {
                            continue;
                        }
                        placemarkObjectsToRemove.add(placemarkMapObject);
                        continue;
                    // -105 stays while VelvaDexManager needs no refresh and the current time lies
                    // between its start and end dates; otherwise the refresh flag is cleared and
                    // the marker goes.
                    case -105:
                        if (!VelvaDexManager.getInstance().isRefreshRequired() && isNowBetween(currentMarkerInfo.getStartDate(), currentMarkerInfo.getEndDate())) {
                            continue;
                        }
                        VelvaDexManager.getInstance().setRefreshRequired(false);
                        placemarkObjectsToRemove.add(placemarkMapObject);
                        continue;
                    // -103 goes outside the departure, main-screen, ripple and ordered-crew modes,
                    // when isSameMarker fails, or when its highlight state differs from
                    // isMarkerLocked.
                    case -103: {
                        final MapMode displayType = this.markersDisplayingType;
                        if (displayType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && displayType != MapMode.MAIN_SCREEN_CREWS
                            && displayType != MapMode.RIPPLE_ANIMATION && displayType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && displayType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                        } else if (!isSameMarker(currentMarkerInfo, newMarkerInfo)) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                        }
                        final boolean isHighlighted = isMarkerHighlighted(currentMarkerInfo);
                        if (isMarkerLocked != isHighlighted) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                        }
                        continue;
                    }
                    // -102 goes when it is no longer listed or when its listed location differs
                    // from the drawn one.
                    case -102:
                        if (!containsMarker(markersList, currentMarkerInfo)) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                            continue;
                        }
                        if (newMarkerInfo != null && !GeoUtils.isSameLocation(newMarkerInfo.getLatLng(), currentMarkerInfo.getLatLng())) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                        }
                        continue;
                    // -101 in MAIN_SCREEN_CREWS stays while isSameMarker matches; in
                    // PRE_SCREEN_CREWS it always goes. In the departure, ripple and ordered-crew
                    // modes it follows the same rules as -103; in any other mode it goes.
                    case -101: {
                        final MapMode displayType = this.markersDisplayingType;
                        if (displayType == MapMode.MAIN_SCREEN_CREWS) {
                            if (!isSameMarker(currentMarkerInfo, newMarkerInfo)) {
                                placemarkObjectsToRemove.add(placemarkMapObject);
                                final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                                if (existingTapListener != null) {
                                    markerTapListeners.remove(existingTapListener);
                                }
                            }
                            continue;
                        }
                        if (displayType == MapMode.PRE_SCREEN_CREWS) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                            continue;
                        }
                        if (displayType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && displayType != MapMode.RIPPLE_ANIMATION
                            && displayType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && displayType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                            continue;
                        }
                        if (!isSameMarker(currentMarkerInfo, newMarkerInfo)) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                        }
                        final boolean isHighlighted = isMarkerHighlighted(currentMarkerInfo);
                        if (isMarkerLocked != isHighlighted) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                        }
                        continue;
                    }
                    // -100 goes on a status change or an isSameMarker mismatch. In
                    // MAIN_SCREEN_CREWS it stays only while getMarkerTag gives the same value for
                    // old and new info. In PRE_SCREEN_CREWS it goes, in other modes outside the
                    // departure, ripple and ordered-crew ones it stays, and in those it follows
                    // the -103 rules.
                    case -100: {
                        if (newMarkerInfo != null && currentMarkerInfo.getStatus() != newMarkerInfo.getStatus()) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                            continue;
                        }
                        if (!isSameMarker(currentMarkerInfo, newMarkerInfo)) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                            continue;
                        }
                        final MapMode displayType = this.markersDisplayingType;
                        if (displayType == MapMode.MAIN_SCREEN_CREWS) {
                            final Integer oldMarkerTag = this.getMarkerTag(newMarkerInfo);
                            final Integer newMarkerTag = this.getMarkerTag(currentMarkerInfo);
                            if (oldMarkerTag != null && newMarkerTag != null && oldMarkerTag.equals(newMarkerTag)) {
                                continue;
                            }
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                            continue;
                        }
                        if (displayType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && displayType != MapMode.RIPPLE_ANIMATION
                            && displayType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && displayType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (displayType == MapMode.PRE_SCREEN_CREWS) {
                                placemarkObjectsToRemove.add(placemarkMapObject);
                                final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                                if (existingTapListener != null) {
                                    markerTapListeners.remove(existingTapListener);
                                }
                            }
                            continue;
                        }
                        if (!isSameMarker(currentMarkerInfo, newMarkerInfo)) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                        }
                        final boolean isHighlighted = isMarkerHighlighted(currentMarkerInfo);
                        if (isMarkerLocked != isHighlighted) {
                            placemarkObjectsToRemove.add(placemarkMapObject);
                            final MapObjectTapListener existingTapListener = findTapListener(currentMarkerInfo);
                            if (existingTapListener != null) {
                                markerTapListeners.remove(existingTapListener);
                            }
                        }
                        continue;
                    }
                    // Other negative ids are always kept.
                    default:
                        continue;
                }
            }
        }
        // One placemark can be listed more than once; after its first removal it is no longer
        // valid, so later entries are skipped.
        for (final PlacemarkMapObject placemarkMapObject : placemarkObjectsToRemove) {
            if(placemarkMapObject != null && placemarkMapObject.isValid())
                markerInfoByObject.remove(placemarkMapObject);
            if(placemarkMapObject != null && placemarkMapObject.isValid())
                try{
                    markerCollection.remove(placemarkMapObject);
                }catch (Throwable e) {
                    ErrorLogger.getInstance().log(e);
                }
        }
    }

    /**
     * Finds the placemark already showing this info. Stored markers with id 0 or more match by id,
     * as do crew special markers; every other pairing matches by location. When several match, the
     * last one found wins.
     */
    private PlacemarkMapObject findMarkerFor(MarkerInfo markerInfo) {
        PlacemarkMapObject ret = null;
        if (markerInfo != null && markerInfo.isMarker()) {
            for (PlacemarkMapObject placemarkMapObject : markerInfoByObject.keySet()) {
                MarkerInfo currentMarkerInfo = markerInfoByObject.get(placemarkMapObject);
                if (currentMarkerInfo == null) continue;
                Integer tag = currentMarkerInfo.getId();
                boolean isSameMarker = tag >= 0 ?
                    markerInfo.getId() != null && markerInfo.getId().equals(tag) :
                    isCrewSpecialMarker(markerInfo) ?
                        markerInfo.getId() != null && markerInfo.getId().equals(tag) :
                    tag == -102 ?
                        GeoUtils.isSameLocation(markerInfo.getLatLng(), currentMarkerInfo.getLatLng()) :
                        GeoUtils.isSameLocation(markerInfo.getLatLng(), currentMarkerInfo.getLatLng());

                if (isSameMarker) {
                    ret = placemarkMapObject;
                }
            }
        }
        return ret;
    }

    /**
     * Compares each drawn route with the current order and clears the ones that no longer match,
     * so drawMarkers draws them again. The order track, the route to the release point, the route
     * to the source address, the selected bus route and the combined-order routes are each checked
     * against the field that marks them drawn.
     */
    private void updateRoutesForOrder(){
        if(mapView == null)
            return;

        OrderManager2 orderManager = OrderManager2.getInstance();
        CreatedOrder currentOrder = orderManager.getCreatedOrder();
        MapGeoPosition[] addressesTrack = currentOrder != null ? currentOrder.getTrack() : orderManager.getRoutePositions();

        boolean isAddressesChanged = currentOrder != null && currentOrder.isAddressesChanged();

        // The passed route goes when the order track is empty, changed or flagged, when
        // isRecentRouteAllowed() holds, when the crew is in search, waiting or assigning, when a
        // route to the source address exists, or in the PRE_SCREEN_CREWS and ORDER_EDIT modes.
        if((mainRoute != null && (addressesTrack == null || addressesTrack.length == 0 || orderManager.routesDiffer(mainRoute.getPositions(), addressesTrack) || isAddressesChanged || isRecentRouteAllowed()))
            || CrewTypeManager.getInstance().isCrewSearch() || CrewTypeManager.getInstance().isCrewWaiting() || CrewTypeManager.getInstance().isCrewAssigning() || (currentOrder != null && currentOrder.getRouteToSourceAddress() != null && currentOrder.getRouteToSourceAddress().length > 0)
            || markersDisplayingType == MapMode.PRE_SCREEN_CREWS || markersDisplayingType == MapMode.ORDER_EDIT){
            cancelMarkerAnimations();
            clearPendingFlag();
            clearPassedRoute();
            mainRoute = null;
        }

        MapGeoPosition[] releaseRouteTrack = currentOrder != null ? currentOrder.getRouteToReleasePoint(false) : null;

        boolean isSectionAddressesChanged = currentOrder != null && currentOrder.isReleasePointChanged();

        if(secondaryRoute != null && (releaseRouteTrack == null || releaseRouteTrack.length == 0 || isSectionAddressesChanged || orderManager.routesDiffer(secondaryRoute.getPositions(), releaseRouteTrack))){
            clearSourceRoute();
            secondaryRoute = null;
        }

        // The same variable now holds the route to the source address, which the plain route line
        // is compared with.
        releaseRouteTrack = currentOrder!=null ? currentOrder.getRouteToSourceAddress() : null;

        // An unchanged plain route line stays except in ORDER_EDIT and CHAT; an empty or changed
        // one always goes.
        if(tertiaryRoute != null) {
            if (releaseRouteTrack != null && releaseRouteTrack.length != 0 && !orderManager.routesDiffer(tertiaryRoute.getPositions(), releaseRouteTrack)) {
                if (markersDisplayingType == MapMode.ORDER_EDIT || markersDisplayingType == MapMode.CHAT) {
                    clearReleaseRoute();
                    tertiaryRoute = null;
                }
            } else {
                clearReleaseRoute();
                tertiaryRoute = null;
            }
        }

        // With an order, the animated track stays only while crew routes are on, the route to the
        // source address is non-empty, and previousRoute is absent or matches it. Without an order
        // it stays while previousRoute matches the address track.
        if (currentOrder != null) {
            boolean keepTrack = orderManager.isCrewRouteEnabled() && currentOrder.getRouteToSourceAddress() != null
                && currentOrder.getRouteToSourceAddress().length != 0
                && (previousRoute == null || !orderManager.routesDiffer(previousRoute.getPositions(), currentOrder.getRouteToSourceAddress()));
            if (!keepTrack) {
                clearTrackCollection();
                cancelPendingTracks();
                clearWaypointTrack();
                previousRoute = null;
            }
        } else if (previousRoute != null && (addressesTrack == null || addressesTrack.length == 0 || orderManager.routesDiffer(previousRoute.getPositions(), addressesTrack))) {
            clearTrackCollection();
            cancelPendingTracks();
            clearWaypointTrack();
            previousRoute = null;
        }

        // The bus route goes once routes are hidden, the mode leaves STOPS_BUSES_ADDRESSES, or
        // another route is selected; no selection counts as id 0.
        if(departureTrack != null){
            Route route = RouteManager.getInstance().getSelectedRoute();
            long departureTrackRouteId = route != null ? route.getId() : 0L;
            if (departureTrack != null && (!RouteManager.getInstance().isRouteShown() || markersDisplayingType != MapMode.STOPS_BUSES_ADDRESSES || departureTrackRouteId != departureRouteId)) {
                clearTrackMarker();
            }
        }

        // For an order that is part of a combined order, the arrival route goes outside
        // ORDERED_CREW_AND_DEPARTURE_ADDRESS or when the combined track changed; otherwise it goes
        // when the order can be combined but is not, or outside that mode.
        if(arrivalRoute != null && currentOrder != null && currentOrder.isPartOfCombined() &&
            (markersDisplayingType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS || orderManager.routesDiffer(arrivalRoute.getPositions(), currentOrder.getRouteToCombinedComboTrack()))) {
            clearArrivalRoute();
        } else if (arrivalRoute != null && currentOrder != null && (currentOrder.isCanBeCombined() && !currentOrder.isPartOfCombined() || markersDisplayingType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
            clearArrivalRoute();
        }

        // The departure route goes outside ORDERED_CREW_AND_ARRIVAL_ADDRESS or when the route to
        // the destination changed.
        if(departureRoute != null && currentOrder != null &&
            (markersDisplayingType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS || orderManager.routesDiffer(departureRoute.getPositions(), currentOrder.getRouteToDestAddress()))) {
            clearDepartureRoute();
        } else if(departureRoute != null && currentOrder != null && markersDisplayingType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
            clearDepartureRoute();
        }
    }

    /**
     * Projects the four extreme points to the screen and hands compareBounds the free area and the
     * route's pixel height and width. onZoomStepFinished reads the result as -1 to zoom in, 1 to
     * zoom out and anything else to stop; 0 also comes back when the map or a point is missing.
     */
    private int calculateZoomForBounds(LatLng north, LatLng south, LatLng east, LatLng west) {
        MapView view = mapView;
        if (view != null && north != null && south != null && east != null && west != null) {
            MapWindow mapWindow = view.getMapWindow();
            if (mapWindow == null) {
                return 0;
            }
            Point northPoint = new Point(north.latitude, north.longitude);
            Point southPoint = new Point(south.latitude, south.longitude);
            Point eastPoint = new Point(east.latitude, east.longitude);
            Point westPoint = new Point(west.latitude, west.longitude);
            ScreenPoint northScreen = mapWindow.worldToScreen(northPoint);
            ScreenPoint southScreen = mapWindow.worldToScreen(southPoint);
            ScreenPoint westScreen = mapWindow.worldToScreen(westPoint);
            ScreenPoint eastScreen = mapWindow.worldToScreen(eastPoint);
            if (northScreen != null && southScreen != null && westScreen != null && eastScreen != null) {
                MapMode displayingType = markersDisplayingType;
                // These modes reset the shared bottomPadding to 0, which also changes later layout
                // math that reads it.
                if (displayingType == MapMode.DRIVER_LOCATION || displayingType == MapMode.ORDERS_HISTORY_DETAIL) {
                    bottomPadding = 0;
                }
                // Example: a 2000 px high view with bottomPadding 400 and longMapPadding 100
                // leaves 2000 - (400 + 200) = 1400 px; the first argument instead subtracts
                // getFactor() and the side padding once.
                double maxHeight = Math.max(getHeight() - (bottomPadding + OrderMapBase.longMapPadding * 2), 0.0);
                int width = getWidth();
                int sidePadding = OrderMapBase.standardMapPadding;
                double maxWidth = Math.max(width - sidePadding * 2, 0.0);
                return compareBounds(Math.max(getHeight() - (bottomPadding + getFactor() + sidePadding), 0.0), maxHeight,
                    Math.max(getWidth() - sidePadding, 0.0), maxWidth,
                    Math.max(southScreen.getY() - northScreen.getY(), 0.0),
                    Math.max(eastScreen.getX() - westScreen.getX(), 0.0));
            }
        }
        return 0;
    }

    /**
     * Sends each route kind to its draw method by id; unknown ids are ignored. In the history
     * modes -104 is drawn at once as a passed route instead of being animated.
     */
    public void drawRouteByType(RouteTrack routeTrack){
        if(routeTrack == null)
            return;

        switch(routeTrack.getId()){
            case -113:
                drawCombinedDepartureRoute(routeTrack);
                break;
            case -112:
                drawDepartureRoute(routeTrack);
                break;
            case -111:
                drawArrivalRoute(routeTrack);
                break;
            case -109:
                drawReleaseRoute(routeTrack);
                break;
            case -107:
                drawRouteOrTrack(routeTrack);
                break;
            case -106:
                drawSourceRoute(routeTrack);
                break;
            case -104:
                if(markersDisplayingType != MapMode.SPECIAL_TRANSPORT_HISTORY && markersDisplayingType != MapMode.ORDERS_HISTORY && markersDisplayingType != MapMode.ORDERS_HISTORY_DETAIL) {
                    drawOrderRoute(routeTrack);
                    break;
                }
                drawPassedRoute(routeTrack);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the MapView and MapKit, in that order.
     */
    @Override
    public void clearMap() {
        if(mapView != null) {
            mapView.onStart();
        }
        MapKitFactory.getInstance().onStart();
    }

    /**
     * Re-centers the camera at the current zoom, with azimuth and tilt reset. Calls made while an
     * earlier animated move is running are dropped because cameraReady is false. In CREATE_ORDER
     * the move is animated only while mapVisible is set.
     */
    @Override
    public void moveCamera(MapGeoPosition position, boolean animate) {
        if(!cameraReady || mapView == null || mapView.getMapWindow() == null)
            return;

        if(position != null && position.withCoordinates()) {
            if(displayType == DisplayType.CREATE_ORDER)
                animate = animate & mapVisible;
            cameraReady = false;
            Point point;
            // The pin correction applies whenever useCoordinatesCorrection is on, except in the
            // ripple and departure-with-crews modes, where the position itself becomes the camera
            // target.
            if (useCoordinatesCorrection && markersDisplayingType != MapMode.RIPPLE_ANIMATION &&
                markersDisplayingType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                MapGeoPosition adjusted = adjustForPin(position, mapView.getMapWindow().getMap().getCameraPosition().getZoom(), false);
                point = new Point(adjusted.getLatitude(), adjusted.getLongitude());
            } else {
                point = new Point(position.getLatitude(), position.getLongitude());
            }

            CameraPosition cameraPosition = new CameraPosition(point, mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0, 0);
            if(animate) {
                YandexMapView self = this;
                mapView.getMapWindow().getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), (isFinished) -> {
                    self.onCameraMoveFinished(isFinished);
                });
            } else {
                mapView.getMapWindow().getMap().move(cameraPosition);
                cameraReady = true;
            }
        }
    }

    /**
     * Fits the camera to the box around all positions. Each element must be a MapGeoPosition.
     * Nothing happens while the route is being touched or the map is missing.
     */
    @Override
    protected void showRouteList(MapGeoPosition target, List routeList) {
        if(mapView == null || isTouchedRoute() || mapView.getMapWindow() == null)
            return;

        PolylineBuilder polylineBuilder = new PolylineBuilder();
        for (Object item : routeList) {
            MapGeoPosition position = (MapGeoPosition) item;
            polylineBuilder.append(new Point(position.getLatitude(), position.getLongitude()));
        }

        Geometry geometry = Geometry.fromBoundingBox(BoundingBoxHelper.getBounds(polylineBuilder.build()));

        CameraPosition startCameraPosition = mapView.getMapWindow().getMap().cameraPosition(geometry);
        // Zooming 0.8 below the fitting zoom leaves a margin around the route.
        CameraPosition cameraPosition = new CameraPosition(startCameraPosition.getTarget(), startCameraPosition.getZoom() - 0.8f, startCameraPosition.getAzimuth(), startCameraPosition.getTilt());
        mapView.getMapWindow().getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), null);
    }

    /**
     * Stops the MapView and MapKit, the reverse of clearMap.
     */
    @Override
    public void refreshMap() {
        if(mapView != null) {
            mapView.onStop();
        }
        MapKitFactory.getInstance().onStop();
    }

    /**
     * Starts fitting the camera to a route. The extreme points are found first; if some position
     * is off the free screen area the camera moves to centerPos at density, and
     * onFitCameraFinished goes on with the zoom loop. Nothing happens while the route is being
     * touched.
     */
    @Override
    protected void drawRoute(MapGeoPosition centerPos, final MapGeoPosition[] allPoints) {
        if(isTouchedRoute())
            return;

        final LatLng north = GeoUtils.getExtremePoint(allPoints, GeoUtils.Direction.NORTH);
        final LatLng south = GeoUtils.getExtremePoint(allPoints, GeoUtils.Direction.SOUTH);
        final LatLng east = GeoUtils.getExtremePoint(allPoints, GeoUtils.Direction.EAST);
        final LatLng west = GeoUtils.getExtremePoint(allPoints, GeoUtils.Direction.WEST);
        if(centerPos != null && mapView != null && mapView.getMapWindow() != null && !areAllPositionsVisible(allPoints)){
            Point cameraLocation = new Point(centerPos.getLatitude(), centerPos.getLongitude());
            CameraPosition cameraPosition = new CameraPosition(cameraLocation, density, mapView.getMapWindow().getMap().getCameraPosition().getAzimuth(), mapView.getMapWindow().getMap().getCameraPosition().getTilt());
            YandexMapView self = this;
            mapView.getMapWindow().getMap().move(cameraPosition, getCurrentAnimation(), (isSuccess) -> self.onFitCameraFinished(north, south, east, west, centerPos, isSuccess));
        }
    }

    /**
     * Removes every pulse circle and forgets the cached center and geometry, so the next tick
     * builds them from the current departure address.
     */
    @Override
    protected void refreshMarkers() {
        for (CircleMapObject entry : pulseCircles)
        {
            CircleMapObject innerMapObject = entry;
            if(innerMapObject != null && innerMapObject.isValid())
                pulseCircles.remove(innerMapObject);
            if(innerMapObject != null && innerMapObject.isValid())
                circleCollection.remove(innerMapObject);
        }
        circleGeometry = null;
        circleCenterPoint = null;
    }

    /**
     * Positive ids are highlighted in the ripple mode when the order's track has more than one
     * point and the whole-number zoom is below 14: zoom 13.9 becomes 13 and gives true. Ids -100,
     * -101 and -103 are always highlighted in ORDERS_HISTORY_DETAIL. Everything else gives false.
     */
    protected boolean isMarkerHighlighted(MarkerInfo markerInfo) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (markerInfo != null) {
            if(markerInfo.getId() > 0 && order != null && order.getTrack() != null && order.getTrack().length > 1 && markersDisplayingType != null && markersDisplayingType == MapMode.RIPPLE_ANIMATION && mapView != null) {
                int zoomInt = (int)mapView.getMapWindow().getMap().getCameraPosition().getZoom();
                return zoomInt < 14.0F;
            }

            if ((markerInfo.getId() == -100 || markerInfo.getId() == -103 ||
                markerInfo.getId() == -101) && markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isMapReady() {
        return true;
    }

    /**
     * Jumps to the default zoom without animation, keeping the target and resetting azimuth and
     * tilt.
     */
    public void resetZoom() {
        if(mapView != null && mapView.getMapWindow() != null) {
            CameraPosition cameraPosition = new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), DefaultGeoPoint.getInstance().getDefaultZoom(), 0, 0);
            mapView.getMapWindow().getMap().move(cameraPosition);
        }
    }

    /**
     * Clears every route layer, track and animation in all cases; markers are removed only when
     * isEnabled is true.
     */
    @Override
    public void setTrackingEnabled(boolean isEnabled){
        if(isEnabled) {
            clearAllMarkers();
        }

        cancelMarkerAnimations();
        clearRouteCollection();
        clearTrackCollection();
        clearTrackMarker();
        cancelPendingTracks();
        clearPassedRoute();
        clearSourceRoute();
        clearWaypointTrack();
        clearReleaseRoute();
        resetTracks();
        clearDepartureRoute();
        clearArrivalRoute();
    }

    /**
     * true adds a semi-transparent polygon covering nearly the whole globe in polygonCollection,
     * under all routes and markers, once. false removes it if it is still valid.
     */
    @Override
    protected void updateRouteControls(boolean status) {
        if(status) {
            if (screenPolygon == null) {
                List<Point> outerRingPoints = new ArrayList<>();
                outerRingPoints.add(new Point(-89.3d, 179.9999d));
                outerRingPoints.add(new Point(89.3d, 179.9999d));
                outerRingPoints.add(new Point(89.3d, -179.9999d));
                outerRingPoints.add(new Point(-89.3d, -179.9999d));

                LinearRing outerRing = new LinearRing(outerRingPoints);
                ArrayList<LinearRing> innerRingList = new ArrayList<>();
                Polygon polygon = new Polygon(outerRing, innerRingList);

                screenPolygon = polygonCollection.addPolygon(polygon);

                screenPolygon.setStrokeWidth(0);
                screenPolygon.setFillColor(ContextCompat.getColor(getContext(), R.color.yandex_map_semi_transparent_layer));
            }
        }
        else {
            if (screenPolygon == null || !screenPolygon.isValid()) {
                return;
            }

            polygonCollection.remove(screenPolygon);
            screenPolygon = null;
        }
    }

    /**
     * Moves to the target at the given zoom with the current azimuth and tilt. The camera bounds
     * are read before the move and passed to onZoomStepFinished, which continues the fit loop.
     */
    public void moveCameraWithBounds(MapGeoPosition target, LatLng north, LatLng south, LatLng east, LatLng west, float zoom) {
        if(mapView == null)
            return;

        float maxZoomThreshold = mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom();
        float minZoomThreshold = mapView.getMapWindow().getMap().getCameraBounds().getMinZoom();

        cameraTargetPoint = new Point(target.getLatitude(), target.getLongitude());
        CameraPosition newCameraPosition = new CameraPosition(cameraTargetPoint, zoom, mapView.getMapWindow().getMap().getCameraPosition().getAzimuth(), mapView.getMapWindow().getMap().getCameraPosition().getTilt());
        YandexMapView self = this;
        mapView.getMapWindow().getMap().move(newCameraPosition, getCurrentAnimation(), (isSuccess) -> {
            self.onZoomStepFinished(zoom, maxZoomThreshold, minZoomThreshold, north, south, east, west, isSuccess);
        });
    }

    /**
     * The map starts before the base class handles content being ready.
     */
    @Override
    public void onContentReady() {
        MapKitFactory.getInstance().onStart();
        if(mapView != null) {
            mapView.onStart();
        }
        super.onContentReady();
    }

    /**
     * Creates the tap-listener map, registers the camera listener and builds the layer
     * collections; it must run before any marker or route is drawn.
     */
    protected void initMapListeners(){
        markerTapListeners = new HashMap<>();
        YandexMapView self = this;
        cameraListener = (map, cameraPosition, reason, initiatedByUser) -> {
            self.onCameraPositionChanged(map, cameraPosition, reason, initiatedByUser);
        };
        if(mapView != null)
            mapView.getMapWindow().getMap().addCameraListener(cameraListener);
        createMapObjectCollections();
    }

    /**
     * density is reset too, so the fit loop starts from the default zoom.
     */
    protected void restoreCameraPosition(){
        if(initialPosition != null) {
            if(mapView == null)
                return;
            density = DefaultGeoPoint.getInstance().getDefaultZoom();
            CameraPosition cameraPosition = new CameraPosition(initialPosition.getPoint(), DefaultGeoPoint.getInstance().getDefaultZoom(), 0, 0);
            mapView.getMapWindow().getMap().move(cameraPosition);
        }
    }

    /**
     * Adds one pulse circle at the order's departure address on each call. An address without
     * coordinates is replaced by a copy filled with the city center, leaving the order's address
     * unchanged. Each circle grows from 0 to about the ground width of 380 px in 7 s while it
     * fades; several circles can be on screen at once.
     */
    @Override
    public void refreshMarkersOnTick() {
        if(mapView == null)
            return;
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if(currentOrder != null) {
            AddressAfterCreating departureAddress = currentOrder.getDepartureAddress();
            if (departureAddress != null && !departureAddress.withCoordinates()) {
                departureAddress = new AddressAfterCreating(departureAddress);
                fillAddressWithCityCenter(departureAddress);
            }
            if (departureAddress != null && departureAddress.withCoordinates()) {
                lastOrderPosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
                float screenbuffer = getScreenWidthInMeters();
                if (circleCenterPoint == null) {
                    circleCenterPoint = new Point(departureAddress.getLatitude(), departureAddress.getLongitude());
                }
                if (circleGeometry == null) {
                    circleGeometry = new Circle(circleCenterPoint, 0.0F);
                }
                CircleMapObject innerMapObject = circleCollection.addCircle(circleGeometry);

                innerMapObject.setStrokeWidth(0);
                innerMapObject.setFillColor(routeColor);

                if (innerMapObject.isValid()) {
                    pulseCircles.add(innerMapObject);
                }

                startRadiusAnimation(circleCenterPoint, innerMapObject, screenbuffer, 0d);
                startCircleAnimation(innerMapObject);
            }
        }
    }

    /**
     * Only zooms above 13 start the slow zoom-out; ripple mode starts from the default zoom, other
     * modes from the current one. Geocoding stays blocked until onZoomAnimationFinished ends the
     * chain.
     */
    @Override
    public void centerOnMapPosition(MapGeoPosition position, boolean isRipple) {
        if(mapView != null) {
            float zoom = isRipple ? DefaultGeoPoint.getInstance().getDefaultZoom() : mapView.getMapWindow().getMap().getCameraPosition().getZoom();
            if(zoom > 13.0f) {
                isGeocodingBlocked = true;
                moveCameraToPosition(position, zoom);
            }
        }
    }

    /** The order's track animation starts again from its first point. */
    @Override
    protected void restartOrderAnimation() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
        // previousRoute is nulled so drawOrderRoute passes its guard during the refresh.
        mapLayer = true;
        previousRoute = null;
        refresh();
    }

    /** Stops the zoom steps and the markers where they are. */
    @Override
    public void stopAnimations() {
        if (zoomDisposable != null && !zoomDisposable.isDisposed()) {
            zoomDisposable.dispose();
        }
        clearAnimations();
    }

    /**
     * Adjusts map gestures by finger count before MapKit sees the event. One finger enables
     * panning without pinch after 100 ms, and a second finger switches to pinch without panning
     * around a fixed focus. Lifting or cancelling restores both gestures. Each event is also
     * stored for getClickPoint and fed to the double-tap detector.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchEvent = event;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if(!isRefreshing)
                    scheduleScrollReenable();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                disableScrollForTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                if(routeFromCrew || isRefreshing) {
                    updateGestureFocus();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(mapView != null) {
                    mapView.getMapWindow().getMap().setScrollGesturesEnabled(true);
                    mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
                }
                onTouchReleased();
                routeFromCrew = false;
                isRefreshing = false;
                break;
            default:
                break;
        }
        touchGestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * If geocoding is still blocked by a camera move, the camera jumps back to the last target at
     * zoom 13 without animation; the block is lifted in all cases.
     */
    @Override
    public void hideMarkers(){
        Point targetPoint = cameraTargetPoint;
        if(targetPoint != null && isGeocodingBlocked && mapView != null) {
            CameraPosition cameraPosition = new CameraPosition(targetPoint, 13.0f, 0.0f, 0.0f);
            mapView.getMapWindow().getMap().move(cameraPosition);
        }
        isGeocodingBlocked = false;
    }

    @Override
    public void updateRouteAnimations() {

    }

    /**
     * Returns the camera target, or with useCoordinatesCorrection the point under the pin; null
     * without a map.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        if(mapView != null) {
            CameraPosition position = mapView.getMapWindow().getMap().getCameraPosition();
            MapGeoPosition geoPosition = new MapGeoPosition();

            if (useCoordinatesCorrection) {
                geoPosition.setLatitude(position.getTarget().getLatitude());
                geoPosition.setLongitude(position.getTarget().getLongitude());

                return adjustForPin(geoPosition, position.getZoom(), true);
            } else{
                geoPosition.setLatitude(position.getTarget().getLatitude());
                geoPosition.setLongitude(position.getTarget().getLongitude());

                return geoPosition;
            }
        }
        return null;
    }

    /**
     * -1 means no map.
     */
    @Override
    public float getCurrentZoom(){
        if(mapView != null) {
            return mapView.getMapWindow().getMap().getCameraPosition().getZoom();
        }
        return -1;
    }

    /**
     * World point under the mid-point between the touches, or null when there is no such point or
     * no map.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        LatLng ret = null;

        android.graphics.Point touchEventMiddlePoint =  getTouchEventMiddlePoint();

        if (mapView!=null && touchEventMiddlePoint != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return null;
            }
            Point origin = mapWindow.screenToWorld(new ScreenPoint(touchEventMiddlePoint.x, touchEventMiddlePoint.y));
            if (origin != null) {
                ret = new LatLng(origin.getLatitude(), origin.getLongitude());
            }
        }
        return ret;
    }

    /**
     * Always pin-corrected; with no map it returns an empty position instead of null.
     */
    @Override
    protected MapGeoPosition getPinPosition(){
        if(mapView != null && mapView.getMapWindow() != null) {
            MapGeoPosition position = new MapGeoPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLatitude(), mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLongitude());
            return adjustForPin(position, mapView.getMapWindow().getMap().getCameraPosition().getZoom(), true);
        }
        return new MapGeoPosition();
    }

    /**
     * Screen y is first raised by the map_road_event_offset dimension and kept at 0 or more before
     * conversion.
     */
    @Override
    public MapGeoPosition toMapPosition(double x, double y){
        int offsetY = (int)getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        y = y - offsetY;

        if(mapView != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return null;
            }
            Point origin = mapWindow.screenToWorld(new ScreenPoint((float)x, (float)Math.max(y, 0d)));
            if (origin != null) {
                return new MapGeoPosition(origin.getLatitude(), origin.getLongitude());
            }
        }
        return null;
    }

    /**
     * Releases everything in order: circles, tracks, animations and zoom ticks first, then the
     * camera listener and the MapView, then MapKit. setTrackingEnabled(true) then removes markers
     * and clears the routes while mapView is still set. The base class runs next, and mapView is
     * nulled last, so the methods that check it then return early.
     */
    @Override
    public void releaseResources() {
        refreshMarkers();
        clearTrackCollection();
        clearWaypointTrack();
        cancelPendingTracks();
        clearTrackMarker();
        cancelMarkerAnimations();
        clearRouteCollection();
        if (zoomDisposable != null) {
            zoomDisposable.dispose();
        }
        stopMap();

        MapKitFactory.getInstance().onStop();

        setTrackingEnabled(true);

        resetTracks();
        clearDepartureRoute();
        clearArrivalRoute();

        super.releaseResources();

        mapView = null;
    }

    /**
     * Lowers the target's latitude by the latitude span of half of bottomPadding. For a view h
     * pixels high with padding b, y works out to h/2 + b/2: 2000 and 400 give 1000 - 600 + 800 =
     * 1200. Once the target becomes the camera center it appears b/2 above the center, in the
     * middle of the area above the padding. This relies on a north-up map.
     */
    @Override
    protected void setCameraTarget(MapGeoPosition target){
        if(mapView == null || mapView.getMapWindow() == null)
            return;
        MapWindow mapWindow = mapView.getMapWindow();
        if (mapWindow == null) {
            return;
        }
        int halfHeight = getHeight() / 2;
        int x = getWidth() / 2;
        int trueHeight = getHeight() - bottomPadding;
        int y = halfHeight + (halfHeight - trueHeight) + trueHeight / 2;
        Point point2 = mapWindow.screenToWorld(new ScreenPoint(x, y));
        if (point2 != null) {
            Point curPoint = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
            double latDelta = Math.abs(point2.getLatitude() - curPoint.getLatitude());

            target.setLatitude(target.getLatitude() - latDelta);
        }
    }

    /**
     * Zooms step by step to the default zoom while re-centering on the position. A timer ticks
     * every calculateAnimationDuration ms, and stepZoom changes the zoom by calculateZoomStep per
     * tick, each move lasting one period. When the zoom already matches, each move lasts 0.55 s.
     * Any earlier zoom run is disposed first.
     */
    @Override
    public void animateTo(MapGeoPosition position) {
        if (mapView != null && mapView.getMapWindow() != null) {
            cameraReady = false;
            float targetZoom = DefaultGeoPoint.getInstance().getDefaultZoom();
            long duration = calculateAnimationDuration(mapView.getMapWindow().getMap().getCameraPosition().getZoom(), targetZoom);
            float animationSeconds = targetZoom == mapView.getMapWindow().getMap().getCameraPosition().getZoom() ? 0.55F : duration / 1000.0F;
            Animation animation = new Animation(Animation.Type.SMOOTH, animationSeconds);
            float step = calculateZoomStep(duration);
            if (zoomDisposable != null) {
                zoomDisposable.dispose();
            }
            zoomDisposable = Flowable.interval(0L, duration, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                .subscribe(stepIndex -> stepZoom(position, targetZoom, step, animation, stepIndex));
        }
    }

    /**
     * Zooms outside the camera's bounds are ignored.
     */
    @Override
    public void setZoom(float zoom) {
        if (mapView != null && mapView.getMapWindow() != null) {
            float maxZoom = mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom();
            float minZoom = mapView.getMapWindow().getMap().getCameraBounds().getMinZoom();
            if (zoom <= maxZoom && zoom >= minZoom) {
                CameraPosition cameraPosition = new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(),
                    zoom, mapView.getMapWindow().getMap().getCameraPosition().getAzimuth(),
                    mapView.getMapWindow().getMap().getCameraPosition().getTilt());
                mapView.getMapWindow().getMap().move(cameraPosition);
            }
        }
    }

    /**
     * The radius is animated as whole meters from startRadius to endRadius over 7 s.
     */
    public void startRadiusAnimation(Point point, CircleMapObject circleMapObject, double endRadius, double startRadius) {
        ValueAnimator radiusAnimator = ValueAnimator.ofInt((int) startRadius, (int) endRadius);
        radiusAnimator.setInterpolator(interpolator);
        radiusAnimator.addUpdateListener(valueAnimator -> updateCircleRadius(circleMapObject, point, valueAnimator));
        radiusAnimator.setDuration(7000L);
        radiusAnimator.start();
    }

    /**
     * Converts between the camera target and the point under the pin, a pin drawn at
     * getPinViewTopMarginPx() from the top at screen center. latDelta is the latitude between the
     * pin and the camera target at the current camera. true adds it, turning a camera target into
     * the pin position; false subtracts it, turning a wanted pin position into a camera target.
     * The same delta is used both ways, so the two directions undo each other.
     */
    protected MapGeoPosition adjustForPin(MapGeoPosition position, double zoom, boolean toCameraTarget) {
        MapView view = mapView;
        if (view != null) {
            if (view.getMapWindow() == null) {
                return position;
            }
            int pinViewTopMarginPx = getPinViewTopMarginPx();
            int centerX = ScreenUtils.getScreenWidth() / 2;
            ScreenPoint pinScreenPoint = new ScreenPoint(centerX, pinViewTopMarginPx);
            Point pinPoint = mapView.getMapWindow().screenToWorld(pinScreenPoint);
            if (pinPoint == null) {
                return position;
            }
            Point target = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
            double latDelta = Math.abs(pinPoint.getLatitude() - target.getLatitude());
            MapGeoPosition adjusted = new MapGeoPosition();
            adjusted.setLongitude(position.getLongitude());
            adjusted.setLatitude(position.getLatitude() - (toCameraTarget ? -latDelta : latDelta));
            return adjusted;
        }
        return position;
    }

    /** Markers are dimmed only on the main screen's and the pre-screen's crews. */
    private boolean isMarkersDimmingEnabled() {
        // Dimming is also on whenever isNotTracking() is false.
        return markersDisplayingType == MapMode.MAIN_SCREEN_CREWS || markersDisplayingType == MapMode.PRE_SCREEN_CREWS
                || !isNotTracking();
    }

    /** The order's own points (pickup, destination, stops, the user) are never dimmed. */
    private boolean isAlwaysVisibleMarker(int id) {
        return id == MarkerInfo.ID_DEPARTURE || id == MarkerInfo.ID_ARRIVAL || id == MarkerInfo.ID_STOP
                || id == MarkerInfo.ID_LOCATION;
    }

    /** Address markers stand on their lower edge, like a pin. */
    private boolean isPinMarker(MarkerInfo markerInfo) {
        Integer id = markerInfo.getId();
        return id != null && (id == MarkerInfo.ID_DEPARTURE || id == MarkerInfo.ID_ARRIVAL || id == MarkerInfo.ID_STOP);
    }

    /** The finger left the map: the pin may geocode where the map stopped. */
    private void onTouchReleased() {
        isGeocodingBlocked = false;
        scheduleRecentlyMovedReset();
    }

    /**
     * Opacity for a placemark: 1 when dimming is off. While tracking, the assigned crew gets 0.35
     * when OrderManager2 reports other crews dimmed and 1 otherwise. Every other marker gets 0.35
     * unless its id is one of the always-visible ones or it is active.
     */
    protected float getMarkerOpacity(MarkerInfo markerInfo) {
        boolean dimmingEnabled = isMarkersDimmingEnabled();
        float opacity = 1.0F;
        if (!dimmingEnabled) {
            return 1.0F;
        }
        if (!isNotTracking() && isAssignedCrewMarker(markerInfo)) {
            if (OrderManager2.getInstance().isOtherCrewsDimmed()) {
                return 0.35F;
            }
            return 1.0F;
        }
        return !isAlwaysVisibleMarker(markerInfo.getId().intValue()) && !markerInfo.isActive() ? 0.35F : opacity;
    }

    /**
     * Sets the MapKit API key once per process, tracked by the flag in DefaultGeoPoint, before
     * initialize, since MapKit needs the key first. It then inflates the map, turns off rotate and
     * tilt so the latitude-only offsets in adjustForPin and setCameraTarget hold, follows the dark
     * theme, and builds the listeners, camera and gesture detector before telling the listener
     * that the camera is ready.
     */
    @Override
    public void setupMapCallbacks(){
        if (!DefaultGeoPoint.getInstance().isApiKeySet()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
            DefaultGeoPoint.getInstance().setApiKeySet(true);
        }

        MapKitFactory.initialize(getContext());

        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);

        mapView = findViewById(R.id.yandex_map_view);
        if(mapView != null) {
            mapView.getMapWindow().getMap().setRotateGesturesEnabled(false);
            mapView.getMapWindow().getMap().setTiltGesturesEnabled(false);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
            mapView.getMapWindow().getMap().setNightModeEnabled(ThemeUtils.isDarkTheme());
            initMapListeners();
            restoreCameraPosition();
            setupGestureDetector();
            if(listener != null) {
                listener.onCameraReady();
            }
        }
        super.setupMapCallbacks();
    }

    /**
     * Main update. A null list or a full refresh clears all markers first. Stale placemarks and
     * routes are then removed, the list is sorted with MarkerSorter's comparator, new markers are
     * added and their first moves scheduled, existing ones are updated and animated, and
     * RouteTrack items go to drawRouteByType.
     */
    @Override
    protected void drawMarkers(List markerList, boolean shouldRefreshAll) {
        if (markerList == null || shouldRefreshAll) {
            clearAllMarkers();
        }

        if (mapView == null || markerList == null)
            return;

        updateMarkers(markerList);
        updateRoutesForOrder();

        Collections.sort(markerList, MarkerSorter.getComparator());

        Calendar runningTime = null;

        for (Object item : markerList) {
            MarkerInfo info = (MarkerInfo) item;

            if (info != null && info.isMarker()) {
                LatLng coords = info.getLatLng();
                Point mapPos = new Point(coords.latitude, coords.longitude);

                PlacemarkMapObject placemarkObject = findMarkerFor(info);
                if (placemarkObject != null) {
                    // Only positive ids have their opacity changed; address and special markers
                    // keep full opacity.
                    if (info.getId() > 0) {
                        placemarkObject.setOpacity(getMarkerOpacity(info));
                    }
                }

                // The field is shared: updateMarkers compares it with each marker's highlight
                // state on the next pass.
                isMarkerLocked = isMarkerHighlighted(info);

                if (placemarkObject == null) {
                    placemarkObject = addMarker(info, mapPos, isMarkerLocked);

                    if (info.getId() > 0) {
                        placemarkObject.setOpacity(getMarkerOpacity(info));
                    }

                    // New markers start their moves staggered by the times of their first key
                    // points. The first moves at once and sets the reference time, and each later
                    // one waits for its time minus the reference, never less than 0. First times
                    // 12:00:00, 12:00:02 and 12:00:01 give delays 0, 2000 and 0 ms.
                    if (runningTime == null) {
                        scheduleMarkerMove(placemarkObject, 0L);
                        KeyPoint pt = (KeyPoint) info.getKeyPoints().peek();
                        if (pt != null) {
                            runningTime = pt.getTimeInCalendarFormat();
                        }
                    } else {
                        KeyPoint pt = (KeyPoint) info.getKeyPoints().peek();
                        if (pt != null) {
                            Calendar currentUpdate = pt.getTimeInCalendarFormat();
                            scheduleMarkerMove(placemarkObject, Math.max(currentUpdate.getTimeInMillis() - runningTime.getTimeInMillis(), 0L));
                            runningTime = currentUpdate;
                        }
                    }
                } else {
                    // Icons are rebuilt only when OrderManager2 asks for it.
                    if (OrderManager2.getInstance().isMarkerIconsUpdateNeeded()){
                        MarkerInfo previous = markerInfoByObject.get(placemarkObject);
                        if (previous != null) {
                            MarkerView mv = createMarkerView(info, isMarkerLocked);
                            if (mv != null) {
                                placemarkObject.setIcon(createMarkerImage(mv));
                            }
                        }
                    }
                    // Id 0 is placed directly at its position with no animation; other ids take
                    // the new key points and go on animating.
                    if (info.getId() != 0) {
                        updateMarkerData(placemarkObject, info);
                        animateMarker(placemarkObject);
                    } else {
                        setMarkerPoint(placemarkObject, mapPos);
                    }
                }

                if (info.getId() == 1) {
                    ErrorLogger.getInstance().log(
                        YandexMapView.class,
                        "MARKERS_ANIM",
                        info.getKeyPoints().toString()
                    );
                }
            } else if (info != null && !info.isMarker()) {
                if (info instanceof RouteTrack) {
                    RouteTrack routeTrack = (RouteTrack) info;
                    drawRouteByType(routeTrack);
                }
            }
        }
    }
}
