/*
 * A MapOverlay on an osmdroid MapView that carries an integer index, which is 0 until setIndex is
 * called.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.MapView;

import overlay.MapOverlay;

public class IndexedOverlay extends MapOverlay {

    private int index;

    public IndexedOverlay(MapView mapView) {
        super(mapView);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
