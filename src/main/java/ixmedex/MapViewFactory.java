package ixmedex;

import android.content.Context;

import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;

/**
 * Makes a map that only shows things (a finished order's track): the map type the settings choose,
 * no address picking by moving the map, no geocoding. Gives null when the settings allow no map.
 */
public class MapViewFactory extends MapControllerBase {

	public OrderMapBase create(Context context, OrderMapBase.MapListener mapListener) {
		return createAndConfigureMap(context, mapListener);
	}

	@Override
	protected void configureMap(OrderMapBase.MapListener mapListener) {
		if (mapView == null)
			return;
		mapView.setListener(mapListener);
		mapView.setShouldUseGeocoding(false);
		mapView.setMapVisible(true);
		mapView.requestRedraw();
	}
}
