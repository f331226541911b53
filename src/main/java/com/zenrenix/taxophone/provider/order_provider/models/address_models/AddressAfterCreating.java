/*
 * Holds one address of a created order as exchanged with the server through Gson, and turns an
 * address chosen before creation into one. The server text is built from the title and the
 * optional details, and getTitle falls back to that text when no separate title came. equals
 * treats two addresses as the same when title, point and details all match. getAddressTitle and
 * getStrangeAddress build display text, the second for an address without a title.
 */
package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import android.text.TextUtils;
import androidx.annotation.Keep;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.Locale;
import java.util.Objects;

/**
 * An address of a created order as the server sends it ("addresses" of an order), and as it is
 * sent back when an order is created or changed.
 */
@Keep
public class AddressAfterCreating implements Address {

    @Expose
    @SerializedName("address")
    private String tmAddress;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("subtitle")
    private String addressSubtitle;
    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("lat")
    private double latitude;
    @Expose
    @SerializedName("lon")
    private double longitude;
    @Expose
    @SerializedName("porch")
    private String entrance;
    @Expose
    @SerializedName("apartment")
    private String apartment;
    @Expose
    @SerializedName("comment")
    private String comment;
    @Expose
    @SerializedName("stop_duration")
    private int stopDuration;
    @Expose
    @SerializedName("stop_time_iso8601")
    private String stopTimeIso8601;
    @Expose
    @SerializedName("auto_detected")
    private boolean autoDetected;

    public enum AddressType { DEPARTURE, ARRIVAL }

    public AddressAfterCreating() {
    }

    public AddressAfterCreating(AddressAfterCreating other) {
        // A null source leaves every field at its default, giving an empty address with zero
        // coordinates.
        if (other == null) {
            return;
        }
        this.tmAddress = other.tmAddress;
        this.title = other.title;
        this.addressSubtitle = other.addressSubtitle;
        this.city = other.city;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.entrance = other.entrance;
        this.apartment = other.apartment;
        this.comment = other.comment;
        this.stopDuration = other.stopDuration;
        this.stopTimeIso8601 = other.stopTimeIso8601;
        this.autoDetected = other.autoDetected;
    }

    /**
     * From an address chosen before creating. With withDetails, entrance, apartment and comment go along;
     * the server text is the title with them joined in.
     */
    public AddressAfterCreating(AddressBeforeCreating address, boolean withDetails) {
        if (address == null) {
            return;
        }
        this.title = address.getTitle();
        this.addressSubtitle = address.getSubtitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        if (withDetails) {
            this.entrance = address.getEntranceNumber();
            this.apartment = address.getApartmentNumber();
            this.comment = address.getComment();
        }
        // Starts from the title alone, then adds each non-empty detail in a fixed order: the
        // entrance after a comma and its marker, the apartment likewise, and the comment in
        // parentheses at the end. Title Lenina 5, entrance 2, no apartment and comment gate give
        // the title, the entrance part with 2, then (gate). Without withDetails the three fields
        // stay null, so the text equals the title. AddressBeforeCreating's parsers read these same
        // markers back.
        StringBuilder text = new StringBuilder(address.getTitle() != null ? address.getTitle() : "");
        if (!TextUtils.isEmpty(entrance)) {
            text.append(", под. ").append(entrance);
        }
        if (!TextUtils.isEmpty(apartment)) {
            text.append(", кв. ").append(apartment);
        }
        if (!TextUtils.isEmpty(comment)) {
            text.append(" (").append(comment).append(")");
        }
        this.tmAddress = text.toString();
    }

    /** The same place as the server knows it: an edit that keeps it is no change of the route. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AddressAfterCreating)) {
            return false;
        }
        AddressAfterCreating other = (AddressAfterCreating) o;
        // Titles are compared through getTitle, so an empty title matches a server text equal to
        // the other's title. Subtitle, city, stop data and autoDetected take no part in the
        // comparison.
        return Objects.equals(getTitle(), other.getTitle()) && latitude == other.latitude && longitude == other.longitude
                && Objects.equals(entrance, other.entrance) && Objects.equals(apartment, other.apartment)
                && Objects.equals(comment, other.comment);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal addresses always hash alike;
        // addresses at one point that differ only in details share a hash.
        return Objects.hash(getTitle(), latitude, longitude);
    }

    public String getTitle() {
        return !TextUtils.isEmpty(title) ? title : tmAddress;
    }

    public boolean withCoordinates() {
        // Either coordinate at exactly 0.0 is enough to count as having no coordinates.
        return latitude != 0.0 && longitude != 0.0;
    }

    public boolean isEmptyAddress() {
        return TextUtils.isEmpty(getTitle()) && !withCoordinates();
    }

    public boolean isNotEmptyAddress() {
        return !isEmptyAddress();
    }

    /** An arrival the server guessed is taken as an ordinary address from now on. */
    public void removeAutoDetectArrivalAddress() {
        autoDetected = false;
    }

    /** The title; for the departure the entrance is added after the separator. */
    public String getAddressTitle(AddressType type, String separator) {
        // A null title gives an empty string, and the entrance is added only to a non-empty
        // departure text, so an address without a title never gets a bare separator and entrance.
        String text = getTitle() != null ? getTitle().trim() : "";
        if (type == AddressType.DEPARTURE && !text.isEmpty() && !TextUtils.isEmpty(entrance)) {
            text = text + separator + entrance;
        }
        return text;
    }

    /** A title for an address that has none: its subtitle, city, or else its coordinates. */
    public static String getStrangeAddress(AddressAfterCreating address, AddressType type, String separator) {
        if (address == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // Subtitle wins over city. Coordinates are used only when both are empty and
        // withCoordinates holds, with six decimals and Locale.US so the decimal mark is a dot.
        // Latitude 55.75, longitude 37.6 and separator ", " give 55.750000, 37.600000.
        if (!TextUtils.isEmpty(address.addressSubtitle)) {
            text.append(address.addressSubtitle.trim());
        } else if (!TextUtils.isEmpty(address.city)) {
            text.append(address.city.trim());
        }
        if (text.length() == 0 && address.withCoordinates()) {
            text.append(String.format(Locale.US, "%.6f", address.latitude)).append(separator)
                    .append(String.format(Locale.US, "%.6f", address.longitude));
        }
        // The entrance follows only for a departure with some text already found, so the result is
        // never the entrance alone.
        if (type == AddressType.DEPARTURE && !TextUtils.isEmpty(address.entrance) && text.length() > 0) {
            text.append(separator).append(address.entrance);
        }
        return text.toString();
    }

    public static boolean addressContainsCity(String address, String city) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(city)) {
            return false;
        }
        // Case is folded with Locale.ROOT so the result does not depend on the device language; an
        // empty or null address or city gives false.
        return address.toLowerCase(Locale.ROOT).contains(city.toLowerCase(Locale.ROOT));
    }

    public String getTmAddress() {
        return tmAddress;
    }

    public void setTmAddress(String tmAddress) {
        this.tmAddress = tmAddress;
    }

    public String getAddressSubtitle() {
        return addressSubtitle;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getEntrance() {
        return entrance;
    }

    public String getApartment() {
        return apartment;
    }

    public String getComment() {
        return comment;
    }

    public int getStopDuration() {
        return stopDuration;
    }

    public String getStopTimeIso8601() {
        return stopTimeIso8601;
    }

}
