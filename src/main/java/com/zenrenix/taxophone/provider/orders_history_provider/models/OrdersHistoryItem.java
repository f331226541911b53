/*
 * Represents one order in the history list. Gson fills the summary fields, and details, track and
 * loaded flag are attached later through setters. Accessors that need details either check
 * historyItemDetails for null or check detailsLoaded. Payment-system checks read the nested
 * AutoPayment. getRequirementsList compares the order's recorded requirement states with the
 * global catalogue from RequirementsManager, leaves out the crew group's tips requirement, and
 * returns "name - value" lines only for values that differ from the catalogue default. Equality
 * depends on orderId alone.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import history.OrderFormatter;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import text.ArrayUtils;
import text.DistanceUtils;
import text.NumberUtils;
import text.AmountFormatter;
import text.SpanUtils;

import time.DateFormatter;

import app.requirements.RequirementsManager;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import crewtypes.CrewTypeManager;

@Keep
public class OrdersHistoryItem implements Serializable {

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("create_time")
    private String createTime;

    @SerializedName("employee_id")
    private int employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("state")
    private String state;

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("client_name")
    private String clientName;

    @SerializedName("is_part_of_combined")
    private boolean partOfCombined;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("auto_payment")
    private AutoPayment autoPayment;

    @SerializedName("sum")
    private double totalSum;

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("at_place_time_iso8601")
    private String atPlaceTime;

    @SerializedName("client_inside_time_iso8601")
    private String clientInsideTime;

    @SerializedName("finish_time")
    private String finishTime;

    @SerializedName("finish_time_iso8601")
    private String finishTimeIso;

    @SerializedName("moving_to_source_address_time_iso8601")
    private String movingSourceAddressTime;

    @SerializedName("order_ownership")
    private OrderForStateResponse.Ownership orderOwnership;

    @SerializedName("is_prize")
    private boolean isPrize;

    /**
     * This flag is set separately from historyItemDetails. getCrewGroup and getRequirementsList
     * check only the flag and then dereference the details, so the details must be set before the
     * flag becomes true.
     */
    private boolean detailsLoaded;
    private OrderDetails historyItemDetails;
    private ArrayList<MapGeoPosition> orderTrack;

    /**
     * These formats are static and shared by every item. getRequirementsList changes
     * DECIMAL_FORMAT's minimum fraction digits, and that setting carries over to later calls and
     * other items.
     */
    private static final DecimalFormat INTEGERS_FORMAT = DistanceUtils.createIntegerFormat();
    private final static DecimalFormat DECIMAL_FORMAT = DistanceUtils.createDecimalFormat();

    /**
     * Sets only the route, times, id and sum. state stays null, so isFinished and isAborted return
     * false, and orderOwnership stays null, so isNormalOrder returns true.
     */
    public OrdersHistoryItem(long orderId, List<AddressAfterCreating> routes, String sourceTime, String finishTime, double totalSum) {
        this.orderId = orderId;
        this.addresses = routes;
        this.sourceTime = sourceTime;
        this.finishTime = finishTime;
        this.totalSum = totalSum;
    }

    /**
     * Scans the list in order and returns the first non-null state that isTheSameRequirement
     * matches. It returns null for a null or empty list, a null requirement, or when nothing
     * matches.
     */
    public static RequirementState getTheSameRequirementForState(List<RequirementState> requirementStates, Requirement requirement) {
        if (requirementStates == null || requirementStates.isEmpty() || requirement == null) {
            return null;
        }

        for (RequirementState requirementState : requirementStates) {
            if (requirementState == null) {
                continue;
            }

            if (requirementState.isTheSameRequirement(requirement)) {
                return requirementState;
            }
        }

        return null;
    }

    /**
     * Two items with the same orderId are equal even when their details, track or state differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrdersHistoryItem item = (OrdersHistoryItem) o;
        return orderId == item.orderId;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low 32, the same formula as Long.hashCode, so
        // it stays consistent with equals.
        return (int) (orderId ^ (orderId >>> 32));
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    /**
     * The last address is the destination. With a single address this returns the same object as
     * getDepartureAddress.
     */
    public AddressAfterCreating getArrivalAddress() {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }

        return addresses.get(addresses.size() - 1);
    }

    public CrewInfo getAssignedCrew() {
        if (historyItemDetails == null) {
            return null;
        }

        // Looks up the crew through OrderFormatter using the crew and driver ids from the loaded
        // details.
        return OrderFormatter.getInstance().getCrewInfo(historyItemDetails.getCrewId(), historyItemDetails.getDriverId());
    }

    public String getClientInsideTime() {
        return clientInsideTime;
    }

    public String getClientName() {
        return historyItemDetails == null ? null : historyItemDetails.getClientName();
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Returns null only when details are not loaded. Otherwise a group id of 0, a missing or empty
     * crew-type catalogue, or no matching id all produce a new FakeCrewType placeholder instead of
     * null.
     */
    public CrewType getCrewGroup() {
        if (!detailsLoaded) {
            return null;
        }

        if (historyItemDetails.getCrewGroupId() == 0) {
            return new FakeCrewType();
        }

        ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getCrewTypes();
        if (listCrewTypes == null) {
            return new FakeCrewType();
        }

        List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return new FakeCrewType();
        }

        for (CrewType crewType : crewTypes) {
            if (crewType.getCrewTypeId() == historyItemDetails.getCrewGroupId()) {
                return crewType;
            }
        }

        return new FakeCrewType();
    }

    public AddressAfterCreating getDepartureAddress() {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }

        return addresses.get(0);
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public Feedback getFeedback() {
        return historyItemDetails == null ? null : historyItemDetails.getFeedback();
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getFinishTimeIso() {
        return finishTimeIso;
    }

    public OrderDetails getHistoryItemDetails() {
        return historyItemDetails;
    }

    public String getMovingSourceAddressTime() {
        return movingSourceAddressTime;
    }

    public long getOrderId() {
        return orderId;
    }

    public ArrayList<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    public OrderHistoryPaymentOptions getPaymentOptions() {
        return historyItemDetails == null ? null : historyItemDetails.getPaymentOptions();
    }

    public List<RequirementState> getRequirements() {
        return historyItemDetails == null ? null : historyItemDetails.getRequirements();
    }

    /**
     * Returns null when details are not loaded, when the order has no requirement states, or when
     * the catalogue is missing or empty. Otherwise it returns a list, which may be empty.
     */
    public List<String> getRequirementsList() {
        if (!detailsLoaded) {
            return null;
        }

        if (historyItemDetails.getRequirements() == null || historyItemDetails.getRequirements().isEmpty()) {
            return null;
        }

        // getTipsRequirement dereferences historyItemDetails, which is safe to call here only
        // because the detailsLoaded check above has passed.
        Requirement tipsRequirement = getTipsRequirement();

        List<RequirementState> requirementStates = new ArrayList<>();

        if (tipsRequirement != null) {
            // States carrying the tips requirement's id, and null states, are filtered out, so
            // tips never show up in the output.
            for (RequirementState requirementState : historyItemDetails.getRequirements()) {
                if (requirementState == null || requirementState.getId() == tipsRequirement.getRequirementId()) {
                    continue;
                }

                requirementStates.add(requirementState);
            }
        } else {
            requirementStates.addAll(historyItemDetails.getRequirements());
        }

        // The output follows catalogue order, not the order's state order, and states with no
        // catalogue entry are silently dropped.
        ListRequirements listRequirements = RequirementsManager.getInstance().getListRequirements();
        if (listRequirements == null) {
            return null;
        }

        List<Requirement> requirements = listRequirements.getRequirements();
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        List<String> requirementsToHistoryList = new ArrayList<>();

        for (Requirement requirement : requirements) {
            // Acceleration requirements and requirements without a default value are never listed.
            if (requirement == null || requirement.isAcceleration()) {
                continue;
            }

            Requirement.Value value = requirement.getValue();
            if (value == null) {
                continue;
            }

            RequirementState requirementState = getTheSameRequirementForState(requirementStates, requirement);
            if (requirementState == null) {
                continue;
            }

            // Each case adds a line only when the recorded state differs from the catalogue
            // default. A value type with no case here adds nothing.
            switch (value.getValueType()) {
                case BOOL:
                    // A null state counts as false. A line is added only when the state is true
                    // and the default is false, so a false state is never listed, even against a
                    // true default.
                    boolean stateBoolValue = requirementState.getBooleanValue() != null && requirementState.getBooleanValue();
                    if (stateBoolValue && stateBoolValue != value.getBooleanValue()) {
                        requirementsToHistoryList.add(requirement.getName());
                    }
                    break;
                case DATE:
                case DATE_TIME:
                    if (requirementState.getNumberValue() != null) {
                        // The number value is taken as seconds. DateFormatter's time offset is
                        // subtracted, and the result is turned into milliseconds. A non-positive
                        // result is skipped, so no date line appears. DATE shows only the day, and
                        // DATE_TIME adds minutes, or seconds when the requirement asks for them.
                        long seconds = requirementState.getNumberValue().longValue();
                        long seconds1970 = DateFormatter.getInstance().getTimeOffset();
                        long secondsCorrected = seconds - seconds1970;

                        long millis = secondsCorrected * 1000;
                        if (millis > 0) {
                            Date date = new Date(millis);
                            String dateString = (value.getValueType() == Requirement.ValueType.DATE) ? DateFormatter.getInstance().format(date, "dd.MM.yyyy") : DateFormatter.getInstance().format(date, value.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm");
                            requirementsToHistoryList.add(String.format("%1$s - %2$s", requirement.getName(), dateString));
                        }
                    }
                    break;
                case NUM:
                    // A missing number state counts as 0, so a non-zero default is reported as a
                    // change to 0.
                    double currentRequirementValue = 0;
                    if (requirementState.getNumberValue() != null) {
                        currentRequirementValue = requirementState.getNumberValue();
                    }

                    if (value.isDecimalValue()) {
                        if (value.getDecimalValue() != currentRequirementValue) {
                            String currentRequirement = String.valueOf(currentRequirementValue);
                            if (!TextUtils.isEmpty(currentRequirement)) {

                                // Accuracy is the count of fraction digits in the state value cast
                                // to float. It sets the decimal format's minimum digits and the
                                // padding below.
                                int savedRequirementValueAccuracy = NumberUtils.getFractionDigits((float) currentRequirementValue);

                                if (savedRequirementValueAccuracy > 0) {
                                    DECIMAL_FORMAT.setMinimumFractionDigits(savedRequirementValueAccuracy);
                                    AmountFormatter amountFormatterRequirement = new AmountFormatter(DECIMAL_FORMAT,
                                            savedRequirementValueAccuracy);
                                    String savedRequirementValueFormatted = amountFormatterRequirement.format(currentRequirement, currentRequirementValue);

                                    // Counts the characters after the format's decimal separator.
                                    // When no separator is present, indexOf returns -1 and the
                                    // whole string's length is counted.
                                    int fractionPartOfFormattedRequirement = savedRequirementValueFormatted.substring(savedRequirementValueFormatted.indexOf(DECIMAL_FORMAT.getDecimalFormatSymbols().getDecimalSeparator()) + 1).length();
                                    // Pads zeros so the shown value has exactly the accuracy's
                                    // fraction digits. For example, with accuracy 2, text ending
                                    // in the separator gets "00", and text with one fraction digit
                                    // gets one "0".
                                    if (savedRequirementValueFormatted.endsWith(NumberUtils.getDecimalSeparator())) {
                                        String result = savedRequirementValueFormatted + SpanUtils.repeat("0", savedRequirementValueAccuracy);
                                        requirementsToHistoryList.add(String.format("%1$s - %2$s", requirement.getName(), result));
                                    } else if (fractionPartOfFormattedRequirement < savedRequirementValueAccuracy) {
                                        String result = savedRequirementValueFormatted + SpanUtils.repeat("0", savedRequirementValueAccuracy - fractionPartOfFormattedRequirement);
                                        requirementsToHistoryList.add(String.format("%1$s - %2$s", requirement.getName(), result));
                                    } else {
                                        requirementsToHistoryList.add(String.format("%1$s - %2$s", requirement.getName(), amountFormatterRequirement.format(currentRequirement, currentRequirementValue)));
                                    }
                                } else {
                                    // With no fraction digits, the value is cast to int and shown
                                    // in integer format.
                                    requirementsToHistoryList.add(String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((int) currentRequirementValue)));
                                }
                            }
                        }
                    } else {
                        // The default is truncated to long before comparing, so a default of 3.0
                        // with state 3.0 adds nothing, while state 4 adds "name - 4".
                        if ((long) value.getDecimalValue() != currentRequirementValue) {
                            requirementsToHistoryList.add(String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((long) currentRequirementValue)));
                        }
                    }
                    break;
                case ENUM:
                    // The number state is an index into the default's option list, and a missing
                    // state means index 0. An index at or past the list size adds nothing. The
                    // chosen option is compared with the default as a string, and an empty option
                    // is shown as "—".
                    currentRequirementValue = 0;
                    if (requirementState.getNumberValue() != null) {
                        currentRequirementValue = requirementState.getNumberValue();
                    }

                    List<String> selectedValues = value.getTypeStrListValues();

                    if (selectedValues == null) {
                        break;
                    }

                    if (selectedValues.size() <= currentRequirementValue) {
                        break;
                    }

                    String selectedValue = value.getStringValue();
                    String currentValue = selectedValues.get((int) currentRequirementValue);

                    if (currentValue == null || !currentValue.equals(selectedValue)) {
                        requirementsToHistoryList.add(String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(currentValue) ? "—" : currentValue));
                    }
                    break;
                case STR:
                    // A null state is treated as "". A null default always produces a line, and an
                    // empty state is shown as "—".
                    String stringState = "";
                    if (requirementState.getStringValue() != null) {
                        stringState = requirementState.getStringValue();
                    }

                    if (value.getStringValue() == null || !value.getStringValue().equals(stringState)) {
                        requirementsToHistoryList.add(String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(stringState) ? "—" : stringState));
                    }
                    break;
                case NUM_LIST:
                    // A missing state counts as 0. A whole-number default, such as 2.0, is
                    // compared directly, and a differing state of 3 adds "name - 3". A fractional
                    // default is truncated to long before comparing, and the state is formatted
                    // with its own fraction-digit count. The shared DECIMAL_FORMAT's minimum
                    // digits are not reset here.
                    double stateRequirementValue = 0;
                    if (requirementState.getNumberValue() != null) {
                        stateRequirementValue = requirementState.getNumberValue();
                    }

                    double d = value.getDecimalValue();

                    if (d - (int) d == 0) {
                        if (value.getDecimalValue() != stateRequirementValue) {
                            requirementsToHistoryList.add(String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((long) stateRequirementValue)));
                        }
                    } else {
                        if ((long) value.getDecimalValue() != stateRequirementValue) {
                            String stringStateRequirement = String.valueOf(stateRequirementValue);

                            if (!TextUtils.isEmpty(stringStateRequirement)) {
                                int savedRequirementValueAccuracy = NumberUtils.getFractionDigits((float) stateRequirementValue);
                                AmountFormatter amountFormatterRequirement = new AmountFormatter(DECIMAL_FORMAT,
                                        savedRequirementValueAccuracy);
                                String result = amountFormatterRequirement.format(stringStateRequirement, stateRequirementValue);
                                requirementsToHistoryList.add(String.format("%1$s - %2$s", requirement.getName(), result));
                            }
                        }
                    }
                    break;
            }
        }

        return requirementsToHistoryList;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getState() {
        return state;
    }

    /**
     * Stops are the addresses strictly between the first and the last, so at least three are
     * needed. For example, four addresses give indices 1 and 2. A new list is always returned,
     * never null.
     */
    public List<AddressAfterCreating> getStopsAddress() {
        List<AddressAfterCreating> stopAddresses = new ArrayList<>();

        if (addresses != null && addresses.size() > 2) { // stops
            for (int i = 1, count = addresses.size(); i < count - 1; i++) {
                stopAddresses.add(addresses.get(i));
            }
        }

        return stopAddresses;
    }

    /**
     * Requires historyItemDetails to be non-null. It looks up the crew type for the order's group
     * and returns that type's default requirement from RequirementsManager, which
     * getRequirementsList treats as the tips entry.
     */
    public Requirement getTipsRequirement() {
        int crewGroupId = historyItemDetails.getCrewGroupId();

        CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewGroupId);

        return RequirementsManager.getInstance().getDefaultRequirement(crewType);
    }

    public double getTotalSum() {
        return totalSum;
    }

    public boolean isAborted() {
        // The state text is compared ignoring case, and a null state counts as not aborted.
        return state != null && state.equalsIgnoreCase("aborted");
    }

    public boolean isApplePayUsed() {
        // A null autoPayment or a null pay system gives false. The same pattern is used by every
        // pay-system check below.
        return autoPayment != null &&
                AutoPayment.getPaySystem(autoPayment) != null &&
                AutoPayment.getPaySystem(autoPayment) == PaySystem.APPLE_PAY;
    }

    public boolean isCardPayUsed() {
        return autoPayment != null &&
                AutoPayment.getPaySystem(autoPayment) != null &&
                AutoPayment.getPaySystem(autoPayment) == PaySystem.CARD;
    }

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    public boolean isFamilyMemberOrder() {
        // An order with no ownership is neither a family-member nor a family-owner order, but
        // isNormalOrder counts it as normal.
        if (orderOwnership == null) {
            return false;
        }

        return orderOwnership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
    }

    public boolean isFamilyOwnerOrder() {
        if (orderOwnership == null) {
            return false;
        }

        return orderOwnership == OrderForStateResponse.Ownership.FAMILY_OWNER;
    }

    public boolean isFinished() {
        return state != null && state.equalsIgnoreCase("finished");
    }

    public boolean isFiscalOperationsExists() {
        // A fiscal-operation list counts only when details exist and the list is not empty. The
        // single and multiple checks below split that case by size.
        return historyItemDetails != null && !ArrayUtils.isEmptyList(historyItemDetails.getFiscalOperations());
    }

    public boolean isGooglePayUsed() {
        return autoPayment != null &&
                AutoPayment.getPaySystem(autoPayment) != null &&
                AutoPayment.getPaySystem(autoPayment) == PaySystem.GOOGLE_PAY;
    }

    public boolean isMultipleFiscalOperationExists() {
        return historyItemDetails != null &&
                !ArrayUtils.isEmptyList(historyItemDetails.getFiscalOperations()) &&
                historyItemDetails.getFiscalOperations().size() > 1;
    }

    public boolean isNormalOrder() {
        if (orderOwnership == null) {
            return true;
        }

        return orderOwnership == OrderForStateResponse.Ownership.NORMAL;
    }

    public boolean isOnlySingleFiscalOperationExists() {
        return historyItemDetails != null &&
                !ArrayUtils.isEmptyList(historyItemDetails.getFiscalOperations()) &&
                historyItemDetails.getFiscalOperations().size() == 1;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public boolean isQrPayUsed() {
        return autoPayment != null &&
                AutoPayment.getPaySystem(autoPayment) != null &&
                AutoPayment.getPaySystem(autoPayment) == PaySystem.QR;
    }

    public boolean isSberPayUsed() {
        return autoPayment != null &&
                AutoPayment.getPaySystem(autoPayment) != null &&
                AutoPayment.getPaySystem(autoPayment) == PaySystem.SBER_PAY;
    }

    public boolean isSbpPayUsed() {
        return autoPayment != null &&
                AutoPayment.getPaySystem(autoPayment) != null &&
                AutoPayment.getPaySystem(autoPayment) == PaySystem.SBP_PAY;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setDetailsLoaded(boolean detailsLoaded) {
        this.detailsLoaded = detailsLoaded;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setHistoryItemDetails(OrderDetails historyItemDetails) {
        this.historyItemDetails = historyItemDetails;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setOrderTrack(ArrayList<MapGeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setTotalSum(double totalSum) {
        this.totalSum = totalSum;
    }

    /**
     * Gson maps each constant from the wire name in its SerializedName annotation.
     */
    @Keep
    public enum PaySystem implements Serializable {
        @SerializedName("card")
        CARD,
        @SerializedName("gpay")
        GOOGLE_PAY,
        @SerializedName("apple_pay")
        APPLE_PAY,
        @SerializedName("qr")
        QR,
        @SerializedName("sber_pay")
        SBER_PAY,
        @SerializedName("sbp")
        SBP_PAY
    }

    @Keep
    public static class AutoPayment implements Serializable {
        @SerializedName("pay_system")
        private PaySystem paySystem;

        /**
         * The static form takes the instance as an argument. Callers must pass a non-null value,
         * which every check in the outer class does by testing autoPayment first.
         */
        static PaySystem getPaySystem(AutoPayment autoPayment) {
            return autoPayment.paySystem;
        }
    }
}
