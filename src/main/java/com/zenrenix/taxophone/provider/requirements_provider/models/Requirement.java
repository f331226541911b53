package com.zenrenix.taxophone.provider.requirements_provider.models;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An order attribute ("requirement") of the city: its id, name, the crew groups it applies to and its
 * value, typed by the server (string, flag, number, list, enum, date).
 */
@Keep
public class Requirement {

    @SerializedName("id")
    private int requirementId;
    @SerializedName("name")
    private String name;
    @SerializedName("index")
    private int index;
    @SerializedName("crew_groups")
    private List<Integer> crewGroups;
    @SerializedName("is_acceleration")
    private boolean acceleration;
    @SerializedName("is_requirement")
    private boolean requirement;
    @SerializedName("value")
    private Value value;
    /** The marks (1 to 5) after which the attribute is offered as feedback on the finished order. */
    @SerializedName("ratings_for_feedback")
    private List<Integer> ratingsForFeedback;
    /** Chosen by the client as feedback on the finished order. */
    private transient boolean selectedFeedback;

    /** In the order whose ordinals the requirement lists use as their row types. */
    public enum ValueType {
        @SerializedName("bool") BOOL,
        @SerializedName("num") NUM,
        @SerializedName("num_list") NUM_LIST,
        @SerializedName("str") STR,
        @SerializedName("enum") ENUM,
        @SerializedName("date") DATE,
        @SerializedName("date_time") DATE_TIME
    }

    /** A driver's mark for a finished order, 1 to 5. */
    public enum Rating {
        ONE, TWO, THREE, FOUR, FIVE;

        public static Rating fromInteger(int rating) {
            if (rating < 1 || rating > values().length) {
                return null;
            }
            return values()[rating - 1];
        }
    }

    @Keep
    public static class EnumValue {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /** The value of a requirement: its type, limits, default, and what the client chose. */
    @Keep
    public static class Value {
        @SerializedName("type")
        private ValueType valueType;
        @SerializedName("default_value")
        private Object defaultValue;
        @SerializedName("num_min_value")
        private double typeNumMinValue;
        @SerializedName("num_max_value")
        private double typeNumMaxValue;
        @SerializedName("num_increment")
        private double typeNumIncrement;
        @SerializedName("num_frac_len")
        private int typeNumFracLen;
        @SerializedName("num_list_values")
        private List<Double> typeNumListValues;
        @SerializedName("str_max_len")
        private int typeStrMaxLen;
        @SerializedName("str_list_values")
        private List<String> typeStrListValues;
        @SerializedName("enum_values")
        private List<EnumValue> typeEnumValues;
        @SerializedName("allow_negative")
        private boolean negativeValuesAllowed;
        @SerializedName("use_seconds")
        private boolean useSecondsForDateTime;
        @SerializedName("show_attr")
        private boolean needToShowAttr = true;
        private Object currentValue;
        private boolean valueChanged;

        public Value() {
        }

