/*
 * Turns a list of Requirement objects into the JSON array the server expects, with one object per
 * requirement holding its "id" and a value. The value goes under bool_value, str_value or
 * num_value depending on its type. A null or empty list, or any non-null requirement without a
 * value or value type, makes the result null instead of a partial array.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import text.NumberUtils;

import java.util.List;

/*
 Преобразование требований в формат передачи требований
*/
public abstract class RequirementsJson {

    private static final String BOOL_VALUE = "bool_value";
    private static final String STR_VALUE = "str_value";
    private static final String NUM_VALUE = "num_value";
    private static final String ID = "id";

    @Nullable
    public static JsonArray toJsonArray(@Nullable List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) return null;
        JsonArray requirementsJson = new JsonArray();
        for (Requirement requirement : requirements) {
            // Null entries are skipped rather than failing the whole conversion.
            if (requirement == null) continue;
            JsonObject obj = new JsonObject();
            obj.addProperty(ID, requirement.getRequirementId());
            Requirement.Value value = requirement.getValue();
            // The check runs per item, so objects already added are discarded too when a later
            // requirement has no value.
            if (value == null) {
                return null;
            } else if (value.getValueType() == null) {
                return null;
            } else {

                switch (value.getValueType()) {
                    case BOOL:
                        obj.addProperty(BOOL_VALUE, value.getBooleanValue());
                        requirementsJson.add(obj);
                        break;

                    case STR:
                        obj.addProperty(STR_VALUE, value.getStringValue());
                        requirementsJson.add(obj);
                        break;

                    case NUM:
                        // A NUM value keeps its decimal form only when it is flagged as decimal;
                        // otherwise the integer value is written.
                        if (value.isDecimalValue()) {
                            obj.addProperty(NUM_VALUE, value.getDecimalValue());
                        } else {
                            obj.addProperty(NUM_VALUE, value.getNumberValue());
                        }
                        requirementsJson.add(obj);
                        break;

                    case NUM_LIST:
                        // The decimal is narrowed to float to count its fraction digits. With none
                        // it is written as an int, so 3.0 goes out as 3 while 2.5 stays 2.5.
                        if (NumberUtils.getFractionDigits((float) value.getDecimalValue()) != 0) {
                            obj.addProperty(NUM_VALUE, value.getDecimalValue());
                        } else {
                            obj.addProperty(NUM_VALUE, (int) value.getDecimalValue());
                        }

                        // текущее значение, а при его отсутствии первое из списка, заменяет записанное выше
                        if (value.getCurrentValue() != null) {
                            if (value.getCurrentValue() instanceof Number) {
                                Number number = (Number) value.getCurrentValue();
                                obj.addProperty(NUM_VALUE, number);
                            } else {
                                // A current value that is not a Number is sent as 0.
                                obj.addProperty(NUM_VALUE, 0);
                            }
                        } else {
                            // With no current value, the first list entry wins. A null or empty
                            // list keeps the number written above.
                            List<Double> numList = value.getTypeNumListValues();
                            if (numList != null && !numList.isEmpty()) {
                                obj.addProperty(NUM_VALUE, numList.get(0));
                            }
                        }
                        requirementsJson.add(obj);
                        break;
                    case ENUM:
                        // ENUM values also go out under num_value, using whatever getValueByName
                        // returns.
                        obj.addProperty(NUM_VALUE, value.getValueByName());
                        requirementsJson.add(obj);
                        break;
                    case DATE:
                    case DATE_TIME:
                        obj.addProperty(NUM_VALUE, value.getTimeStampValue());
                        requirementsJson.add(obj);
                        break;

                    // Other value types are dropped without notice: the object is built but never
                    // added to the array.
                    default:
                        break;
                }
            }
        }
        return requirementsJson;
    }
}
