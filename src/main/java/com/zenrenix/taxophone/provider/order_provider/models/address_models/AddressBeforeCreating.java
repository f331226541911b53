/*
 * Holds an address of an order before it is created, built from a copy, from an address of a
 * created order, from typed text, from a saved address or from a search suggestion; a null source
 * gives an empty title rather than null. Entrance, apartment and comment live in their own fields.
 * AddressAfterCreating joins them into the server text, and unParsedEntrance followed by
 * parseEntrance, parseApartment and parseComment splits such a text back by the same markers.
 * withCoordinates and isEmptyAddress decide whether the address has been placed or filled in at
 * all.
 */
package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import android.text.TextUtils;
import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An address of an order that is not created yet: chosen on the map, found by search or taken
 * from history. Entrance, apartment and comment are kept apart and joined into the text sent to the server.
 */
@Keep
public class AddressBeforeCreating implements Address {

    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("name")
    private String name;
    @SerializedName("city")
    private String city;
    @SerializedName("clean_city")
    private String cleanCity;
    @SerializedName("poi")
    private String poi;
    @SerializedName("clean_poi")
    private boolean cleanPoi;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("porch")
    private String entranceNumber;
    @SerializedName("apartment")
    private String apartmentNumber;
    @SerializedName("comment")
    private String comment;
    @SerializedName("additional_info")
    private String additionalInfo;
    @SerializedName("is_favorite")
    private boolean favorite;
    private boolean byLocationAddress;
    private String obtainedFrom;
    private long geocodeStartTime;

