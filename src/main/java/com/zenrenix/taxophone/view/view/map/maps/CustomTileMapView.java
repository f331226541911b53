/*
 * Supplies the tile overlay map with a new CacheableTileProvider on each getTileProvider call,
 * built from the string "custom" with 512 passed for both numeric arguments.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;

public class CustomTileMapView extends TileOverlayMapView {
    public CustomTileMapView(Context context) {
        super(context);
    }

    @Override
    protected TileProvider getTileProvider() {
        return new CacheableTileProvider("custom", 512, 512);
    }
}
