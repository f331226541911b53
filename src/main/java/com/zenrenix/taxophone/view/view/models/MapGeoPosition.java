/*
 * Holds a latitude/longitude pair that Gson names "lat" and "lon". It is built from crews,
 * addresses, locations or other positions and can be turned into several map libraries' point
 * types. Exactly 0,0 means "no coordinates". Equality and hashing compare the coordinates after
 * NumberUtils.round at PRECISION, so positions that differ only beyond that rounding are equal.
 * geocodeStartTime travels with the position but takes no part in equality, hashing or toString.
 */
package com.zenrenix.taxophone.view.view.models;

import android.location.Location;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.yandex.mapkit.geometry.Point;

import text.NumberUtils;

import geo.GeoPoint;

import java.io.Serializable;

import positioning.PositionSource;

@Keep
public class MapGeoPosition implements Serializable {
    /**
     * The precision argument passed to NumberUtils.round in equals, approximatelyEquals and
     * hashCode.
     */
    public static final int PRECISION = 6;

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    /**
     * An extra timestamp that is ignored by equals, hashCode and toString.
     */
    private long geocodeStartTime;

    /**
     * Leaves both coordinates at 0, which withCoordinates reports as having no coordinates.
     */
    public MapGeoPosition() {

    }

    public MapGeoPosition(CrewInfo crew) {
        // Prefers the first key point returned by peek when it has coordinates; otherwise it falls
        // back to the crew's own coordinates.
        if (!crew.getCrewKeyPoints().isEmpty()) {
            KeyPoint currentKeyPoint = crew.getCrewKeyPoints().peek();
            if (currentKeyPoint != null && currentKeyPoint.withCoordinates()) {
                this.latitude = currentKeyPoint.getLatitude();
                this.longitude = currentKeyPoint.getLongitude();
            } else {
                setCoordByOldWay(crew);
            }
        } else {
            setCoordByOldWay(crew);
        }
    }

    public MapGeoPosition(PositionSource position) {
        this.latitude = position.getLatitude();
        this.longitude = position.getLongitude();
    }

    public MapGeoPosition(AddressBeforeCreating address) {
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    public MapGeoPosition(AddressAfterCreating address) {
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    /**
     * A null source, or one without coordinates, yields 0,0.
     */
    public MapGeoPosition(MapGeoPosition position) {
        if (position != null && position.withCoordinates()) {
            this.latitude = position.getLatitude();
            this.longitude = position.getLongitude();
        }
    }

    private void setCoordByOldWay(CrewInfo crew) {
        // If the crew has no coordinates, the position stays at 0,0.
        if (crew != null && crew.withCoordinates()) {
            this.latitude = crew.getLatitude();
            this.longitude = crew.getLongitude();
        }

    }

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapGeoPosition(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    /**
     * Builds the same geo.GeoPoint type as getGeoPoint, because GeoPoint is imported from geo.
     */
    public geo.GeoPoint getOmsGeoPoint() {
        return new geo.GeoPoint(latitude, longitude);
    }

    public Point getPoint() {
        return new Point(latitude, longitude);
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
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
     * Проверка ненулевых координат.
     *
     * @return true, если хотя бы одна из координат имеет значение != 0.
     */
    public boolean withCoordinates() {
        // Example: (0.0, 37.6) counts as having coordinates; only an exact 0,0 does not.
        return latitude != 0.0 || longitude != 0.0;
    }

    /**
     * Сравнение координат.
     *
     * @return true только в том случае, если latitude и longitude выстоящего и переданного в параметры объекта
     * равны, иначе возвращает false.
     */
    public boolean approximatelyEquals(MapGeoPosition o) {
        // Two 0,0 positions already return true here, because equals compares the rounded values.
        if (this.equals(o))
            return true;

        // Reached only when equals failed. A null argument, or a side without coordinates, gives
        // false.
        if ((o == null || !o.withCoordinates()) || !this.withCoordinates())
            return false;

        // Unlike equals, this uses ==, so here 0.0 matches -0.0 and NaN never matches.
        return NumberUtils.round(latitude, PRECISION) == NumberUtils.round(o.latitude, PRECISION)
                && NumberUtils.round(longitude, PRECISION) == NumberUtils.round(o.longitude, PRECISION);
    }

    /**
     * Сравнение координат.
     *
     * @return true только в том случае, если latitude и longitude выстоящего и переданного в параметры объекта
     * равны с точностью до 6 цифр, иначе возвращает false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The exact class check means that a subclass instance never equals a plain
        // MapGeoPosition.
        if (obj == null || getClass() != obj.getClass()) return false;
        MapGeoPosition that = (MapGeoPosition) obj;

        boolean checkLatitude = Double.compare(NumberUtils.round(that.latitude, PRECISION), NumberUtils.round(latitude, PRECISION)) == 0;
        boolean checkLongitude = Double.compare(NumberUtils.round(that.longitude, PRECISION), NumberUtils.round(longitude, PRECISION)) == 0;

        return checkLatitude && checkLongitude;
    }

    @Override
    public int hashCode() {
        // Hashes the same rounded values that equals compares, so equal positions get equal
        // hashes. Each long is folded to an int and the two are combined with 31.
        long lat = Double.doubleToLongBits(NumberUtils.round(latitude, PRECISION));
        long lon = Double.doubleToLongBits(NumberUtils.round(longitude, PRECISION));
        int result = (int) (lat ^ (lat >>> 32));
        return 31 * result + (int) (lon ^ (lon >>> 32));
    }

    @Override
    public String toString() {
        // Prints the raw, unrounded coordinates.
        return "MapGeoPosition{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
