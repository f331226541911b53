package app.ui.address;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

/**
 * An address as an address row shows it: a search suggestion, a saved (history or favourite)
 * address, or an address of the order being made.
 */
public class AddressItem {

    /** What a suggested address is; decides its icon. */
    public enum AddressKind {
        HOUSE,
        STREET,
        POINT,
        UNKNOWN
    }

    private String title;
    private String subtitle;
    private double latitude;
    private double longitude;
    /** The name a favourite address was saved under. */
    @Nullable
    private String name;
    private boolean favorite;
    private String entranceNumber;
    private String cleanCity;
    private boolean cleanPoi;
    /** Null for addresses that are not search suggestions. */
    @Nullable
    private AddressKind kind;

    public AddressItem(SuggestedAddress address) {
        title = address.getTitle();
        subtitle = address.getSubtitle();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        name = address.getName();
        favorite = address.isFavorite();
        entranceNumber = address.getEntranceNumber();
        cleanCity = address.getCleanCity();
        cleanPoi = address.isCleanPoi();
        SuggestedAddress.AddressType type = address.getAddressType();
        if (type == SuggestedAddress.AddressType.HOUSE) {
            kind = AddressKind.HOUSE;
        } else if (type == SuggestedAddress.AddressType.STREET) {
            kind = AddressKind.STREET;
        } else if (type == SuggestedAddress.AddressType.POINT) {
            kind = AddressKind.POINT;
        } else {
            kind = AddressKind.UNKNOWN;
        }
    }

    public AddressItem(HistoryAddress address) {
        title = address.getTitle();
        subtitle = address.getSubtitle();
        latitude = address.getLat();
        longitude = address.getLon();
        name = address.getName();
        // A saved address is a favourite exactly when it has a name.
        favorite = !TextUtils.isEmpty(address.getName());
        entranceNumber = address.getEntranceNumber();
        cleanCity = address.getCleanCity();
        cleanPoi = address.getIsCleanPoi() == 1;
    }

    public AddressItem(AddressBeforeCreating address) {
        title = address.getTitle();
        subtitle = address.getSubtitle();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        name = address.getName();
        favorite = address.isFavorite();
        entranceNumber = address.getEntranceNumber();
        cleanCity = address.getCleanCity();
        cleanPoi = address.isCleanPoi();
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public boolean isCleanPoi() {
        return cleanPoi;
    }

    @Nullable
    public AddressKind getKind() {
        return kind;
    }

    /** A point picked on the map that has no address text, only its coordinates. */
    public boolean hasOnlyCoordinates() {
        return TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle) && (latitude != 0.0 || longitude != 0.0);
    }

    /** Gives an address that has only coordinates a readable title. */
    public void setCoordinatesTitle(String coordinatesTitle) {
        if (hasOnlyCoordinates()) {
            title = coordinatesTitle;
        }
    }

    /** A favourite shows its saved name as the title, so the address text goes to the subtitle. */
    public String getSubtitleForFavorite() {
        if (!TextUtils.isEmpty(subtitle)) {
            return title + ", " + subtitle;
        }
        return title;
    }
}
