package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

/**
 * Reads the special-transport reference data: work types (as a Gson deserializer) and the
 * requirements of a work type or bundle. A requirement of a bundle carries, next to its
 * definition, the value chosen for it in the field the app sent it in ("bool_value", "num_value"
 * or "str_value"); that value becomes the requirement's current value.
 */
public class LocaleProvider implements JsonDeserializer<WorkType> {

    private static final String BOOL_VALUE = "bool_value";
    private static final String STR_VALUE = "str_value";
    private static final String NUM_VALUE = "num_value";

    private static final Gson gson = new Gson();

    /**
     * A work type that can't be read becomes null, so the rest of the list is kept.
     */
    @Override
    public WorkType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            return gson.fromJson(json, WorkType.class);
        } catch (JsonParseException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    /**
     * Never null: a missing or unreadable list gives an empty one. Entries that aren't objects are
     * skipped.
     */
    public static List<Requirement> parseRequirements(JsonElement requirementsJson) {
        List<Requirement> requirements = new ArrayList<>();
        if (requirementsJson == null || !requirementsJson.isJsonArray()) {
            return requirements;
        }
        JsonArray array = requirementsJson.getAsJsonArray();
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            try {
                JsonObject requirementJson = element.getAsJsonObject();
                Requirement requirement = gson.fromJson(requirementJson, Requirement.class);
                if (requirement == null) {
                    continue;
                }
                applyChosenValue(requirement, requirementJson);
                requirements.add(requirement);
            } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        return requirements;
    }

    /**
     * Numbers are kept as Double, as the app's own editors keep them; an enum's number names one of
     * its values, whose name is kept, as the enum editor keeps it.
     */
    private static void applyChosenValue(Requirement requirement, JsonObject requirementJson) {
        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return;
        }
        JsonElement chosen;
        if ((chosen = requirementJson.get(BOOL_VALUE)) != null && !chosen.isJsonNull()) {
            value.setCurrentValue(chosen.getAsBoolean());
        } else if ((chosen = requirementJson.get(STR_VALUE)) != null && !chosen.isJsonNull()) {
            value.setCurrentValue(chosen.getAsString());
        } else if ((chosen = requirementJson.get(NUM_VALUE)) != null && !chosen.isJsonNull()) {
            if (value.getValueType() == Requirement.ValueType.ENUM) {
                int id = chosen.getAsInt();
                List<Requirement.EnumValue> enumValues = value.getTypeEnumValues();
                if (enumValues != null) {
                    for (Requirement.EnumValue enumValue : enumValues) {
                        if (enumValue != null && enumValue.getId() == id) {
                            value.setCurrentValue(enumValue.getName());
                            break;
                        }
                    }
                }
            } else {
                value.setCurrentValue(chosen.getAsDouble());
            }
        }
    }
}
