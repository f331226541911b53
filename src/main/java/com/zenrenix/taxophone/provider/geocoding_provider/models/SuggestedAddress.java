/*
 * A base model for one address suggestion. It holds display text, street parts, coordinates,
 * favorite data and the provider type. Instances are built by copying an order draft, a history
 * record or a UI item, or from geocoder parts through the component constructor that the provider
 * subclasses call; those subclasses override getTitle and getSubtitle. equals is a loose, mostly
 * case-insensitive match, and hashCode covers only what equals always checks. sortInfo is a
 * separate mutable holder for sorting data on each instance.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import address.GeocodingRouter.GeoProviderType;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.utils.ITitled;

import app.ui.address.AddressItem;

@Keep
public class SuggestedAddress implements ITitled, ICoordinated {

  /**
   * Defaults to "" so that the copying constructors keep a non-null title when they return early
   * on a null source.
   */
  private String title = "";
  private String subtitle;
  protected String street = null;
  protected String house = null;
  protected String city = null;
  protected String poi = null;
  private String name; // имя избранного адреса
  private double longitude = 0.0;
  private double latitude = 0.0;
  private Integer databaseId;
  private boolean favorite;
  protected AddressType addressType = AddressType.UNKNOWN;
  private String entranceNumber;
  private String cleanCity;
  private boolean cleanPoi;
  private String placeId;
  private boolean needToSearchHouses;
  private GeoProviderType geocodingType = GeoProviderType.UNKNOWN;

  /**
   * Public and mutable; equals, hashCode and toString never touch it.
   */
  public SortInfo sortInfo = new SortInfo();

  public SuggestedAddress(String title) {
    this.title = title;
    this.addressType = AddressType.UNKNOWN;
    this.geocodingType = GeoProviderType.UNKNOWN;
  }

  public SuggestedAddress(AddressBeforeCreating addressBeforeCreating) {
    // A null source keeps every default: empty title, UNKNOWN types and 0/0 coordinates, so
    // withCoordinates is false.
    if (addressBeforeCreating == null) return;

    title = addressBeforeCreating.getTitle() != null ? addressBeforeCreating.getTitle() : "";
    subtitle = addressBeforeCreating.getSubtitle();
    latitude = addressBeforeCreating.getLatitude();
    longitude = addressBeforeCreating.getLongitude();
    entranceNumber = addressBeforeCreating.getEntranceNumber();
    cleanCity = addressBeforeCreating.getCleanCity();
    this.cleanPoi = addressBeforeCreating.isCleanPoi();
  }

  public SuggestedAddress(HistoryAddress historyAddress) {
    if (historyAddress == null) return;

    this.title = historyAddress.getTitle();
    this.subtitle = historyAddress.getSubtitle();
    this.longitude = historyAddress.getLon();
    this.latitude = historyAddress.getLat();
    this.databaseId = historyAddress.getId();
    // Favorite is derived from the name, not stored: name "Home" gives true, while null or ""
    // gives false.
    this.favorite = !TextUtils.isEmpty(historyAddress.getName());
    this.name = historyAddress.getName();
    this.entranceNumber = historyAddress.getEntranceNumber();
    this.cleanCity = historyAddress.getCleanCity();
    // The history record stores this flag as an int; only exactly 1 maps to true.
    this.cleanPoi = historyAddress.getIsCleanPoi() == 1;
  }

  public SuggestedAddress(AddressItem addressItem) {
    if (addressItem == null) return;

    this.title = addressItem.getTitle();
    this.subtitle = addressItem.getSubtitle();
    this.longitude = addressItem.getLongitude();
    this.latitude = addressItem.getLatitude();
    this.favorite = !TextUtils.isEmpty(addressItem.getName());
    this.name = addressItem.getName();
    this.entranceNumber = addressItem.getEntranceNumber();
    this.cleanCity = addressItem.getCleanCity();
    this.cleanPoi = addressItem.isCleanPoi();
  }

  /**
   * The title is taken from street, or "" when street is null, and subtitle stays null for
   * subclasses to compute. cleanCity copies city. cleanPoi needs a non-empty poi and the POINT
   * type, so poi "Mall" with HOUSE gives false. A null geoPosition leaves the coordinates at 0/0.
   */
  public SuggestedAddress(
      String street,
      String house,
      String city,
      String poi,
      GeoPosition geoPosition,
      AddressType addressType,
      GeoProviderType geocodingType,
      String placeId) {
    this.street = street;
    this.house = house;
    this.city = city;
    this.poi = poi;
    if (geoPosition != null) {
      this.latitude = geoPosition.getLatitude();
      this.longitude = geoPosition.getLongitude();
    }
    this.addressType = addressType;
    this.geocodingType = geocodingType;
    this.cleanCity = city;
    this.cleanPoi = poi != null && !poi.isEmpty() && addressType == AddressType.POINT;
    this.placeId = placeId;
    this.title = street == null ? "" : street;
  }

  /**
   * Each call builds a new instance with an empty title and UNKNOWN types.
   */
  public static SuggestedAddress getEmpty() {
    return new SuggestedAddress("");
  }

  /**
   * Title and favorite must always match. The other text fields are compared, ignoring case, only
   * when both sides are non-null; a null on either side counts as a match. So "Lenina" with a null
   * house equals "lenina" with house "5", and also equals one with house "7", even though those
   * two are not equal to each other. Coordinates, types, databaseId and placeId are never
   * compared.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (!(o instanceof SuggestedAddress)) {
      return false;
    }

    SuggestedAddress address = (SuggestedAddress) o;

    // Reads the title field directly, not getTitle(), so subclasses that build their title on
    // demand are compared by the stored street-derived title.
    boolean equalsTitle = title.equalsIgnoreCase(address.title);
    boolean equalsSubtitle =
        (subtitle != null && address.subtitle != null)
            ? subtitle.equalsIgnoreCase(address.subtitle)
            : true;
    boolean equalsStreet =
        (street != null && address.street != null)
            ? street.equalsIgnoreCase(address.street)
            : true;
    boolean equalsHouse =
        (house != null && address.house != null) ? house.equalsIgnoreCase(address.house) : true;
    boolean equalsCity =
        (city != null && address.city != null) ? city.equalsIgnoreCase(address.city) : true;
    boolean equalsPoi =
        (poi != null && address.poi != null) ? poi.equalsIgnoreCase(address.poi) : true;
    boolean equalsFavorite = favorite == address.favorite;
    boolean equalsName =
        (name != null && address.name != null) ? name.equalsIgnoreCase(address.name) : true;
    boolean equalsEntranceNumber =
        (entranceNumber != null && address.entranceNumber != null)
            ? entranceNumber.equalsIgnoreCase(address.entranceNumber)
            : true;

    return equalsTitle
        && equalsSubtitle
        && equalsStreet
        && equalsHouse
        && equalsCity
        && equalsPoi
        && equalsFavorite
        && equalsName
        && equalsEntranceNumber;
  }

  @Override
  public int hashCode() {
    // Only the fields that equals always compares: the title ignoring case, and favorite.
    int h = favorite ? 1 : 0;
    if (title != null) {
      for (int i = 0; i < title.length(); i++) {
        // Each character is folded upper-then-lower, the same per-character rule equalsIgnoreCase
        // uses, so "AB" and "ab" hash alike. For a non-favorite titled "Ab": 97, then 31*97+98 =
        // 3105.
        h = 31 * h + Character.toLowerCase(Character.toUpperCase(title.charAt(i)));
      }
    }
    return h;
  }

  public AddressType getAddressType() {
    return addressType;
  }

  public String getCity() {
    return city;
  }

  public String getCleanCity() {
    return cleanCity;
  }

  /**
   * Non-POINT addresses return street. POINT returns a non-empty poi, or falls back to street. The
   * result may be null.
   */
  public String getComparableTitle() {
    if (addressType != AddressType.POINT) {
      return street;
    }

    if (poi != null && !poi.isEmpty()) {
      return poi;
    }

    return street;
  }

  public Integer getDatabaseId() {
    return databaseId;
  }

  public String getEntranceNumber() {
    return entranceNumber;
  }

  public GeoProviderType getGeocodingType() {
    return geocodingType;
  }

  public String getHouse() {
    return house;
  }

  /**
   * A null house becomes "", and the run of 2+ whitespace this leaves is collapsed: ("Lenina",
   * null, "Moscow") gives "Lenina Moscow". A null street or city is printed as "null" by
   * String.format.
   */
  public String getIdentityString() {
    return String.format("%1$s %2$s %3$s", street, house == null ? "" : house, city)
        .replaceAll("\\s{2,}", " ");
  }

  @Override
  public double getLatitude() {
    return latitude;
  }

  @Override
  public double getLongitude() {
    return longitude;
  }

  public String getName() {
    return name;
  }

  public String getPlaceId() {
    return placeId;
  }

  public String getPoi() {
    return poi;
  }

  public String getStreet() {
    return street;
  }

  public String getSubtitle() {
    return subtitle;
  }

  @Override
  public String getTitle() {
    return title;
  }

  /**
   * A null or empty placeId both count as absent.
   */
  public boolean hasPlaceId() {
    return placeId != null && !placeId.isEmpty();
  }

  /**
   * Matches the fixed literal exactly or the localized resource string ignoring case, then also
   * needs an empty subtitle and non-zero coordinates. The resource is resolved through the
   * application instance on every call.
   */
  public boolean isByLocationAddress() {
    String onlyCoordinates =
        TaxophoneApplication.instance().getResources().getString(R.string.address_view_only_coordinates);
    return (title.equals("По координатам") || title.equalsIgnoreCase(onlyCoordinates))
        && TextUtils.isEmpty(subtitle)
        && withCoordinates();
  }

  public boolean isCleanPoi() {
    return cleanPoi;
  }

  public boolean isFavorite() {
    return favorite;
  }

  public boolean isNeedToSearchHouses() {
    return needToSearchHouses;
  }

  /**
   * Same test as isStreetAddress.
   */
  public boolean isStreet() {
    return addressType != null && addressType == AddressType.STREET;
  }

  public boolean isStreetAddress() {
    return getAddressType() != null && getAddressType().equals(AddressType.STREET);
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public void setNeedToSearchHouses(boolean needToSearchHouses) {
    this.needToSearchHouses = needToSearchHouses;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String toString() {
    return "SuggestedAddress{"
        + "title='"
        + title
        + '\''
        + ", subtitle='"
        + subtitle
        + '\''
        + ", city='"
        + city
        + '\''
        + ", name='"
        + name
        + '\''
        + ", street='"
        + street
        + '\''
        + ", house='"
        + house
        + '\''
        + ", poi='"
        + poi
        + '\''
        + ", databaseId="
        + databaseId
        + ", favorite="
        + favorite
        + ", longitude="
        + longitude
        + ", latitude="
        + latitude
        + ", addressType="
        + addressType
        + ", entranceNumber='"
        + entranceNumber
        + ", placeId='"
        + placeId
        + '\''
        + '}';
  }

  /**
   * False only when both axes are exactly 0, so (0, 37.6) counts as having coordinates here.
   */
  @Override
  public boolean withCoordinates() {
    return !(latitude == 0 && longitude == 0);
  }

  public enum AddressType {
    HOUSE,
    STREET,
    POINT,
    UNKNOWN
  }

  /**
   * Plain public fields with no logic of their own.
   */
  public static class SortInfo {
    public String sortKey;
    public String sortTitle;
    public String sortSubtitle;
    public String sortCity;
    public String sortStreet;
    public String[] sortTags;
    public String[] sortTagsExtra;
    public double sortDistance;
  }
}
