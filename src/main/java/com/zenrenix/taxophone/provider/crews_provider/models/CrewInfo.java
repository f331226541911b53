package com.zenrenix.taxophone.provider.crews_provider.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.VehicleItem;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * A crew (driver and car) as the server sends it: the crews near the order, the crew assigned to it,
 * and the drivers bidding in an auction.
 */
@Keep
public class CrewInfo {

    @SerializedName("crew_id")
    private int id;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("driver_id")
    private int driverId;
    @SerializedName("driver_name")
    private String driverName;
    @SerializedName("driver_phone")
    private String driverPhone;
    @SerializedName("driver_photo")
    private String driverPhoto;
    @SerializedName("car_photo")
    private String carPhoto;
    @SerializedName("car_mark")
    private String carMark;
    @SerializedName("car_model")
    private String carModel;
    @SerializedName("car_color")
    private String carColor;
    @SerializedName("car_number")
    private String carNumber;
    @SerializedName("car_id")
    private int carId;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("distance")
    private int distance;
    @SerializedName("driver_cost")
    private Double driverCost;
    @SerializedName("passengers_places")
    private int passengersPlaces;
    @SerializedName("rating")
    private double rating;
    @SerializedName("source_time")
    private int sourceTime;
    @SerializedName("timeout")
    private String timeout;
    @SerializedName("is_favorite")
    private boolean favorite;
    @SerializedName("favorite_kind")
    private String favoriteKind;
    @SerializedName("driver_info")
    private String driverInfo;
    @SerializedName("partner_info")
    private String partnerInfo;
    @SerializedName("key_points")
    private List<KeyPoint> keyPoints;
    private transient Queue<KeyPoint> crewKeyPoints;

    public CrewInfo() {
    }

    /** The crew a bundle vehicle offer names: its crew, group, car and driver ids. */
    public CrewInfo(VehicleItem item) {
        this.id = item.getCrewId();
        this.crewGroupId = item.getCrewGroupId();
        this.carId = item.getCarId();
        this.driverId = item.getDriverId();
    }

    /** The points the crew passed, oldest first; the map takes them off as it moves the marker. */
    public Queue<KeyPoint> getCrewKeyPoints() {
        if (crewKeyPoints == null) {
            crewKeyPoints = keyPoints != null ? new ArrayDeque<>(keyPoints) : new ArrayDeque<>();
        }
        return crewKeyPoints;
    }

    public boolean withCoordinates() {
        return latitude != 0.0 && longitude != 0.0;
    }

    public boolean isEmpty() {
        return id <= 0 && TextUtils.isEmpty(carNumber) && TextUtils.isEmpty(driverName);
    }

    public String getDriverNameIfExists() {
        return !TextUtils.isEmpty(driverName) ? driverName : "";
    }

    /** The driver's name split into its first word and the rest, or null with no name. */
    public String[] getMultiLineDriverName() {
        if (TextUtils.isEmpty(driverName)) {
            return null;
        }
        String[] parts = driverName.trim().split("\\s+", 2);
        return parts.length == 2 ? parts : new String[]{parts[0], ""};
    }

    public String getMarkModelNumber() {
        return join(" ", carMark, carModel, carNumber);
    }

    public String getTitleWithoutColor() {
        return join(" ", carMark, carModel);
    }

    public boolean shouldShowRating() {
        return rating > 0.0;
    }

    public String getFormattedRating() {
        return String.format(Locale.US, "%.1f", rating);
    }

    /** Minutes until the crew reaches the departure, split into hours and minutes. */
    public int getSourceTimeHours() {
        return sourceTime / 60;
    }

    public int getSourceMinutes() {
        return sourceTime % 60;
    }

    public static Drawable getDriverPhotoPlaceholder(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.driver_photo_placeholder);
    }

    public static Drawable getImagePlaceholder() {
        return ContextCompat.getDrawable(TaxophoneApplication.getApplication(), R.drawable.car_photo_placeholder);
    }

    /** The car placeholder of a crew group: its car art, or the plain placeholder without a group. */
    public static Drawable getImagePlaceholder(CrewType crewType) {
        if (crewType == null) {
            return getImagePlaceholder();
        }
        return new android.graphics.drawable.BitmapDrawable(TaxophoneApplication.getApplication().getResources(),
                CrewType.get3DImage(crewType.getCrewMapIconId()));
    }

    private static String join(String separator, String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(part.trim());
            }
        }
        return text.toString();
    }

    public int getId() {
        return id;
    }

    /** Copies of one crew (each order state and list load makes new ones) are equal. */
    @Override
    public boolean equals(Object other) {
        return other instanceof CrewInfo && ((CrewInfo) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public int getCarId() {
        return carId;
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

    public int getDistance() {
        return distance;
    }

    public Double getDriverCost() {
        return driverCost;
    }

    public int getPassengersPlaces() {
        return passengersPlaces;
    }

    public double getRating() {
        return rating;
    }

    public String getTimeout() {
        return timeout;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * How the client marked the driver: "favourite", "black" (black list) or "usual". Without a
     * kind from the server the favourite flag decides between the first and the last.
     */
    public String getFavoriteKind() {
        if (favoriteKind != null) {
            return favoriteKind;
        }
        return favorite ? "favourite" : "usual";
    }

    /** Marks the driver; the favourite flag follows the kind. */
    public void setFavoriteKind(String favoriteKind) {
        this.favoriteKind = favoriteKind;
        this.favorite = "favourite".equals(favoriteKind);
    }

    /** The driver's legal details (self-employment, licence), or null when the server sends none. */
    public String getDriverInfo() {
        return driverInfo;
    }

    /** The carrier company's details, or null when the server sends none. */
    public String getPartnerInfo() {
        return partnerInfo;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

}
