/*
 * A geographic coordinate pair with a geocode start timestamp, convertible to a GeoPoint. Each
 * constructor sets the timestamp differently. withCoordinates treats a zero on either axis as
 * having no coordinates.
 */
package com.zenrenix.taxophone.provider.geocoding_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import geo.GeoPoint;

@Keep
public class GeoPosition {

  private double latitude;
  private double longitude;
  private long geocodeStartTime;

  /**
   * Stamps the current wall-clock time as the geocode start; latitude and longitude stay 0, so
   * withCoordinates is false until both are set.
   */
  public GeoPosition() {
    geocodeStartTime = System.currentTimeMillis();
  }

  /**
   * Leaves geocodeStartTime at 0, unlike the no-argument constructor.
   */
  public GeoPosition(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public GeoPosition(MapGeoPosition mapGeoPosition) {
    this.latitude = mapGeoPosition.getLatitude();
    this.longitude = mapGeoPosition.getLongitude();
    this.geocodeStartTime = mapGeoPosition.getGeocodeStartTime();
  }

  public GeoPoint convertToOsmGeoPoint() {
    return new GeoPoint(getLatitude(), getLongitude());
  }

  public long getGeocodeStartTime() {
    return geocodeStartTime;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setGeocodeStartTime(long geocodeStartTime) {
    this.geocodeStartTime = geocodeStartTime;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  /**
   * Both axes must be non-zero, so (0, 37.6) counts as having no coordinates;
   * SuggestedAddress.withCoordinates accepts that same pair.
   */
  public boolean withCoordinates() {
    return latitude != 0D && longitude != 0D;
  }
}
