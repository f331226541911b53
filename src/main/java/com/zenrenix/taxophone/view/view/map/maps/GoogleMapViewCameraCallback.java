/*
 * Runs when a GoogleMapView camera animation ends or is cancelled. In both cases it re-arms the
 * point-visibility check and lifts the geocoding block. If GoogleMapView.shouldRefresh allows, it
 * then sets shouldMoveCamera and reapplies the markers.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import com.google.android.gms.maps.GoogleMap;

class GoogleMapViewCameraCallback implements GoogleMap.CancelableCallback {

    final GoogleMapView mapView;

    GoogleMapViewCameraCallback(GoogleMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void onCancel() {
        mapView.needCheckAllPointVisible = true;
        mapView.isGeocodingBlocked = false;

        if (GoogleMapView.shouldRefresh(mapView)) {
            mapView.shouldMoveCamera = true;
            mapView.applyMarkersByType();
        }
    }

    @Override
    public void onFinish() {
        mapView.needCheckAllPointVisible = true;
        mapView.isGeocodingBlocked = false;

        if (mapView.googleMap != null) {
            // Only a finished animation copies the final zoom into density. A cancel leaves
            // density at its old value.
            mapView.density = mapView.googleMap.getCameraPosition().zoom;
        }

        if (GoogleMapView.shouldRefresh(mapView)) {
            mapView.shouldMoveCamera = true;
            mapView.applyMarkersByType();
        }
    }
}
