/*
 * Holds a client-side edit of an already created taxi order and decides whether it differs from
 * the order that OrderManager2 holds as the created order. Fields marked @Expose carry the edited
 * values, such as time, addresses, crew group, comment, phone, flight number, passenger and
 * requirement states. The non-exposed fields keep editing state: pending requirement additions and
 * removals, payment flags, rating and finish-order answers. Address list index 0 is the departure
 * and later entries are destinations, so the destination methods shift their index by one.
 * OrderChangeChecker reads these fields through the outer instance and compares them, one category
 * at a time, with the created order.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import text.DateUtils;

import time.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import config.ConfigManager;

import app.requirements.RequirementsManager;

import crewtypes.CrewTypeManager;

import orders.OrderManager2;

@Keep
public class UpdatedOrder {
    public static int ERROR = -1;
    public static int SUCCESS = 0;
    public static int ATTR_ERROR = 135;
    public static final String RESULT_MESSAGE_FIELD = "message";
    public static final String RESULT_MESSAGE_CAN_CREATE_ORDER = "can_create_order";
    public static final String RESULT_MESSAGE_INCORRECT_FIELD = "incorrect_field";

    /**
     * The inner checker is bound to this instance, so a copy made with the copy constructor gets
     * its own checker that reads the copy's fields.
     */
    private final OrderChangeChecker comparator = new OrderChangeChecker();

    @Expose
    @SerializedName("order_id")
    private long orderId;
    @Expose
    @SerializedName("source_time")
    private String sourceTime;
    @Expose
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso;
    @Expose
    @SerializedName(value = "addresses")
    private List<AddressAfterCreating> addresses;
    @Expose
    @SerializedName(value = "crew_group")
    private Integer crewGroupId;
    @Expose
    @SerializedName(value = "source_time_is_now")
    private Boolean sourceTimeIsNow;
    /**
     * Defaults to true for new instances, including a copy made from a null source, and the copy
     * constructor carries the source's value over.
     */
    @Expose
    @SerializedName(value = "need_custom_validate")
    private boolean needCustomValidate = true;
    @Expose
    @SerializedName(value = "comment")
    private String comment;
    @Expose
    @SerializedName(value = "flight_number")
    private String flightNumber;
    @Expose
    @SerializedName(value = "phone_to_dial")
    private String phoneToDial;
    @Expose
    @SerializedName("passenger")
    private String passenger;

    /**
     * Baseline requirement states for the order; pending edits are kept in attrsStatesAdded and
     * attrsStatesRemoved and are only merged into a result list by getUsedAttrs.
     */
    @Expose
    @SerializedName(value = "requirements")
    private List<RequirementState> requirementsStates;

    private TaxophoneTimeZone departureTimezone;

    /**
     * Pending requirement edits; addAddedTempAttr and addRemovedTempAttr keep them apart by taking
     * an entry out of one list when it goes into the other.
     */
    private List<RequirementState> attrsStatesAdded;
    private List<RequirementState> attrsStatesRemoved;

    private int selectedArrivalIndex;
    /**
     * Read by hasDateTimeChanged, which compares times only when both this edit and the created
     * order are prior orders.
     */
    private boolean isPrior;
    private boolean useBankCard;
    private boolean useCashless;
    private List<Requirement> finishOrderAnswersAttrs;
    private List<FinishOrderAnswer> finishOrderAnswers;

    private int currentRating;

    /**
     * The edit as it is sent: a copy of the order's edit (comment, phone, flight number, time,
     * tariff, requirements...); the addresses go with it only when haveToCopyAddresses is set.
     */
    public UpdatedOrder(UpdatedOrder updatedOrder, boolean haveToCopyAddresses) {
        this(updatedOrder);
        if (!haveToCopyAddresses) {
            addresses = null;
        }
    }

    /**
     * A null source leaves every field at its default: orderId 0, null lists and
     * needCustomValidate true.
     */
    public UpdatedOrder(UpdatedOrder updatedOrder) {
        if (updatedOrder != null) {
            this.orderId = updatedOrder.orderId;
            this.sourceTime = updatedOrder.sourceTime;
            this.sourceTimeIso = updatedOrder.sourceTimeIso;
            // Each address and requirement state is rebuilt through its own copy constructor into
            // a new list, so adding to or removing from these lists on the copy does not touch the
            // source's lists.
            if (updatedOrder.addresses != null) {
                this.addresses = new ArrayList<>();
                for (AddressAfterCreating address : updatedOrder.addresses) {
                    AddressAfterCreating addressAfterCreating = new AddressAfterCreating(address);
                    this.addresses.add(addressAfterCreating);
                }
            }
            this.crewGroupId = updatedOrder.crewGroupId;
            this.sourceTimeIsNow = updatedOrder.sourceTimeIsNow;
            this.comment = updatedOrder.comment;
            this.flightNumber = updatedOrder.flightNumber;
            this.phoneToDial = updatedOrder.phoneToDial;
            if (updatedOrder.requirementsStates != null) {
                this.requirementsStates = new ArrayList<>();
                for (RequirementState requirementState : updatedOrder.requirementsStates) {
                    this.requirementsStates.add(new RequirementState(requirementState));
                }
            }
            this.departureTimezone = updatedOrder.departureTimezone;
            // These list fields are assigned by reference, so when the source already had them,
            // both objects share the same list and clearTempAttrs or addAddedTempAttr on one also
            // changes the other.
            this.attrsStatesAdded = updatedOrder.attrsStatesAdded;
            this.attrsStatesRemoved = updatedOrder.attrsStatesRemoved;
            this.selectedArrivalIndex = updatedOrder.selectedArrivalIndex;
            this.isPrior = updatedOrder.isPrior;
            this.useBankCard = updatedOrder.useBankCard;
            this.useCashless = updatedOrder.useCashless;
            this.finishOrderAnswersAttrs = updatedOrder.finishOrderAnswersAttrs;
            this.finishOrderAnswers = updatedOrder.finishOrderAnswers;
            this.currentRating = updatedOrder.currentRating;
            this.needCustomValidate = updatedOrder.needCustomValidate;
            this.passenger = updatedOrder.passenger;
        }
    }


    /**
     * Only sets the id; every list stays null until a setter or initAddresses fills it.
     */
    public UpdatedOrder(long orderId) {
        this.orderId = orderId;
    }

    /**
     * The phone counts as changed only when both sides are non-null and differ. The passenger is
     * compared ignoring case and only when this edit has one, so "ABC" against "abc" counts as
     * unchanged.
     */
    private boolean hasCallBackPhoneChanged() {
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            String orderPhone = createdOrder.getPhoneToDial();
            String orderPassengerName = createdOrder.getPassenger();
            if ((orderPhone != null && phoneToDial != null && !orderPhone.equals(phoneToDial)) || (passenger != null && !orderPassengerName.equalsIgnoreCase(passenger))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null comment on either side counts as unchanged, so a comment set to null is not seen as a
     * change, while an empty string against a non-empty one is.
     */
    private boolean hasCommentChanged() {
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            String orderComment = createdOrder.getComment();
            if (orderComment != null && comment != null && !orderComment.equals(comment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both times are cut down to whole minutes before comparing, so 10:15:30 and 10:15:59 are
     * treated as equal. Calendar.equals also compares the calendars' settings, such as time zone,
     * not only the instant.
     */
    private boolean hasDateTimeChanged() {
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (createdOrder != null && createdOrder.isPrior() && isPrior) {
            Calendar createdOrderCal = DateUtils.parseIso8601(createdOrder.getSourceTimeIso());
            createdOrderCal.set(Calendar.SECOND, 0);
            createdOrderCal.set(Calendar.MILLISECOND, 0);

            Calendar updatedOrderCal = DateUtils.parseIso8601(getSourceTimeIso());
            updatedOrderCal.set(Calendar.SECOND, 0);
            updatedOrderCal.set(Calendar.MILLISECOND, 0);

            if (!createdOrderCal.equals(updatedOrderCal)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasFlightNumberChanged() {
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            String orderPhone = createdOrder.getPhoneToDial();
            if (orderPhone != null && !orderPhone.equals(flightNumber)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasPaymentsChanged() {
        return false;
    }

    /**
     * Any pending addition or removal counts as a change; the lists are not compared with the
     * created order's requirements.
     */
    private boolean hasRequirementsChanged() {
        if (attrsStatesAdded != null && !attrsStatesAdded.isEmpty()) {
            return true;
        }

        return attrsStatesRemoved != null && !attrsStatesRemoved.isEmpty();
    }

    /**
     * Non-static inner class: it reads the enclosing UpdatedOrder's fields and calls its private
     * checks directly.
     */
    public class OrderChangeChecker {

        /**
         * Returns false for a null type and whenever no created order exists, whatever the edit
         * holds.
         */
        public boolean hasChanged(OrderChangeType type) {
            CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();

            if (type != null && createdOrder != null) {
                switch (type) {
                    case ADDRESSES:
                        return hasAddressesChanged();
                    case CREW_GROUP:
                        return hasCrewGroupChanged();
                    case PAYMENTS:
                        return hasPaymentsChanged();
                    case REQUIREMENTS:
                        return hasRequirementsChanged();
                    case COMMENT:
                        return hasCommentChanged();
                    case PHONE:
                        return hasCallBackPhoneChanged();
                    case ORDER_TIME:
                        return hasDateTimeChanged();
                    // Short-circuits in the listed order, so the first category that reports a
                    // change stops the remaining checks.
                    case ALL:
                        return hasCrewGroupChanged()
                                || hasAddressesChanged()
                                || hasCommentChanged()
                                || hasCallBackPhoneChanged()
                                || hasPaymentsChanged()
                                || hasDateTimeChanged()
                                || hasRequirementsChanged()
                                || hasFlightNumberChanged();
                }
            }

            return false;
        }

        /**
         * A null crew group on the edit is compared as 0; for example, a created order with group
         * 3 and an edit with null gives 3 != 0, so it reports a change.
         */
        private boolean hasCrewGroupChanged() {
            CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
            return createdOrder != null && createdOrder.getCrewGroupId() != (getCrewGroupId() != null ? getCrewGroupId().intValue() : 0);
        }


        /**
         * The created order's list is first filtered through getCorrectedAddresses, which drops
         * null and empty entries, while the edit's list is used as it is.
         */
        private boolean hasAddressesChanged() {
            CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
            if (createdOrder != null) {
                List<AddressAfterCreating> oldAddresses = getCorrectedAddresses(createdOrder.getAddresses());
                List<AddressAfterCreating> newAddresses = getAddresses();

                // With no usable addresses on either side, nothing is reported as changed.
                if (oldAddresses == null || newAddresses == null) {
                    return false;
                }

                if (oldAddresses.size() != newAddresses.size()) {
                    return true;
                }

                // Matching in both directions uses equals, so it finds addresses that were added,
                // dropped or replaced when the two lists have the same size.
                for (AddressAfterCreating oldAddress : oldAddresses) {
                    if (oldAddress != null && !newAddresses.contains(oldAddress)) {
                        return true;
                    }
                }

                for (AddressAfterCreating newAddress : newAddresses) {
                    if (newAddress != null && !oldAddresses.contains(newAddress)) {
                        return true;
                    }
                }

                // Same addresses, but the order may differ
                int size = newAddresses.size();
                // The old list comes from getCorrectedAddresses and so has no null entries, which
                // lets oldAddress.equals run even when the new entry is null. For example, [A, B]
                // against [B, A] passes both membership loops but fails here at position 0.
                for (int i = 0; i < size; i++) {
                    AddressAfterCreating oldAddress = oldAddresses.get(i);
                    AddressAfterCreating newAddress = newAddresses.get(i);

                    if (!oldAddress.equals(newAddress)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    /**
     * Returns null for a null or empty input. It walks backwards and then reverses the result, so
     * the kept entries stay in their original order, for example [A, empty, B] gives [A, B]. It
     * returns the same address objects, not new ones.
     */
    private List<AddressAfterCreating> getCorrectedAddresses(List<AddressAfterCreating> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }

        List<AddressAfterCreating> correctedAddresses = new ArrayList<>();
        for (int i = addresses.size() - 1; i >= 0; i--) {
            AddressAfterCreating address = addresses.get(i);
            if (address != null && address.isNotEmptyAddress()) {
                correctedAddresses.add(address);
            }
        }

        Collections.reverse(correctedAddresses);

        return correctedAddresses;
    }

    /**
     * Wraps the new departure and either adds it to an empty list or overwrites index 0, so
     * destinations keep their positions and the list length stays the same.
     */
    private void saveDepartureAddress(AddressBeforeCreating depAddress) {
        AddressAfterCreating depAddressAfter = new AddressAfterCreating(depAddress, true);
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        if (this.addresses.size() == 0) {
            this.addresses.add(0, depAddressAfter);
        } else {
            AddressAfterCreating oldDepAddress = this.addresses.get(0);
            this.addresses.set(0, depAddressAfter);

            if (oldDepAddress != null) {
                AddressAfterCreating newDepAddress = this.addresses.get(0);

                float[] distanceResults = new float[3];

                double startLat = oldDepAddress.getLatitude();
                double startLon = oldDepAddress.getLongitude();
                double endLat = newDepAddress.getLatitude();
                double endLon = newDepAddress.getLongitude();

                Location.distanceBetween(startLat, startLon, endLat, endLon, distanceResults);
            }
        }
    }

    /**
     * The added list is created even when the argument is null. If an entry with the same id is
     * already pending, its boolean, string and number values are overwritten in place instead of
     * adding a second entry.
     */
    public void addAddedTempAttr(RequirementState attrState) {
        if (attrsStatesAdded == null) {
            attrsStatesAdded = new ArrayList<>();
        }

        if (attrState == null) {
            return;
        }

        if (attrsStatesAdded.stream().noneMatch(state -> state != null && state.getId() == attrState.getId())) {
            attrsStatesAdded.add(attrState);
        } else {
            for (RequirementState attributeState : attrsStatesAdded) {
                if (attributeState != null && attributeState.getId() == attrState.getId()) {
                    attributeState.setBooleanValue(attrState.getBooleanValue());
                    attributeState.setStringValue(attrState.getStringValue());
                    attributeState.setNumberValue(attrState.getNumberValue());
                    break;
                }
            }
        }

        // Removal from the pending-removed list uses the object's equals, not the id match used
        // above.
        if (attrsStatesRemoved != null) {
            attrsStatesRemoved.remove(attrState);
        }
    }

    /**
     * On an empty list the address becomes index 0, the departure slot. Otherwise a null or empty
     * last entry is replaced and a filled one is followed by the new one: [dep, empty] becomes
     * [dep, new], and [dep, X] becomes [dep, X, new].
     */
    public void addDestinationAddress(AddressBeforeCreating address) {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        if (addresses.isEmpty()) {
            addresses.add(new AddressAfterCreating(address, true));
        } else {
            AddressAfterCreating destinationAddress = addresses.get(addresses.size() - 1);
            if (destinationAddress == null || destinationAddress.isEmptyAddress()) {
                addresses.set(addresses.size() - 1, new AddressAfterCreating(address, true));
            } else {
                addresses.add(new AddressAfterCreating(address, true));
            }
        }
    }

    /**
     * A removal is recorded only for a state that is in the baseline requirementsStates and not
     * already pending removal. A state that was only pending addition is left alone here;
     * removeAddedTempAttr handles that case.
     */
    public void addRemovedTempAttr(RequirementState attrState) {
        if (attrsStatesRemoved == null) {
            attrsStatesRemoved = new ArrayList<>();
        }

        if (attrState != null && !attrsStatesRemoved.contains(attrState)
                && requirementsStates != null && requirementsStates.contains(attrState)) {
            attrsStatesRemoved.add(attrState);

            if (attrsStatesAdded != null) {
                attrsStatesAdded.remove(attrState);
            }
        }
    }

    /**
     * Clears the lists in place, so any copy that shares them through the copy constructor is
     * cleared too.
     */
    public void clearTempAttrs() {
        if (attrsStatesAdded != null && !attrsStatesAdded.isEmpty()) {
            attrsStatesAdded.clear();
        }

        if (attrsStatesRemoved != null && !attrsStatesRemoved.isEmpty()) {
            attrsStatesRemoved.clear();
        }
    }

    /**
     * Does nothing without baseline states or a crew group. It writes each baseline state's value
     * into the matching requirements that the crew type makes available, and queues for removal
     * any state whose requirement is known globally but not available to the crew.
     */
    public void clearUnavailableAttrs() {
        if (requirementsStates == null || requirementsStates.isEmpty() || crewGroupId == null) {
            return;
        }
        RequirementsManager mRequirementsManager = RequirementsManager.getInstance();
        CrewType usedCrewType = getUsedCrewType();
        List<Requirement> requirementCopy = mRequirementsManager.getRequirementsCopy(usedCrewType);
        // The sorted list taken before the cache is reset is what gets put back for the crew once
        // the sync is done.
        List<Requirement> oldRequirements = mRequirementsManager.getSorted(usedCrewType, false, true);
        // Resetting the manager to a copy of its own list gives getSorted a fresh set to work on.
        // From here until the crew's list is put back below, shared manager state is temporarily
        // changed.
        mRequirementsManager.clearCrewCache(usedCrewType);
        mRequirementsManager.cacheRequirements(usedCrewType, new ArrayList<>(requirementCopy));

        List<Requirement> availableRequirements = mRequirementsManager.getSorted(usedCrewType, false, false);
        // When the crew has no available requirements, both the value sync and the removal pass
        // are skipped, but the cache is still restored below.
        if (availableRequirements != null && !availableRequirements.isEmpty()) {
            for (Requirement requirement : availableRequirements) {
                for (RequirementState state : requirementsStates) {
                    if (requirement != null && state != null && !requirement.isAcceleration() && state.isTheSameRequirement(requirement)) {
                        Requirement.Value value = requirement.getValue();
                        if (value != null && value.getValueType() != null) {
                            switch (value.getValueType()) {
                                case BOOL:
                                    value.setCurrentValue(state.getBooleanValue());
                                    break;
                                case NUM:
                                case NUM_LIST:
                                    value.setCurrentValue(state.getNumberValue());
                                    break;
                                case ENUM:
                                    List<Requirement.EnumValue> attributesEnum = value.getTypeEnumValues();
                                    // The state's number is used as an index into the enum values,
                                    // and a null number means index 0. With three values, 2.0
                                    // selects the third name, while 3.0 is out of range and leaves
                                    // the current value unchanged.
                                    int stateValueNumInt = state.getNumberValue() != null ? state.getNumberValue().intValue() : 0;
                                    if (stateValueNumInt < attributesEnum.size()) {
                                        value.setCurrentValue(attributesEnum.get(stateValueNumInt).getName());
                                    }
                                    break;
                                case STR:
                                    value.setCurrentValue(state.getStringValue());
                                    break;
                                case DATE:
                                case DATE_TIME:
                                    // For example, a stored value of 1000 with a time offset of
                                    // 100 gives (1000 - 100) * 1000 = 900000.
                                    if (state.getNumberValue() != null) {
                                        // seconds shifted by the time offset, converted to milliseconds
                                        value.setCurrentValue((state.getNumberValue().longValue() - DateFormatter.getInstance().getTimeOffset()) * 1000L);
                                    }
                                    break;
                            }
                        }
                        // Only the first matching state is applied to each requirement.
                        break;
                    }
                }
            }

            // A state is queued for removal only when some globally known, non-acceleration
            // requirement matches it and that requirement is not in the crew's available list; a
            // state that matches nothing stays in place.
            List<Requirement> allAvailableRequirements = mRequirementsManager.getRequirementsCopy(null);
            for (RequirementState state : requirementsStates) {
                for (Requirement requirement : allAvailableRequirements) {
                    if (requirement != null && state != null && !requirement.isAcceleration() && state.isTheSameRequirement(requirement)
                            && !availableRequirements.contains(requirement)) {
                        addRemovedTempAttr(state);
                        break;
                    }
                }
            }
        }

        // Puts the crew's earlier sorted list back, which ends the temporary change to the shared
        // manager state made above.
        mRequirementsManager.clearCrewCache(usedCrewType);
        mRequirementsManager.addRequirements(usedCrewType, oldRequirements);


        // Acceleration requirements are synced the same way from the manager's own list, but with
        // no DATE or DATE_TIME handling and no removal pass.
        List<Requirement> accelerationRequirements = mRequirementsManager.getAccelerationRequirements(Boolean.FALSE);
        if (accelerationRequirements != null && !accelerationRequirements.isEmpty()) {
            for (Requirement requirement : accelerationRequirements) {
                for (RequirementState state : requirementsStates) {
                    if (requirement != null && state != null && requirement.isAcceleration()
                            && state.isTheSameRequirement(requirement)) {
                        Requirement.Value value = requirement.getValue();
                        if (value != null && value.getValueType() != null) {
                            switch (value.getValueType()) {
                                case BOOL:
                                    value.setCurrentValue(state.getBooleanValue());
                                    break;
                                case NUM:
                                case NUM_LIST:
                                    value.setCurrentValue(state.getNumberValue());
                                    break;
                                case ENUM:
                                    List<Requirement.EnumValue> attributesEnum = value.getTypeEnumValues();
                                    int stateValueNumInt = state.getNumberValue() != null ? state.getNumberValue().intValue() : 0;
                                    if (stateValueNumInt < attributesEnum.size()) {
                                        value.setCurrentValue(attributesEnum.get(stateValueNumInt).getName());
                                    }
                                    break;
                                case STR:
                                    value.setCurrentValue(state.getStringValue());
                                    break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public List<RequirementState> getAttrsAdded() {
        return attrsStatesAdded;
    }

    public List<RequirementState> getAttrsRemoved() {
        return attrsStatesRemoved;
    }

    public String getComment() {
        return this.comment;
    }

    public OrderChangeChecker getComparator() {
        return this.comparator;
    }

    public Integer getCrewGroupId() {
        return this.crewGroupId;
    }

    public int getCurrentRating() {
        return this.currentRating;
    }

    /**
     * Returns the live list element, so changes to it change this edit; getDepartureAddress
     * instead builds a new AddressBeforeCreating from it.
     */
    public AddressAfterCreating getDeparture() {
        return (addresses == null || addresses.isEmpty() || addresses.get(0) == null || !addresses.get(0).isNotEmptyAddress()) ? null : addresses.get(0);
    }

    public AddressBeforeCreating getDepartureAddress() {
        return (addresses == null || addresses.isEmpty() || addresses.get(0) == null || !addresses.get(0).isNotEmptyAddress()) ? null : new AddressBeforeCreating(addresses.get(0));
    }

    /**
     * A missing time means the current moment.
     */
    public Date getDepartureTimeInDateFormat() {
        return (this.sourceTimeIso == null || this.sourceTimeIso.isEmpty())
                ? new Date()
                : DateUtils.parseIso8601(this.sourceTimeIso).getTime();
    }

    public String getDepartureTimeInStringFormat() {
        // Produces a 14-digit year-to-second string in the default time zone; Locale.US keeps the
        // digits ASCII whatever the device locale.
        SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return (this.sourceTimeIso == null || this.sourceTimeIso.isEmpty())
                ? sdfOutput.format(new Date())
                : sdfOutput.format(DateUtils.parseIso8601(this.sourceTimeIso).getTime());
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    /**
     * Needs at least two entries and returns the last one even if it is empty, unlike the
     * departure getters, which check isNotEmptyAddress.
     */
    public AddressBeforeCreating getDestinationAddress() {
        return (addresses == null || addresses.size() <= 1 || addresses.get(addresses.size() - 1) == null) ? null : new AddressBeforeCreating(addresses.get(addresses.size() - 1));
    }

    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        // index 0 of the addresses is the departure
        int newIndex = index + 1;
        // For example, index 0 reads addresses[1], and it returns null when that entry is missing,
        // null or empty.
        return (addresses == null || addresses.size() <= 1 || newIndex >= addresses.size() || addresses.get(newIndex) == null || !addresses.get(newIndex).isNotEmptyAddress()) ? null : new AddressBeforeCreating(addresses.get(index + 1));
    }

    public int getDestinationAddressesCount() {
        // Gives 0 when arrivals are disabled or there are no addresses. A list holding only the
        // departure still counts as 1 through Math.max, so size 1 gives 1 and size 3 gives 2.
        return !OrderManager2.getInstance().isArrivalEnabled()
                ? 0
                : (addresses == null || addresses.isEmpty())
                ? 0
                : Math.max(addresses.size() - 1, 1);
    }

    public List<FinishOrderAnswer> getFinishOrderAnswers() {
        return finishOrderAnswers;
    }

    public List<Requirement> getFinishOrderAnswersAttrs() {
        return finishOrderAnswersAttrs;
    }

    public String getFlightNumber() {
        return this.flightNumber;
    }

    /**
     * Returns null for a null or empty list but an empty list when every entry is null or empty;
     * the kept entries are rebuilt as new AddressAfterCreating objects.
     */
    public List<AddressAfterCreating> getNonEmptyAddresses() {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }

        List<AddressAfterCreating> nonEmptyAddresses = new ArrayList<>();
        for (AddressAfterCreating address : addresses) {
            if (address != null && address.isNotEmptyAddress()) {
                nonEmptyAddresses.add(new AddressAfterCreating(address));
            }
        }

        return nonEmptyAddresses;
    }

    public String getPassenger() {
        return passenger;
    }

    public String getPhoneToDial() {
        return this.phoneToDial;
    }

    public List<RequirementState> getRequirementsStates() {
        return requirementsStates;
    }

    public int getSelectedArrivalIndex() {
        return selectedArrivalIndex;
    }

    /**
     * -1 stands for no selected crew group.
     */
    public int getSelectedCrewType() {
        return (this.crewGroupId != null) ? this.crewGroupId : -1;
    }

    public Boolean getSourceTimeIsNow() {
        return this.sourceTimeIsNow;
    }

    public String getSourceTimeIso() {
        return this.sourceTimeIso;
    }

    /**
     * Stops are the entries strictly between the departure and the last destination, so two or
     * fewer addresses give an empty list. Null entries are skipped but empty addresses are kept.
     */
    public List<AddressBeforeCreating> getStopsAddress() {
        ArrayList<AddressBeforeCreating> stopAddressList = new ArrayList<>();
        if (addresses == null || addresses.size() <= 2) {
            return stopAddressList;
        }
        for (int index = 1; index < addresses.size() - 1; index++) {
            if (addresses.get(index) != null) {
                stopAddressList.add(new AddressBeforeCreating(addresses.get(index)));
            }
        }

        return stopAddressList;
    }

    /**
     * Converts every non-null entry, empty addresses included, and never returns null.
     */
    public List<AddressBeforeCreating> getUncreatedAddresses() {
        if (addresses == null || addresses.isEmpty()) {
            return new ArrayList<>();
        }

        List<AddressBeforeCreating> uncreatedAddresses = new ArrayList<>();
        for (AddressAfterCreating address : addresses) {
            if (address != null) {
                uncreatedAddresses.add(new AddressBeforeCreating(address));
            }
        }

        return uncreatedAddresses;
    }

    /**
     * Returns null when there is no baseline, even if additions are pending. The result is the
     * baseline minus pending removals, matched by equals. Pending values are then written, by id,
     * into the baseline state objects themselves, so requirementsStates sees those values too.
     * Last, pending additions that the result does not yet contain are appended.
     */
    public List<RequirementState> getUsedAttrs() {
        if (requirementsStates != null) {
            List<RequirementState> usedAttrs = new ArrayList<>();

            // old attrs
            if (!requirementsStates.isEmpty()) {
                usedAttrs.addAll(requirementsStates);
            }

            if (attrsStatesRemoved != null && !attrsStatesRemoved.isEmpty()) {
                usedAttrs.removeAll(attrsStatesRemoved);
            }

            if (attrsStatesAdded != null && !attrsStatesAdded.isEmpty()) {
                for (RequirementState oldAttribute : usedAttrs) {
                    for (RequirementState newAttribute : attrsStatesAdded) {
                        if (oldAttribute.getId() == newAttribute.getId()) {
                            oldAttribute.setBooleanValue(newAttribute.getBooleanValue());
                            oldAttribute.setStringValue(newAttribute.getStringValue());
                            oldAttribute.setNumberValue(newAttribute.getNumberValue());
                            break;
                        }
                    }
                }

                for (RequirementState added : attrsStatesAdded) {
                    if (added != null && !usedAttrs.contains(added)) {
                        usedAttrs.add(added);
                    }
                }
            }

            return usedAttrs;
        } else {
            return null;
        }
    }

    /**
     * A null or 0 group, or a group the manager does not know, falls back to a new FakeCrewType,
     * so callers always get a non-null crew type.
     */
    public CrewType getUsedCrewType() {
        if (this.crewGroupId == null || this.crewGroupId == 0) {
            return new FakeCrewType();
        }

        CrewType crewType = CrewTypeManager.getInstance().getCrewType(this.crewGroupId);
        return crewType != null ? crewType : new FakeCrewType();
    }

    public void initAddresses(CreatedOrder createdOrder) {
        if (createdOrder != null) {
            addresses = new ArrayList<>(createdOrder.getAddresses());
        }

        // Nulls are skipped, and an empty entry is dropped only when it is the last one: [A,
        // empty, C] stays as it is, while [A, B, empty] becomes [A, B]. If neither a created nor
        // an uncreated order exists, addresses end up as an empty list.
        List<AddressAfterCreating> newAddresses = new ArrayList<>();
        if (createdOrder != null) {
            List<AddressAfterCreating> createdOrderAddresses = createdOrder.getAddresses();
            if (createdOrderAddresses != null && !createdOrderAddresses.isEmpty()) {
                int addressesSize = createdOrderAddresses.size();
                for (int i = 0; i < addressesSize; i++) {
                    AddressAfterCreating address = createdOrderAddresses.get(i);
                    if (address == null) continue;
                    if (i < (addressesSize - 1)) {
                        newAddresses.add(new AddressAfterCreating(address));
                    } else {
                        if (address.isNotEmptyAddress()) {
                            newAddresses.add(new AddressAfterCreating(address));
                        }
                    }
                }
            }
        } else {
            // With no created order given, the addresses come from the manager's uncreated order,
            // under the same rule about the last entry.
            UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                List<AddressBeforeCreating> uncreatedOrderAddresses = uncreatedOrder.getAddresses();
                int addressesSize = uncreatedOrderAddresses.size();
                for (int i = 0; i < addressesSize; i++) {
                    AddressBeforeCreating address = uncreatedOrderAddresses.get(i);
                    if (address == null) continue;
                    if (i < (addressesSize - 1)) {
                        newAddresses.add(new AddressAfterCreating(address, true));
                    } else {
                        if (!address.isEmptyAddress()) {
                            newAddresses.add(new AddressAfterCreating(address, true));
                        }
                    }
                }
            }
        }
        addresses = newAddresses;
    }

    public boolean isPrior() {
        return isPrior;
    }

    /**
     * True from two destinations on; since getDestinationAddressesCount reports 1 for both one and
     * two addresses, this needs at least three addresses.
     */
    public boolean isStopsExists() {
        return getDestinationAddressesCount() >= 2;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    /**
     * Removal uses equals; nothing is added to the removed list, unlike addRemovedTempAttr.
     */
    public void removeAddedTempAttr(RequirementState attrState) {
        if (attrState != null && attrsStatesAdded != null) {
            attrsStatesAdded.remove(attrState);
        }
    }

    /**
     * Destination index 0 maps to list position 1. With index -1 on a one-entry list, the
     * departure is set to null rather than removed. An index past the end does nothing.
     */
    public void removeDestinationAddressAtIndex(int index) {
        if (addresses != null && !addresses.isEmpty()) {
            int newIndex = index + 1;
            // a single remaining address is cleared instead of removed
            if (newIndex == 0 && newIndex == addresses.size() - 1) {
                addresses.set(newIndex, null);
                return;
            }
            if (newIndex < addresses.size()) {
                addresses.remove(newIndex);
            }
        }
    }

    /**
     * Stores the caller's list itself, so later changes made through this object also show up in
     * the caller's list.
     */
    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(Integer crewTypeId) {
        this.crewGroupId = crewTypeId;
    }

    public void setCurrentRating(int rating) {
        this.currentRating = rating;
    }

    /**
     * Ignores null; setDepartureAddress below passes its argument on unchecked.
     */
    public void setDepAddress(AddressBeforeCreating address) {
        if (address != null) {
            saveDepartureAddress(address);
        }
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        saveDepartureAddress(address);
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    /**
     * Positions past the end are padded with nulls. For example, on [dep] index 2 maps to position
     * 3 and gives [dep, null, null, new]. Every call then emits on the manager's addresses-changed
     * stream.
     */
    public void setDestinationAddressAtIndex(AddressBeforeCreating address, int index) {
        int newIndex = index + 1;
        if (addresses == null) {
            addresses = new ArrayList<>();
        }

        if (newIndex == addresses.size()) {
            addresses.add(new AddressAfterCreating(address, true));
        } else {
            while (newIndex >= addresses.size()) {
                addresses.add(null);
            }

            addresses.set(newIndex, new AddressAfterCreating(address, true));
        }

        OrderManager2.getInstance().getAddressesChangedEvent().onNext(Boolean.TRUE);
    }

    public void setFinishOrderAnswers(List<FinishOrderAnswer> finishOrderAnswers) {
        this.finishOrderAnswers = finishOrderAnswers;
    }

    public void setFinishOrderAnswersAttrs(List<Requirement> finishOrderAnswersAttrs) {
        this.finishOrderAnswersAttrs = finishOrderAnswersAttrs;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    /**
     * Empties the current list in place instead of replacing it, so any other holder of that list
     * sees it emptied. Null or empty input leaves an empty list, and null entries are skipped.
     */
    public void setOrderAddresses(List<AddressBeforeCreating> addresses) {
        if (this.addresses != null) {
            this.addresses.clear();
        } else {
            this.addresses = new ArrayList<>();
        }

        if (addresses == null || addresses.isEmpty()) {
            return;
        }

        for (AddressBeforeCreating address : addresses) {
            if (address != null) {
                this.addresses.add(new AddressAfterCreating(address, true));
            }
        }
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public void setPhoneToDial(String phoneToDial) {
        String defPhone = ConfigManager.getInstance().getPhone();
        // A null phone or one equal to the configured default stores the default; any other value
        // is kept as given.
        this.phoneToDial = phoneToDial == null || defPhone.equals(phoneToDial) ? defPhone : phoneToDial;
    }

    public void setPrior(boolean prior) {
        isPrior = prior;
    }

    public void setRequirementsStates(List<RequirementState> requirementsStates) {
        this.requirementsStates = requirementsStates;
    }

    public void setSelectedArrivalIndex(int arrivalIndex) {
        selectedArrivalIndex = arrivalIndex;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setSourceTimeIsNow(Boolean isNow) {
        this.sourceTimeIsNow = isNow;
    }

    public void setSourceTimeIso(String sourceTimeIso) {
        this.sourceTimeIso = sourceTimeIso;
    }

    public void setUseBankCard(boolean useBankCard) {
        this.useBankCard = useBankCard;
    }

    public void setUseCashless(boolean useCashless) {
        this.useCashless = useCashless;
    }

    @Keep
    public static final class UpdateResult {
        public int code;
        public String message;
        public boolean canCreateOrder;
        public String incorrectField;
    }

    /**
     * ALL makes hasChanged run every category check in turn, including the flight-number check
     * that has no constant of its own.
     */
    public enum OrderChangeType {
        ADDRESSES,
        CREW_GROUP,
        PAYMENTS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        ALL
    }
}