        public Value(Value other) {
            if (other == null) {
                return;
            }
            valueType = other.valueType;
            defaultValue = other.defaultValue;
            typeNumMinValue = other.typeNumMinValue;
            typeNumMaxValue = other.typeNumMaxValue;
            typeNumIncrement = other.typeNumIncrement;
            typeNumFracLen = other.typeNumFracLen;
            typeNumListValues = other.typeNumListValues != null ? new ArrayList<>(other.typeNumListValues) : null;
            typeStrMaxLen = other.typeStrMaxLen;
            typeStrListValues = other.typeStrListValues != null ? new ArrayList<>(other.typeStrListValues) : null;
            typeEnumValues = other.typeEnumValues != null ? new ArrayList<>(other.typeEnumValues) : null;
            negativeValuesAllowed = other.negativeValuesAllowed;
            useSecondsForDateTime = other.useSecondsForDateTime;
            needToShowAttr = other.needToShowAttr;
            currentValue = other.currentValue;
            valueChanged = other.valueChanged;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public Object getCurrentValue() {
            return currentValue;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /** Any value the client sets counts as changed, even one equal to the default. */
        public void setCurrentValue(Object value) {
            this.currentValue = value;
            this.valueChanged = true;
        }

        public void restoreDefault() {
            this.currentValue = defaultValue;
            this.valueChanged = false;
        }

        public boolean isValueChanged() {
            return valueChanged;
        }

        private static double toDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof String) {
                try {
                    return Double.parseDouble((String) value);
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }
            return 0.0;
        }

        public static long toLong(Object value) {
            return (long) toDouble(value);
        }

        public String getStringValue() {
            return currentValue != null ? String.valueOf(currentValue) : getStringDefaultValue();
        }

        public String getStringDefaultValue() {
            return defaultValue != null ? String.valueOf(defaultValue) : "";
        }

        public boolean getBooleanValue() {
            return currentValue != null ? Boolean.TRUE.equals(currentValue) || "true".equals(currentValue) : getBooleanDefaultValue();
        }

        public boolean getBooleanDefaultValue() {
            return Boolean.TRUE.equals(defaultValue) || "true".equals(defaultValue);
        }

        public double getDecimalValue() {
            return currentValue != null ? toDouble(currentValue) : getDecimalDefaultValue();
        }

        public double getDecimalDefaultValue() {
            return toDouble(defaultValue);
        }

        public long getNumberValue() {
            return currentValue != null ? toLong(currentValue) : getNumberDefaultValue();
        }

        public long getNumberDefaultValue() {
            return toLong(defaultValue);
        }

        /** A number with a fraction part: the server allows digits after the point. */
        public boolean isDecimalValue() {
            return typeNumFracLen > 0;
        }

        /** Dates travel as seconds since 1970 when the requirement says so, else as milliseconds. */
        public long getTimeStampValue() {
            return toLong(currentValue != null ? currentValue : defaultValue);
        }

        /** The number of the enum entry named by the current value; 0 when none has that name. */
        /** The name of the chosen list value as the server translated it; null when none is chosen. */
        public String getTranslatedCurrentValue() {
            if (typeEnumValues == null) {
                return null;
            }
            int id = getValueByName();
            for (EnumValue enumValue : typeEnumValues) {
                if (enumValue != null && enumValue.getId() == id) {
                    return enumValue.getName();
                }
            }
            return null;
        }

        public int getValueByName() {
            return idOf(currentValue != null ? currentValue : defaultValue);
        }

        public int getDefaultValueByName() {
            return idOf(defaultValue);
        }

        private int idOf(Object name) {
            if (typeEnumValues != null && name != null) {
                for (EnumValue enumValue : typeEnumValues) {
                    if (enumValue != null && Objects.equals(enumValue.getName(), String.valueOf(name))) {
                        return enumValue.getId();
                    }
                }
            }
            return 0;
        }

        public double getTypeNumMinValue() {
            return typeNumMinValue;
        }

        public double getTypeNumMaxValue() {
            return typeNumMaxValue;
        }

        public double getTypeNumIncrement() {
            return typeNumIncrement;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        public List<Double> getTypeNumListValues() {
            return typeNumListValues;
        }

        public int getTypeStrMaxLen() {
            return typeStrMaxLen;
        }

        public List<String> getTypeStrListValues() {
            return typeStrListValues;
        }

        public List<EnumValue> getTypeEnumValues() {
            return typeEnumValues;
        }

        public boolean negativeValuesAllowed() {
            return negativeValuesAllowed;
        }

        public boolean isUseSecondsForDateTime() {
            return useSecondsForDateTime;
        }

        public boolean isNeedToShowAttr() {
            return needToShowAttr;
        }
    }

    /** A special row of the requirements list (comment, other phone): it has no value. */
    public Requirement() {
    }

    public Requirement(Requirement other) {
        if (other == null) {
            this.value = new Value();
            return;
        }
        this.requirementId = other.requirementId;
        this.name = other.name;
        this.index = other.index;
        this.crewGroups = other.crewGroups != null ? new ArrayList<>(other.crewGroups) : null;
        this.acceleration = other.acceleration;
        this.requirement = other.requirement;
        this.value = other.value != null ? new Value(other.value) : null;
        this.ratingsForFeedback = other.ratingsForFeedback != null ? new ArrayList<>(other.ratingsForFeedback) : null;
        this.selectedFeedback = other.selectedFeedback;
    }

    /** Entries are the same requirement when their ids match: the lists hold copies of one another. */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Requirement && requirementId == ((Requirement) other).requirementId;
    }

    @Override
    public int hashCode() {
        return requirementId;
    }

    public void restoreDefault() {
        if (value != null) {
            value.restoreDefault();
        }
    }

    public int getRequirementId() {
        return requirementId;
    }

    public void setRequirementId(int requirementId) {
        this.requirementId = requirementId;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public boolean isRequirement() {
        return requirement;
    }

    public Value getValue() {
        return value;
    }

    /** Whether the attribute is offered as feedback after this mark; no mark offers nothing. */
    public boolean isUseAttrForRating(Rating rating) {
        return rating != null && ratingsForFeedback != null && ratingsForFeedback.contains(rating.ordinal() + 1);
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    /**
     * The picture of the attribute in the feedback list: praise when it is offered after a good
     * mark (4 or 5), a complaint otherwise.
     */
    @DrawableRes
    public static int getImageForFeedback(Requirement requirement) {
        boolean praise = requirement != null
                && (requirement.isUseAttrForRating(Rating.FOUR) || requirement.isUseAttrForRating(Rating.FIVE));
        return praise ? R.drawable.ic_good_driver : R.drawable.ic_bad_driver;
    }
}
