/*
 * Gson-mapped request body carrying a work type id, a start time string, a duration, addresses,
 * requested vehicle groups, a client id and requirements. The constructor stores the trip
 * parameters as given and converts the Requirement list into RequestRequirement entries. Each
 * entry holds the requirement id plus one value, placed in the bool, num or str slot according to
 * the value's type.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.List;

@Keep
public class CarsForOrderBundleRequest {
    @SerializedName("order_bundle_type_id")
    private int workTypeId;

    @SerializedName("start_time_iso8601")
    private String startTime;

    @SerializedName("duration")
    private int duration;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("vehicles")
    private List<RequestedGroup> vehicles;

    @SerializedName("client_id")
    private Integer clientId;

    @SerializedName("requirements")
    private List<RequestRequirement> requirements;

    /**
     * One requirement in wire form. The value fields are Object, so whatever each getter returns
     * is stored as is, and the slots not chosen stay null.
     */
    @Keep
    public static class RequestRequirement {
        @SerializedName("id")
        long id;

        @SerializedName("bool_value")
        Object booleanValue;

        @SerializedName("num_value")
        Object numberValue;

        @SerializedName("str_value")
        Object stringValue;
    }

    public CarsForOrderBundleRequest(int workTypeId, String startTime, int duration, List<AddressAfterCreating> addresses, List<RequestedGroup> vehicles, Integer clientId, List<Requirement> requirements) {
        this.workTypeId = workTypeId;
        this.startTime = startTime;
        this.duration = duration;
        this.addresses = addresses;
        this.vehicles = vehicles;
        this.clientId = clientId;
        this.requirements = initRequirementsList(requirements);
    }

    /**
     * Returns null rather than an empty list for null or empty input, but an empty list when every
     * entry is skipped.
     */
    private List<RequestRequirement> initRequirementsList(List<Requirement> listInput) {
        if (listInput == null || listInput.isEmpty()) {
            return null;
        }

        List<RequestRequirement> result = new ArrayList<>();

        // Entries lacking a requirement, a value or a value type are dropped rather than sent
        // without a value.
        for (Requirement requirement : listInput) {
            if (requirement == null) {
                continue;
            }

            Requirement.Value value = requirement.getValue();

            if (value == null) {
                continue;
            }

            Requirement.ValueType type = value.getValueType();

            if (type == null) {
                continue;
            }

            RequestRequirement requirementResult = new RequestRequirement();

            requirementResult.id = requirement.getRequirementId();

            switch (type) {
                case ENUM:
                    // Enum values go in the numeric slot, taken from getValueByName.
                    requirementResult.numberValue = value.getValueByName();
                    break;
                case NUM:
                    requirementResult.numberValue = value.getCurrentValue();
                    break;
                // Uses the current value when set, otherwise the first listed option. For example,
                // no current value with options [2.0, 4.0] sends 2.0, and an empty or null option
                // list leaves the numeric slot null.
                case NUM_LIST:
                    Object numValue = value.getCurrentValue();

                    if (numValue != null) {
                        requirementResult.numberValue = value.getCurrentValue();
                    } else {
                        List<Double> numList = value.getTypeNumListValues();

                        if (numList != null && !numList.isEmpty()) {
                            requirementResult.numberValue = numList.get(0);
                        }
                    }

                    break;
                // Both date kinds are sent as a timestamp in the numeric slot.
                case DATE:
                case DATE_TIME:
                    requirementResult.numberValue = value.getTimeStampValue();
                    break;
                case BOOL:
                    requirementResult.booleanValue = value.getBooleanValue();
                    break;
                case STR:
                    requirementResult.stringValue = value.getStringValue();
                    break;
            }

            // A type that matches no case still adds an entry carrying only its id.
            result.add(requirementResult);
        }

        return result;
    }
}
