/*
 * An address suggestion whose title and subtitle are built on first access from street, house,
 * poi, city, district, description, transport stops and a subtype, then cached. The cache counts
 * as empty while it is null or "". Transport must therefore be set before the first getSubtitle
 * call to have an effect. equals is strict: it requires the same class, the same base type and
 * matching non-null parts.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import address.AddressSettings;
import address.GeocodingRouter.GeoProviderType;

import java.util.List;

@Keep
public class SuggestedAddressDoubleGis extends SuggestedAddress {

  /**
   * Yields "a, b".
   */
  private static final String COMMA_SEP_DOUBLE_FMT = "%1$s, %2$s";
  private static final String TRIPLE_COMMA_FMT = "%1$s, %2$s, %3$s";
  /**
   * Despite the name, only one comma: ("Mall", "Lenina", "5") gives "Mall, Lenina 5".
   */
  private static final String DOUBLE_COMMA_FMT = "%1$s, %2$s %3$s";

  private final String district;
  private final DoubleGisAddressType doubleGisAddressType;
  private final String description;
  private final boolean shouldNotAddPoiToDetailText;

  /**
   * Set after construction; getSubtitle caches its first non-empty result, so later changes here
   * are not seen.
   */
  private List<String> transport;
  private String combinedTitle;
  private String combinedSubTitle;

  public SuggestedAddressDoubleGis(
      String street,
      String house,
      String city,
      String poi,
      String district,
      String description,
      boolean shouldNotAddPoiToDetailText,
      GeoPosition geoPosition,
      AddressType addressType,
      GeoProviderType geocodingType,
      DoubleGisAddressType doubleGisAddressType) {
    // placeId is passed as null, so hasPlaceId is always false for this type.
    super(street, house, city, poi, geoPosition, addressType, geocodingType, null);
    this.district = district;
    this.description = description;
    this.shouldNotAddPoiToDetailText = shouldNotAddPoiToDetailText;
    this.doubleGisAddressType = doubleGisAddressType;
  }

  /**
   * Starts from city. When city and poi are both set, differ ignoring case, and the flag is off,
   * street plus house gives "city, street, house" and street alone gives "city, street". With no
   * street, a non-empty transport list is returned joined by commas, skipping the district steps.
   * District replaces the subtitle only when city is null. It is appended only when the setting is
   * on and city is non-null. Example: Moscow, Cafe, Lenina, 5, Central, setting on gives "Moscow,
   * Lenina, 5, Central". A null city and null district give null.
   */
  private String getDetailText(
      String street,
      String house,
      String poi,
      String city,
      String district,
      boolean shouldNotAddPoiToDetailText) {
    String subTitle = city;

    final boolean cityIsPoi = city != null && poi != null && city.equalsIgnoreCase(poi);

    if ((city == null || poi == null || cityIsPoi) || shouldNotAddPoiToDetailText) {
      // ignore
    } else {
      if (!TextUtils.isEmpty(street)) {
        if (!TextUtils.isEmpty(house)) {
          subTitle = String.format(TRIPLE_COMMA_FMT, city, street, house);
        } else {
          subTitle = String.format(COMMA_SEP_DOUBLE_FMT, city, street);
        }
      } else if (transport != null && !transport.isEmpty()) {
        return TextUtils.join(", ", transport);
      }
    }
    if (district != null) {
      if (city == null) {
        subTitle = district;
      }
    }

    if (AddressSettings.shouldShowDistrict() && !TextUtils.isEmpty(district) && city != null) {
      subTitle = String.format(COMMA_SEP_DOUBLE_FMT, subTitle, district);
    }

    return subTitle;
  }

  /**
   * Description matters only when poi, street and house are all non-empty: COMPANY then gives just
   * poi, and any other subtype gives "poi, street house". Otherwise a non-empty poi alone is the
   * title. Without a poi, an empty house gives street and a present house gives "street, house",
   * whatever the description.
   */
  private String makeAddress(String street, String house, String poi, String description) {
    String result;
    if (!TextUtils.isEmpty(poi)) {
      if ((!TextUtils.isEmpty(street) && !TextUtils.isEmpty(house))
          && !TextUtils.isEmpty(description)) {
        if (doubleGisAddressType == DoubleGisAddressType.COMPANY) {
          result = poi;
        } else {
          result = String.format(DOUBLE_COMMA_FMT, poi, street, house);
        }
      } else if (TextUtils.isEmpty(description)) {
        result = poi;
      } else {
        result = poi;
      }
    } else if (TextUtils.isEmpty(description) && TextUtils.isEmpty(house)) {
      result = street;
    } else if (TextUtils.isEmpty(description)) {
      result = String.format(COMMA_SEP_DOUBLE_FMT, street, house);
    } else if (TextUtils.isEmpty(house)) {
      result = street;
    } else {
      result = String.format(COMMA_SEP_DOUBLE_FMT, street, house);
    }
    return result;
  }

  /**
   * Case-sensitive. District, city, street and house must all be non-null and equal, poi must be
   * equal or both null, and coordinates must match exactly. A null in any of the first four makes
   * two distinct objects unequal even when every field matches. hashCode is inherited and hashes
   * the base title field, which comes from street, so equal instances hash alike.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    SuggestedAddressDoubleGis that = (SuggestedAddressDoubleGis) obj;
    if (this.getAddressType() == that.getAddressType()) {
      if (this.district != null && that.district != null) {
        if (this.district.equals(that.district)) {
          if (this.city != null && that.city != null) {
            if (this.city.equals(that.city)) {
              if (this.getStreet() != null && that.getStreet() != null) {
                if (this.getStreet().equals(that.getStreet())) {
                  if (this.getHouse() != null && that.getHouse() != null) {
                    if (this.getHouse().equals(that.getHouse())) {
                      if ((this.poi != null && that.poi != null && this.poi.equals(that.poi))
                          || (this.poi == null && that.poi == null)) {
                        return this.getLatitude() == that.getLatitude()
                            && this.getLongitude() == that.getLongitude();
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  public String getDistrict() {
    return district;
  }

  public DoubleGisAddressType getDoubleGisAddressType() {
    return doubleGisAddressType;
  }

  @Override
  public String getSubtitle() {
    // An empty result is not kept as cached, so it is recomputed on every call.
    if (combinedSubTitle == null || combinedSubTitle.equals("")) {
      combinedSubTitle =
          getDetailText(
              getStreet(),
              getHouse(),
              getPoi(),
              getCity(),
              district,
              shouldNotAddPoiToDetailText);
    }
    return combinedSubTitle;
  }

  @Override
  public String getTitle() {
    // As with the subtitle, an empty or null result is rebuilt on each call.
    if (combinedTitle == null || combinedTitle.equals("")) {
      combinedTitle = makeAddress(getStreet(), getHouse(), getPoi(), description);
    }
    return combinedTitle;
  }

  public List<String> getTransport() {
    return transport;
  }

  public boolean isStation() {
    return this.doubleGisAddressType == DoubleGisAddressType.STATION;
  }

  public void setTransport(List<String> transport) {
    this.transport = transport;
  }

  @Override
  public String toString() {
    return "SuggestedAddressDoubleGis{"
        + "street='"
        + getStreet()
        + '\''
        + ", house='"
        + getHouse()
        + '\''
        + ", city='"
        + getCity()
        + '\''
        + ", poi='"
        + getPoi()
        + '\''
        + ", addressType="
        + getAddressType()
        + ", sortInfo="
        + sortInfo
        + ", district='"
        + district
        + '\''
        + ", shouldNotAddPoiToDetailText="
        + shouldNotAddPoiToDetailText
        + ", description='"
        + description
        + '\''
        + ", transport="
        + transport
        + ", doubleGisAddressType="
        + doubleGisAddressType
        + ", combinedTitle='"
        + combinedTitle
        + '\''
        + ", combinedSubTitle='"
        + combinedSubTitle
        + '\''
        + '}';
  }

  public enum DoubleGisAddressType {
    ORDINAL, COMPANY, STATION, UNKNOWN
  }
}
