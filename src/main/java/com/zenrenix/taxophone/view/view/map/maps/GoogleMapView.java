package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.MarkerView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import search.AddressSearch;
import text.ArrayUtils;
import text.GeoUtils;
import text.NumberUtils;
import text.ScreenUtils;
import text.ThemeUtils;
import promo.PromoCodeManager;
import logging.ErrorLogger;
import geo.DefaultGeoPoint;
import crewtypes.CrewTypeManager;
import config.AppConfig;
import app.ui.base.GestureLayout;
import app.ui.base.PinchGestureDetector;
import velvadex.VelvaDexManager;
import ixmedex.MarkerSorter;
import routes.RouteManager;
import types.MapMode;
import mapmodels.MarkerInfo;
import mapmodels.RouteTrack;
import orders.OrderManager2;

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

public class GoogleMapView extends OrderMapBase {

    static {
        // Runs once when the class loads and supplies the native getCopyrights and getWatermark
        // methods. If the library cannot be loaded, Java throws UnsatisfiedLinkError at class
        // initialisation, so no GoogleMapView can be created.
        System.loadLibrary("native-lib");
    }

    /**
     * Null until onMapReady and again after clearMap. Nearly every method checks it, so calls made
     * before the async map callback are silently ignored rather than queued.
     */
    protected GoogleMap googleMap;
    /**
     * Single full-length polyline drawn under the chunk animation by drawAnimTrack at z-index 3,
     * in the background colour. Removed in updateOrderRoutes when the crew route changes and in
     * removeAnimTrack.
     */
    private Polyline animTrackPolyline;
    /**
     * On the map only while stopsBusesRoute is also set; drawStopsBusesRoute refuses to draw while
     * either is non-null.
     */
    private Polyline stopsBusesPolyline;
    private Polygon worldMaskPolygon;
    /**
     * Pieces added one per tick by loadTrackChunks through addAnimPolyline. clearAnimPolylines
     * removes them from the map and empties the list.
     */
    private final List<Polyline> animPolylines = new ArrayList<>();
    /**
     * Pieces added by loadRoute. clearRoutePolylines(false) takes them off the map but keeps the
     * references, and loadRoute only starts while this list is empty. A finished order animation
     * therefore blocks a new one until clearRoutePolylines(true) or clearRoutePolylinesAndState
     * empties the list.
     */
    private final List<Polyline> routePolylines = new ArrayList<>();
    /**
     * Maps each SDK Marker to the MarkerInfo it was drawn from. Lookups by MarkerInfo (findMarker,
     * onMarkerClick) scan the whole key set, because the key is the Marker, not the data id.
     */
    private final HashMap<Marker, MarkerInfo> markerData = new HashMap<>(AppConfig.getInstance().getMarkersCapacity());
    /**
     * Paired with mainRoute, the base-class route field; drawDepartureTrack requires both to be
     * null, and removeDepartureTrack clears both.
     */
    private Polyline departureTrackPolyline;
    /**
     * Paired with secondaryRoute; drawn at z-index 3 by drawReleaseRoute and cleared together in
     * removeReleaseRoute or updateOrderRoutes.
     */
    private Polyline releasePointPolyline;
    /**
     * Paired with tertiaryRoute; drawSourceRoute fills both, and removeSourceRoute or
     * updateOrderRoutes clears both.
     */
    private Polyline sourceAddressPolyline;
    /**
     * Paired with ghostRoute; only drawn for orders that are part of a combined order.
     */
    private Polyline combinedSourcePolyline;
    /**
     * Paired with extraRoute, and shared by drawCombinedDestRoute and drawDestRoute, so only one
     * destination line can be shown.
     */
    private Polyline combinedDestPolyline;
    /**
     * Camera zoom when a double-tap zoom starts. zoomStepToPoint stops the zoom at 1.125 times
     * this value; for example, a start at 14 stops near 15.75 even if the maximum is 18.
     */
    private float startZoom;
    /**
     * Ripple circles added by refreshMarkersOnTick. The copy-on-write list lets refreshMarkers
     * iterate a snapshot while animator callbacks remove circles from it.
     */
    private final CopyOnWriteArrayList<Circle> circles = new CopyOnWriteArrayList<>();
    /**
     * Built in initPinchZoom. dispatchTouchEvent hands it the events once two fingers are down
     * (pointsLimit above 1).
     */
    private PinchGestureDetector scaleDetector;
    /** Set once a quick-scale gesture took the touch, so the tap detector stops getting it. */
    private boolean recentTapHandled;
    /** The bus route drawn as stopsBusesPolyline, and that route's id. */
    private RouteTrack stopsBusesRoute;
    private long stopsBusesRouteId;
    /** One-shot gate of the order track animation; set again when the track is dropped. */
    private boolean countBadge = true;
    /**
     * Interval started by animateTo; zoomStep disposes it once the camera zoom equals the target.
     */
    private io.reactivex.rxjava3.disposables.Disposable routeTaskDisposable;
    /**
     * 5 ms interval of a double-tap zoom. It is disposed before a new one starts and when
     * zoomStepToPoint reaches its limit.
     */
    private io.reactivex.rxjava3.disposables.Disposable crewSubscription;

    /**
     * Only stores the context. The map itself comes later through setupMapCallbacks and the async
     * onMapReady.
     */
    public GoogleMapView(Context context) {
        super(context);
    }

    /**
     * Returns the tag of a map child view that hideMapBranding hides.
     */
    private native String getCopyrights();

    /**
     * Returns the tag of the second map child view that hideMapBranding hides.
     */
    private native String getWatermark();

    public void clearMapOverlays() {
    }

    /**
     * Finds the drawn marker for incoming data by scanning markerData, returning the first match
     * or null for null input. A saved negative id is matched in one of three ways. If the incoming
     * data is a crew special marker, ids must be equal. A saved -102 matches when the saved and
     * incoming locations are equal. Any other negative matches when the incoming location equals
     * the marker's current on-screen position, which may have moved by animation. A saved id of
     * zero or more matches by id equality. HashMap order is unspecified, so with duplicate ids it
     * is not defined which marker is returned.
     */
    private Marker findMarker(MarkerInfo markerData) {
        if (markerData != null) {
            for (Marker marker : this.markerData.keySet()) {
                MarkerInfo savedMarker = this.markerData.get(marker);
                if (savedMarker != null && savedMarker.getId() != null) {
                    Integer tag = savedMarker.getId();
                    if (tag < 0) {
                        if (this.isCrewSpecialMarker(markerData)) {
                            if (markerData.getId() == null || !markerData.getId().equals(tag)) {
                                continue;
                            }
                            return marker;
                        }
                        if (tag == -102) {
                            if (GeoUtils.isSameLocation(markerData.getLatLng(), savedMarker.getLatLng())) {
                                return marker;
                            }
                            continue;
                        }
                        if (GeoUtils.isSameLocation(markerData.getLatLng(), marker.getPosition())) {
                            return marker;
                        }
                        continue;
                    }
                    if (markerData.getId() == null || !markerData.getId().equals(tag)) continue;
                    return marker;
                }
            }
        }
        return null;
    }

    /**
     * Caps a padding value at the view height so the map padding never exceeds the view. Before
     * layout getHeight is 0, so any padding becomes 0.
     */
    private int limitByHeight(int value) {
        return Math.min(this.getHeight(), value);
    }

