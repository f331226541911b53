/*
 * Configures the map used to pick a favorite address: moving the map selects a departure address
 * with geocoding and coordinate correction, and the map is made visible and started at the default
 * point before a redraw.
 */
package ixmedex;

import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import geo.DefaultGeoPoint;

import types.AddressType;

public class FavoriteAddressMapController extends MapControllerBase {

	@Override
	protected void configureMap(OrderMapBase.MapListener mapListener) {
		if (mapView == null)
			return;
		mapView.setListener(mapListener);
		mapView.setDisplayType(OrderMapBase.DisplayType.FAVORITE_ADDRESS);
		mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
		mapView.setShouldUseCoordinatesCorrection(true);
		mapView.setShouldUseGeocoding(true);
		mapView.setMapVisible(true);
		MapGeoPosition position = DefaultGeoPoint.getInstance().getPosition();
		mapView.setMapInitialPosition(position);
		mapView.requestRedraw();
	}
}
