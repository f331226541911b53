package ixmedex;

import android.content.Context;

import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;

/**
 * Makes the order screen's map: the map type the settings choose (null when they allow none),
 * built and set up as the other screens' maps are; the screen edits the created order's
 * addresses on it (moving the map geocodes once the screen allows it).
 */
public class MapControllerFactory extends MapControllerBase {

    public OrderMapBase create(Context context, OrderMapBase.MapListener listener) {
        return createAndConfigureMap(context, listener);
    }

    @Override
    protected void configureMap(OrderMapBase.MapListener mapListener) {
        if (mapView == null) {
            return;
        }
        mapView.setListener(mapListener);
        mapView.setDisplayType(OrderMapBase.DisplayType.UPDATE_ORDER);
        mapView.setShouldUseGeocoding(true);
        mapView.requestRedraw();
    }
}
