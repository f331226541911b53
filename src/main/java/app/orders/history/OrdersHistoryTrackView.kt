/*
 * Shows a past order's track on a map that exists only while this view is attached to a window.
 * Attaching creates the map, places it in the container and sets its state, and detaching tears it
 * down and drops the reference. A touch layer above the map forwards each touch event to the map
 * container, and long presses are turned off.
 */
package app.orders.history

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import app.ui.base.OverscrollDisabledLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase
import geo.DefaultGeoPoint
import ixmedex.MapViewFactory
import types.MapMode
import history.OrderFormatter
import text.GeoUtils

class OrdersHistoryTrackView: OverscrollDisabledLayout, MapViewTouchableLayer.TouchListener {

    constructor(context: Context) : super(context)

    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout

    private var mapView: OrderMapBase? = null

    init {
        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        bindViews()
        setupTouchListener()
    }

    private fun setupTouchListener() {
        mapViewTouchableLayer.setListener(this)
        mapViewTouchableLayer.setMapUserInteractionEnabled(true)
        mapViewTouchableLayer.setLongPressable(false)
    }

    /**
     * Creates the map with zero bottom padding and coordinate correction off, then puts it into
     * the map container.
     */
    private fun initMap() {
        mapView = MapViewFactory().create(context, null)
        mapView?.apply {
            setBottomPadding(0)
            setShouldUseCoordinatesCorrection(false)
        }
        mapView?.let {
            setContainerView(R.id.map_view_container, it)
        }
    }

    private fun bindViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
    }

    /**
     * Acts only when a map exists and OrderFormatter holds a history item. For map types other
     * than DOUBLE_GIS_VECTOR it sets the orders-history marker mode and moves the camera before
     * signalling readiness on the next loop pass. For that type it only signals readiness after
     * 250 ms. Both posted calls read the field, so a view detached meanwhile skips them.
     */
    private fun setupMapState(){
        mapView?.takeIf { OrderFormatter.getInstance().getHistoryItem() != null }?.also {
            if(DefaultGeoPoint.getInstance().getMapType() != DefaultGeoPoint.MapType.DOUBLE_GIS_VECTOR) {
                val geoPoint = GeoUtils.getInitialMapPosition()
                it.setMarkersDisplayingType(MapMode.ORDERS_HISTORY)
                it.setMapInitialPosition(geoPoint)
                it.moveCamera(geoPoint, false)
                it.post { mapView?.onContentReady() }
            } else it.postDelayed({ mapView?.onContentReady() }, 250)
        }
    }

    override fun onContentReady() {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        initMap()
        setupMapState()
    }

    /**
     * Clears the field after teardown, so callbacks posted by setupMapState then find no map.
     */
    override fun onDetachedFromWindow() {
        mapView?.apply {
            hideMarkers()
            setUserInteracted(false)
            release()
            setListener(null)
        }

        mapView = null
        super.onDetachedFromWindow()
    }

    /**
     * Hands each touch the layer receives to the map container.
     */
    override fun onTouchDispatch(e: MotionEvent) {
        mapViewContainer.dispatchTouchEvent(e)
    }

    override fun onTap(e: MotionEvent) {
    }

    override fun onLongPress(e: MotionEvent) {
    }

    companion object
}
