package com.zenrenix.taxophone.view.view.map.maps;

import overlay.CopyrightOverlay;

import android.content.Context;

import org.osmdroid.views.MapView;

import tileprovider.OsmTileProvider;

import tilesource.TileSourceConfig;

import geo.DefaultGeoPoint;

public class OsmDefaultMapView extends OsmMapView{

    public OsmDefaultMapView(Context context) {
        super(context);
    }

    @Override
    protected void setupTileSource(MapView mapView) {
        TileSourceConfig tileSourceConfig = DefaultGeoPoint.getInstance().getDefaultTileSource();
        OsmTileProvider osmTileProvider = new OsmTileProvider(getContext(), tileSourceConfig);
        CopyrightOverlay overlay = new CopyrightOverlay(osmTileProvider, getContext());

        mapView.setTileProvider(osmTileProvider);
        mapView.getOverlayManager().add(overlay);

        // Runs last, after the provider and overlay have been attached to the map view.
        configureTileProvider();
    }
}
