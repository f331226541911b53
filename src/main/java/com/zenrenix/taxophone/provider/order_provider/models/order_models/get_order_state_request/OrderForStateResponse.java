/*
 * Holds the state of one order as Gson maps it from the server's JSON. Each field is filled from
 * the key named in its SerializedName, so renaming a Java field changes nothing on the wire, while
 * editing the annotation's string does. Nested values such as crew info, addresses and map
 * positions are mapped by their own classes. The bill and the auto payment stay raw JsonObject
 * trees. A key missing from the answer leaves its field at the Java default: null for objects,
 * lists and arrays, 0 for numbers and false for booleans.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import android.location.Location;
import androidx.annotation.Keep;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of one order as the server answers getOrderState (and lists in getCurrentOrders).
 */
@Keep
public class OrderForStateResponse {

    /**
     * Declared long, so order ids beyond the int range still fit.
     */
    @SerializedName("order_id")
    private long orderId;
    @SerializedName("state")
    private String state;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("client_name")
    private String clientName;
    @SerializedName("customer")
    private String customer;
    @SerializedName("employee_name")
    private String employeeName;
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("passenger")
    private String passenger;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("comment")
    private String comment;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    /**
     * The Java name differs from the JSON key here and in several fields below, so search by the
     * annotation string when matching a server key.
     */
    @SerializedName("crew_info")
    private CrewInfo assignedCrew;
    @SerializedName("suggested_crew")
    private CrewInfo suggestedCrew;
    @SerializedName("auction_drivers")
    private List<CrewInfo> auctionDrivers;
    @SerializedName("is_prior")
    private boolean prior;
    /**
     * Two separate keys, is_auction and auction_in_progress, feed two separate booleans; neither
     * is derived from the other.
     */
    @SerializedName("is_auction")
    private boolean auction;
    @SerializedName("auction_in_progress")
    private boolean inAuctionMode;
    @SerializedName("can_be_combined")
    private boolean canBeCombined;
    @SerializedName("is_part_of_combined")
    private boolean partOfCombined;
    /**
     * Kept as the string the server sent; nothing in this class parses it into a time.
     */
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso;
    @SerializedName("time_that_driver_set_as_arrival")
    private String timeThatDriverSetAsArrival;
    @SerializedName("finish_time")
    private String finishTime;
    @SerializedName("abort_reason")
    private String abortReason;
    @SerializedName("duration_minutes")
    private int durationMinutes;
    @SerializedName("free_waiting_time")
    private int freeWaitingTime;
    @SerializedName("waiting_minute_cost")
    private double waitingMinuteCost;
    @SerializedName("waiting_start_time_iso8601")
    private String waitingStartTime;
    @SerializedName("source_time_minutes")
    private int sourceTimeMinutes;
    @SerializedName("queue_time_minutes")
    private int queueTimeMinutes;
    @SerializedName("source_time_calculated_by_route")
    private boolean sourceTimeCalculatedByRoute;
    @SerializedName("orders_count")
    private int ordersCount;
    @SerializedName("card_pay_used")
    private boolean cardPayUsed;
    @SerializedName("google_pay_used")
    private boolean googlePayUsed;
    @SerializedName("sber_pay_used")
    private boolean sberPayUsed;
    @SerializedName("total_sum")
    private double totalSum;
    @SerializedName("is_taxophone_order")
    private boolean taxophoneOrder;
    /**
     * Gson matches the SerializedName of each constant, so a value other than normal, family_owner
     * or family_member leaves this field null rather than failing the parse.
     */
    @SerializedName("order_ownership")
    private OrderForStateResponse.Ownership ownership;
    @SerializedName("requirements")
    private List<RequirementState> requirements;
    @SerializedName("release_point")
    private MapGeoPosition releasePoint;
    /**
     * The routes are arrays while the combined points and the track are lists; in both cases a
     * missing key gives null, not an empty collection.
     */
    @SerializedName("route_to_source_address")
    private MapGeoPosition[] routeToSourceAddress;
    @SerializedName("route_to_dest_address")
    private MapGeoPosition[] routeToDestAddress;
    @SerializedName("route_to_release_point")
    private MapGeoPosition[] routeToReleasePoint;
    @SerializedName("route_combined")
    private MapGeoPosition[] routeToCombinedComboTrack;
    @SerializedName("combined_source_points")
    private List<MapGeoPosition> combinedOrderSourceAddressesPoints;
    @SerializedName("combined_dest_points")
    private List<MapGeoPosition> combinedOrderDestAddressesPoints;
    /**
     * Left as a JsonObject tree rather than a typed class, so whoever calls getBill reads its keys
     * directly.
     */
    @SerializedName("bill")
    private JsonObject bill;
    @SerializedName("auto_payment")
    private JsonObject autoPayment;
    @SerializedName("track")
    private List<MapGeoPosition> orderTrack;

    /**
     * Each constant is written and read by its annotation string, not by its Java name.
     */
    public enum Ownership {
        @SerializedName("normal") NORMAL,
        @SerializedName("family_owner") FAMILY_OWNER,
        @SerializedName("family_member") FAMILY_MEMBER
    }

    /**
     * Replaces whatever track came from the JSON; it takes an ArrayList but stores it into the
     * List field.
     */
    public void setOrderTrack(ArrayList<MapGeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getState() {
        return state;
    }

    public String getClientName() {
        return clientName;
    }

    public boolean isCanBeCombined() {
        return canBeCombined;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public JsonObject getBill() {
        return bill;
    }

    public JsonObject getAutoPayment() {
        return autoPayment;
    }

}
