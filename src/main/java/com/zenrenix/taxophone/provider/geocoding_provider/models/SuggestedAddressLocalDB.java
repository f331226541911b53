/*
 * An address suggestion from the local database whose subtitle is always the city and whose title
 * is built from street, house or poi, depending on the address type.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import address.GeocodingRouter.GeoProviderType;

@Keep
public class SuggestedAddressLocalDB extends SuggestedAddress {

  public SuggestedAddressLocalDB(
      String street,
      String house,
      String city,
      String poi,
      GeoPosition geoPosition,
      AddressType addressType,
      GeoProviderType geocodingType) {
    super(street, house, city, poi, geoPosition, addressType, geocodingType, null);
  }

  @Override
  public String getSubtitle() {
    return city;
  }

  /**
   * HOUSE gives "street, house", or street alone, or "" when street is empty. STREET returns
   * street and POINT returns poi, either possibly null. UNKNOWN stays "".
   */
  @Override
  public String getTitle() {
    String title = "";
    switch (addressType) {
      case HOUSE:
        if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(house)) {
          title = street + ", " + house;
        } else if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(house)) {
          title = street;
        }
        break;
      case STREET:
        title = street;
        break;
      case POINT:
        title = poi;
        break;
    }
    return title;
  }
}
