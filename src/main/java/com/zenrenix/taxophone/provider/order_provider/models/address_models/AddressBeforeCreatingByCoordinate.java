package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Locale;

/**
 * An address known only by where it is on the map (no street address was found there): its title
 * is the coordinates, and screens show it as a point on the map.
 */
public class AddressBeforeCreatingByCoordinate extends AddressBeforeCreating {

    public AddressBeforeCreatingByCoordinate(MapGeoPosition position) {
        super();
        setLatitude(position.getLatitude());
        setLongitude(position.getLongitude());
        setTitle(String.format(Locale.US, "%.6f, %.6f", position.getLatitude(), position.getLongitude()));
        setObtainedFrom("coordinates");
        setGeocodeStartTime(position.getGeocodeStartTime());
    }

    @Override
    public boolean isByLocationAddress() {
        return true;
    }
}
