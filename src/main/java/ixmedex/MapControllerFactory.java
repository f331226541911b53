package ixmedex;

import android.content.Context;

import com.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
import com.zenrenix.taxophone.view.view.map.maps.OsmMapView;

import geo.DefaultGeoPoint;

/**
 * Makes the map view of the map type the user chose.
 */
public class MapControllerFactory {

    public OrderMapBase create(Context context, OrderMapBase.MapListener listener) {
        DefaultGeoPoint.MapType type = DefaultGeoPoint.getInstance().getMapType();
        OrderMapBase map = type == DefaultGeoPoint.MapType.GOOGLE || type == DefaultGeoPoint.MapType.GOOGLE_SATELLITE
                ? new GoogleMapView(context) : new OsmMapView(context);
        map.setMapType(type);
        map.setListener(listener);
        return map;
    }
}
