/*
 * Holds one order the server has created, as the client app follows it. Gson fills the serialized
 * fields from the order-state JSON, and the constructor does the same by re-reading an
 * OrderForStateResponse. The transient fields carry only what the app attaches through setters:
 * track, corrected and specified locations, refused crews, cancel reason, timezone and change
 * flags. Derived getters turn the raw state string, ownership and address list into the answers
 * screens need, such as whether a crew is assigned, whether the order has ended, or whether a
 * prior order's pickup time has passed. setAddresses raises addressesChanged and
 * updateReleasePoint recomputes releasePointChanged, so callers can tell what moved.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import androidx.annotation.Keep;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import text.DateUtils;

/**
 * An order the server created, kept by CreatedOrders: its state from the last getOrderState answer and
 * what the app adds while it follows the order (track, locations, cancel reason).
 */
@Keep
public class CreatedOrder implements Order {

    @SerializedName("order_id")
    private long orderId;
    /**
     * The raw state string. The state checks below and isAutoSearchState compare it with fixed
     * values such as "aborted", "finished", "calc_completed" and "new", so a value none of them
     * knows makes every one of them false.
     */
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
    @SerializedName("employee_id")
    private int employeeId;
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("time_that_driver_set_as_arrival")
    private String timeThatDriverSetAsArrival;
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
    /**
     * Departure first, destination last, stops in between. It is null when the JSON has no
     * addresses, which every derived address getter here allows for, though getAddresses returns
     * the null as is.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    /**
     * May be present yet empty, which is why isCrewAssigned checks isEmpty as well as null.
     */
    @SerializedName("crew_info")
    private CrewInfo assignedCrew;
    @SerializedName("suggested_crew")
    private CrewInfo suggestedCrew;
    @SerializedName("auction_drivers")
    private List<CrewInfo> auctionDrivers;
    @SerializedName("is_prior")
    private boolean prior;
    @SerializedName("is_auction")
    private boolean auction;
    @SerializedName("auction_in_progress")
    private boolean inAuctionMode;
    @SerializedName("can_be_combined")
    private boolean canBeCombined;
    @SerializedName("is_part_of_combined")
    private boolean partOfCombined;
    /**
     * Kept as text and parsed again on every isReallyPrior call rather than once.
     */
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso;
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
    /**
     * May be zero or negative; getTimeLeftBeforeArrival clamps it while the less-than-a-minute
     * check reads it raw.
     */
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
     * Null when the JSON carries no ownership; isNormalOrder and isOrderOwner both treat null like
     * NORMAL.
     */
    @SerializedName("order_ownership")
    private OrderForStateResponse.Ownership ownership;
    @SerializedName("requirements")
    private List<RequirementState> requirements;
    /**
     * Meant to change through updateReleasePoint so that releasePointChanged stays in step with
     * it.
     */
    @SerializedName("release_point")
    private MapGeoPosition releasePoint;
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
     * Gson skips transient fields both when writing and when reading, so the constructor's JSON
     * round trip leaves all of these at null or false. They hold only what the setters put in, and
     * a fresh object built from a state answer starts without track, locations or flags.
     */
    private transient TaxophoneTimeZone departureTimezone;
    private transient Location correctedLocation;
    private transient Location specifiedLocation;
    private transient List<Integer> refusedList;
    private transient MapGeoPosition[] track;
    private transient OrderCancelReason orderCancelReason;
    private transient boolean addressesChanged;
    private transient boolean releasePointChanged;
    private transient boolean needToGetOrderTrack;

    /**
     * Made unmodifiable because userCanUseChatStates hands out this one shared list: a caller's
     * add or remove throws UnsupportedOperationException instead of changing the chat states for
     * every order.
     */
    private static final List<String> CHAT_STATES = Collections.unmodifiableList(Arrays.asList(
            "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside"));

    public CreatedOrder() {
    }

