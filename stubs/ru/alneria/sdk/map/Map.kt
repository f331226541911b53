// Stand-in for the outside map SDK ru.alneria.sdk (not served to this build): the map, its
// builder, renderer and surface, and the control events; plain, keeping the state the calls set.
package ru.alneria.sdk.map

import android.view.Surface
import kotlin.math.pow
import ru.alneria.sdk.Context
import ru.alneria.sdk.Duration
import ru.alneria.sdk.Future
import ru.alneria.sdk.ScreenSize

/** A source of map data. */
data class Source(val name: String)

data class AttributeValue(val value: String)

data class DevicePpi(val value: Float) {
    constructor(value: Int) : this(value.toFloat())
}

data class DeviceDensity(val value: Float)

data class ScreenPoint(val x: Float = 0f, val y: Float = 0f)

data class ScreenShift(val dx: Float = 0f, val dy: Float = 0f)

/** Where the camera looks: the point and the zoom. */
data class CameraPosition(val latitude: Double, val longitude: Double, val zoom: Float)

enum class MapVisibilityState { VISIBLE, HIDDEN }

enum class ProductType { DGIS, URBI }

enum class GraphicsPreset { LITE, NORMAL, IMMERSIVE }

class MapTheme(val name: String) {
    companion object {
        val defaultTheme = MapTheme("day")
    }
}

/** What a map is made with. */
class MapOptions {
    var mapTheme: MapTheme? = null
    var sources: List<Source>? = null
    var position: CameraPosition? = null
    var mapAttributes: kotlin.collections.Map<String, AttributeValue>? = null
    var styleFile: String? = null
    var fontIconSizeMultiplier: Double? = null
    var graphicsPreset: GraphicsPreset? = null
    var maxFps: Int? = null
    var powerSavingMaxFps: Int? = null
}

/** A control event the map gets from gestures. */
sealed class DirectMapControlEvent

class DirectMapControlBeginEvent : DirectMapControlEvent()

class DirectMapControlEndEvent(val timestamp: Duration) : DirectMapControlEvent()

/** Zooms by the log2 of the scale, around the point. */
class DirectMapScalingEvent(val zoomDelta: Float, val timestamp: Duration, val point: ScreenPoint) : DirectMapControlEvent()

/** Moves the map by the shift (pixels), anchored at the point. */
class DirectMapShiftEvent(val shift: ScreenShift, val point: ScreenPoint, val timestamp: Duration) : DirectMapControlEvent()

/** A map: its camera, size and visibility, changed by the control events. */
class Map internal constructor(
    val attributes: kotlin.collections.Map<String, AttributeValue>,
    val sources: List<Source>,
    var size: ScreenSize,
    val density: Float,
    position: CameraPosition?,
) : AutoCloseable {
    var cameraPosition: CameraPosition = position ?: CameraPosition(0.0, 0.0, 10f)
        private set
    var visibilityState: MapVisibilityState = MapVisibilityState.HIDDEN
        private set
    var isControlled: Boolean = false
        private set
    var isClosed: Boolean = false
        private set

    fun setMapVisibilityState(state: MapVisibilityState) {
        visibilityState = state
    }

    fun processEvent(event: DirectMapControlEvent) {
        if (isClosed) return
        when (event) {
            is DirectMapControlBeginEvent -> isControlled = true
            is DirectMapControlEndEvent -> isControlled = false
            is DirectMapScalingEvent -> cameraPosition = cameraPosition.copy(
                zoom = (cameraPosition.zoom + event.zoomDelta).coerceIn(0f, 22f))
            is DirectMapShiftEvent -> {
                // One pixel is 360 / (256 * 2^zoom) degrees at the equator.
                val degreesPerPixel = 360.0 / (256.0 * 2.0.pow(cameraPosition.zoom.toDouble())) / density
                cameraPosition = cameraPosition.copy(
                    latitude = (cameraPosition.latitude + event.shift.dy * degreesPerPixel).coerceIn(-85.0, 85.0),
                    longitude = cameraPosition.longitude - event.shift.dx * degreesPerPixel)
            }
        }
    }

    override fun close() {
        isClosed = true
        visibilityState = MapVisibilityState.HIDDEN
    }
}

/** Collects what a map is made with, then makes it. */
class MapBuilder {
    private val attributes = LinkedHashMap<String, AttributeValue>()
    private val sources = ArrayList<Source>()
    private var size = ScreenSize(0, 0)
    private var density = 1f
    private var position: CameraPosition? = null
    private var style: String? = null
    private var fontIconSizeMultiplier = 1f
    private var graphicsPreset = GraphicsPreset.NORMAL

    fun setAttribute(name: String, value: AttributeValue): MapBuilder = apply { attributes[name] = value }

    fun setAttributes(values: kotlin.collections.Map<String, AttributeValue>?): MapBuilder = apply { values?.let { attributes.putAll(it) } }

    fun addSource(source: Source): MapBuilder = apply { sources.add(source) }

    fun setSize(size: ScreenSize): MapBuilder = apply { this.size = size }

    fun setDevicePpi(ppi: DevicePpi, density: DeviceDensity): MapBuilder = apply { this.density = density.value }

    fun setPosition(position: CameraPosition?): MapBuilder = apply { this.position = position }

    fun setStyle(context: Context, styleFile: String): MapBuilder = apply { style = styleFile }

    fun setFontIconSizeMultiplier(multiplier: Float): MapBuilder = apply { fontIconSizeMultiplier = multiplier }

    fun setGraphicsPreset(preset: GraphicsPreset): MapBuilder = apply { graphicsPreset = preset }

    /** Makes the map; a map without a source or with an empty size fails. */
    fun createMap(context: Context): Future<Map> {
        val future = Future<Map>()
        if (sources.isEmpty()) {
            future.fail(IllegalStateException("no map source"))
        } else if (size.width <= 0 || size.height <= 0) {
            future.fail(IllegalStateException("empty map size $size"))
        } else {
            future.complete(Map(HashMap(attributes), ArrayList(sources), size, density, position))
        }
        return future
    }
}

/** Draws a map, at most at the frame rates set. */
class MapRenderer private constructor(val map: Map) : AutoCloseable {
    var maxFps: Int? = null
        private set
    var powerSavingMaxFps: Int? = null
        private set
    var isClosed = false
        private set

    fun setMaxFps(maxFps: Int?, powerSavingMaxFps: Int?) {
        this.maxFps = maxFps
        this.powerSavingMaxFps = powerSavingMaxFps
    }

    override fun close() {
        isClosed = true
    }

    companion object {
        fun create(map: Map): MapRenderer = MapRenderer(map)
    }
}

/** The surface a map is drawn on; it draws only while active. */
class MapSurfaceProvider private constructor(val map: Map) : AutoCloseable {
    var surface: Surface? = null
        private set
    var isActive = false
        private set

    fun setSurface(surface: Surface?, size: ScreenSize) {
        this.surface = surface
        map.size = size
    }

    fun destroySurface() {
        surface = null
        isActive = false
    }

    fun setActive(active: Boolean) {
        isActive = active && surface != null
    }

    override fun close() {
        destroySurface()
    }

    companion object {
        private val providers = java.util.WeakHashMap<Map, MapSurfaceProvider>()

        /** The map's surface provider (one a map). */
        fun get(map: Map): MapSurfaceProvider = synchronized(providers) {
            providers.getOrPut(map) { MapSurfaceProvider(map) }
        }
    }
}
