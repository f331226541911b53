/*
 * Configures a map that shows a special-transport history item. Markers use the history display
 * mode, and all geocoding is switched off, both from the map position and from the current
 * position, so moving the map does not look up addresses. The start point is the address of the
 * history item held by JaldaToRepository when that address has coordinates, and the default point
 * otherwise.
 */
package ixmedex;

import app.jaldato.JaldaToRepository;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import geo.DefaultGeoPoint;

import types.MapMode;

public class JaldaToMapController extends MapControllerBase {

    /**
     * @param mapListener - прослушиватель событий, вызванных из {@link OrderMapBase}
     */
    @Override
    protected void configureMap(OrderMapBase.MapListener mapListener) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapMode.SPECIAL_TRANSPORT_HISTORY);
            mapView.setListener(mapListener);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setDisplayType(OrderMapBase.DisplayType.CREATE_ORDER);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setShouldUseGeocoding(false);
            // A missing history item and an address without coordinates both fall back to the
            // default position, so an initial position is always set before the redraw.
            BundlesHistoryItem bundlesHistoryItem = JaldaToRepository.getInstance().getHistoryItem();
            if(bundlesHistoryItem != null) {
                AddressAfterCreating addressAfterCreating = bundlesHistoryItem.getAddress();
                if (addressAfterCreating != null && addressAfterCreating.withCoordinates()) {
                    MapGeoPosition mapGeoPosition = new MapGeoPosition(addressAfterCreating.getLatitude(),
                            addressAfterCreating.getLongitude());
                    mapView.setMapInitialPosition(mapGeoPosition);
                } else
                    mapView.setMapInitialPosition(DefaultGeoPoint.getInstance().getPosition());
            } else
                mapView.setMapInitialPosition(DefaultGeoPoint.getInstance().getPosition());
            mapView.requestRedraw();
        }
    }
}