    /**
     * The response is turned into a JsonElement tree and read back as a CreatedOrder, with no
     * string in between. JSON names this class lacks are ignored, and names the response lacks
     * leave 0, false or null.
     */
    public CreatedOrder(OrderForStateResponse response) {
        // Both classes read the same JSON names, so the state answer maps onto the order through its JSON.
        CreatedOrder source = new Gson().fromJson(new Gson().toJsonTree(response), CreatedOrder.class);
        // Each serialized field is copied one by one from the parsed copy. A serialized field
        // added to the class must also be added to this list, or orders built from a state answer
        // keep it at its default.
        this.orderId = source.orderId;
        this.state = source.state;
        this.clientId = source.clientId;
        this.clientName = source.clientName;
        this.customer = source.customer;
        this.employeeName = source.employeeName;
        this.employeeId = source.employeeId;
        this.createTime = source.createTime;
        this.timeThatDriverSetAsArrival = source.timeThatDriverSetAsArrival;
        this.passenger = source.passenger;
        this.phoneToDial = source.phoneToDial;
        this.comment = source.comment;
        this.flightNumber = source.flightNumber;
        this.crewGroupId = source.crewGroupId;
        this.addresses = source.addresses;
        this.assignedCrew = source.assignedCrew;
        this.suggestedCrew = source.suggestedCrew;
        this.auctionDrivers = source.auctionDrivers;
        this.prior = source.prior;
        this.auction = source.auction;
        this.inAuctionMode = source.inAuctionMode;
        this.canBeCombined = source.canBeCombined;
        this.partOfCombined = source.partOfCombined;
        this.sourceTimeIso = source.sourceTimeIso;
        this.finishTime = source.finishTime;
        this.abortReason = source.abortReason;
        this.durationMinutes = source.durationMinutes;
        this.freeWaitingTime = source.freeWaitingTime;
        this.waitingMinuteCost = source.waitingMinuteCost;
        this.waitingStartTime = source.waitingStartTime;
        this.sourceTimeMinutes = source.sourceTimeMinutes;
        this.queueTimeMinutes = source.queueTimeMinutes;
        this.sourceTimeCalculatedByRoute = source.sourceTimeCalculatedByRoute;
        this.ordersCount = source.ordersCount;
        this.cardPayUsed = source.cardPayUsed;
        this.googlePayUsed = source.googlePayUsed;
        this.sberPayUsed = source.sberPayUsed;
        this.totalSum = source.totalSum;
        this.taxophoneOrder = source.taxophoneOrder;
        this.ownership = source.ownership;
        this.requirements = source.requirements;
        // Assigned directly, not through updateReleasePoint, so releasePointChanged is false on a
        // newly built order whatever point it carries.
        this.releasePoint = source.releasePoint;
        this.routeToSourceAddress = source.routeToSourceAddress;
        this.routeToDestAddress = source.routeToDestAddress;
        this.routeToReleasePoint = source.routeToReleasePoint;
        this.routeToCombinedComboTrack = source.routeToCombinedComboTrack;
        this.combinedOrderSourceAddressesPoints = source.combinedOrderSourceAddressesPoints;
        this.combinedOrderDestAddressesPoints = source.combinedOrderDestAddressesPoints;
    }

    /** The states in which the client can write to the driver. */
    public static List<String> userCanUseChatStates() {
        return CHAT_STATES;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
        // Only setAddressesChanged lowers this flag again; further setAddresses calls just keep it
        // raised.
        this.addressesChanged = true;
    }

    public void setAssignedCrew(CrewInfo assignedCrew) {
        this.assignedCrew = assignedCrew;
    }

    public void setCanBeCombined(boolean canBeCombined) {
        this.canBeCombined = canBeCombined;
    }

    public void setPartOfCombined(boolean partOfCombined) {
        this.partOfCombined = partOfCombined;
    }

    /** Moves the order to a state the app learned before the next state answer (an accepted bid). */
    public void setStage(String state) {
        this.state = state;
    }

