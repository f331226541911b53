/*
 * Drives a map on an Android Auto surface. createAndInitMap builds the map from the options and
 * the surface's ppi and size, then wraps the finished map in a MapContainer with a renderer and
 * surface provider. Gestures become event triples: a begin event, one scaling or shift event, and
 * an end event. Visibility switches both the surface provider's activity and the map's visibility
 * state, and destroyMap always hides before closing.
 */
package ru.alneria.sdk.androidauto

import android.os.SystemClock
import androidx.car.app.SurfaceContainer
import kotlin.math.ln
import ru.alneria.sdk.Context
import ru.alneria.sdk.Duration
import ru.alneria.sdk.Future
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.createDefaultSource
import ru.alneria.sdk.map.AttributeValue
import ru.alneria.sdk.map.DeviceDensity
import ru.alneria.sdk.map.DevicePpi
import ru.alneria.sdk.map.DirectMapControlBeginEvent
import ru.alneria.sdk.map.DirectMapControlEndEvent
import ru.alneria.sdk.map.DirectMapScalingEvent
import ru.alneria.sdk.map.DirectMapShiftEvent
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapBuilder
import ru.alneria.sdk.map.MapOptions
import ru.alneria.sdk.map.MapRenderer
import ru.alneria.sdk.map.MapSurfaceProvider
import ru.alneria.sdk.map.MapTheme
import ru.alneria.sdk.map.MapVisibilityState
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.map.ScreenShift

/**
 * Returns the pending future as the handle. The result callback gets a MapContainer only after the
 * map is built, and the future's errors go straight to errorCallback.
 */
internal fun createAndInitMap(
    sdkContext: Context,
    mapOptions: MapOptions,
    surfaceContainer: SurfaceContainer,
    resultCallback: (MapContainer) -> Unit,
    errorCallback: (Exception) -> Unit,
): AutoCloseable = createMap(
    sdkContext,
    mapOptions,
    DevicePpi(surfaceContainer.dpi),
    ScreenSize(surfaceContainer.width, surfaceContainer.height),
).also { future ->
    future.onComplete(
        { map -> resultCallback(initMap(map, mapOptions, surfaceContainer)) },
        errorCallback,
    )
}

internal fun createMap(
    sdkContext: Context,
    mapOptions: MapOptions,
    devicePpi: DevicePpi,
    screenSize: ScreenSize,
): Future<Map> = MapBuilder().apply {
    // Without a theme in the options, the default theme's name is used.
    setAttribute("theme", AttributeValue(mapOptions.mapTheme?.name ?: MapTheme.defaultTheme.name))
    (mapOptions.sources ?: listOf(createDefaultSource(sdkContext))).forEach(this::addSource)
    setSize(screenSize)
    // Density is ppi divided by 160, so 320 ppi gives density 2.0.
    setDevicePpi(devicePpi, DeviceDensity((devicePpi.value / 160.0f)))
    setPosition(mapOptions.position)
    setAttributes(mapOptions.mapAttributes)
    // The style, font icon multiplier and graphics preset are applied only when the options set
    // them.
    mapOptions.styleFile?.let { setStyle(sdkContext, it) }
    mapOptions.fontIconSizeMultiplier?.let { setFontIconSizeMultiplier(it.toFloat()) }
    mapOptions.graphicsPreset?.let { setGraphicsPreset(it) }
}.createMap(sdkContext)

/**
 * Hiding first deactivates the surface provider and marks the map hidden. Then the renderer, the
 * provider and the map are closed in that order.
 */
internal fun destroyMap(mapContainer: MapContainer) {
    setMapHidden(mapContainer)
    mapContainer.renderer.close()
    mapContainer.surfaceProvider.close()
    mapContainer.map.close()
}

internal fun destroyMapSurface(mapContainer: MapContainer) {
    mapContainer.surfaceProvider.destroySurface()
}

internal fun initMap(
    map: Map,
    mapOptions: MapOptions,
    surfaceContainer: SurfaceContainer,
) = MapContainer(
    map,
    MapRenderer.create(map).apply { setMaxFps(mapOptions.maxFps, mapOptions.powerSavingMaxFps) },
    MapSurfaceProvider.get(map).apply {
        setSurface(surfaceContainer.surface, ScreenSize(surfaceContainer.width, surfaceContainer.height))
    }
)

/**
 * Base-2 logarithm computed from natural logarithms.
 */
private fun Double.log2() = ln(this) / ln(2.0)

internal fun scaleMap(map: Map, x: Float, y: Float, scale: Float) {
    // One elapsed-realtime timestamp is shared by the gesture event and the end event.
    val duration = Duration(SystemClock.elapsedRealtime())
    map.processEvent(DirectMapControlBeginEvent())
    // The zoom factor goes in as its base-2 log: scale 2.0 gives 1, 0.5 gives -1, and 1.0 gives 0.
    map.processEvent(DirectMapScalingEvent(scale.toDouble().log2().toFloat(), duration, ScreenPoint(x = x, y = y)))
    map.processEvent(DirectMapControlEndEvent(duration))
}

internal fun scrollMap(map: Map, dx: Float, dy: Float) {
    val duration = Duration(SystemClock.elapsedRealtime())
    map.processEvent(DirectMapControlBeginEvent())
    map.processEvent(
        DirectMapShiftEvent(
            ScreenShift(dx = -dx, dy = -dy),
            ScreenPoint(x = 0.5f, y = 0.5f),
            duration
        )
    )
    map.processEvent(DirectMapControlEndEvent(duration))
}

internal fun setMapHidden(mapContainer: MapContainer) = updateMapVisibility(mapContainer, false)

internal fun setMapSurface(mapContainer: MapContainer, surfaceContainer: SurfaceContainer) {
    mapContainer.surfaceProvider.setSurface(surfaceContainer.surface, ScreenSize(surfaceContainer.width, surfaceContainer.height))
}

internal fun setMapVisible(mapContainer: MapContainer) = updateMapVisibility(mapContainer, true)

/**
 * Both the provider's activity and the map's visibility state follow the same flag.
 */
internal fun updateMapVisibility(mapContainer: MapContainer, visible: Boolean) {
    mapContainer.surfaceProvider.setActive(visible)
    mapContainer.map.setMapVisibilityState(if (visible) MapVisibilityState.VISIBLE else MapVisibilityState.HIDDEN)
}
