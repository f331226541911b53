/*
 * Holds one city entry read through Gson from JSON keys such as "id", "name" and
 * "position_in_list", together with an optional centre circle, a VtmInfo and a GeoPolygon. Two
 * notions of identity coexist: equals and hashCode compare names without regard to case, while
 * isTheSameGeoObject compares the numeric id. Two entries with one id but different names
 * therefore pass one test and fail the other. Lists of entries are ordered by CityInfoComparator
 * on the stored position. CityCircle reports whether its centre and radii are usable before
 * callers build a Location from it.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import android.location.Location;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

import geo.GeoPolygon;

@Keep
public class CityInfo {
    @SerializedName("is_selected")
    private boolean isSelected;
    @SerializedName("is_visible")
    private boolean isVisible;
    @SerializedName("id")
    private int geoObjectId;
    @SerializedName("name")
    private String name;
    @SerializedName("city_circle")
    private CityCircle cityCircle;
    @SerializedName("vtm_info")
    private VtmInfo vtmInfo;
    @SerializedName("polygon")
    private GeoPolygon polygon;
    /**
     * Sort key for CityInfoComparator; lower values come first.
     */
    @SerializedName("position_in_list")
    private int position;


    /**
     * Orders entries ascending by position; for example, positions 3 and 5 give -1 and positions 5
     * and 3 give 1. If either argument is null, the pair compares as equal (0) instead of
     * throwing.
     */
    @Keep
    public static class CityInfoComparator implements Comparator<CityInfo> {
        @Override
        public int compare(CityInfo fst, CityInfo snd) {
            if (fst != null && snd != null) {
                if (fst.getPosition() < snd.getPosition()) {
                    return -1;
                } else if (snd.getPosition() < fst.getPosition()) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * A centre point with two radii: radius backs isValid and companyRadius backs
     * isValidForRadiusCheck.
     */
    @Keep
    public static class CityCircle {

        @SerializedName("radius")
        private int radius;
        @SerializedName("latitude")
        private double latitude;
        @SerializedName("longitude")
        private double longitude;
        @SerializedName("company_radius")
        private int companyRadius;

        public CityCircle(double latitude, double longitude, int radius, int companyRadius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.companyRadius = companyRadius;
        }

        /**
         * A coordinate exactly equal to 0 counts as missing, and the radius must be positive. For
         * example, (55.7, 37.6) with radius 0 and companyRadius 500 fails isValid but passes
         * isValidForRadiusCheck.
         */
        public boolean isValid() {
            return !(latitude == 0 || longitude == 0 || radius <= 0);
        }

        public boolean isValidForRadiusCheck() {
            return !(latitude == 0 || longitude == 0 || companyRadius <= 0);
        }

        public boolean centerExists() {
            return !(latitude == 0 || longitude == 0);
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getRadius() {
            return radius;
        }

        public int getCompanyRadius() {
            return companyRadius;
        }

        /**
         * Builds a fresh Location carrying only latitude and longitude under a fixed provider
         * label. It does not check centerExists, so a missing centre yields (0, 0).
         */
        public Location getLocation() {
            Location location = new Location("dumb provider");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Matches names case-insensitively; an entry whose own name is null is unequal to every
        // object.
        return o instanceof CityInfo && this.name != null && this.name.equalsIgnoreCase(((CityInfo) o).name);
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0.
        if (name == null) {
            return 0;
        }
        // Follows the String.hashCode formula over case-folded characters, so names equal under
        // equalsIgnoreCase, such as "Omsk" and "OMSK", get the same hash.
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        }
        return h;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public int getGeoObjectId() {
        return geoObjectId;
    }

    public void setGeoObjectId(int geoObjectId) {
        this.geoObjectId = geoObjectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CityCircle getCityCircle() {
        return cityCircle;
    }

    public void setCityCircle(CityCircle cityCircle) {
        this.cityCircle = cityCircle;
    }

    public VtmInfo getVtmInfo() {
        return vtmInfo;
    }

    public void setVtmInfo(VtmInfo vtmInfo) {
        this.vtmInfo = vtmInfo;
    }

    public GeoPolygon getPolygon() {
        return polygon;
    }

    public void setPolygon(GeoPolygon polygon) {
        this.polygon = polygon;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Compares identity by the JSON "id" field, independent of name; null gives false.
     */
    public boolean isTheSameGeoObject(CityInfo other) {
        return other != null && geoObjectId == other.geoObjectId;
    }

    @Override
    public String toString() {
        return name + " geoObjectId=" + geoObjectId + " position=" + position;
    }
}
