/*
 * Configures the map for order creation. The base class builds the view and then calls
 * configureMap, which attaches the listener and lets moving the map pick the departure address,
 * with geocoding and coordinate correction turned on. It also chooses where the map starts. When
 * no promo code is active, the start is the current address, then the device location, then the
 * default point. When a promo is active, only a pending address with coordinates sets the start;
 * otherwise no start position is set here.
 */
package ixmedex;

import android.location.Location;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import promo.PromoCodeManager;

import location.LocationProvider;
import geo.DefaultGeoPoint;

import types.AddressType;

import orders.OrderManager2;

public class CreateOrderMapController extends MapControllerBase {

	/**
	 * Priority: current creating address with coordinates, then last known device location, then
	 * the default map position.
	 */
	private MapGeoPosition getDefaultMapPosition() {
		AddressBeforeCreating address = OrderManager2.getInstance().getCurrentAddress();
		Location location = LocationProvider.getInstance().getLastLocation();
		if (address != null && address.withCoordinates())
			return new MapGeoPosition(address.getLatitude(), address.getLongitude());
		else if (location != null)
			return new MapGeoPosition(location.getLatitude(), location.getLongitude());
		else return DefaultGeoPoint.getInstance().getPosition();
	}

	@Override
	protected void configureMap(OrderMapBase.MapListener mapListener) {
		// mapView is null when the base class could not build a view for the chosen map type, so
		// nothing is configured.
		if (mapView != null) {
			mapView.setListener(mapListener);
			mapView.setDisplayType(OrderMapBase.DisplayType.CREATE_ORDER);
			mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
			mapView.setShouldUseCoordinatesCorrection(true);
			mapView.setShouldUseGeocoding(true);
			mapView.requestRedraw();
			if(!PromoCodeManager.getInstance().isPromoActive()){
				mapView.setMapInitialPosition(getDefaultMapPosition());
			}
			else{
				AddressBeforeCreating pendingCreatingAddress = OrderManager2.getInstance().getPendingAddress();
				if(pendingCreatingAddress != null && pendingCreatingAddress.withCoordinates()){
					MapGeoPosition mapGeoPosition = new MapGeoPosition(pendingCreatingAddress.getLatitude(),
							pendingCreatingAddress.getLongitude());
					mapView.setMapInitialPosition(mapGeoPosition);
				}
			}
		}
	}
}