    public AddressAfterCreating getDepartureAddress() {
        // A null first element is returned as is, the same as having no addresses.
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    public AddressAfterCreating getDestinationAddress() {
        // Needs two or more addresses, so an order with only a departure reports no destination
        // rather than the departure a second time.
        return addresses != null && addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /** The stops between the departure and the destination; none when there are two addresses or fewer. */
    public List<AddressAfterCreating> getStopsAddress() {
        if (addresses == null || addresses.size() <= 2) {
            return new ArrayList<>();
        }
        // Example: five addresses give a new list of the three at places 1 to 3. It is a copy, so
        // changing it leaves the order's own list alone.
        return new ArrayList<>(addresses.subList(1, addresses.size() - 1));
    }

    public List<AddressAfterCreating> getNonEmptyAddresses() {
        List<AddressAfterCreating> result = new ArrayList<>();
        if (addresses != null) {
            for (AddressAfterCreating address : addresses) {
                // Null entries and addresses whose isNotEmptyAddress is false are left out, so the
                // result can be shorter than the stored list or empty.
                if (address != null && address.isNotEmptyAddress()) {
                    result.add(address);
                }
            }
        }
        return result;
    }

    /**
     * The route to the point where the client is picked up. With withCrewPosition the crew's
     * current position starts it, so the line follows the car.
     */
    public MapGeoPosition[] getRouteToReleasePoint(boolean withCrewPosition) {
        // In each of these cases the stored array itself is returned, not a copy. That covers no
        // route, no crew requested, no crew set, or a crew without coordinates, and a null route
        // stays null.
        if (routeToReleasePoint == null || !withCrewPosition || assignedCrew == null || !assignedCrew.withCoordinates()) {
            return routeToReleasePoint;
        }
        // Example: a three-point route and a crew with coordinates give four points, the crew's
        // latitude and longitude first and the three route points after it in their order.
        MapGeoPosition[] route = new MapGeoPosition[routeToReleasePoint.length + 1];
        route[0] = new MapGeoPosition(assignedCrew.getLatitude(), assignedCrew.getLongitude());
        System.arraycopy(routeToReleasePoint, 0, route, 1, routeToReleasePoint.length);
        return route;
    }

    /** Marks the release point as moved when the new state names another one. */
    public void updateReleasePoint(MapGeoPosition point) {
        // Recomputed on each call, so a later call with the same point or with null clears the
        // flag. Coordinates are compared exactly with !=. Example: equal latitude and longitude
        // give false, a difference in either gives true, a first point after null gives true, and
        // null gives false while also clearing the stored point.
        releasePointChanged = point != null && (releasePoint == null
                || point.getLatitude() != releasePoint.getLatitude() || point.getLongitude() != releasePoint.getLongitude());
        releasePoint = point;
    }

    public boolean isCrewAssigned() {
        // A crew object whose isEmpty is true counts as no crew at all.
        return assignedCrew != null && !assignedCrew.isEmpty();
    }

    public boolean isStateCancelled() {
        return "aborted".equals(state);
    }

    public boolean isStateFinished() {
        return "finished".equals(state);
    }

    public boolean isStateCalcCompleted() {
        return "calc_completed".equals(state);
    }

    public boolean isStatePayTypeDefined() {
        return "pay_type_defined".equals(state);
    }

    /** Finished or cancelled: the order will not change any more. */
    public boolean isOrderEnds() {
        return isStateFinished() || isStateCancelled();
    }

    public boolean isNormalOrder() {
        // A missing ownership counts as a normal order.
        return ownership == null || ownership == OrderForStateResponse.Ownership.NORMAL;
    }

    public boolean isFamilyOwnerOrder() {
        return ownership == OrderForStateResponse.Ownership.FAMILY_OWNER;
    }

    public boolean isFamilyMemberOrder() {
        return ownership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
    }

    /** A family member's order is followed by the owner, who did not make it. */
    public boolean isOrderOwner() {
        // True for every ownership except FAMILY_MEMBER, null included.
        return !isFamilyMemberOrder() || ownership == null;
    }

    public int getTimeLeftBeforeArrival() {
        // Negative minutes show as 0.
        return Math.max(sourceTimeMinutes, 0);
    }

    public int getTimeLeftBeforeArrivalInQueue() {
        return Math.max(queueTimeMinutes, 0);
    }

    public boolean isTimeLeftBeforeArrivalLessThenMinute() {
        // Reads the raw value, so -3 minutes gives 0 above yet true here, and exactly 0 is also
        // true.
        return sourceTimeMinutes < 1;
    }

    public Date getWaitingStartTimeInDateFormat() {
        // Parsed again from the stored text on each call.
        return DateUtils.parseDate(waitingStartTime);
    }

    public long getOrderId() {
        return orderId;
    }

    public String getState() {
        return state;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getCustomer() {
        return customer;
    }

    /** The id of the company employee the order is made for; 0 for a private order. */
    public int getEmployeeId() {
        return employeeId;
    }

    /** When the order was made, as the server wrote it. */
    public String getCreateTime() {
        return createTime;
    }

    /** The pickup time the driver accepted for a prior order; null until a driver accepts it. */
    public String getTimeThatDriverSetAsArrival() {
        return timeThatDriverSetAsArrival;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getPassenger() {
        return passenger;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public String getComment() {
        return comment;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public CrewInfo getAssignedCrew() {
        return assignedCrew;
    }

    public CrewInfo getSuggestedCrew() {
        return suggestedCrew;
    }

    public List<CrewInfo> getAuctionDrivers() {
        return auctionDrivers;
    }

    public boolean isPrior() {
        return prior;
    }

    public boolean isAuction() {
        return auction;
    }

    public boolean isInAuctionMode() {
        return inAuctionMode;
    }

    public boolean isCanBeCombined() {
        return canBeCombined;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public String getSourceTimeIso() {
        return sourceTimeIso;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public int getFreeWaitingTime() {
        return freeWaitingTime;
    }

    public double getWaitingMinuteCost() {
        return waitingMinuteCost;
    }

    public boolean isSourceTimeCalculatedByRoute() {
        return sourceTimeCalculatedByRoute;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public boolean isCardPayUsed() {
        return cardPayUsed;
    }

    public boolean isGooglePayUsed() {
        return googlePayUsed;
    }

    public boolean isSberPayUsed() {
        return sberPayUsed;
    }

    /** The order's cost as the server last estimated it. */
    public double getTotalSum() {
        return totalSum;
    }

    /** Searching for a crew: a new order, or one whose driver refused, with no crew assigned yet. */
    public boolean isAutoSearchState() {
        // Example: "driver_refused" with a non-empty crew still attached is not a search, while
        // "new" with a null or empty crew is.
        return ("new".equals(state) || "driver_refused".equals(state)) && !isCrewAssigned();
    }

    /** A prior order whose pickup time is still ahead. */
    public boolean isReallyPrior() {
        if (!prior) {
            return false;
        }
        // The time is parsed on every call and compared with the device clock. The answer
        // therefore turns from true to false once the pickup time passes, with no new state answer
        // needed.
        Calendar sourceTime = DateUtils.parseIso8601(sourceTimeIso);
        // When parseIso8601 returns null the order does not count as really prior, so
        // isPriorOrderConvertedToCurrent then reports a prior order as current.
        return sourceTime != null && sourceTime.getTimeInMillis() > System.currentTimeMillis();
    }

    /** A prior order whose pickup time has come: it is followed like a current order. */
    public boolean isPriorOrderConvertedToCurrent() {
        // A non-prior order is never converted; a prior order is converted once isReallyPrior
        // turns false, including when its time cannot be parsed.
        return prior && !isReallyPrior();
    }

    public boolean isTaxophoneOrder() {
        return taxophoneOrder;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
    }

    public MapGeoPosition[] getRouteToSourceAddress() {
        return routeToSourceAddress;
    }

    public MapGeoPosition[] getRouteToDestAddress() {
        return routeToDestAddress;
    }

    public MapGeoPosition[] getRouteToCombinedComboTrack() {
        return routeToCombinedComboTrack;
    }

    public List<MapGeoPosition> getCombinedOrderSourceAddressesPoints() {
        return combinedOrderSourceAddressesPoints;
    }

    public List<MapGeoPosition> getCombinedOrderDestAddressesPoints() {
        return combinedOrderDestAddressesPoints;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public Location getCorrectedLocation() {
        return correctedLocation;
    }

    public void setCorrectedLocation(Location correctedLocation) {
        this.correctedLocation = correctedLocation;
    }

    public Location getSpecifiedLocation() {
        return specifiedLocation;
    }

    public void setSpecifiedLocation(Location specifiedLocation) {
        this.specifiedLocation = specifiedLocation;
    }

    public List<Integer> getRefusedList() {
        return refusedList;
    }

    public void setRefusedList(List<Integer> refusedList) {
        this.refusedList = refusedList;
    }

    public MapGeoPosition[] getTrack() {
        return track;
    }

    public void setTrack(MapGeoPosition[] track) {
        this.track = track;
    }

    public OrderCancelReason getOrderCancelReason() {
        return orderCancelReason;
    }

    public void setOrderCancelReason(OrderCancelReason orderCancelReason) {
        this.orderCancelReason = orderCancelReason;
    }

    public boolean isAddressesChanged() {
        return addressesChanged;
    }

    public void setAddressesChanged(boolean addressesChanged) {
        this.addressesChanged = addressesChanged;
    }

    public boolean isReleasePointChanged() {
        // No setter exists for this flag; only updateReleasePoint changes it, and only the next
        // such call can clear it.
        return releasePointChanged;
    }

    public boolean isNeedToGetOrderTrack() {
        // Transient and false on every new object until setNeedToGetOrderTrack raises it.
        return needToGetOrderTrack;
    }

    public void setNeedToGetOrderTrack(boolean needToGetOrderTrack) {
        this.needToGetOrderTrack = needToGetOrderTrack;
    }

}
