/*
 * Holds one requirement's value for an order in three nullable slots (string, boolean, number), of
 * which the Requirement constructor fills at most one according to the value type. The copy
 * constructor, equals and hashCode let an edited copy be compared with its source.
 * getTheSameRequirement maps a state back to its Requirement by id.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.io.Serializable;

/**
 * The value an order holds for one requirement ("requirements" of an order state).
 */
@Keep
public class RequirementState implements Serializable {

    @SerializedName("id")
    private int id;
    @SerializedName("str_value")
    private String stringValue;
    @SerializedName("bool_value")
    private Boolean booleanValue;
    @SerializedName("num_value")
    private Double numberValue;

    public RequirementState(Requirement requirement) {
        this.id = requirement.getRequirementId();
        Requirement.Value value = requirement.getValue();
        // With no value or no type, only the id is set and all three slots stay null.
        if (value == null || value.getValueType() == null) {
            return;
        }
        // Exactly one slot is filled. A BOOL requirement holding true, for example, gives
        // booleanValue true, while stringValue and numberValue stay null.
        switch (value.getValueType()) {
            case STR:
                stringValue = value.getStringValue();
                break;
            case BOOL:
                booleanValue = value.getBooleanValue();
                break;
            // ENUM values are kept as the number from getValueByName, not as a string, so they
            // land in numberValue.
            case ENUM:
                numberValue = (double) value.getValueByName();
                break;
            case DATE:
            case DATE_TIME:
                numberValue = (double) value.getTimeStampValue();
                break;
            // Every type not listed above falls here and is read as a decimal.
            default:
                numberValue = value.getDecimalValue();
                break;
        }
    }

    /** A copy, so an order being edited can change its values apart from the order it came from. */
    public RequirementState(RequirementState other) {
        // String, Boolean and Double are immutable, so sharing the references is enough: the
        // setters replace a slot and never change the value the other copy holds.
        this.id = other.id;
        this.stringValue = other.stringValue;
        this.booleanValue = other.booleanValue;
        this.numberValue = other.numberValue;
    }

    /** The same requirement holding the same value; copies of one state are equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RequirementState)) {
            return false;
        }
        RequirementState that = (RequirementState) o;
        // Double values are compared with Objects.equals, so NaN equals NaN while 0.0 and -0.0
        // differ.
        return id == that.id
                && java.util.Objects.equals(stringValue, that.stringValue)
                && java.util.Objects.equals(booleanValue, that.booleanValue)
                && java.util.Objects.equals(numberValue, that.numberValue);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal states hash alike and behave
        // correctly in sets and maps.
        return java.util.Objects.hash(id, stringValue, booleanValue, numberValue);
    }

    public boolean isTheSameRequirement(Requirement requirement) {
        // Compares ids only, not values; a null requirement is never the same.
        return requirement != null && requirement.getRequirementId() == id;
    }

    public int getId() {
        return id;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    /**
     * Each setter touches only its own slot and clears none of the others, so switching the
     * value's kind is up to the caller.
     */
    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public void setNumberValue(Double numberValue) {
        this.numberValue = numberValue;
    }

    /** The requirement of the list this value is for, null when the list has none such. */
    public Requirement getTheSameRequirement(java.util.List<Requirement> requirements) {
        // A null list gives null; when several entries share the id, the first one wins.
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (isTheSameRequirement(requirement)) {
                    return requirement;
                }
            }
        }
        return null;
    }

}
