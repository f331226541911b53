package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

/**
 * The 2GIS vector map type. 2GIS's vector SDK is not part of this build, so the map is drawn with
 * osmdroid from the company's 2GIS tile source (the overlay tiles of the settings), like the
 * raster 2GIS type.
 */
public class DoubleGisVectorView extends OsmOverlayMapView {

    public DoubleGisVectorView(Context context) {
        super(context);
    }
}
