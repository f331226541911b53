/*
 * Room entity for one saved place, made from a search suggestion or an order address and later
 * sorted by one of three comparators. Both building constructors stamp the current time as the
 * last trip and compute the hash from title, subtitle and coordinates. Setters leave the stored
 * hash as it is, so changing those fields through setters does not refresh it. isTheSameAddress
 * rebuilds the hash from the current fields instead of reading the stored one.
 */
package com.zenrenix.taxophone.provider.saved_addresses_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * A row of the HistoryAddresses table: an address the client went to or from (history) or saved
 * under a name (a favourite; the name is what makes it one). Rows with the same hash are the same
 * place: the hash is built from the title, the subtitle and the coordinates rounded to about a
 * metre.
 */
@Keep
@Entity(tableName = "HistoryAddresses")
public class HistoryAddress {

    /**
     * Null until Room inserts the row, so autoGenerate assigns the id; the copy constructor
     * carries it over, so a copy keeps the original row's id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private Integer id;
    @ColumnInfo(name = "Title")
    private String title;
    @ColumnInfo(name = "Subtitle")
    private String subtitle;
    @ColumnInfo(name = "Entrance")
    private String entranceNumber;
    @ColumnInfo(name = "Lat")
    private double lat;
    @ColumnInfo(name = "Lon")
    private double lon;
    @ColumnInfo(name = "ObtainedFrom")
    private String obtainedFrom;
    /**
     * A new row counts its first use.
     */
    @ColumnInfo(name = "Count")
    private int count = 1;
    @ColumnInfo(name = "LastTripDate")
    private Date lastTripDate;
    @ColumnInfo(name = "Hash")
    private String hash;
    @ColumnInfo(name = "Name")
    private String name;
    @ColumnInfo(name = "IsPoi")
    private int isPoi;
    @ColumnInfo(name = "IsCleanPoi")
    private int isCleanPoi;
    @ColumnInfo(name = "CleanCity")
    private String cleanCity;

    /**
     * Also runs first in both building constructors through this(), so each new row starts with
     * the current time as its last trip.
     */
    public HistoryAddress() {
        lastTripDate = new Date();
    }

    /** A copy, id and name included. */
    public HistoryAddress(HistoryAddress other) {
        // Field for field, so the copy keeps the stored hash as it was and shares the same mutable
        // Date object for lastTripDate.
        this.id = other.id;
        this.title = other.title;
        this.subtitle = other.subtitle;
        this.entranceNumber = other.entranceNumber;
        this.lat = other.lat;
        this.lon = other.lon;
        this.obtainedFrom = other.obtainedFrom;
        this.count = other.count;
        this.lastTripDate = other.lastTripDate;
        this.hash = other.hash;
        this.name = other.name;
        this.isPoi = other.isPoi;
        this.isCleanPoi = other.isCleanPoi;
        this.cleanCity = other.cleanCity;
    }

    /** A new history row for an address found by search or on the map, used now. */
    public HistoryAddress(SuggestedAddress address) {
        this();
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.lat = address.getLatitude();
        this.lon = address.getLongitude();
        this.entranceNumber = address.getEntranceNumber();
        this.name = address.getName();
        // 1 when the suggestion names a point of interest, 0 when its poi text is null or empty.
        this.isPoi = TextUtils.isEmpty(address.getPoi()) ? 0 : 1;
        this.isCleanPoi = address.isCleanPoi() ? 1 : 0;
        this.cleanCity = address.getCleanCity();
        // Must come after the fields above are set, since the hash is built from them.
        this.hash = buildHash(title, subtitle, lat, lon);
    }

    /** A new history row for an address of an order, used now. */
    public HistoryAddress(AddressBeforeCreating address) {
        this();
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.lat = address.getLatitude();
        this.lon = address.getLongitude();
        this.entranceNumber = address.getEntranceNumber();
        // An order address sets where it came from but no name, so the row is history, not a
        // favourite.
        this.obtainedFrom = address.getObtainedFrom();
        this.isCleanPoi = address.isCleanPoi() ? 1 : 0;
        this.cleanCity = address.getCleanCity();
        this.hash = buildHash(title, subtitle, lat, lon);
    }

