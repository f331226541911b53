package mapmodels;

import android.content.Context;
import android.location.Location;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * One thing drawn on the map: a crew, an order address, the user's position, a road event, or
 * (in subclasses) a route. The id tells which: a positive id is a crew number; negative ids are the
 * fixed kinds below. The marker is drawn from {@link #getLayoutResource()} filled with the pictures
 * of {@link #getImageViews()}.
 */
public class MarkerInfo {

    /** The departure (pickup) address. */
    public static final int ID_DEPARTURE = -100;
    /** The destination address. */
    public static final int ID_ARRIVAL = -101;
    /** The user's own position. */
    public static final int ID_LOCATION = -102;
    /** An intermediate stop. */
    public static final int ID_STOP = -103;
    /** A road event. */
    public static final int ID_ROAD_EVENT = -105;

    @Nullable
    private Integer id;
    private LatLng latLng;
    /** The kind of picture (for crews: the state the car is drawn in). */
    private int markerType;
    /** Place of an address marker in the route (0 is the departure). */
    private int order;
    /** State of a crew (free, busy, ...) as the server reports it. */
    private int status;
    /** What the marker stands for (a crew, a road event) for whoever handles its clicks. */
    @Nullable
    private Object payload;

    private Queue<KeyPoint> keyPoints = new LinkedList<>();
    @Nullable
    private KeyPoint currentKeyPoint;
    private boolean animationCanceled;

    private boolean marker = true;
    private boolean selected;
    private boolean active = true;
    private boolean fixedPosition;
    private float rotation;
    private float scale = 1f;

    private int crewGroupId;
    private List<Integer> imageKeys = new ArrayList<>();

    @Nullable
    private Date startDate;
    @Nullable
    private Date endDate;

    @LayoutRes
    private int layoutResource = R.layout.map_marker_view;
    private List<ImageView> imageViews = new ArrayList<>();

    public MarkerInfo(@Nullable Integer id, LatLng latLng) {
        this.id = id;
        this.latLng = latLng;
    }

    /** The marker of an order address being made: the departure or the destination pin. */
    public MarkerInfo(AddressBeforeCreating address, boolean departure, Context context) {
        this(departure ? ID_DEPARTURE : ID_ARRIVAL, new LatLng(address.getLatitude(), address.getLongitude()));
        this.order = departure ? 0 : 1;
        this.fixedPosition = true;
        setPicture(context, departure ? R.drawable.map_marker_departure : R.drawable.map_marker_arrival);
    }

    /** The marker of an address of an order already made. */
    public MarkerInfo(AddressAfterCreating address, boolean departure, Context context) {
        this(departure ? ID_DEPARTURE : ID_ARRIVAL, new LatLng(address.getLatitude(), address.getLongitude()));
        this.order = departure ? 0 : 1;
        this.fixedPosition = true;
        setPicture(context, departure ? R.drawable.map_marker_departure : R.drawable.map_marker_arrival);
    }

    /** The marker of the user's position; it points the way the user moves. */
    public MarkerInfo(Context context, Location location) {
        this(ID_LOCATION, new LatLng(location.getLatitude(), location.getLongitude()));
        this.rotation = location.hasBearing() ? location.getBearing() : 0f;
        setPicture(context, R.drawable.map_marker_location);
    }

    private void setPicture(Context context, @DrawableRes int drawable) {
        ImageView image = new ImageView(context);
        image.setImageDrawable(ContextCompat.getDrawable(context, drawable));
        imageViews = new ArrayList<>(Collections.singletonList(image));
    }

    @Nullable
    public Integer getId() {
        return id;
    }

    public void setId(@Nullable Integer id) {
        this.id = id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public int getMarkerType() {
        return markerType;
    }

    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Nullable
    public Object getPayload() {
        return payload;
    }

    public void setPayload(@Nullable Object payload) {
        this.payload = payload;
    }

    /** The points the crew passed and still has to be moved through, oldest first. */
    public Queue<KeyPoint> getKeyPoints() {
        return keyPoints;
    }

    public void setKeyPoints(@Nullable Queue<KeyPoint> keyPoints) {
        this.keyPoints = keyPoints != null ? keyPoints : new LinkedList<>();
    }

    /** The point the marker is moving from now, null when it is not moving. */
    @Nullable
    public KeyPoint getCurrentKeyPoint() {
        return currentKeyPoint;
    }

    public void setCurrentKeyPoint(@Nullable KeyPoint currentKeyPoint) {
        this.currentKeyPoint = currentKeyPoint;
    }

    public boolean isAnimationCanceled() {
        return animationCanceled;
    }

    public void setAnimationCanceled(boolean animationCanceled) {
        this.animationCanceled = animationCanceled;
    }

    /** False for things drawn as lines (routes), true for point markers. */
    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Whether the crew can take the order (an inactive crew is drawn faded). */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether the marker stays where it is (an address) rather than moving (a crew). */
    public boolean isFixedPosition() {
        return fixedPosition;
    }

    public void setFixedPosition(boolean fixedPosition) {
        this.fixedPosition = fixedPosition;
    }

    /** Heading of the car or the user, degrees clockwise from north; 0 when unknown. */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    /**
     * The map icon id of the crew's picture at index (a crew may have one picture per state); the
     * last one for an index past the end, 0 when there is none.
     */
    public int getImageKey(int index) {
        if (imageKeys.isEmpty()) return 0;
        return imageKeys.get(Math.max(0, Math.min(index, imageKeys.size() - 1)));
    }

    public void setImageKeys(@Nullable List<Integer> imageKeys) {
        this.imageKeys = imageKeys != null ? new ArrayList<>(imageKeys) : new ArrayList<>();
    }

    /** When the road event starts being shown. */
    @Nullable
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(@Nullable Date startDate) {
        this.startDate = startDate;
    }

    /** When the road event stops being shown. */
    @Nullable
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(@Nullable Date endDate) {
        this.endDate = endDate;
    }

    @LayoutRes
    public int getLayoutResource() {
        return layoutResource;
    }

    public void setLayoutResource(@LayoutRes int layoutResource) {
        this.layoutResource = layoutResource;
    }

    /** The pictures the marker is drawn with, in the order of the layout's image places. */
    public List<ImageView> getImageViews() {
        return imageViews;
    }

    public void setImageViews(@Nullable List<ImageView> imageViews) {
        this.imageViews = imageViews != null ? imageViews : new ArrayList<>();
    }
}
