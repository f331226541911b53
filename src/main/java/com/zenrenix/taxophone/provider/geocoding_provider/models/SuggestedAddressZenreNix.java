/*
 * An address suggestion that keeps a place id and builds its display text from poi, street, house
 * and city. A poi takes the title and pushes the street details into the subtitle.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import androidx.annotation.Keep;

import address.GeocodingRouter.GeoProviderType;

/**
 * Suggestion from the ZenreNix geocoder. It is the only subclass here that passes a placeId
 * through to the base class.
 */
@Keep
public class SuggestedAddressZenreNix extends SuggestedAddress {

  public SuggestedAddressZenreNix(
      String street,
      String house,
      String city,
      String poi,
      GeoPosition geoPosition,
      AddressType addressType,
      GeoProviderType geocodingType,
      String placeId) {
    super(street, house, city, poi, geoPosition, addressType, geocodingType, placeId);
  }

  /**
   * With a poi: "street, house, city", "street, city", or city alone when street is empty. Without
   * a poi it is just the city. A null city is concatenated as "null".
   */
  @Override
  public String getSubtitle() {
    String title = "";

    if (poi != null && !poi.isEmpty()) {
      if ((street != null && !street.isEmpty())) {
        if (house != null && !house.isEmpty()) {
          title = street + ", " + house + ", " + city;
        } else {
          title = street + ", " + city;
        }
      } else {
        title = city;
      }
    } else {
      title = city;
    }

    return title;
  }

  /**
   * A non-empty poi wins. Otherwise a present house gives "Lenina, 5", and with no house the title
   * is street, which may be null.
   */
  @Override
  public String getTitle() {
    String title = "";
    if (poi != null && !poi.isEmpty()) {
      title = poi;
    } else {
      if ((house != null && !house.isEmpty())) {
        title = street + ", " + house;
      } else {
        title = street;
      }
    }
    return title;
  }
}
