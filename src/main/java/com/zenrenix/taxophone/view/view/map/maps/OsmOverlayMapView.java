package com.zenrenix.taxophone.view.view.map.maps;

import overlay.CopyrightOverlay;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

import tileprovider.OsmTileProvider;

import tilesource.TileSourceConfig;

import geo.DefaultGeoPoint;

import text.ThemeUtils;

public class OsmOverlayMapView extends OsmMapView{

    public OsmOverlayMapView(Context context) {
        super(context);
    }

    @Override
    protected void setupTileSource(MapView mapView) {
        TileSourceConfig tileSourceConfig = DefaultGeoPoint.getInstance().getOverlayTileSource();
        OsmTileProvider osmTileProvider = new OsmTileProvider(getContext(), tileSourceConfig);
        CopyrightOverlay overlay = new CopyrightOverlay(osmTileProvider, getContext());

        mapView.setTileProvider(osmTileProvider);
        mapView.getOverlayManager().add(overlay);

        if (ThemeUtils.isDarkTheme()) {
            // The colour filter is applied only in dark theme; in light theme the tiles keep their
            // own colours.
            mapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
        }

        configureTileProvider();
    }
}
