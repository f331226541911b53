/*
 * An address suggestion that shows a provider-given name as its title and picks its subtitle from
 * the address type, city and description text.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import address.GeocodingRouter.GeoProviderType;

@Keep
public class SuggestedAddressYandex extends SuggestedAddress {

  /**
   * A separate field from the base class's private name; getName() still returns the base field,
   * which stays null here.
   */
  private final String name;
  private final String descriptionText;

  public SuggestedAddressYandex(
      String street,
      String house,
      String city,
      String poi,
      String name,
      String descriptionText,
      GeoPosition geoPosition,
      AddressType addressType,
      GeoProviderType geocodingType) {
    super(street, house, city, poi, geoPosition, addressType, geocodingType, null);

    this.name = name;
    this.descriptionText = descriptionText;
  }

  /**
   * POINT or UNKNOWN with a description shows the description. Otherwise the city is shown, then
   * the description, then "". Example: HOUSE, city "Moscow", description "Russia" gives "Moscow".
   */
  @Override
  public String getSubtitle() {
    String subTitle = "";
    if (addressType != AddressType.HOUSE
        && addressType != AddressType.STREET
        && !TextUtils.isEmpty(descriptionText)) {
      subTitle = descriptionText;
    } else if (!TextUtils.isEmpty(city)) {
      subTitle = city;
    } else if (!TextUtils.isEmpty(descriptionText)) {
      subTitle = descriptionText;
    }
    return subTitle;
  }

  @Override
  public String getTitle() {
    return name;
  }
}