    /**
     * Starts the double-tap zoom. Any earlier zoom subscription is disposed first, otherwise two
     * intervals would zoom at once. Scroll is turned off so a drag cannot fight the zoom. Ticks
     * come every 5 ms on the main thread, and onBackpressureDrop drops ticks while the main thread
     * is busy. Each tick calls zoomStepToPoint, which adds 0.02 to the zoom. Going from 12 to 13.5
     * takes 75 ticks, at least about 375 ms.
     */
    private void startZoomAnimation(final LatLng pos, final int maxZoom) {
        io.reactivex.rxjava3.disposables.Disposable disposable = this.crewSubscription;
        if (disposable != null && !disposable.isDisposed()) {
            this.crewSubscription.dispose();
        }
        if (this.googleMap != null) {
            this.startZoom = this.googleMap.getCameraPosition().zoom;
            this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }
        this.crewSubscription = io.reactivex.rxjava3.core.Flowable.interval(0L, 5L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(value -> this.zoomStepToPoint(pos, maxZoom, (Long) value));
    }

    /**
     * Fades the circle fill from routeColor to routeBackgroundColor over 5.5 s using the shared
     * colorEvaluator. When the fade ends or is cancelled, the circle is removed from the map and
     * from circles. Android calls onAnimationEnd after onAnimationCancel, so a cancel runs both
     * removals.
     */
    public void animateCircleRing(final Circle circle) {
        ValueAnimator circleAnimator = new ValueAnimator();
        circleAnimator.setIntValues(this.routeColor, this.routeBackgroundColor);
        circleAnimator.setEvaluator(this.colorEvaluator);
        circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                circle.setFillColor((Integer) animation.getAnimatedValue());
            }
        });
        circleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                if (circle != null) {
                    GoogleMapView.this.circles.remove(circle);
                    circle.remove();
                }
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                GoogleMapView.this.circles.remove(circle);
                circle.remove();
                super.onAnimationCancel(animation);
            }
        });
        circleAnimator.setDuration(5500L);
        circleAnimator.start();
    }

    /**
     * Grows the radius, in metres, from minRadius to maxRadius over 7 s. animateCircleRing,
     * started on the same circle by refreshMarkersOnTick, removes the circle after 5.5 s.
     */
    public void animateCircleRadius(final Circle circle, final double maxRadius, final double minRadius) {
        ValueAnimator circleAnimator = ValueAnimator.ofFloat((float) minRadius, (float) maxRadius);
        circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                circle.setRadius(((Float) animation.getAnimatedValue()).floatValue());
            }
        });
        circleAnimator.setDuration(7000L);
        circleAnimator.start();
    }

    /**
     * Copies the new key points and payload into the stored MarkerInfo, so the existing marker
     * keeps its map key while its track is refreshed. moveMarkerAlongTrack reads the stored
     * object. Nothing is copied when both are the same instance.
     */
    private void updateMarkerData(Marker marker, MarkerInfo markerData) {
        MarkerInfo savedData = this.markerData.get(marker);
        if (savedData != null && savedData != markerData) {
            savedData.setKeyPoints(markerData.getKeyPoints());
            savedData.setPayload(markerData.getPayload());
        }
    }

    @Override
    protected boolean isMapReady() {
        return this.googleMap != null;
    }

    /**
     * Handles two-finger pinch zoom. lastZoom holds the previous finger distance, with -1 meaning
     * none yet. The first event only records the distance. Later events at least 40 ms apart turn
     * the distance ratio into a zoom change and apply it at once with moveCamera. A change inside
     * ±0.01, or one that would leave the zoom range, is skipped. The distance is still stored so
     * the next change is measured from here. Gesture end resets the sentinel and notifies the
     * pre-screen crews.
     */
    private void initPinchZoom() {
        this.scaleDetector = new PinchGestureDetector(new PinchGestureDetector.PinchListener() {
            @Override
            public void onGestureEnd() {
                GoogleMapView.this.lastZoom = -1.0F;
                GoogleMapView.this.notifyPreScreenCrews();
            }

            @Override
            public void onPinchChanged(final PinchGestureDetector.PinchState event) {
                if (GoogleMapView.this.lastZoom == -1.0F) {
                    GoogleMapView.this.lastZoom = event.getDistance();
                } else if (event.getTime() - GoogleMapView.this.lastPositionChangeTime >= 40L) {
                    GoogleMapView.this.lastPositionChangeTime = event.getTime();
                    // The zoom is anchored at the initial lat/lng, if any, or else at the midpoint
                    // of the touch. Its screen point is passed to zoomBy so that spot stays under
                    // the fingers while the rest of the map scales around it.
                    LatLng target = GoogleMapView.this.getInitialLatLng(true) != null ? GoogleMapView.this.getInitialLatLng(true) : GoogleMapView.this.getMapCurrentPoint();
                    if (target != null) {
                        if (GoogleMapView.this.googleMap != null) {
                            Point targetPoint = GoogleMapView.this.googleMap.getProjection().toScreenLocation(target);
                            float changeValue = GoogleMapView.this.zoomLevelDiff(event.getDistance(), GoogleMapView.this.lastZoom);
                            if (GoogleMapView.this.isZoomInRange(changeValue) && (changeValue > 0.01F || changeValue < -0.01F)) {
                                CameraUpdate cu = CameraUpdateFactory.zoomBy(changeValue, targetPoint);
                                GoogleMapView.this.googleMap.moveCamera(cu);
                            }
                        }
                    } else if (GoogleMapView.this.googleMap != null) {
                        float changeValue = GoogleMapView.this.zoomLevelDiff(event.getDistance(), GoogleMapView.this.lastZoom);
                        if (GoogleMapView.this.isZoomInRange(changeValue) && (changeValue > 0.01F || changeValue < -0.01F)) {
                            CameraUpdate cu = CameraUpdateFactory.zoomBy(changeValue);
                            GoogleMapView.this.googleMap.moveCamera(cu);
                        }
                    }

                    // The zoom is applied directly here, so cameraAllowed is cleared for every
                    // throttled pinch step, including skipped ones.
                    GoogleMapView.this.cameraAllowed = false;
                    GoogleMapView.this.lastZoom = event.getDistance();
                }
            }
        });
    }

    /**
     * Turns a change in finger distance into zoom levels as the log, base about 1.55, of the
     * ratio. Fingers moving from 200 px to 310 px apart give +1 zoom level; moving from 310 px to
     * 200 px gives -1. Equal distances give 0, which the callers skip.
     */
    private float zoomLevelDiff(final float zoom, final float oldZoom) {
        return (float) (Math.log(zoom / oldZoom) / Math.log(1.5499999523162842));
    }

    /**
     * Checks whether current zoom plus change stays inside the configured DefaultGeoPoint limits
     * or, without them, the map's own min and max. A step that would overshoot is rejected whole,
     * not clamped. At zoom 17.5 with max 18, a change of +0.8 gives 18.3 and is dropped.
     */
    private boolean isZoomInRange(final float change) {
        boolean inRange = false;
        if (this.googleMap != null) {
            if (DefaultGeoPoint.getInstance().hasZoomLimits()) {
                float minZoom = DefaultGeoPoint.getInstance().getMinZoom();
                float maxZoom = DefaultGeoPoint.getInstance().getMaxZoom();
                float targetZoom = this.googleMap.getCameraPosition().zoom + change;
                return targetZoom >= minZoom && targetZoom <= maxZoom;
            }
            float minZoom = this.googleMap.getMinZoomLevel();
            float maxZoom = this.googleMap.getMaxZoomLevel();
            float targetZoom = this.googleMap.getCameraPosition().zoom + change;
            if (targetZoom >= minZoom && targetZoom <= maxZoom) {
                inRange = true;
            }
        }
        return inRange;
    }

    @Override
    public void centerOnMapPosition(final MapGeoPosition address, final boolean setDefaultZoom) {
        if (googleMap != null) {
            // The zoom is either the current camera zoom or, when setDefaultZoom is set, the
            // configured default zoom.
            final float zoom = !setDefaultZoom ? this.googleMap.getCameraPosition().zoom : DefaultGeoPoint.getInstance().getDefaultZoom();
            // At zoom 13 or below, or when a move is already pending, the camera moves at once and
            // the block is lifted. Otherwise the block is set and a 2 s animation starts after 750
            // ms. A second call within that window therefore takes the immediate path.
            if (zoom <= 13.0F || isGeocodingBlocked) {
                this.moveCamera(address, true);
                this.isGeocodingBlocked = false;
            } else {
                this.isGeocodingBlocked = true;
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GoogleMapView.this.animateToPosition(address, zoom);
                    }
                }, 750L);
            }
        }
    }

    private void animateToPosition(MapGeoPosition point, float zoom) {
        this.animateCameraTo(point, zoom);
    }

    /**
     * Animates to the point at the given zoom over 2 s. While a single-address ripple runs and
     * zoom is above 13, each finished animation starts another one 0.04 lower. From zoom 15 that
     * takes 50 steps of 2 s to reach 13. A cancel, or the end of that chain, clears
     * isGeocodingBlocked.
     */
    private void animateCameraTo(final MapGeoPosition point, final float zoom) {
        final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(point.getLatLng(), zoom);
        if (this.googleMap != null) {
            this.googleMap.animateCamera(cu, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    GoogleMapView.this.isGeocodingBlocked = false;
                }

                @Override
                public void onFinish() {
                    if (zoom > 13.0F && GoogleMapView.this.isSingleAddressRipple()) {
                        GoogleMapView.this.animateCameraTo(point, zoom - 0.04F);
                    } else {
                        GoogleMapView.this.isGeocodingBlocked = false;
                    }
                }
            });
        }
    }

    /**
     * Looks up two child views of the map by the tags from the native methods and hides them. 8 is
     * View.GONE, so the hidden views take no layout space. Views that are not found are skipped.
     */
    private void hideMapBranding() {
        View watermark = this.findViewWithTag(this.getWatermark());
        if (watermark != null) {
            watermark.setVisibility(8);
        }
        View copyrights = this.findViewWithTag(this.getCopyrights());
        if (copyrights != null) {
            copyrights.setVisibility(8);
        }
    }

    /**
     * Compares drawn markers with the new list and removes those that no longer fit. Markers are
     * gathered first and removed after the loop, because removing from markerData while iterating
     * its key set would throw ConcurrentModificationException. Any marker missing from the new
     * list goes. Ids zero or above also go when a fixed position or the selection changed.
     * Positive ids also go when their low-zoom state differs from isMarkerLocked, so the icon gets
     * rebuilt. Id zero then stops; negative ids follow the per-id rules below.
     */
    private void removeStaleMarkers(List<MarkerInfo> receivedMarkers) {
        List<Marker> staleMarkers = new ArrayList<>();
        for (Marker marker : this.markerData.keySet()) {
            if (marker == null) continue;
            MarkerInfo savedData = this.markerData.get(marker);
            if (savedData == null || savedData.getId() == null) continue;
            if (!this.containsMarker(receivedMarkers, savedData)) {
                staleMarkers.add(marker);
                continue;
            }
            // For ids of zero and above, a selection change or a fixed marker at a new position
            // forces removal, so drawMarkers recreates it with a fresh icon and position. Moving
            // markers count as the same position and are animated instead.
            if (savedData.getId() >= 0 && (!this.containsMarker(receivedMarkers, savedData) || !this.isSameMarkerPosition(marker, this.findMatchingData(savedData, receivedMarkers), savedData))) {
                staleMarkers.add(marker);
                continue;
            }
            if (savedData.getId() > 0) {
                if (this.isMarkerLocked != this.isMarkerAtLowZoom(savedData)) {
                    staleMarkers.add(marker);
                }
                continue;
            }
            if (savedData.getId() >= 0) continue;
            // May be null when the new list has no marker with this id; the cases below pass it on
            // as is.
            MarkerInfo receivedData = this.findMarkerById(savedData.getId(), receivedMarkers);
            switch (savedData.getId()) {
                // The -108 marker stays only in STOPS_BUSES_ADDRESSES mode; in any other mode it
                // is removed.
                case -108: {
                    if (this.markersDisplayingType == MapMode.STOPS_BUSES_ADDRESSES) {
                        if (this.containsMarker(receivedMarkers, savedData)) continue;
                        staleMarkers.add(marker);
                        continue;
                    }
                    staleMarkers.add(marker);
                    continue;
                }
                case -110: {
                    // The -110 marker stays only in the three departure or ordered-crew modes, and
                    // only while isSameMarker accepts the received data for the same id.
                    if (this.markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || this.markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS || this.markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        if (this.isSameMarker(savedData, receivedData)) continue;
                        staleMarkers.add(marker);
                        continue;
                    }
                    staleMarkers.add(marker);
                    continue;
                }
                case -101: {
                    // For -101: main screen keeps it while unchanged, pre-screen always removes
                    // it, and the four order and ripple modes remove it when changed or when its
                    // low-zoom state no longer matches isMarkerLocked. Any other mode removes it.
                    // Both checks can add the same marker twice.
                    if (this.markersDisplayingType == MapMode.MAIN_SCREEN_CREWS) {
                        if (this.isSameMarker(savedData, receivedData)) continue;
                        staleMarkers.add(marker);
                        continue;
                    }
                    if (this.markersDisplayingType == MapMode.PRE_SCREEN_CREWS) {
                        staleMarkers.add(marker);
                        continue;
                    }
                    if (this.markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || this.markersDisplayingType == MapMode.RIPPLE_ANIMATION || this.markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS || this.markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        if (!this.isSameMarker(savedData, receivedData)) {
                            staleMarkers.add(marker);
                        }
                        if (this.isMarkerLocked != this.isMarkerAtLowZoom(savedData)) {
                            staleMarkers.add(marker);
                        }
                        continue;
                    }
                    staleMarkers.add(marker);
                    continue;
                }
                case -102: {
                    // -102 goes when it is missing from the list or when the received data with
                    // this id has another location.
                    if (!this.containsMarker(receivedMarkers, savedData)) {
                        staleMarkers.add(marker);
                        continue;
                    }
                    if (receivedData != null && !GeoUtils.isSameLocation(receivedData.getLatLng(), savedData.getLatLng())) {
                        staleMarkers.add(marker);
                        continue;
                    }
                    continue;
                }
                case -100: {
                    // For -100, a status change or a failed isSameMarker check removes it. On the
                    // main screen, the marker tags of the saved and received data must also be
                    // equal.
                    if (receivedData != null && savedData.getStatus() != receivedData.getStatus()) {
                        staleMarkers.add(marker);
                        continue;
                    }
                    if (!this.isSameMarker(savedData, receivedData)) {
                        staleMarkers.add(marker);
                        continue;
                    }
                    if (this.markersDisplayingType == MapMode.MAIN_SCREEN_CREWS) {
                        Integer receivedTag = this.getMarkerTag(receivedData);
                        Integer tag = this.getMarkerTag(savedData);
                        if (receivedTag != null && tag != null && receivedTag.equals(tag)) continue;
                        staleMarkers.add(marker);
                        continue;
                    }
                    // True when the mode is one of the departure, ripple or two ordered-crew
                    // modes; these keep -100 unless it changed or its low-zoom state flipped.
                    if (!(this.markersDisplayingType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && this.markersDisplayingType != MapMode.RIPPLE_ANIMATION && this.markersDisplayingType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS && this.markersDisplayingType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                        if (!this.isSameMarker(savedData, receivedData)) {
                            staleMarkers.add(marker);
                        }
                        if (this.isMarkerLocked != this.isMarkerAtLowZoom(savedData)) {
                            staleMarkers.add(marker);
                        }
                        continue;
                    }
                    staleMarkers.add(marker);
                    continue;
                }
                case -103: {
                    // -103 stays in five modes: departure with crews, main screen, ripple and the
                    // two ordered-crew modes. There it goes only if it changed or its low-zoom
                    // state flipped.
                    if (!(this.markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || this.markersDisplayingType == MapMode.MAIN_SCREEN_CREWS || this.markersDisplayingType == MapMode.RIPPLE_ANIMATION || this.markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS || this.markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                        staleMarkers.add(marker);
                        continue;
                    }
                    if (!this.isSameMarker(savedData, receivedData)) {
                        staleMarkers.add(marker);
                    }
                    if (this.isMarkerLocked == this.isMarkerAtLowZoom(savedData)) continue;
                    staleMarkers.add(marker);
                    continue;
                }
                case -105: {
                    // -105 stays while no refresh is requested and the current time is between its
                    // start and end dates. The refresh flag is cleared on the first removal, so
                    // with several -105 markers the later ones only see the date check.
                    if (!VelvaDexManager.getInstance().isRefreshRequired() && this.isNowBetween(savedData.getStartDate(), savedData.getEndDate())) continue;
                    VelvaDexManager.getInstance().setRefreshRequired(false);
                    staleMarkers.add(marker);
                    continue;
                }
                // Any other negative id is kept as it is.
                default:
                    continue;
            }
        }
        for (Marker markerToRemove : staleMarkers) {
            this.markerData.remove(markerToRemove);
            markerToRemove.remove();
        }
    }

    /**
     * Registers the single-finger gestures of pinPositionProvider. onGestureEnd resets
     * lastBearing, which holds the previous finger distance of quick-scale, with -1 meaning none.
     */
    private void initTouchHandler() {
        this.pinPositionProvider.setListener(new GestureLayout.Listener() {
            @Override
            public void onGestureEnd() {
                GoogleMapView.this.lastBearing = -1.0F;
            }

            @Override
            public void onDoubleTap() {
                // A double tap is ignored while a camera move runs (cameraReady false). The target
                // zoom is the configured maximum or, without limits, the map maximum. The int cast
                // drops any fraction, so a map maximum of 21.0 gives 21.
                if (GoogleMapView.this.googleMap != null && GoogleMapView.this.cameraReady) {
                    float zoom;
                    DefaultGeoPoint point = DefaultGeoPoint.getInstance();
                    if (point.hasZoomLimits()) {
                        zoom = point.getMaxZoom();
                    } else {
                        zoom = GoogleMapView.this.googleMap.getMaxZoomLevel();
                    }

                    LatLng target = GoogleMapView.this.getInitialLatLng(false);
                    boolean pinPosition = false;
                    // Without an initial lat/lng the map zooms toward the tapped point. The bottom
                    // padding then uses bottomPadding; otherwise it uses computeMapHeight. Both
                    // are capped at the view height by limitByHeight.
                    if (target == null) {
                        pinPosition = true;
                        target = GoogleMapView.this.getClickPoint();
                    }

                    if (target != null) {
                        GoogleMapView.this.cameraReady = false;
                        GoogleMapView.this.disableMapGestures();
                        GoogleMapView.this.googleMap.setPadding(0, 0, 0, GoogleMapView.this.limitByHeight(pinPosition ? GoogleMapView.this.bottomPadding : GoogleMapView.this.computeMapHeight()));
                        GoogleMapView.this.startZoomAnimation(target, (int) zoom);
                        GoogleMapView.this.cameraAllowed = false;
                    }
                }
            }

            @Override
            public void onQuickScale(final PinchGestureDetector.PinchState event) {
                // Stops the tap detector from also getting these touches until the next
                // ACTION_DOWN, and cancels pending redraw and reset work.
                GoogleMapView.this.recentTapHandled = true;
                GoogleMapView.this.cancelDelayedRedraw();
                GoogleMapView.this.cancelRecentlyMovedReset();
                if (GoogleMapView.this.lastBearing == -1.0F) {
                    GoogleMapView.this.lastBearing = event.getDistance();
                } else if (event.getTime() - GoogleMapView.this.lastPositionChangeTime >= 75L) {
                    GoogleMapView.this.lastPositionChangeTime = event.getTime();
                    LatLng target = GoogleMapView.this.getInitialLatLng(false) != null ? GoogleMapView.this.getInitialLatLng(false) : GoogleMapView.this.getMapCurrentPoint();
                    if (target != null) {
                        if (GoogleMapView.this.googleMap != null) {
                            Point targetPoint = GoogleMapView.this.googleMap.getProjection().toScreenLocation(target);
                            float changeValue = GoogleMapView.this.zoomLevelDiff(event.getDistance(), GoogleMapView.this.lastBearing);
                            if (GoogleMapView.this.isZoomInRange(changeValue) && (changeValue > 0.01F || changeValue < -0.01F)) {
                                GoogleMapView.this.cameraReady = false;
                                CameraUpdate cu = CameraUpdateFactory.zoomBy(changeValue, targetPoint);
                                if (GoogleMapView.this.googleMap != null) {
                                    GoogleMapView.this.googleMap.animateCamera(cu, 50, new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onCancel() {
                                            GoogleMapView.this.scheduleCameraReady();
                                            GoogleMapView.this.scheduleCameraReady();
                                        }

                                        @Override
                                        public void onFinish() {
                                            GoogleMapView.this.scheduleCameraReady();
                                            GoogleMapView.this.scheduleCameraReady();
                                        }
                                    });
                                }
                            }
                        }
                    } else if (GoogleMapView.this.googleMap != null) {
                        float changeValue = GoogleMapView.this.zoomLevelDiff(event.getDistance(), GoogleMapView.this.lastBearing);
                        if (GoogleMapView.this.isZoomInRange(changeValue) && (changeValue > 0.01F || changeValue < -0.01F)) {
                            GoogleMapView.this.cameraReady = false;
                            CameraUpdate cu = CameraUpdateFactory.zoomBy(changeValue);
                            if (GoogleMapView.this.googleMap != null) {
                                GoogleMapView.this.googleMap.animateCamera(cu, 50, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        GoogleMapView.this.scheduleCameraReady();
                                        GoogleMapView.this.scheduleCameraReady();
                                    }

                                    @Override
                                    public void onFinish() {
                                        GoogleMapView.this.scheduleCameraReady();
                                        GoogleMapView.this.scheduleCameraReady();
                                    }
                                });
                            }
                        }
                    }

                    // Stored even when the step was skipped, so the next change is measured from
                    // the latest distance.
                    GoogleMapView.this.lastBearing = event.getDistance();
                }
            }
        });
    }

    /**
     * Removes route drawings that no longer match the current order, so that RouteTrack items in
     * the same drawMarkers pass can draw them again into empty slots. With an order, its track and
     * sub-routes are compared; without one, OrderManager2's route positions are used. Each route
     * kind has its own rule below. The method only removes and never draws.
     */
    private void updateOrderRoutes() {
        if (this.googleMap != null) {
            OrderManager2 oManager = OrderManager2.getInstance();
            CreatedOrder order = oManager.getCreatedOrder();
            MapGeoPosition[] positionsOrTrack = order != null ? order.getTrack() : oManager.getRoutePositions();
            boolean addressChanged = order != null && order.isAddressesChanged();
            // Because && binds tighter than ||, the mainRoute != null guard covers only the first
            // group. Hidden-route flags, a route to the source address, or the PRE_SCREEN_CREWS
            // and ORDER_EDIT modes clear the order route even when mainRoute is null. That
            // includes resetting countBadge and emptying routePolylines.
            if (this.mainRoute != null && (positionsOrTrack == null || positionsOrTrack.length == 0 || oManager.routesDiffer(this.mainRoute.getPositions(), positionsOrTrack) || addressChanged || this.isRecentRouteAllowed()) || CrewTypeManager.getInstance().isRouteHiddenForTariff() || CrewTypeManager.getInstance().isRouteHiddenForService() || CrewTypeManager.getInstance().isRouteHiddenForOrder() || order != null && order.getRouteToSourceAddress() != null && order.getRouteToSourceAddress().length > 0 || this.markersDisplayingType == MapMode.PRE_SCREEN_CREWS || this.markersDisplayingType == MapMode.ORDER_EDIT) {
                this.cancelOrderLoad();
                this.clearRoutePolylines(true);
                this.removeDepartureTrack();
                this.mainRoute = null;
            }
            MapGeoPosition[] positionsOrTrack3 = order != null ? order.getRouteToReleasePoint(false) : null;
            boolean releasePointChanged = order != null && order.isReleasePointChanged();
            // The release-point line goes when its new route is empty, differs from the drawn one,
            // or the order flags the release point as changed.
            if (this.secondaryRoute != null && this.releasePointPolyline != null && (positionsOrTrack3 == null || positionsOrTrack3.length == 0 || releasePointChanged || oManager.routesDiffer(this.secondaryRoute.getPositions(), positionsOrTrack3))) {
                this.releasePointPolyline.remove();
                this.secondaryRoute = null;
                this.releasePointPolyline = null;
            }
            MapGeoPosition[] positionsOrTrack2 = order != null ? order.getRouteToSourceAddress() : null;
            // Removes the source line when it exists and the new route is missing or empty,
            // differs, or the mode is ORDER_EDIT or CHAT.
            if (!(this.tertiaryRoute == null || this.sourceAddressPolyline == null || (positionsOrTrack2 != null && positionsOrTrack2.length != 0 && !oManager.routesDiffer(this.tertiaryRoute.getPositions(), positionsOrTrack2) && this.markersDisplayingType != MapMode.ORDER_EDIT && this.markersDisplayingType != MapMode.CHAT))) {
                this.sourceAddressPolyline.remove();
                this.tertiaryRoute = null;
                this.sourceAddressPolyline = null;
            }
            boolean remove = false;
            // With an order, the animated crew track goes when crew routes are disabled, the route
            // to the source address is empty, or it differs from previousRoute. Without an order
            // it goes when the route positions are empty or differ.
            if (order != null && (!oManager.isCrewRouteEnabled() || order.getRouteToSourceAddress() == null || order.getRouteToSourceAddress().length == 0 || this.previousRoute != null && oManager.routesDiffer(this.previousRoute.getPositions(), order.getRouteToSourceAddress()))) {
                remove = true;
            }

            if (remove) {
                this.cancelTrackLoad();
                this.clearAnimPolylines();
                if (this.animTrackPolyline != null) {
                    this.animTrackPolyline.remove();
                    this.animTrackPolyline = null;
                }
                this.previousRoute = null;
            } else if (order == null && this.previousRoute != null && (positionsOrTrack == null || positionsOrTrack.length == 0 || oManager.routesDiffer(this.previousRoute.getPositions(), positionsOrTrack))) {
                this.cancelTrackLoad();
                this.clearAnimPolylines();
                if (this.animTrackPolyline != null) {
                    this.animTrackPolyline.remove();
                    this.animTrackPolyline = null;
                }
                this.previousRoute = null;
            }
            // The bus route goes when routes are hidden, the mode is not STOPS_BUSES_ADDRESSES, or
            // another route is selected. A missing selection counts as id 0.
            if (this.stopsBusesRoute != null && this.stopsBusesPolyline != null) {
                Route route = RouteManager.getInstance().getSelectedRoute();
                long routeId = route != null ? route.getId() : 0L;
                if (this.stopsBusesRoute != null && (!RouteManager.getInstance().isRouteShown() || this.markersDisplayingType != MapMode.STOPS_BUSES_ADDRESSES || routeId != this.stopsBusesRouteId)) {
                    this.removeStopsBusesRoute();
                }
            }
            // For a combined order, the combined source line stays only in
            // ORDERED_CREW_AND_DEPARTURE_ADDRESS mode while its route is unchanged. For an order
            // that can be combined but is not yet combined, it is removed.
            if (this.ghostRoute != null && this.combinedSourcePolyline != null && order != null && order.isPartOfCombined() && (this.markersDisplayingType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS || oManager.routesDiffer(this.ghostRoute.getPositions(), order.getRouteToCombinedComboTrack()))) {
                this.removeCombinedSourceRoute();
            } else if (this.ghostRoute != null && this.combinedSourcePolyline != null && order != null && (order.isCanBeCombined() && !order.isPartOfCombined() || this.markersDisplayingType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
                this.removeCombinedSourceRoute();
            }
            // The destination slot, whether filled by drawCombinedDestRoute or drawDestRoute,
            // stays only in ORDERED_CREW_AND_ARRIVAL_ADDRESS mode while the route to the
            // destination address is unchanged.
            if (this.extraRoute != null && this.combinedDestPolyline != null && order != null && (this.markersDisplayingType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS || oManager.routesDiffer(this.extraRoute.getPositions(), order.getRouteToDestAddress()))) {
                this.removeCombinedDestRoute();
            } else if (this.extraRoute != null && this.combinedDestPolyline != null && order != null && this.markersDisplayingType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                this.removeCombinedDestRoute();
            }
        }
    }

    /**
     * Connects the map's idle, marker-click and move callbacks to the private handlers below; it
     * does nothing before the map exists.
     */
    protected void setMapListeners() {
        if (this.googleMap != null) {
            this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    GoogleMapView.this.onCameraIdle();
                }
            });
            this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {
                    return GoogleMapView.this.onMarkerClick(marker);
                }
            });
            this.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    GoogleMapView.this.onCameraMove();
                }
            });
        }
    }

    /**
     * When the camera stops, sends its target to positionSubject for geocoding, stamped with
     * startTime. With coordinate correction the target is first shifted to the pin (inverse
     * offsetToPin), and only that corrected position is sent. shouldGeocode is always asked with
     * the uncorrected camera target. Nothing is sent when canGeocodeFromAnyPosition or
     * shouldGeocode says no.
     */
    private void onCameraIdle() {
        MapGeoPosition position = new MapGeoPosition();
        if (this.googleMap != null) {
            position.setLatitude(this.googleMap.getCameraPosition().target.latitude);
            position.setLongitude(this.googleMap.getCameraPosition().target.longitude);
        }

        this.cameraAllowed = false;
        if (this.useCoordinatesCorrection) {
            MapGeoPosition correctedPosition = null;
            if (this.googleMap != null) {
                correctedPosition = this.offsetToPin(position, this.googleMap.getCameraPosition().zoom, true);
            }

            if (this.canGeocodeFromAnyPosition()) {
                LatLng point = new LatLng(position.getLatitude(), position.getLongitude());
                if (AddressSearch.getInstance().shouldGeocode(point)) {
                    this.startTime = System.currentTimeMillis();
                    if (correctedPosition != null) {
                        correctedPosition.setGeocodeStartTime(this.startTime);
                        this.positionSubject.onNext(correctedPosition);
                    }
                }
            }
        } else if (this.canGeocodeFromAnyPosition()) {
            LatLng point = new LatLng(position.getLatitude(), position.getLongitude());
            if (AddressSearch.getInstance().shouldGeocode(point)) {
                this.startTime = System.currentTimeMillis();
                position.setGeocodeStartTime(this.startTime);
                this.positionSubject.onNext(position);
            }
        }
    }

    /**
     * Finds the tapped marker by the SDK marker id and emits its MarkerInfo once, if it has an id.
     * Returning true consumes the click, so the SDK does not open an info window or centre the
     * camera on the marker.
     */
    private boolean onMarkerClick(Marker selectedMarker) {
        for (Marker marker : this.markerData.keySet()) {
            if (!marker.getId().equals(selectedMarker.getId())) continue;
            MarkerInfo info = this.markerData.get(marker);
            if (info != null && info.getId() != null) {
                this.markerTapSubject.onNext(info);
                break;
            }
        }
        return true;
    }

    /**
     * Only in RIPPLE_ANIMATION. density holds the previous whole zoom level, and the markers are
     * applied again when it drops from above 14 to 14 or below. Going from 15.2 to 14.9 gives 15
     * then 14 and triggers it; zooming in never does here.
     */
    private void onCameraMove() {
        if (this.googleMap != null && this.markersDisplayingType == MapMode.RIPPLE_ANIMATION) {
            int newZoom = (int) this.googleMap.getCameraPosition().zoom;
            if (newZoom <= 14.0F && this.density > 14.0F) {
                this.applyMarkersByType();
            }
            this.density = newZoom;
        }
    }

    /**
     * interval emits 0, 1, 2 and so on; adding 1 turns these into counts 1..length after
     * take(length).
     */
    private static Long plusOneFirst(Long value) {
        return value + 1L;
    }

    /**
     * Tick l draws chunk length - l, so the pieces are added from the last index down to 0.
     * Indices that are not a multiple of step hold null and are skipped by addRoutePolyline. With
     * 250 points and step 2, every other tick adds nothing.
     */
    private void addRoutePolylineChunk(int count, PolylineOptions[] polylineOptions, Long l) {
        this.addRoutePolyline(polylineOptions[count - l.intValue()]);
    }

    /**
     * Lets only the final tick through, the one where the count equals the number of positions.
     */
    private static boolean reachedTarget(int count, Long l) {
        return l >= count;
    }

    /**
     * Runs after the 1 s delay; the tick value is ignored.
     */
    private void setRouteTrack(RouteTrack oRoute, Long l) {
        previousRoute = oRoute;
    }

    /**
     * Re-arms the one-shot gate, draws the whole track as one polyline, then takes the chunk
     * pieces off the map. The chunk list stays non-empty, which keeps loadRoute from starting
     * again.
     */
    private void onTrackReady(RouteTrack oRoute, Long l) {
        this.countBadge = true;
        this.drawDepartureTrack(oRoute);
        this.clearRoutePolylines(false);
    }

    private static Long plusOneSecond(Long value) {
        return value + 1L;
    }

    /**
     * Screen height minus the status bar and twice the pin's top margin. With a 2000 px screen, a
     * 60 px status bar and a 300 px margin this gives 1340 px.
     */
    private int computeMapHeight() {
        int screenHeight = ScreenUtils.getScreenHeight();
        int topMargin = this.getPinViewTopMarginPx();
        return screenHeight - ScreenUtils.getStatusBarHeight(this.getContext()) - topMargin * 2;
    }

    /**
     * Same reverse indexing as addRoutePolylineChunk, but into animPolylines.
     */
    private void addAnimPolylineChunk(int count, PolylineOptions[] polylineOptions, Long l) {
        this.addAnimPolyline(polylineOptions[count - l.intValue()]);
    }

    /**
     * remove=false only hides the pieces; the list keeps them, so loadRoute still sees a non-empty
     * list.
     */
    private void clearRoutePolylines(boolean remove) {
        if (this.googleMap != null && !this.routePolylines.isEmpty()) {
            for (Polyline polyline : this.routePolylines) {
                if (polyline == null) continue;
                polyline.remove();
            }
        }

        if (remove) {
            this.routePolylines.clear();
        }
    }

    private static boolean reachedLimit(int limit, Long l) {
        return l >= limit;
    }

    /**
     * Runs 1 s after the last chunk. It stores the track, clears the pieces and calls
     * loadTrackChunks again, so the chunk animation repeats until cancelTrackLoad disposes
     * routeDisposable.
     */
    private void onRouteBuilt(RouteTrack oRoute, Long l) {
        previousRoute = oRoute;
        this.clearAnimPolylines();
        MapGeoPosition[] positions = getRouteTrackPositions(oRoute);
        if (positions == null || positions.length == 0) {
            setBalancedTrack(oRoute);
        }
        loadTrackChunks(oRoute);
    }

    /**
     * The work of the chain happens in its doOnNext steps; values that reach the subscriber are
     * dropped.
     */
    private static void onTick(Long count) {
    }

    /**
     * The circle starts at radius 0 with no stroke (colour 0 is transparent). Its z-index 4 puts
     * it above the route polylines at 2 and 3.
     */
    private CircleOptions createCircleOptions(final LatLng point) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(point);
        circleOptions.radius(0.0D);
        circleOptions.fillColor(this.routeColor);
        circleOptions.strokeColor(0);
        circleOptions.zIndex(4.0F);
        return circleOptions;
    }

    /**
     * Removes every object from the map and drops the map reference. After this every
     * googleMap-guarded method is a no-op until a new onMapReady.
     */
    public void clearMap() {
        if (this.googleMap != null) {
            this.googleMap.clear();
            this.googleMap = null;
        }
    }

    /**
     * A marker recreated mid-animation starts at its current key point, where the last animation
     * stopped, rather than at the data's stored position. The icon is a bitmap rendered from a
     * MarkerView.
     */
    private MarkerOptions createMarkerOptions(MarkerInfo markerData) {
        LatLng position = markerData.getLatLng();
        if (markerData.getCurrentKeyPoint() != null && markerData.getCurrentKeyPoint().getLatLng() != null) {
            position = markerData.getCurrentKeyPoint().getLatLng();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(this.createMarkerView(markerData, this.isMarkerAtLowZoom(markerData)))));
        return markerOptions;
    }

    /**
     * Runs once the SDK delivers the map. Styling and map type come first, then the
     * onMapConfigured hook and zoom limits. The SDK's rotate, tilt and zoom gestures are turned
     * off because this view handles zoom itself. Then listeners are set, the camera moves to
     * initialPosition, and the pinch, base-class and touch handlers are installed.
     * listener.onCameraReady is last, so listeners see a fully wired map.
     */
    private void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The night style is loaded only for the dark theme; a false return means the style JSON
        // was rejected and is only logged.
        if (ThemeUtils.isDarkTheme() && !this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.getContext(), R.raw.google_map_style_night))) {
            ErrorLogger.getInstance().logError(TileOverlayMapView.class, "Style parsing failed");
        }
        if (DefaultGeoPoint.MapType.GOOGLE_SATELLITE.equals(DefaultGeoPoint.getInstance().getMapType())) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        this.onMapConfigured(googleMap);
        this.applyZoomLimits();
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(false);
        if (!PromoCodeManager.getInstance().isPromoActive()) {
            this.onContentReady();
        }
        this.setMapListeners();
        this.moveCamera(initialPosition, false);
        this.hideMapBranding();
        this.initPinchZoom();
        super.setupMapCallbacks();
        this.initTouchHandler();
        if (this.listener != null) {
            this.listener.onCameraReady();
        }
    }

    /**
     * Only jumps the camera, without animation, to the configured maximum zoom; no polyline is
     * touched.
     */
    public void clearRoutes() {
        if (this.googleMap != null) {
            float maxZoom = DefaultGeoPoint.getInstance().getMaxZoom();
            this.googleMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
        }
    }

    /**
     * Cancels the pending scroll restore and turns off SDK scroll and zoom, so this view's own
     * zoom owns the touch. Clearing routeFromCrew stops the tap detector in dispatchTouchEvent
     * until the next ACTION_DOWN or UP. restoreScrollGestures re-enables scroll later.
     */
    private void disableMapGestures() {
        this.routeFromCrew = false;
        this.isRefreshing = true;
        if (this.handler != null && this.pendingRunnable != null) {
            this.handler.removeCallbacks(this.pendingRunnable);
            this.handler = null;
            this.pendingRunnable = null;
        }

        if (this.googleMap != null && this.googleMap.getUiSettings().isScrollGesturesEnabled()) {
            this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
            this.googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    private void onDelayedMarkerMove(final Marker marker) {
        this.moveMarkerAlongTrack(marker);
    }

    /**
     * Animates one leg of a marker's key-point track. Without a start point (findKeyPoint returned
     * null), crew markers on the main or pre-screen get their icon refreshed with the stored or
     * default rotation. Otherwise the leg runs from the start point to the peeked next point, and
     * the marker icon turns to the heading. Two points with the same coordinates become a pause;
     * different ones become a linear animation, whose listener starts the next leg.
     */
    private void moveMarkerAlongTrack(final Marker marker) {
        KeyPoint fromPoint = findKeyPoint(marker);
        if (fromPoint == null) {
            MarkerInfo markerData = this.markerData.get(marker);
            if (markerData != null && markerData.getId() > 0 && (this.markersDisplayingType == MapMode.MAIN_SCREEN_CREWS || this.markersDisplayingType == MapMode.PRE_SCREEN_CREWS)) {
                float rotation = markerData.getRotation() != 0.0F ? markerData.getRotation() : BitmapUtils.getDefaultRotation();
                this.updateMarkerIcon(marker, rotation);
            }
        } else {
            final MarkerInfo markerData = this.markerData.get(marker);
            if (markerData == null) return;
            final Queue pendingKeyPoints = markerData.getKeyPoints();
            if (!pendingKeyPoints.isEmpty()) {
                final KeyPoint toPoint = (KeyPoint) pendingKeyPoints.peek();
                // A next point without coordinates ends the chain here; it stays queued.
                if (toPoint == null || !toPoint.withCoordinates()) {
                    return;
                }

                // -1 means the key points carry no valid rotation, so the bearing between the two
                // positions is used instead.
                float rotation = fromPoint.getValidRotation(toPoint);
                if (rotation == -1.0F) {
                    GeoUtils geoUtils = new GeoUtils();
                    rotation = geoUtils.getBearing(fromPoint.getLatLng(), toPoint.getLatLng());
                }

                if (markerData.getId() > 0) {
                    this.updateMarkerIcon(marker, rotation);
                }

                // A leg resumed after a cancel uses the remaining actualDuration; a fresh leg uses
                // the planned duration. Negative values are raised to 0, because
                // ValueAnimator.setDuration throws on a negative duration.
                long duration = Math.max(0L, fromPoint.getActualDuration() != 0L ? fromPoint.getActualDuration() : fromPoint.getDuration());

                ValueAnimator markerAnim = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), fromPoint.getLatLng(), toPoint.getLatLng());
                // Same start and end is a stop: the target is dropped from the queue and the next
                // leg runs after the duration, with no animator.
                if (fromPoint.sameCoordinates(toPoint)) {
                    pendingKeyPoints.poll();
                    this.scheduleMarkerMove(marker, duration);
                    // Marker id 1 gets trace logging of each leg; other markers do not.
                    if (markerData.getId() == 1) {
                        ErrorLogger logger = ErrorLogger.getInstance();
                        Object[] args = new Object[]{fromPoint.getLatLng().toString(), duration};
                        logger.log(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", args));
                    }
                } else {
                    if (markerData.getId() == 1) {
                        ErrorLogger logger = ErrorLogger.getInstance();
                        Object[] args = new Object[]{fromPoint.getLatLng().toString(), toPoint.getLatLng().toString(), rotation, duration, pendingKeyPoints.size()};
                        logger.log(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue", args));
                    }
                    markerAnim.setDuration(duration);
                    markerAnim.setInterpolator(OrderMapBase.linearInterpolator);
                    markerAnim.addUpdateListener(this.createAnimUpdateListener(marker, fromPoint, markerData));
                    markerAnim.addListener(this.createMarkerAnimListener(marker, fromPoint, toPoint, duration, markerAnim, markerData, pendingKeyPoints));
                    // Kept in animators so that running legs can be reached while they run; the
                    // end listener removes it again.
                    this.animators.add(markerAnim);
                    markerAnim.start();
                }
            }
        }
    }

    /**
     * Picks where the next leg starts. Markers without an id or with a negative id never animate.
     * At least two queued points are needed. A current key point with coordinates is reused, so a
     * cancelled leg resumes from where it stopped. Otherwise the head is polled off the queue.
     * With [P1, P2, P3] and no current point, P1 is returned and the caller peeks P2.
     */
    private KeyPoint findKeyPoint(final Marker marker) {
        if (marker == null) {
            return null;
        }
        MarkerInfo markerData = this.markerData.get(marker);
        if (markerData == null) {
            return null;
        }
        if (markerData.getId() != null && markerData.getId() >= 0) {
            Queue pendingKeyPoints = markerData.getKeyPoints();
            if (pendingKeyPoints.size() <= 1) {
                return null;
            }
            KeyPoint currentPoint = markerData.getCurrentKeyPoint();
            if (currentPoint != null && currentPoint.withCoordinates()) {
                return currentPoint;
            }
            return (KeyPoint) pendingKeyPoints.poll();
        }
        return null;
    }

    /**
     * Rebuilds the crew icon with the given rotation. For a selected crew with a positive id, the
     * selection bitmap is drawn over it.
     */
    private void updateMarkerIcon(final Marker marker, final float rotation) {
        MarkerInfo markerData = this.markerData.get(marker);
        if (markerData != null) {
            Bitmap bitmap = this.createRouteMarkerBitmap(MarkerSorter.crewIconRes(), rotation, markerData);
            if (this.isSelectedCrewMarker(markerData) && markerData.getId() > 0) {
                Bitmap selectionBitmap = this.getSelectionBitmap();
                if (selectionBitmap != null) {
                    bitmap = BitmapUtils.mergeBitmaps(bitmap, selectionBitmap);
                }
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
    }

    /**
     * start clears the cancel flag, records the start time and zeroes actualDuration. On end, a
     * cancelled leg stores the remaining time and makes fromPoint current. fromPoint holds the
     * last animated position, so the next leg resumes there. Android calls onAnimationEnd after
     * onAnimationCancel, so the flag is already set when end runs.
     */
    private Animator.AnimatorListener createMarkerAnimListener(final Marker marker, final KeyPoint fromPoint, final KeyPoint toPoint, final long finalDuration, final ValueAnimator markerAnim, final MarkerInfo markerData, final Queue pendingKeyPoints) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                markerData.setAnimationCanceled(false);
                if (markerData.getId() == 1) {
                    ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }

                fromPoint.setStartTimestamp(System.currentTimeMillis());
                fromPoint.setActualDuration(0L);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                if (markerData.isAnimationCanceled()) {
                    long actualDuration = System.currentTimeMillis() - fromPoint.getStartTimestamp();
                    if (markerData.getId() == 1) {
                        ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                        ErrorLogger logger = ErrorLogger.getInstance();
                        double lat = fromPoint.getLatitude();
                        double lng = fromPoint.getLongitude();
                        logger.log(GoogleMapView.class, "MARKERS_ANIM", "onAnimationEnd " + lat + "," + lng);
                    }
                    // A 4000 ms leg cancelled 2500 ms after start keeps 1500 ms, and the resumed
                    // leg runs for that time.
                    fromPoint.setActualDuration(Math.max(finalDuration - actualDuration, 0L));
                    markerData.setCurrentKeyPoint(fromPoint);
                } else {
                    if (markerData.getId() == 1) {
                        ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // The finished target was only peeked, not polled. Clearing the current point
                    // makes findKeyPoint poll it as the start of the next leg. When the queue is
                    // empty the target becomes the current point, and it is the start when new
                    // points arrive.
                    if (!pendingKeyPoints.isEmpty()) {
                        markerData.setCurrentKeyPoint(null);
                        GoogleMapView.this.moveMarkerAlongTrack(marker);
                    } else {
                        markerData.setCurrentKeyPoint(toPoint);
                    }
                }

                GoogleMapView.this.animators.remove(markerAnim);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                markerData.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createAnimUpdateListener(final Marker marker, final KeyPoint fromPoint, final MarkerInfo markerData) {
        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                GoogleMapView.this.onMarkerAnimationUpdate(fromPoint, markerData, marker, animation);
            }
        };
    }

    /**
     * Writes each animated position into fromPoint itself and marks it as current. A cancel or a
     * recreated marker therefore finds the spot where the marker is on screen. The assigned-crew
     * position is updated with the same coordinates before the marker moves.
     */
    private void onMarkerAnimationUpdate(KeyPoint fromPoint, MarkerInfo markerData, Marker marker, ValueAnimator animation) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng coordinates = (LatLng) animation.getAnimatedValue();
            if (coordinates != null) {
                if (fromPoint != null) {
                    fromPoint.setLatLng(coordinates);
                }

                if (markerData != null) {
                    markerData.setCurrentKeyPoint(fromPoint);
                }

                this.updateAssignedCrewPosition(coordinates.latitude, coordinates.longitude);
                this.setMarkerPosition(marker, coordinates);
            }
        }
    }

    /**
     * Waits the given delay on the io scheduler and runs the move on the main thread, as SDK
     * markers require. Errors go to ErrorLogger. The disposable is kept in animationDisposables so
     * pending moves can be disposed.
     */
    private void scheduleMarkerMove(final Marker marker, long timeDelta) {
        io.reactivex.rxjava3.disposables.Disposable disposable = io.reactivex.rxjava3.core.Completable.timer(timeDelta, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> GoogleMapView.this.onDelayedMarkerMove(marker), ErrorLogger.getInstance()::log);
        this.animationDisposables.add(disposable);
    }

    /**
     * Tells removeStaleMarkers whether a kept marker still fits. Any null argument or a change in
     * selection counts as different. Markers that are not fixed-position always count as the same,
     * because their position comes from the animation.
     */
    private boolean isSameMarkerPosition(Marker marker, MarkerInfo receivedData, MarkerInfo savedData) {
        if (marker != null && receivedData != null && savedData != null) {
            if (receivedData.isSelected() && !savedData.isSelected() || !receivedData.isSelected() && savedData.isSelected()) {
                return false;
            }
            if (receivedData.isFixedPosition()) {
                // Fixed positions are compared at 5 decimal places, about 1.1 m of latitude. Only
                // a non-null received position is compared; a missing one counts as moved.
                LatLng markerPosition = new LatLng(NumberUtils.round(marker.getPosition().latitude, 5),
                        NumberUtils.round(marker.getPosition().longitude, 5));
                if (receivedData.getLatLng() != null) {
                    return new LatLng(NumberUtils.round(receivedData.getLatLng().latitude, 5), NumberUtils.round(receivedData.getLatLng().longitude, 5)).equals(markerPosition);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first received item with the same id, or null if there is none or the list is
     * empty.
     */
    private MarkerInfo findMatchingData(MarkerInfo markerData, List<MarkerInfo> receivedMarkers) {
        if (receivedMarkers != null && !receivedMarkers.isEmpty() && markerData != null) {
            for (MarkerInfo receivedData : receivedMarkers) {
                if (receivedData.getId().equals(markerData.getId())) {
                    return receivedData;
                }
            }
        }
        return null;
    }

    private void setMarkerPosition(final Marker marker, final LatLng animatedValue) {
        if (marker != null && animatedValue != null) {
            marker.setPosition(animatedValue);
        }
    }

    /**
     * Removes every marker from the map and empties markerData. Animators and scheduled moves are
     * not touched here.
     */
    private void clearMarkers() {
        for (final Marker marker : this.markerData.keySet()) {
            marker.remove();
        }
        this.markerData.clear();
    }

    /**
     * Adds one ripple circle at the order's departure address each time it is called. An address
     * without coordinates is copied and filled with the city centre, so the order's own address is
     * left as it is. The circle's end radius is the ground width of 380 screen pixels at the
     * current zoom. The growth and colour fade run as two separate animators.
     */
    @Override
    public void refreshMarkersOnTick() {
        if (this.googleMap != null) {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if (order != null) {
                AddressAfterCreating departureAddress = order.getDepartureAddress();
                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = new AddressAfterCreating(departureAddress);
                    this.fillAddressWithCityCenter(departureAddress);
                }

                if (departureAddress != null && departureAddress.withCoordinates()) {
                    // Updated only when the address, possibly filled with the city centre, has
                    // coordinates.
                    this.lastOrderPosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
                    LatLng position = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                    float endRadius = this.getScreenWidthInMeters();
                    CircleOptions circleOptions = this.createCircleOptions(position);
                    final Circle circle = this.googleMap.addCircle(circleOptions);
                    this.circles.add(circle);
                    this.animateCircleRadius(circle, endRadius, 0.0D);
                    this.animateCircleRing(circle);
                }
            }
        }
    }

    @Override
    public void refreshMap() {
    }

    /**
     * fulfill, or a null list, first removes all markers. Then the order is: stale marker removal,
     * route cleanup, sorting (which reorders the caller's list), then adding or updating. New
     * markers with ids above 0 get an alpha. -108 gets z-index 6 and other negative ids get 5, so
     * they are drawn above the remaining markers. Existing markers continue their track, or jump
     * to the new position when the id is 0. RouteTrack items that are not markers go to
     * onRouteEvent.
     */
    @Override
    protected void drawMarkers(List markerDatas, boolean fulfill) {
        if (markerDatas == null || fulfill) {
            this.clearMarkers();
        }

        if (this.googleMap != null && markerDatas != null) {
            this.removeStaleMarkers(markerDatas);
            this.updateOrderRoutes();
            Collections.sort(markerDatas, MarkerSorter.getComparator());
            Calendar prevTime = null;

            for (final MarkerInfo markerData : (List<MarkerInfo>) markerDatas) {
                if (markerData != null && markerData.isMarker()) {
                    Marker marker = this.findMarker(markerData);
                    if (marker != null && markerData.getId() > 0) {
                        marker.setAlpha(this.markerAlpha(markerData));
                    }

                    if (marker == null) {
                        MarkerOptions markerOptions = this.createMarkerOptions(markerData);
                        marker = this.googleMap.addMarker(markerOptions);
                        if (marker != null) {
                            if (markerData.getId() > 0) {
                                marker.setAlpha(this.markerAlpha(markerData));
                            }

                            if (markerData.getId() == -108) {
                                marker.setZIndex(6.0F);
                            } else if (markerData.getId() < 0) {
                                marker.setZIndex(5.0F);
                            }

                            this.markerData.put(marker, markerData);
                            // Transport markers hang from their bottom centre; crew special
                            // markers use a point three quarters down; all others are centred on
                            // the position.
                            if (this.isTransportMarker(markerData)) {
                                marker.setAnchor(0.5F, 1.0F);
                            } else if (!this.isCrewSpecialMarker(markerData)) {
                                marker.setAnchor(0.5F, 0.5F);
                            } else {
                                marker.setAnchor(0.5F, 0.75F);
                            }

                            // New markers start moving in the order of their first key-point
                            // times. The first starts at once. Each later one waits for the gap to
                            // the previous new marker's time, counted from now and not added up.
                            // Times 10:00:00, 10:00:02 and 10:00:05 give delays of 0, 2000 and
                            // 3000 ms. Until a new marker with a key point is seen, prevTime stays
                            // null and each new marker starts at once.
                            if (prevTime == null) {
                                this.scheduleMarkerMove(marker, 0L);
                                KeyPoint firstKeyPoint = (KeyPoint) markerData.getKeyPoints().peek();
                                if (firstKeyPoint != null) {
                                    prevTime = firstKeyPoint.getTimeInCalendarFormat();
                                }
                            } else {
                                KeyPoint firstKeyPoint = (KeyPoint) markerData.getKeyPoints().peek();
                                if (firstKeyPoint != null) {
                                    Calendar pointTime = firstKeyPoint.getTimeInCalendarFormat();
                                    this.scheduleMarkerMove(marker, Math.max(pointTime.getTimeInMillis() - prevTime.getTimeInMillis(), 0L));
                                    prevTime = pointTime;
                                }
                            }
                        }
                    } else {
                        // Icons of existing markers are rebuilt only when OrderManager2 asks for
                        // it; otherwise the current bitmap stays.
                        if (OrderManager2.getInstance().isMarkerIconsUpdateNeeded() && this.markerData.get(marker) != null) {
                            MarkerView markerView = this.createMarkerView(markerData, this.isMarkerAtLowZoom(markerData));
                            if (markerView != null) {
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(markerView)));
                            }
                        }

                        if (markerData.getId() != 0) {
                            this.updateMarkerData(marker, markerData);
                            this.moveMarkerAlongTrack(marker);
                        } else {
                            this.setMarkerPosition(marker, markerData.getLatLng());
                        }
                    }
                } else if (markerData != null && !markerData.isMarker() && markerData instanceof RouteTrack) {
                    this.onRouteEvent((RouteTrack) markerData);
                }
            }
        }
    }

    @Override
    public void updateRouteAnimations() {
    }

    /**
     * Routes a RouteTrack by its negative id to the drawer for that route kind; unknown ids are
     * ignored. -104 is animated through loadRoute, but in the three history modes it is drawn at
     * once as a plain polyline.
     */
    public void onRouteEvent(RouteTrack track) {
        if (track != null) {
            switch (track.getId()) {
                case -113:
                    this.drawDestRoute(track);
                    break;
                case -112:
                    this.drawCombinedDestRoute(track);
                    break;
                case -111:
                    this.drawCombinedSourceRoute(track);
                    break;
                case -109:
                    this.drawStopsBusesRoute(track);
                    break;
                case -107:
                    this.onRouteUpdate(track);
                    break;
                case -106:
                    this.drawReleaseRoute(track);
                    break;
                case -104:
                    if (this.markersDisplayingType != MapMode.SPECIAL_TRANSPORT_HISTORY && this.markersDisplayingType != MapMode.ORDERS_HISTORY && this.markersDisplayingType != MapMode.ORDERS_HISTORY_DETAIL) {
                        this.loadRoute(track);
                        break;
                    }
                    this.drawDepartureTrack(track);
                    break;
                default:
                    break;
            }
        }
    }

    // Draws the order track piece by piece, then replaces the pieces with a single polyline.
    private void loadRoute(final RouteTrack track) {
        // Runs only for a track with at least one position that is not hidden for the tariff,
        // service or order; any other track clears the order route below. The animation only
        // starts while no pieces exist, no previousRoute is set and auto refresh is on.
        // previousRoute is set at once, so repeated events do not restart it.
        if (track != null && track.getPositions() != null && (track.getPositions() == null || track.getPositions().length != 0) && !CrewTypeManager.getInstance().isRouteHiddenForTariff() && !CrewTypeManager.getInstance().isRouteHiddenForService()
                && !CrewTypeManager.getInstance().isRouteHiddenForOrder()) {
            if (this.routePolylines.isEmpty() && this.previousRoute == null && this.isAutoRefreshEnabled() && this.googleMap != null) {
                this.previousRoute = track;
                if (track.getBalancedTrack() == null) {
                    this.setBalancedOrderTrack(track);
                }
                MapGeoPosition[] positions = this.getTrackPositions(track);
                // For a full route the positions are reversed before the chunks are built.
                if (this.isRouteFull()) {
                    ArrayUtils.reverse(positions);
                }
                // countBadge lets one animation through; cancelOrderLoad, restartOrderAnimation
                // and onTrackReady set it again.
                if (this.countBadge && positions != null && positions.length > 1) {
                    this.countBadge = false;
                    final int length = positions.length;
                    int step;
                    // Above 100 points the step grows so that about 100 pieces are drawn. With 250
                    // points, step is 2 and pieces start at indices 0, 2, ..., 248.
                    if (length > 100) {
                        step = Math.max(1, length / 100);
                    } else {
                        step = 1;
                    }
                    int chunkCount = length * step;
                    final PolylineOptions[] chunks = new PolylineOptions[chunkCount];
                    for (int start = 0; start < length; start += step) {
                        // Each piece spans step+1 points, so neighbouring pieces share an end
                        // point and join without gaps. Past the end, copyOfRange pads with null,
                        // which the null check below drops. Points without coordinates are dropped
                        // as well.
                        MapGeoPosition[] chunkPositions = Arrays.copyOfRange(positions, start, start + step + 1);
                        if (chunkPositions.length > 0) {
                            PolylineOptions polylineOptions = new PolylineOptions().width(track.getLineWidth()).color(track.getRouteColor(this.getContext()))
                                    .geodesic(true);
                            for (MapGeoPosition position : chunkPositions) {
                                if (position != null && position.withCoordinates()) {
                                    polylineOptions.add(new LatLng(position.getLatitude(), position.getLongitude()));
                                }
                            }
                            chunks[start] = polylineOptions;
                        }
                    }
                    if (chunkCount > 0) {
                        this.removeDepartureTrack();
                        // One tick per position at this period, so the build takes about length ×
                        // period, plus the 1 s delay before the single polyline replaces the
                        // pieces.
                        long period = this.getTrackAnimationDuration(positions.length, true);
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        // Ticks are counted from 1, each tick adds one piece on the main thread,
                        // and only the last tick passes the filter. After 1 s it stores the track
                        // and onTrackReady swaps the pieces for one polyline. Disposing
                        // timerDisposable at any point stops the rest.
                        io.reactivex.rxjava3.core.Flowable chain = io.reactivex.rxjava3.core.Flowable.interval(period, unit).take(length).map(value -> plusOneFirst((Long) value)).onBackpressureDrop().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                                .doOnNext(value -> this.addRoutePolylineChunk(length, chunks, (Long) value))
                                .filter(value -> reachedTarget(length, (Long) value)).delay(1000L, unit).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                                .doOnNext(value -> this.setRouteTrack(track, (Long) value));
                        this.timerDisposable = chain.subscribe(value -> this.onTrackReady(track, (Long) value), error -> ErrorLogger.getInstance().log((Throwable) error));
                    }
                }
            }
            return;
        }
        // An empty or hidden track clears any order animation, its pieces and the drawn departure
        // track.
        this.cancelOrderLoad();
        this.clearRoutePolylinesAndState();
        this.removeDepartureTrack();
        this.mainRoute = null;
    }

    // Draws the animated track piece by piece over its background polyline.
    private void loadTrackChunks(final RouteTrack track) {
        // Unlike loadRoute, this has no one-shot gate or empty-list check: every call starts a new
        // build. mapLayer=false tells onRouteUpdate that a build is running.
        if (track != null) {
            if (track.getBalancedTrack() == null) {
                this.setBalancedTrack(track);
            }
            MapGeoPosition[] positions = this.getRouteTrackPositions(track);
            if (positions != null && positions.length > 0 && this.googleMap != null) {
                this.mapLayer = false;
                final int length = positions.length;
                int step;
                if (length > 100) {
                    step = Math.max(1, length / 100);
                } else {
                    step = 1;
                }
                int chunkCount = length * step;
                final PolylineOptions[] chunks = new PolylineOptions[chunkCount];
                for (int start = 0; start < length; start += step) {
                    MapGeoPosition[] chunkPositions = Arrays.copyOfRange(positions, start, start + step + 1);
                    if (chunkPositions.length > 0) {
                        PolylineOptions polylineOptions = new PolylineOptions().width(track.getLineWidth()).color(track.getRouteColor(this.getContext()))
                                .geodesic(true);
                        for (MapGeoPosition position : chunkPositions) {
                            if (position != null && position.withCoordinates()) {
                                polylineOptions.add(new LatLng(position.getLatitude(), position.getLongitude()));
                            }
                        }
                        chunks[start] = polylineOptions;
                    }
                }
                if (chunkCount > 0) {
                    long period = this.getTrackAnimationDuration(positions.length, false);
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    // Same tick chain as loadRoute, but it ends in onRouteBuilt, which calls this
                    // method again. The reassigned routeDisposable always holds the latest round.
                    io.reactivex.rxjava3.core.Flowable chain = io.reactivex.rxjava3.core.Flowable.interval(period, unit).take(length).map(value -> plusOneSecond((Long) value)).onBackpressureDrop().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                            .doOnNext(value -> this.addAnimPolylineChunk(length, chunks, (Long) value))
                            .filter(value -> reachedLimit(length, (Long) value)).delay(1000L, unit).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                            .doOnNext(value -> this.onRouteBuilt(track, (Long) value));
                    this.routeDisposable = chain.subscribe(value -> onTick((Long) value), error -> ErrorLogger.getInstance().log((Throwable) error));
                }
            }
        }
    }

    /**
     * Drawn once per track in the background colour, at z-index 3, above the z-index 2 pieces of
     * the chunk animation. Points are added without a coordinate check.
     */
    private void drawAnimTrack(final RouteTrack track) {
        if (this.animTrackPolyline == null && track != null && this.googleMap != null) {
            if (track.getBalancedTrack() == null) {
                this.setBalancedTrack(track);
            }
            MapGeoPosition[] positions = this.getRouteTrackPositions(track);
            if (positions != null && positions.length > 0) {
                PolylineOptions polylineOptions = new PolylineOptions().width(track.getLineWidth()).color(this.getAnimTrackBackgroundColor())
                        .geodesic(true);
                for (MapGeoPosition point : positions) {
                    polylineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }
                this.animTrackPolyline = this.googleMap.addPolyline(polylineOptions);
                this.animTrackPolyline.setZIndex(3.0F);
            }
        }
    }

    /**
     * An animated track restarts the background line and chunk loop only while no chunk build runs
     * (mapLayer true). A non-animated track is drawn as a plain source-address line.
     */
    private void onRouteUpdate(final RouteTrack track) {
        if (track.isAnimated()) {
            if (this.mapLayer) {
                this.clearAnimPolylines();
                this.cancelTrackLoad();
                this.setBalancedTrack(track);
                this.drawAnimTrack(track);
                this.loadTrackChunks(track);
            }
        } else {
            this.drawSourceRoute(track);
        }
    }

    /**
     * Drawn only while RouteManager shows routes and no bus route is on the map. The route id is
     * kept so that updateOrderRoutes can spot a switch to another selected route.
     */
    private void drawStopsBusesRoute(final RouteTrack stopsBusesRoute) {
        if (RouteManager.getInstance().isRouteShown() && this.stopsBusesPolyline == null && this.stopsBusesRoute == null) {
            MapGeoPosition[] positions = stopsBusesRoute.getPositions();
            if (positions != null && positions.length > 0 && this.googleMap != null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.width((float) stopsBusesRoute.getLineWidth());
                polylineOptions.color(stopsBusesRoute.getLineColor());
                polylineOptions.geodesic(true);
                for (MapGeoPosition point : positions) {
                    polylineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }
                this.stopsBusesPolyline = this.googleMap.addPolyline(polylineOptions);
                this.stopsBusesPolyline.setZIndex(2.0F);
                this.stopsBusesRoute = stopsBusesRoute;
                this.stopsBusesRouteId = stopsBusesRoute.getRouteId();
            }
        }
    }

    /**
     * Drawn as one polyline only when the route is not hidden for the tariff, service or order, no
     * departure line exists and auto refresh is on. mainRoute is set with it, so later calls do
     * nothing until removeDepartureTrack.
     */
    private void drawDepartureTrack(final RouteTrack track) {
        if (!CrewTypeManager.getInstance().isRouteHiddenForTariff() && !CrewTypeManager.getInstance().isRouteHiddenForService() && !CrewTypeManager.getInstance().isRouteHiddenForOrder() && this.departureTrackPolyline == null && this.mainRoute == null && this.isAutoRefreshEnabled()) {
            MapGeoPosition[] routePositions = track.getPositions();
            if (routePositions != null && routePositions.length > 0 && this.googleMap != null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.width((float) track.getLineWidth());
                polylineOptions.color(track.getRouteColor(this.getContext()));
                polylineOptions.geodesic(true);
                for (MapGeoPosition point : routePositions) {
                    polylineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }
                this.departureTrackPolyline = this.googleMap.addPolyline(polylineOptions);
                this.departureTrackPolyline.setZIndex(2.0F);
                this.mainRoute = track;
            }
        }
    }

    /**
     * Drawn once into the release-point slot, at z-index 3; later calls do nothing until
     * removeReleaseRoute or updateOrderRoutes clears both fields.
     */
    private void drawReleaseRoute(final RouteTrack track) {
        if (this.releasePointPolyline == null && this.secondaryRoute == null) {
            MapGeoPosition[] routePositions = track.getPositions();
            if (routePositions != null && routePositions.length > 0 && this.googleMap != null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.width((float) track.getLineWidth());
                polylineOptions.color(track.getRouteColor(this.getContext()));
                polylineOptions.geodesic(true);
                for (MapGeoPosition point : routePositions) {
                    polylineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }
                this.releasePointPolyline = this.googleMap.addPolyline(polylineOptions);
                this.releasePointPolyline.setZIndex(3.0F);
                this.secondaryRoute = track;
            }
        }
    }

    /**
     * Drawn once into the source-address slot, at z-index 2, until removeSourceRoute or
     * updateOrderRoutes clears it.
     */
    private void drawSourceRoute(final RouteTrack track) {
        if (this.sourceAddressPolyline == null && this.tertiaryRoute == null) {
            MapGeoPosition[] routePositions = track.getPositions();
            if (routePositions != null && routePositions.length > 0 && this.googleMap != null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.width((float) track.getLineWidth());
                polylineOptions.color(track.getRouteColor(this.getContext()));
                polylineOptions.geodesic(true);
                for (MapGeoPosition point : routePositions) {
                    polylineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }
                this.sourceAddressPolyline = this.googleMap.addPolyline(polylineOptions);
                this.sourceAddressPolyline.setZIndex(2.0F);
                this.tertiaryRoute = track;
            }
        }
    }

    /**
     * Only for an existing order that is part of a combined order, in the combined source colour;
     * the slot must be empty.
     */
    private void drawCombinedSourceRoute(final RouteTrack track) {
        OrderManager2 oManager = OrderManager2.getInstance();
        CreatedOrder order = oManager.getCreatedOrder();
        if (order != null) {
            if (order.isPartOfCombined() && this.combinedSourcePolyline == null && this.ghostRoute == null) {
                MapGeoPosition[] trackPositions = track.getPositions();
                if (trackPositions != null && trackPositions.length > 0 && this.googleMap != null) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.width((float) track.getLineWidth());
                    polylineOptions.color(track.getCombinedSourceColor(this.getContext()));
                    polylineOptions.geodesic(true);

                    for (MapGeoPosition trackPosition : trackPositions) {
                        polylineOptions.add(new LatLng(trackPosition.getLatitude(), trackPosition.getLongitude()));
                    }

                    this.combinedSourcePolyline = this.googleMap.addPolyline(polylineOptions);
                    this.combinedSourcePolyline.setZIndex(2.0F);
                    this.ghostRoute = track;
                }
            }
        }
    }

    /**
     * Only for a combined order, in the combined destination colour, and only while the
     * destination slot is empty.
     */
    private void drawCombinedDestRoute(final RouteTrack track) {
        OrderManager2 oManager = OrderManager2.getInstance();
        CreatedOrder order = oManager.getCreatedOrder();
        if (order != null) {
            if (order.isPartOfCombined() && this.combinedDestPolyline == null && this.extraRoute == null) {
                MapGeoPosition[] trackPositions = track.getPositions();
                if (trackPositions != null && trackPositions.length > 0 && this.googleMap != null) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.width((float) track.getLineWidth());
                    polylineOptions.color(track.getCombinedDestColor(this.getContext()));
                    polylineOptions.geodesic(true);

                    for (MapGeoPosition trackPosition : trackPositions) {
                        polylineOptions.add(new LatLng(trackPosition.getLatitude(), trackPosition.getLongitude()));
                    }

                    this.combinedDestPolyline = this.googleMap.addPolyline(polylineOptions);
                    this.combinedDestPolyline.setZIndex(2.0F);
                    this.extraRoute = track;
                }
            }
        }
    }

    /**
     * Shares combinedDestPolyline and extraRoute with drawCombinedDestRoute, so only one of the two
     * is on the map at a time. Unlike that method, it does not require a combined order.
     */
    private void drawDestRoute(final RouteTrack track) {
        OrderManager2 oManager = OrderManager2.getInstance();
        CreatedOrder order = oManager.getCreatedOrder();
        if (order != null) {
            if (this.combinedDestPolyline == null && this.extraRoute == null) {
                MapGeoPosition[] trackPositions = track.getPositions();
                if (trackPositions != null && trackPositions.length > 0 && this.googleMap != null) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.width((float) track.getLineWidth());
                    polylineOptions.color(track.getRouteColor(this.getContext()));
                    polylineOptions.geodesic(true);

                    for (MapGeoPosition trackPosition : trackPositions) {
                        polylineOptions.add(new LatLng(trackPosition.getLatitude(), trackPosition.getLongitude()));
                    }

                    this.combinedDestPolyline = this.googleMap.addPolyline(polylineOptions);
                    this.combinedDestPolyline.setZIndex(2.0F);
                    this.extraRoute = track;
                }
            }
        }
    }

    @Override
    protected void setCameraTarget(final MapGeoPosition point) {
    }

    @Override
    public void moveCamera(final MapGeoPosition position, final boolean animate) {
        // Ignored while another move runs (cameraReady false) or without coordinates. In the
        // CREATE_ORDER display, animation also needs the map to be visible. The order history
        // detail mode keeps its own padding.
        if (this.cameraReady && this.googleMap != null && position != null && position.withCoordinates()) {
            boolean _animate = animate;
            if (this.displayType == OrderMapBase.DisplayType.CREATE_ORDER) {
                _animate = animate & this.mapVisible;
            }

            if (this.markersDisplayingType != MapMode.ORDERS_HISTORY_DETAIL) {
                this.googleMap.setPadding(0, 0, 0, this.limitByHeight(this.bottomPadding));
            }
            this.cameraReady = false;
            LatLng point;
            // With correction on, outside the ripple and departure-with-crews modes, the target is
            // shifted so the given position lands under the pin rather than at the map centre.
            if (this.useCoordinatesCorrection && this.markersDisplayingType != MapMode.RIPPLE_ANIMATION && this.markersDisplayingType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                MapGeoPosition correctedPosition = this.offsetToPin(position, this.googleMap.getCameraPosition().zoom, false);
                point = new LatLng(correctedPosition.getLatitude(), correctedPosition.getLongitude());
            } else {
                point = new LatLng(position.getLatitude(), position.getLongitude());
            }

            final CameraUpdate cu = CameraUpdateFactory.newLatLng(point);
            // cameraReady becomes true again when the 500 ms animation finishes or is cancelled;
            // after a jump it is set at once.
            if (_animate) {
                if (this.googleMap != null) {
                    this.googleMap.animateCamera(cu, 500, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            GoogleMapView.this.cameraReady = true;
                        }

                        @Override
                        public void onFinish() {
                            GoogleMapView.this.cameraReady = true;
                        }
                    });
                }
            } else if (this.googleMap != null) {
                this.googleMap.moveCamera(cu);
                this.cameraReady = true;
            }
        }
    }

    @Override
    protected void drawRoute(final MapGeoPosition center, final MapGeoPosition[] positions) {
        // Fits the camera to a route. It is skipped while a fit is pending, after the user touched
        // the route, or when all points are already on screen. isGeocodingBlocked is set here and
        // cleared by the camera callbacks or when no camera update can be built.
        if (positions != null && positions.length != 0 && !this.isGeocodingBlocked && !this.isTouchedRoute() && !this.isAllInView(positions)) {
            this.isGeocodingBlocked = true;
            List<MapGeoPosition> geoPositionArray = new ArrayList<>(Arrays.asList(positions));
            DefaultGeoPoint.MapType mapType = DefaultGeoPoint.getInstance().getMapType();
            // For the CUSTOM, OSM and DOUBLE_GIS map types, unless disabled, a short route is
            // widened. On the shorter of the north-south and east-west spans, two extra points are
            // pushed outward by half of what is missing to 350 m. A 150 m north-south span gets
            // points 100 m further north and south, giving 350 m. A missing extreme point counts
            // as an endless span, so the other axis is used.
            if (!DefaultGeoPoint.getInstance().isSmallRouteExpansionDisabled() && (mapType == DefaultGeoPoint.MapType.CUSTOM || mapType == DefaultGeoPoint.MapType.OSM || mapType == DefaultGeoPoint.MapType.DOUBLE_GIS)) {
                LatLng mostUpPoint = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.NORTH);
                LatLng mostLeftPoint = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.SOUTH);
                LatLng mostRightPoint = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.EAST);
                LatLng mostDownPoint = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.WEST);
                double verticalDistance = mostUpPoint != null && mostLeftPoint != null ? com.google.maps.android.SphericalUtil.computeDistanceBetween(mostUpPoint, mostLeftPoint) : Double.MAX_VALUE;
                double horizontalDistance = mostRightPoint != null && mostDownPoint != null ? com.google.maps.android.SphericalUtil.computeDistanceBetween(mostRightPoint, mostDownPoint) : Double.MAX_VALUE;
                double claimedDistance;
                LatLng mostUpPoint2;
                LatLng mostLeftPoint2;
                if (verticalDistance < horizontalDistance) {
                    if (mostUpPoint != null && mostLeftPoint != null) {
                        claimedDistance = com.google.maps.android.SphericalUtil.computeDistanceBetween(mostUpPoint, mostLeftPoint);
                        if (claimedDistance < 350.0D) {
                            mostUpPoint2 = com.google.maps.android.SphericalUtil.computeOffset(mostUpPoint, (350.0D - claimedDistance) / 2.0D, 0.0D);
                            mostLeftPoint2 = com.google.maps.android.SphericalUtil.computeOffset(mostLeftPoint, (350.0D - claimedDistance) / 2.0D, 180.0D);
                            geoPositionArray.add(new MapGeoPosition(mostUpPoint2.latitude, mostUpPoint2.longitude));
                            geoPositionArray.add(new MapGeoPosition(mostLeftPoint2.latitude, mostLeftPoint2.longitude));
                        }
                    }
                } else if (mostRightPoint != null && mostDownPoint != null) {
                    claimedDistance = com.google.maps.android.SphericalUtil.computeDistanceBetween(mostRightPoint, mostDownPoint);
                    if (claimedDistance < 350.0D) {
                        mostUpPoint2 = com.google.maps.android.SphericalUtil.computeOffset(mostRightPoint, (350.0D - claimedDistance) / 2.0D, 90.0D);
                        mostLeftPoint2 = com.google.maps.android.SphericalUtil.computeOffset(mostDownPoint, (350.0D - claimedDistance) / 2.0D, 270.0D);
                        geoPositionArray.add(new MapGeoPosition(mostUpPoint2.latitude, mostUpPoint2.longitude));
                        geoPositionArray.add(new MapGeoPosition(mostLeftPoint2.latitude, mostLeftPoint2.longitude));
                    }
                }
            }
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            if (center != null) {
                boundsBuilder.include(center.getLatLng());
            }

            for (MapGeoPosition geoPosition : geoPositionArray) {
                if (geoPosition != null) {
                    boundsBuilder.include(geoPosition.getLatLng());
                }
            }

            LatLngBounds bounds = boundsBuilder.build();
            if (this.googleMap != null) {
                this.applyRoutePadding();
                int width = ScreenUtils.getScreenWidth();
                int height = ScreenUtils.getScreenHeight();
                final CameraUpdate cu;
                // Main screen and ripple fit with no padding, and history modes use the standard
                // padding. Other modes use the long padding, but only when the screen size is
                // known; without it no fit is made, and the next drawRoute checks visibility
                // first.
                if (this.markersDisplayingType != MapMode.MAIN_SCREEN_CREWS && this.markersDisplayingType != MapMode.RIPPLE_ANIMATION) {
                    if (this.markersDisplayingType != MapMode.ORDERS_HISTORY && this.markersDisplayingType != MapMode.ORDERS_HISTORY_DETAIL) {
                        if (width != 0 && height != 0) {
                            cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, OrderMapBase.longMapPadding);
                        } else {
                            cu = null;
                        }
                    } else {
                        cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, OrderMapBase.standardMapPadding);
                    }
                } else {
                    cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0);
                }

                if (cu != null) {
                    if (this.googleMap != null) {
                        // Posted to the main Handler so the camera move runs after the current
                        // message rather than inside it.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                GoogleMapView.this.animateCameraWithCallback(cu);
                            }
                        });
                    }
                } else {
                    this.isGeocodingBlocked = false;
                    this.needCheckAllPointVisible = true;
                }
            }
        }
    }

    /**
     * Builds the visible area from the four screen corners, with the bottom raised by
     * bottomPadding, and checks each point with coordinates against it. Returns false when the
     * check is not enabled, so drawRoute then fits the camera. Null points and points without
     * coordinates are ignored.
     */
    private boolean isAllInView(MapGeoPosition[] points) {
        if (this.needCheckAllPointVisible && this.googleMap != null && points != null && points.length > 0) {
            Point topLeftCoord = new Point(0, 0);
            Point topRightCoord = new Point(ScreenUtils.getScreenWidth(), 0);
            Point bottomLeftCoord = new Point(0, ScreenUtils.getScreenHeight() - this.bottomPadding);
            Point bottomRightCoord = new Point(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - this.bottomPadding);
            LatLng topLeftLatLngCoord = this.googleMap.getProjection().fromScreenLocation(topLeftCoord);
            LatLng topRightLatLngCoord = this.googleMap.getProjection().fromScreenLocation(topRightCoord);
            LatLng bottomLeftLatLngCoord = this.googleMap.getProjection().fromScreenLocation(bottomLeftCoord);
            LatLng bottomRightLatLngCoord = this.googleMap.getProjection().fromScreenLocation(bottomRightCoord);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(topLeftLatLngCoord);
            builder.include(topRightLatLngCoord);
            builder.include(bottomLeftLatLngCoord);
            builder.include(bottomRightLatLngCoord);
            LatLngBounds bounds = builder.build();

            for (MapGeoPosition point : points) {
                if (point != null && point.withCoordinates() && !bounds.contains(point.getLatLng())) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Converts between the camera target and the pin, drawn at the top margin in the horizontal
     * centre. The offset is the latitude difference between that screen point and the target at
     * the current projection; only latitude changes. With target 55.7500 and pin 55.7530,
     * inverse=true gives 55.7530, the spot under the pin. inverse=false applied to 55.7530 gives
     * 55.7500, where the camera must aim.
     */
    protected MapGeoPosition offsetToPin(MapGeoPosition mapCenter, double zoom, boolean inverse) {
        if (googleMap == null) {
            return mapCenter;
        } else {
            int topMarginPx = this.getPinViewTopMarginPx();
            int centerX = this.getWidth() / 2;
            Point centerPix = new Point(centerX, topMarginPx);
            LatLng pixCenterLatLng = googleMap.getProjection().fromScreenLocation(centerPix);
            LatLng currentCenterLatLng = googleMap.getCameraPosition().target;
            double offset = Math.abs(pixCenterLatLng.latitude - currentCenterLatLng.latitude);
            MapGeoPosition correctedCenter = new MapGeoPosition();
            correctedCenter.setLongitude(mapCenter.getLongitude());
            correctedCenter.setLatitude(mapCenter.getLatitude() - (inverse ? -offset : offset));
            return correctedCenter;
        }
    }

    /**
     * One tick of animateTo. It moves the zoom one step toward the target, snaps to the target
     * when within a step, and animates there over the tick duration, keeping the point under the
     * pin. Once the zoom already equals the target, the interval is disposed and cameraReady is
     * set. With a duration of 100 the step is 10, so going from 12 to 16 gives 22, which is within
     * 10 and snaps to 16 on the first tick.
     */
    private void zoomStep(final MapGeoPosition position, final float targetZoom, final float step, final int duration, Long l) {
        MapGeoPosition correctedTarget = this.offsetToPin(position, this.googleMap.getCameraPosition().zoom, false);
        LatLng point = new LatLng(correctedTarget.getLatitude(), correctedTarget.getLongitude());
        float zoom = this.googleMap.getCameraPosition().zoom;
        if (zoom > targetZoom) {
            zoom -= step;
        } else if (zoom < targetZoom) {
            zoom += step;
        } else {
            this.routeTaskDisposable.dispose();
            this.cameraReady = true;
        }

        if (Math.abs(targetZoom - zoom) <= step) {
            zoom = targetZoom;
        }

        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(point, zoom);
        this.googleMap.animateCamera(cu, duration, new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * One tick of the double-tap zoom: 0.02 more zoom, recentred under the pin at the new zoom,
     * applied without animation. It stops once the zoom reaches 1.125 times startZoom or comes
     * within 0.02 of maxZoom. Then the interval is disposed, bottom padding is restored, scroll
     * comes back 100 ms later and cameraReady is set.
     */
    private void zoomStepToPoint(final LatLng pos, final int maxZoom, final Long l) {
        if (pos != null && this.googleMap != null && this.googleMap.getCameraPosition().zoom < this.startZoom * 1.125F && this.googleMap.getCameraPosition().zoom + 0.02F < maxZoom) {
            MapGeoPosition correctedTarget = this.offsetToPin(new MapGeoPosition(pos.latitude, pos.longitude), this.googleMap.getCameraPosition().zoom + 0.02F, false);
            LatLng latLng = new LatLng(correctedTarget.getLatitude(), correctedTarget.getLongitude());
            double nextZoom = this.googleMap.getCameraPosition().zoom + 0.02F;
            float newZoom = (float) Math.min(nextZoom, maxZoom);
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, newZoom);
            this.googleMap.moveCamera(cu);
        } else if (this.googleMap != null) {
            this.crewSubscription.dispose();
            this.googleMap.setPadding(0, 0, 0, this.limitByHeight(this.bottomPadding));
            this.scheduleTouchIdle();
            this.cameraReady = true;
        }
    }

    @Override
    public void cancelDelayedRedraw() {
        super.cancelDelayedRedraw();
    }

    /**
     * Stops a running order chunk animation and re-arms countBadge so that loadRoute may run
     * again.
     */
    private void cancelOrderLoad() {
        if (this.timerDisposable != null) {
            this.timerDisposable.dispose();
            this.timerDisposable = null;
        }

        this.countBadge = true;
    }

    /**
     * Stops the repeating track chunk loop and sets mapLayer so that onRouteUpdate may start a new
     * one.
     */
    private void cancelTrackLoad() {
        if (this.routeDisposable != null) {
            this.routeDisposable.dispose();
            this.routeDisposable = null;
        }

        this.mapLayer = true;
    }

    private static void logIgnored() {
    }

    /**
     * Unlike clearRoutePolylines(false), this empties the list and forgets previousRoute, which
     * lets loadRoute start again.
     */
    private void clearRoutePolylinesAndState() {
        if (this.googleMap != null && !this.routePolylines.isEmpty()) {
            for (Polyline routePolyline : this.routePolylines) {
                if (routePolyline != null) {
                    routePolyline.remove();
                }
            }
        }

        this.routePolylines.clear();
        this.previousRoute = null;
    }

    /**
     * Order route pieces share z-index 2 with the other route lines.
     */
    private void addRoutePolyline(PolylineOptions polylineOptions) {
        if (this.googleMap != null && polylineOptions != null) {
            Polyline polyline = this.googleMap.addPolyline(polylineOptions);
            polyline.setZIndex(2.0F);
            this.routePolylines.add(polyline);
        }
    }

    private void clearAnimPolylines() {
        if (!this.animPolylines.isEmpty() && this.googleMap != null) {
            for (Polyline polyline : this.animPolylines) {
                if (polyline != null) {
                    polyline.remove();
                }
            }
        }

        this.animPolylines.clear();
    }

    private void addAnimPolyline(PolylineOptions polylineOptions) {
        if (this.googleMap != null && polylineOptions != null) {
            Polyline polyline = this.googleMap.addPolyline(polylineOptions);
            polyline.setZIndex(2.0F);
            this.animPolylines.add(polyline);
        }
    }

    /**
     * Clears mainRoute only when a line was on the map; a mainRoute without a line stays set.
     */
    private void removeDepartureTrack() {
        if (this.departureTrackPolyline != null) {
            this.departureTrackPolyline.remove();
            this.departureTrackPolyline = null;
            this.mainRoute = null;
        }
    }

    private void removeReleaseRoute() {
        if (this.releasePointPolyline != null) {
            this.releasePointPolyline.remove();
            this.releasePointPolyline = null;
            this.secondaryRoute = null;
        }
    }

    private void removeSourceRoute() {
        if (this.sourceAddressPolyline != null) {
            this.sourceAddressPolyline.remove();
            this.sourceAddressPolyline = null;
            this.tertiaryRoute = null;
        }
    }

    /**
     * 0 is also the value updateOrderRoutes uses when no route is selected.
     */
    private void removeStopsBusesRoute() {
        if (this.stopsBusesPolyline != null) {
            this.stopsBusesPolyline.remove();
            this.stopsBusesPolyline = null;
            this.stopsBusesRoute = null;
            this.stopsBusesRouteId = 0L;
        }
    }

    private void removeCombinedSourceRoute() {
        if (this.combinedSourcePolyline != null) {
            this.combinedSourcePolyline.remove();
            this.combinedSourcePolyline = null;
            this.ghostRoute = null;
        }
    }

    private void removeCombinedDestRoute() {
        if (this.combinedDestPolyline != null) {
            this.combinedDestPolyline.remove();
            this.combinedDestPolyline = null;
            this.extraRoute = null;
        }
    }

    private void removeAnimTrack() {
        if (this.animTrackPolyline != null) {
            this.animTrackPolyline.remove();
            this.animTrackPolyline = null;
        }
    }

    /** After a camera move the markers are drawn again when the zoom crossed level 14. */
    static boolean shouldRefresh(GoogleMapView view) {
        return view.crossedZoomThreshold();
    }

    // True when the zoom crossed level 14 in either direction since the last camera animation started.
    private boolean crossedZoomThreshold() {
        // cameraZoom is stored by animateCameraWithCallback before each fit. A move from 13.2 to
        // 14.6 counts as a crossing; a move that starts or ends at exactly 14 does not.
        float lastZoom = this.cameraZoom;
        return lastZoom < 14.0F && this.getCurrentZoom() > 14.0F || lastZoom > 14.0F && this.getCurrentZoom() < 14.0F;
    }

    @Override
    public void animateTo(final MapGeoPosition point) {
        if (this.googleMap != null) {
            // Any running camera animation is stopped first. cameraReady stays false until
            // zoomStep reaches the target. The step is the duration divided by 10: 10 for a 100 ms
            // tick, or 3 when the zoom already equals the default and the tick is 30 ms.
            this.googleMap.stopAnimation();
            this.cameraReady = false;
            final float targetZoom = DefaultGeoPoint.getInstance().getDefaultZoom();
            int duration = 100;
            if (targetZoom == this.googleMap.getCameraPosition().zoom) {
                duration = 30;
            }
            final int fDuration = duration;
            final float step = (float) duration / 10.0F;
            this.routeTaskDisposable = io.reactivex.rxjava3.core.Flowable.interval(0L, fDuration, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(value -> this.zoomStep(point, targetZoom, step, fDuration, (Long) value));
        }
    }

    @Override
    protected void updateRouteControls(boolean auto) {
        // auto=true adds a semi-transparent polygon over the map, only once; false removes it.
        // Without a map nothing is added and the field stays null.
        if (auto) {
            if (this.worldMaskPolygon == null) {
                PolygonOptions worldMaskOpt = new PolygonOptions();
                PolygonOptions worldMask = worldMaskOpt.add(new LatLng[] {new LatLng(0.0D, 90.0D), new LatLng(180.0D, 90.0D), new LatLng(180.0D, -90.0D), new LatLng(0.0D, -90.0D), new LatLng(-180.0D, -90.0D), new LatLng(-180.0D, 0.0D), new LatLng(-180.0D, 90.0D), new LatLng(0.0D, 90.0D)}).fillColor(ContextCompat.getColor(this.getContext(), R.color.map_semi_transparent_layer_google)).strokeWidth(0.0F);
                if (this.googleMap != null) {
                    this.worldMaskPolygon = this.googleMap.addPolygon(worldMask);
                }
            }
        } else if (this.worldMaskPolygon != null) {
            this.worldMaskPolygon.remove();
            this.worldMaskPolygon = null;
        }
    }

    @Override
    public MapGeoPosition getPinPosition() {
        // Without a map this returns initialPosition; otherwise it returns the camera target
        // shifted to the spot under the pin.
        return this.googleMap == null ? this.initialPosition : this.offsetToPin(new MapGeoPosition(this.googleMap.getCameraPosition().target.latitude, this.googleMap.getCameraPosition().target.longitude), this.googleMap.getCameraPosition().zoom, true);
    }

    @Override
    public MapGeoPosition getCurrentPosition() {
        // Returns null without a map. With correction on, it returns the spot under the pin;
        // otherwise the raw camera target.
        MapGeoPosition position = new MapGeoPosition();
        if (this.googleMap == null) {
            return null;
        } else {
            if (this.useCoordinatesCorrection) {
                position.setLatitude(this.googleMap.getCameraPosition().target.latitude);
                position.setLongitude(this.googleMap.getCameraPosition().target.longitude);
                return this.offsetToPin(position, this.googleMap.getCameraPosition().zoom, true);
            } else {
                position.setLatitude(this.googleMap.getCameraPosition().target.latitude);
                position.setLongitude(this.googleMap.getCameraPosition().target.longitude);
                return position;
            }
        }
    }

    @Override
    public float getCurrentZoom() {
        // -1 stands for no map.
        return this.googleMap != null ? this.googleMap.getCameraPosition().zoom : -1.0F;
    }

    /**
     * Sets map padding for the current mode before a camera fit, keeping bottom values within the
     * view height. With a padding of 40 and bottomPadding 300, the main screen gets 40 on three
     * sides and 340 at the bottom. A ripple with more than one position halves the side padding.
     * Chat and driver location use padding only at top and bottom.
     */
    private void applyRoutePadding() {
        GoogleMap map = this.googleMap;
        if (map != null) {
            MapMode mode = this.markersDisplayingType;
            int padding = OrderMapBase.standardMapPadding;
            if (mode == MapMode.MAIN_SCREEN_CREWS) {
                map.setPadding(padding, padding, padding, this.limitByHeight(this.bottomPadding + padding));
            } else if (mode == MapMode.PRE_SCREEN_CREWS) {
                map.setPadding(padding, padding, padding, padding);
            } else if (mode == MapMode.RIPPLE_ANIMATION) {
                MapGeoPosition[] positions = OrderManager2.getInstance().getRipplePositions();
                if (positions != null && positions.length > 1) {
                    this.googleMap.setPadding(padding / 2, padding, padding / 2, this.limitByHeight(this.bottomPadding + (int) (padding * 0.75)));
                } else {
                    this.googleMap.setPadding(padding, padding, padding, this.limitByHeight(this.bottomPadding + (int) (padding * 0.75)));
                }
            } else if (mode != MapMode.CHAT && mode != MapMode.DRIVER_LOCATION) {
                if (mode == MapMode.ORDERS_HISTORY) {
                    map.setPadding(0, this.limitByHeight((int) (padding * 2.25)), 0, this.limitByHeight((int) (padding * 2.5)));
                } else if (mode == MapMode.ORDERS_HISTORY_DETAIL) {
                    map.setPadding(0, 0, 0, 0);
                } else if (mode != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && mode != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                    map.setPadding(0, padding, 0, this.bottomPadding);
                } else {
                    map.setPadding(padding / 2, padding, padding / 2, this.bottomPadding);
                }
            } else {
                map.setPadding(0, padding, 0, padding);
            }
        }
    }

    /**
     * Called from onMapReady after styling and before zoom limits; it does nothing in this class.
     */
    protected void onMapConfigured(final GoogleMap pMap) {
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        Point mapMiddlePoint = this.getTouchEventMiddlePoint();
        if (this.googleMap != null && mapMiddlePoint != null) {
            return this.googleMap.getProjection().fromScreenLocation(mapMiddlePoint);
        }
        return null;
    }

    /**
     * Projects the position of the last touch event in view pixels onto the map; null before any
     * touch or without a map.
     */
    private LatLng getClickPoint() {
        if (this.touchEvent != null) {
            Point point = new Point();
            point.x = (int) this.touchEvent.getX();
            point.y = (int) this.touchEvent.getY();
            if (this.googleMap != null) {
                return this.googleMap.getProjection().fromScreenLocation(point);
            }
        }
        return null;
    }

    /**
     * Returns the ground distance across 380 px, 190 px each side of the screen centre along the
     * top row, not the full width. Returns 0 without a map, which makes the ripple circle end at
     * radius 0.
     */
    private float getScreenWidthInMeters() {
        if (this.googleMap != null) {
            int gap = 190;
            Point onePoint = new Point(ScreenUtils.getScreenWidth() / 2 - gap, 0);
            Point twoPoint = new Point(ScreenUtils.getScreenWidth() / 2 + gap, 0);
            LatLng leftSide = this.googleMap.getProjection().fromScreenLocation(onePoint);
            LatLng rightSide = this.googleMap.getProjection().fromScreenLocation(twoPoint);
            float[] result = new float[1];
            Location.distanceBetween(leftSide.latitude, leftSide.longitude, rightSide.latitude, rightSide.longitude, result);
            return result[0];
        }
        return 0.0F;
    }

    @Override
    public MapGeoPosition toMapPosition(double x, double y) {
        Context context = this.getContext();
        // The point is moved up by the road-event offset dimension and clamped at the top edge
        // before projection. With y = 500 and an offset of 48 px, the point at y = 452 is
        // projected.
        int offset = (int) context.getResources().getDimension(R.dimen.map_road_event_offset);
        y -= offset;
        if (this.googleMap != null) {
            Point point = new Point((int) x, (int) Math.max(y, 0.0D));
            LatLng latLng = this.googleMap.getProjection().fromScreenLocation(point);
            return new MapGeoPosition(latLng.latitude, latLng.longitude);
        }
        return null;
    }

    @Override
    public void setTrackingEnabled(boolean enabled) {
        // Passing true also removes every marker. Either way all route lines, chunk animations and
        // their state are cleared; the mask polygon and ripple circles stay.
        if (enabled) {
            this.clearMarkers();
        }
        this.clearAnimPolylines();
        this.cancelTrackLoad();
        this.cancelOrderLoad();
        this.clearRoutePolylinesAndState();
        this.removeDepartureTrack();
        this.removeStopsBusesRoute();
        this.removeReleaseRoute();
        this.removeSourceRoute();
        this.removeAnimTrack();
        this.removeCombinedSourceRoute();
        this.removeCombinedDestRoute();
    }

    @Override
    public void hideMarkers() {
        // Stops the camera and lifts the geocoding block; markers are not touched.
        if (this.googleMap != null) {
            this.googleMap.stopAnimation();
        }
        this.isGeocodingBlocked = false;
    }

    @Override
    public void setZoom(float zoom) {
        if (this.googleMap != null) {
            DefaultGeoPoint defaultPoint = DefaultGeoPoint.getInstance();
            float minZoom = defaultPoint.hasZoomLimits() ? defaultPoint.getMinZoom() : this.googleMap.getMinZoomLevel();
            float maxZoom = defaultPoint.hasZoomLimits() ? defaultPoint.getMaxZoom() : this.googleMap.getMaxZoomLevel();
            // A zoom out of range is ignored, not clamped: with a maximum of 18, setZoom(19)
            // leaves the camera as it is.
            if (zoom > maxZoom || zoom < minZoom) {
                return;
            }
            this.googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    /** The order's track animation starts again from its first point. */
    @Override
    protected void restartOrderAnimation() {
        // Stops the order chunk animation and resets mapLayer, countBadge, the pieces and
        // previousRoute, so that each loadRoute condition passes when refresh() redraws.
        if (timerDisposable != null) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
        mapLayer = true;
        countBadge = true;
        clearRoutePolylinesAndState();
        previousRoute = null;
        refresh();
    }

    /** Stops the camera and the markers where they are. */
    @Override
    public void stopAnimations() {
        if (this.googleMap != null) {
            this.googleMap.stopAnimation();
        }
        clearAnimations();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        this.touchEvent = event;
        // Masked action codes: 0 is DOWN, 1 is UP, 3 is CANCEL, 5 is POINTER_DOWN, 6 is
        // POINTER_UP. pointsLimit acts as a finger count that drives routing. DOWN sets it to 1
        // and each extra finger adds one. POINTER_DOWN always adds, because disableMapGestures has
        // just cleared routeFromCrew. POINTER_UP does not subtract, so scaling continues until UP
        // or CANCEL.
        switch (event.getAction() & 255) {
            case 0:
                this.scheduleTouchIdle();
                this.recentTapHandled = false;
                this.pointsLimit = 1;
                this.routeFromCrew = true;
                break;
            case 1:
            case 3:
                this.pointsLimit = 0;
                this.notifyPreScreenCrews();
                this.routeFromCrew = true;
                this.isRefreshing = true;
                this.lastZoom = -1.0F;
                break;
            case 5:
                this.disableMapGestures();
                if (!this.routeFromCrew) {
                    ++this.pointsLimit;
                }
                break;
            case 6:
                this.lastZoom = -1.0F;
                this.scheduleTouchIdle();
                break;
            default:
                break;
        }

        // The tap detector sees events only while no second finger went down and no quick-scale
        // took the touch.
        if (this.routeFromCrew && !this.recentTapHandled && this.touchGestureDetector != null) {
            this.touchGestureDetector.onTouchEvent(event);
        }

        // With two or more fingers, events go only to the pinch detector and not to the SDK map,
        // and the single-finger gesture in progress is cancelled.
        if (this.pointsLimit > 1 && this.scaleDetector != null) {
            if (this.pinPositionProvider != null) {
                this.pinPositionProvider.cancel();
            }
            return this.scaleDetector.onTouchEvent(event);
        } else {
            if (this.pointsLimit < 2 && this.pinPositionProvider != null) {
                this.pinPositionProvider.onTouch(event);
            }
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Turns SDK scrolling back on after a zoom gesture; SDK zoom stays off because this view
     * handles zoom itself.
     */
    private void restoreScrollGestures() {
        this.routeFromCrew = true;
        this.isRefreshing = false;
        if (this.googleMap != null && !this.googleMap.getUiSettings().isScrollGesturesEnabled()) {
            this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
            this.googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Schedules restoreScrollGestures in 100 ms. Each call replaces handler and pendingRunnable,
     * so disableMapGestures can only cancel the latest one; earlier posts stay queued.
     */
    private void scheduleTouchIdle() {
        this.handler = new Handler();
        this.pendingRunnable = new Runnable() {
            @Override
            public void run() {
                GoogleMapView.this.restoreScrollGestures();
            }
        };
        this.handler.postDelayed(this.pendingRunnable, 100L);
    }

    @Override
    public void setupMapCallbacks() {
        // Inflates the map layout into this view and puts a new SupportMapFragment into its
        // container. The transaction commits asynchronously, and getMapAsync later calls
        // onMapReady on the main thread. If the context is not an AppCompatActivity, no fragment
        // is added and googleMap stays null.
        LayoutInflater.from(this.getContext()).inflate(R.layout.layout_map_view_google, this, true);
        if (this.getContext() != null && this.getContext() instanceof AppCompatActivity) {
            SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
            ((AppCompatActivity) this.getContext()).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.google_map_container, supportMapFragment).commit();
            supportMapFragment.getMapAsync(googleMap -> GoogleMapView.this.onMapReady(googleMap));
        }
    }

    protected void applyZoomLimits() {
        // Zoom preferences are set only when limits are configured, but the camera always jumps to
        // the default zoom.
        if (DefaultGeoPoint.getInstance().hasZoomLimits()) {
            int zoomMin = DefaultGeoPoint.getInstance().getMinZoom();
            int zoomMax = DefaultGeoPoint.getInstance().getMaxZoom();
            if (this.googleMap != null) {
                this.googleMap.setMinZoomPreference(zoomMin);
                this.googleMap.setMaxZoomPreference(zoomMax);
            }
        }

        CameraUpdate zoomCameraUpdate = CameraUpdateFactory.zoomTo(DefaultGeoPoint.getInstance().getDefaultZoom());
        if (this.googleMap != null) {
            this.googleMap.moveCamera(zoomCameraUpdate);
        }
    }

    private void animateCameraWithCallback(final CameraUpdate cameraUpdate) {
        if (this.googleMap != null) {
            // Records the zoom before the fit so that crossedZoomThreshold can compare it
            // afterwards. The 250 ms animation lifts the geocoding block on finish or cancel.
            // Markers are applied again when the fit crossed zoom 14.
            cameraZoom = this.googleMap.getCameraPosition().zoom;
            if (this.googleMap != null) {
                this.googleMap.animateCamera(cameraUpdate, 250, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        GoogleMapView.this.isGeocodingBlocked = false;
                    }

                    @Override
                    public void onFinish() {
                        GoogleMapView.this.isGeocodingBlocked = false;
                        if (GoogleMapView.this.crossedZoomThreshold()) {
                            GoogleMapView.this.applyMarkersByType();
                        }
                    }
                });
            }
        }
    }

    /**
     * Default SDK duration, no callback; isGeocodingBlocked is not touched.
     */
    private void animateCameraSimple(final CameraUpdate cameraUpdate) {
        if (this.googleMap != null) {
            this.googleMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    protected void showRouteList(final MapGeoPosition start, final List points) {
        // Fits the camera to start plus the given points. Skipped for an empty list or after the
        // user touched the route. The same 350 m widening as in drawRoute applies, but the extra
        // points are appended to the caller's list. start must not be null.
        if (points != null && !points.isEmpty() && !this.isTouchedRoute()) {
            DefaultGeoPoint.MapType mapType = DefaultGeoPoint.getInstance().getMapType();
            if (!DefaultGeoPoint.getInstance().isSmallRouteExpansionDisabled() && (mapType == DefaultGeoPoint.MapType.CUSTOM || mapType == DefaultGeoPoint.MapType.OSM || mapType == DefaultGeoPoint.MapType.DOUBLE_GIS)) {
                MapGeoPosition[] positions = (MapGeoPosition[]) points.toArray(new MapGeoPosition[points.size()]);
                LatLng mostUpPoint = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.NORTH);
                LatLng mostLeftPoint = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.SOUTH);
                LatLng mostRightPoint = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.EAST);
                LatLng mostDownPoint = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.WEST);
                double verticalDistance = mostUpPoint != null && mostLeftPoint != null ? com.google.maps.android.SphericalUtil.computeDistanceBetween(mostUpPoint, mostLeftPoint) : Double.MAX_VALUE;
                double horizontalDistance = mostRightPoint != null && mostDownPoint != null ? com.google.maps.android.SphericalUtil.computeDistanceBetween(mostRightPoint, mostDownPoint) : Double.MAX_VALUE;
                if (verticalDistance < horizontalDistance) {
                    if (mostUpPoint != null && mostLeftPoint != null) {
                        double claimedDistance = com.google.maps.android.SphericalUtil.computeDistanceBetween(mostUpPoint, mostLeftPoint);
                        if (claimedDistance < 350.0D) {
                            LatLng mostUpPoint2 = com.google.maps.android.SphericalUtil.computeOffset(mostUpPoint, (350.0D - claimedDistance) / 2.0D, 0.0D);
                            LatLng mostLeftPoint2 = com.google.maps.android.SphericalUtil.computeOffset(mostLeftPoint, (350.0D - claimedDistance) / 2.0D, 180.0D);
                            points.add(new MapGeoPosition(mostUpPoint2.latitude, mostUpPoint2.longitude));
                            points.add(new MapGeoPosition(mostLeftPoint2.latitude, mostLeftPoint2.longitude));
                        }
                    }
                } else if (mostRightPoint != null && mostDownPoint != null) {
                    double claimedDistance = com.google.maps.android.SphericalUtil.computeDistanceBetween(mostRightPoint, mostDownPoint);
                    if (claimedDistance < 350.0D) {
                        LatLng mostUpPoint2 = com.google.maps.android.SphericalUtil.computeOffset(mostRightPoint, (350.0D - claimedDistance) / 2.0D, 90.0D);
                        LatLng mostLeftPoint2 = com.google.maps.android.SphericalUtil.computeOffset(mostDownPoint, (350.0D - claimedDistance) / 2.0D, 270.0D);
                        points.add(new MapGeoPosition(mostUpPoint2.latitude, mostUpPoint2.longitude));
                        points.add(new MapGeoPosition(mostLeftPoint2.latitude, mostLeftPoint2.longitude));
                    }
                }
            }

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(start.getLatLng());

            for (MapGeoPosition point : (List<MapGeoPosition>) points) {
                boundsBuilder.include(point.getLatLng());
            }

            LatLngBounds bounds = boundsBuilder.build();
            int width = ScreenUtils.getScreenWidth();
            int height = ScreenUtils.getScreenHeight();
            if (width != 0 && height != 0) {
                // Padding is 35% of the smaller screen side: 378 px on a 1080 × 2000 screen.
                int padding = (int) (Math.min(width, height) * 0.35);
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        GoogleMapView.this.animateCameraSimple(cu);
                    }
                });
            }
        }
    }

    @Override
    protected void refreshMarkers() {
        // Removes only the ripple circles; markers and routes stay. Circle animators still running
        // remove the same circles again when they end.
        if (!this.circles.isEmpty()) {
            for (Circle circle : this.circles) {
                if (circle != null) {
                    circle.remove();
                }
            }
        }
        this.circles.clear();
    }

    @Override
    public void releaseResources() {
        // Order matters: circles and markers go first, then route lines and their animations,
        // while googleMap is still set. clearMap then drops the map and super releases the base
        // class. The repeated removals after setTrackingEnabled find their fields already cleared.
        refreshMarkers();
        this.setTrackingEnabled(true);
        clearAnimPolylines();
        cancelTrackLoad();
        cancelOrderLoad();
        clearRoutePolylinesAndState();
        removeDepartureTrack();
        removeStopsBusesRoute();
        removeReleaseRoute();
        removeSourceRoute();
        removeAnimTrack();
        this.clearMap();
        super.releaseResources();
    }

    protected boolean isMarkerAtLowZoom(final MarkerInfo markerData) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (markerData != null) {
            // Crew markers, ids above 0, in ripple mode for an order whose track has more than one
            // point use the low-zoom icon below whole zoom 14. A zoom of 13.9 truncates to 13 and
            // is low; 14.0 is not.
            if (markerData.getId() > 0 && order != null && order.getTrack() != null && order.getTrack().length > 1 && this.markersDisplayingType != null && this.markersDisplayingType == MapMode.RIPPLE_ANIMATION && this.googleMap != null) {
                int zoom = (int) this.googleMap.getCameraPosition().zoom;
                return zoom < 14.0F;
            }

            // In order history detail, the -100, -101 and -103 markers always use the low-zoom
            // icon.
            if ((markerData.getId() == -100 || markerData.getId() == -103 || markerData.getId() == -101) && this.markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }

        return false;
    }

    protected float markerAlpha(final MarkerInfo markerInfo) {
        // Full opacity whenever isNotBusType is false. In ordered-crew mode the assigned crew is
        // dimmed only when OrderManager2 asks for dimming. Other markers are dimmed when neither
        // selected nor active. Dimmed means 0.5 on Google map types and 0.65 on others.
        if (!this.isNotBusType()) {
            return 1.0F;
        }
        if (this.isOrderedCrewMode() && this.isAssignedCrewMarker(markerInfo)) {
            if (OrderManager2.getInstance().isOtherCrewsDimmed()) {
                return this.mapType == DefaultGeoPoint.MapType.GOOGLE ? 0.5F : 0.65F;
            }
            return 1.0F;
        }
        if (!this.isSelectedCrewId(markerInfo.getId()) && !markerInfo.isActive()) {
            return this.mapType == DefaultGeoPoint.MapType.GOOGLE ? 0.5F : 0.65F;
        }
        return 1.0F;
    }
}