    /** The same place: same title and subtitle (letter case aside) and coordinates within about a metre. */
    public boolean isTheSameAddress(HistoryAddress other) {
        // A null other is never the same place.
        if (other == null) {
            return false;
        }
        // Example: titles "Main St " and "main st" both become "main st", and latitudes 55.123456
        // and 55.123459 both print as 55.12346, so the places match; 55.123454 and 55.123456 print
        // as 55.12345 and 55.12346 and do not match, though closer.
        return buildHash(title, subtitle, lat, lon).equals(buildHash(other.title, other.subtitle, other.lat, other.lon));
    }

    /** Nothing to go to: no title and no position. */
    public boolean isEmpty() {
        // A row with only a title, or only a position, is not empty.
        return TextUtils.isEmpty(title) && !withCoordinates();
    }

    public boolean withCoordinates() {
        // Exactly 0 for both counts as no position.
        return lat != 0.0 || lon != 0.0;
    }

    private static String buildHash(String title, String subtitle, double lat, double lon) {
        // Locale.US keeps a dot as the decimal point on any device language, so hashes match
        // across locales; %.5f rounds to a hundred-thousandth of a degree, about 1.1 m of
        // latitude; null text hashes like empty text.
        return String.format(Locale.US, "%s|%s|%.5f|%.5f",
                title == null ? "" : title.trim().toLowerCase(Locale.ROOT),
                subtitle == null ? "" : subtitle.trim().toLowerCase(Locale.ROOT), lat, lon);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getLastTripDate() {
        return lastTripDate;
    }

    public void setLastTripDate(Date lastTripDate) {
        this.lastTripDate = lastTripDate;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsPoi() {
        return isPoi;
    }

    public void setIsPoi(int isPoi) {
        this.isPoi = isPoi;
    }

    public int getIsCleanPoi() {
        return isCleanPoi;
    }

    public void setIsCleanPoi(int isCleanPoi) {
        this.isCleanPoi = isCleanPoi;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public void setCleanCity(String cleanCity) {
        this.cleanCity = cleanCity;
    }

    /**
     * A row with no date sorts as the oldest.
     */
    private static long time(HistoryAddress address) {
        return address.lastTripDate == null ? 0L : address.lastTripDate.getTime();
    }

    private static String nameOf(HistoryAddress address) {
        return address.name == null ? "" : address.name;
    }

    /** History order: the most recent trip first, then the most used. */
    public static class HistoryComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress a, HistoryAddress b) {
            // Arguments swapped so later dates come first: a at 2000 ms and b at 1000 ms gives -1,
            // putting a ahead.
            int byTime = Long.compare(time(b), time(a));
            // Equal times fall back to the higher count first.
            return byTime != 0 ? byTime : Integer.compare(b.count, a.count);
        }
    }

    /** Favourites by name, letter case aside. */
    public static class FavoritesComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress a, HistoryAddress b) {
            // Null names compare as empty, so unnamed rows sort before any named one.
            return nameOf(a).compareToIgnoreCase(nameOf(b));
        }
    }

    /**
     * Shortcut order: named addresses before unnamed ones, then the most used, then the most
     * recent.
     */
    public static class SortComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress a, HistoryAddress b) {
            boolean aNamed = !TextUtils.isEmpty(a.name);
            boolean bNamed = !TextUtils.isEmpty(b.name);
            // A named row precedes an unnamed one whatever their counts or dates.
            if (aNamed != bNamed) {
                return aNamed ? -1 : 1;
            }
            int byCount = Integer.compare(b.count, a.count);
            // Between rows alike in naming, the higher count comes first, 5 uses before 2; equal
            // counts go by the later trip.
            return byCount != 0 ? byCount : Long.compare(time(b), time(a));
        }
    }
}