    /**
     * Each marker pattern matches at the start of the text or after a comma, then captures
     * everything up to the next comma or parenthesis. CASE_INSENSITIVE without UNICODE_CASE folds
     * only ASCII letters, so the Cyrillic markers match only in the case written here.
     */
    private static final Pattern ENTRANCE = Pattern.compile("(?:^|,\\s*)(?:под\\.|подъезд|entrance)\\s*([^,()]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern APARTMENT = Pattern.compile("(?:^|,\\s*)(?:кв\\.|квартира|apt\\.)\\s*([^,()]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches only a final parenthesised group that closes the text and holds no parentheses of
     * its own.
     */
    private static final Pattern COMMENT = Pattern.compile("\\(([^()]*)\\)\\s*$");

    public AddressBeforeCreating() {
        // The empty title makes getTitle return an empty string rather than null until setTitle is
        // called.
        this.title = "";
    }

    public AddressBeforeCreating(AddressBeforeCreating other) {
        if (other == null) {
            this.title = "";
            return;
        }
        this.title = other.title;
        this.subtitle = other.subtitle;
        this.name = other.name;
        this.city = other.city;
        this.cleanCity = other.cleanCity;
        this.poi = other.poi;
        this.cleanPoi = other.cleanPoi;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.entranceNumber = other.entranceNumber;
        this.apartmentNumber = other.apartmentNumber;
        this.comment = other.comment;
        this.additionalInfo = other.additionalInfo;
        this.favorite = other.favorite;
        this.byLocationAddress = other.byLocationAddress;
        this.obtainedFrom = other.obtainedFrom;
        this.geocodeStartTime = other.geocodeStartTime;
    }

    /** Back from an address of a created order; entrance, apartment and comment come apart from its text. */
    public AddressBeforeCreating(AddressAfterCreating address) {
        // Details come from the created address's own fields rather than being parsed from its
        // server text; a null source also leaves obtainedFrom null.
        if (address == null) {
            this.title = "";
            return;
        }
        this.title = address.getTitle() != null ? address.getTitle() : "";
        this.subtitle = address.getAddressSubtitle();
        this.city = address.getCity();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.entranceNumber = address.getEntrance();
        this.apartmentNumber = address.getApartment();
        this.comment = address.getComment();
        this.obtainedFrom = "history";
    }

    /** An address typed as text only, not yet found or placed on the map. */
    public AddressBeforeCreating(String title) {
        this.title = title != null ? title : "";
        this.obtainedFrom = "manual";
    }

    /** A saved address (history or favourite) put into an order. */
    public AddressBeforeCreating(HistoryAddress address) {
        if (address == null) {
            this.title = "";
            return;
        }
        this.title = address.getTitle() != null ? address.getTitle() : "";
        this.subtitle = address.getSubtitle();
        this.name = address.getName();
        this.cleanCity = address.getCleanCity();
        // cleanPoi is true only for the value 1, and the address counts as a favourite when a
        // saved name is set. City, apartment and comment are not taken from the saved address.
        this.cleanPoi = address.getIsCleanPoi() == 1;
        this.latitude = address.getLat();
        this.longitude = address.getLon();
        this.entranceNumber = address.getEntranceNumber();
        this.favorite = !TextUtils.isEmpty(address.getName());
        this.obtainedFrom = "history";
    }

    public AddressBeforeCreating(SuggestedAddress suggestedAddress) {
        this(suggestedAddress, "search");
    }

    public AddressBeforeCreating(SuggestedAddress suggestedAddress, String obtainedFrom) {
        // obtainedFrom is set before the null check, so even an empty address keeps its source:
        // search for the one-argument constructor.
        this.obtainedFrom = obtainedFrom;
        if (suggestedAddress == null) {
            this.title = "";
            return;
        }
        this.title = suggestedAddress.getTitle() != null ? suggestedAddress.getTitle() : "";
        this.subtitle = suggestedAddress.getSubtitle();
        this.name = suggestedAddress.getName();
        this.city = suggestedAddress.getCity();
        this.cleanCity = suggestedAddress.getCleanCity();
        this.poi = suggestedAddress.getPoi();
        this.cleanPoi = suggestedAddress.isCleanPoi();
        this.latitude = suggestedAddress.getLatitude();
        this.longitude = suggestedAddress.getLongitude();
        this.entranceNumber = suggestedAddress.getEntranceNumber();
        this.favorite = suggestedAddress.isFavorite();
        this.byLocationAddress = suggestedAddress.isByLocationAddress();
    }

    /** Zero coordinates mean the address was never placed on the map. */
    public boolean withCoordinates() {
        // Either coordinate alone at 0.0 is enough to count as unplaced.
        return latitude != 0.0 && longitude != 0.0;
    }

    public boolean isEmptyTitle() {
        // A title of only whitespace counts as empty too.
        return TextUtils.isEmpty(title) || title.trim().isEmpty();
    }

    /** Empty: neither a title nor coordinates. */
    public boolean isEmptyAddress() {
        return isEmptyTitle() && !withCoordinates();
    }

    /** A favourite shows its saved name as the title, so the address text goes to the subtitle. */
    public String getSubtitleForFavorite() {
        if (!TextUtils.isEmpty(subtitle)) {
            // With title Lenina 5 and subtitle Moscow this gives Lenina 5, Moscow; with no
            // subtitle the title stands alone.
            return title + ", " + subtitle;
        }
        return title;
    }

    /**
     * The part of a server address text after this address's title: the entrance, apartment and
     * comment the text carries, for parseEntrance, parseApartment and parseComment.
     */
    public String unParsedEntrance(String address) {
        if (address == null) {
            return null;
        }
        // Strips the title only when the trimmed text begins with the trimmed title; otherwise the
        // whole trimmed text is returned, and the parsers still run over it. Take title Lenina 5
        // and a text of the title, the entrance part with 2, the apartment part with 14, then
        // (gate). The result starts at the comma before the entrance, and the parsers then yield
        // 2, 14 and gate.
        String text = address.trim();
        if (!TextUtils.isEmpty(title) && text.startsWith(title.trim())) {
            text = text.substring(title.trim().length());
        }
        return text.trim();
    }

    public static String parseEntrance(String address) {
        return find(ENTRANCE, address);
    }

    public static String parseApartment(String address) {
        return find(APARTMENT, address);
    }

    public static String parseComment(String address) {
        return find(COMMENT, address);
    }

    private static String find(Pattern pattern, String address) {
        if (address == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(address);
        // Only the first match counts and its group is trimmed, so an apartment captured with a
        // trailing space before the parenthesis comes back as plain 14; no match or a null text
        // gives null.
        return matcher.find() ? matcher.group(1).trim() : null;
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

    public String getName() {
        return name;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    public boolean isCleanPoi() {
        return cleanPoi;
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

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public String getApartmentNumber() {
        return apartmentNumber;
    }

    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isByLocationAddress() {
        return byLocationAddress;
    }

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

}
