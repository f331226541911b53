package ixmedex;

import android.content.Context;

import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;

import types.MapMode;

/**
 * Makes the map of the bundle status screen: the map type the settings choose, showing the work
 * address and the crews of the bundle's orders, with no address picking by moving the map and no
 * geocoding. Gives null when the settings allow no map.
 */
public class MapFragmentFactory extends MapControllerBase {

	public OrderMapBase create(Context context, OrderMapBase.MapListener mapListener) {
		return createAndConfigureMap(context, mapListener);
	}

	@Override
	protected void configureMap(OrderMapBase.MapListener mapListener) {
		if (mapView == null)
			return;
		mapView.setMarkersDisplayingType(MapMode.WORK_ADDRESS_WITH_ASSIGNED_TECH);
		mapView.setListener(mapListener);
		mapView.setCanGeocodeFromMapPosition(false);
		mapView.setCanGeocodeFromCurrentPosition(false);
		mapView.setShouldUseGeocoding(false);
		// As on the bundle history's map; the map's camera reads it to place the pin.
		mapView.setDisplayType(OrderMapBase.DisplayType.CREATE_ORDER);
		mapView.requestRedraw();
	}
}
