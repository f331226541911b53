/*
 * Base for Google map views that draw extra tiles. Once the map is configured, it applies the
 * raw-resource map style and adds a tile overlay at z-index 0 from the provider each subclass
 * returns. Style problems are logged rather than thrown. cancelDelayedRedraw clears and drops the
 * overlay before the parent's own handling runs.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.taxophone.R;

import logging.ErrorLogger;

public abstract class TileOverlayMapView extends GoogleMapView {
    protected TileOverlay tileOverlay;

    public TileOverlayMapView(Context context) {
        super(context);
    }

    @Override
    protected void onMapConfigured(GoogleMap googleMap) {
        applyMapStyle(googleMap);
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(getTileProvider()).zIndex(0f);
        tileOverlay = googleMap.addTileOverlay(tileOverlayOptions);
    }

    protected void applyMapStyle(GoogleMap googleMap) {
        try {
            boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style));

            if (!success) {
                // setMapStyle returned false, so the style was not applied; this only writes a log
                // entry and the tile overlay is still added.
                ErrorLogger.getInstance().log(TileOverlayMapView.class, "Style parsing failed");
            }
        } catch (Resources.NotFoundException e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    /**
     * Called once per onMapConfigured; the shown subclasses build a new provider on each call.
     */
    protected abstract TileProvider getTileProvider();

    @Override
    public void cancelDelayedRedraw() {
        try {
            // The lock is on the class, so all instances share it. Any Throwable is logged so that
            // super.cancelDelayedRedraw still runs.
            synchronized (TileOverlayMapView.class) {
                if (tileOverlay != null) {
                    tileOverlay.clearTileCache();
                    tileOverlay = null;
                }
            }
        } catch (Throwable t) {
            ErrorLogger.getInstance().log(t);
        }

        super.cancelDelayedRedraw();
    }
}
