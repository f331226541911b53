package ru.alneria.sdk.androidauto

import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapRenderer
import ru.alneria.sdk.map.MapSurfaceProvider

/** A map made for a car screen, with the renderer and the surface provider obtained from it. */
internal data class MapContainer(
    val map: Map,
    val renderer: MapRenderer,
    val surfaceProvider: MapSurfaceProvider,
)
