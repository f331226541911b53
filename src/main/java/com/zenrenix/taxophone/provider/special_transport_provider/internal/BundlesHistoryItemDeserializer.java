/*
 * Turns one bundle-history JSON object into a BundlesHistoryItem. The type id is resolved against
 * the work types cached in JaldaToRepository, addresses are handed to OrderBundleDeserializer and
 * requirements to LocaleProvider. A missing or null scalar field makes the whole item null.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import app.jaldato.JaldaToRepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;

import java.lang.reflect.Type;
import java.util.List;

import logging.ErrorLogger;

public class BundlesHistoryItemDeserializer implements JsonDeserializer<BundlesHistoryItem> {

    /**
     * Looks up the filtered work types in JaldaToRepository. Gives null when that list is
     * not loaded or has no match.
     */
    private WorkType findWorkType(int pWorkTypeId) {
        List<WorkType> filteredWorkTypes = JaldaToRepository.getInstance().getFilteredWorkTypes();
        if (filteredWorkTypes == null || filteredWorkTypes.isEmpty()) return null;
        for (WorkType workType : filteredWorkTypes) {
            // Null entries in the cached list are skipped, and the first entry with a matching id
            // wins, so any later duplicates are ignored.
            if (workType != null && workType.getId() == pWorkTypeId) return workType;
        }
        return null;
    }

    @Override
    public BundlesHistoryItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        BundlesHistoryItem item = new BundlesHistoryItem();
        JsonObject bundleJson = json.getAsJsonObject();
        if (bundleJson != null) {
            try {

                // A missing key makes get return null, so the call throws NullPointerException. A
                // JSON null throws UnsupportedOperationException. Both land in the catch below.
                long id = bundleJson.get("id").getAsLong();
                item.setId(id);

                int orderBundleTypeId = bundleJson.get("order_bundle_type_id").getAsInt();
                // An id with no cached match is not an error; the item just gets a null type.
                item.setOrderBundleType(findWorkType(orderBundleTypeId));

                String startTime = bundleJson.get("start_time_iso8601").getAsString();
                item.setStartTimeIso8601Str(startTime);

                String finishTime = bundleJson.get("finish_time_iso8601").getAsString();
                item.setFinishTimeIso8601Str(finishTime);

                int duration = bundleJson.get("duration").getAsInt();
                item.setDuration(duration);

                String comment = bundleJson.get("comment").getAsString();
                item.setComment(comment);

                // Only the first address of the array is kept. A bad address yields an empty list
                // rather than failing the item.
                List<AddressAfterCreating> addresses = OrderBundleDeserializer.parseAddresses(bundleJson.get("addresses"));
                item.setAddresses(addresses);

                final List<Requirement> requirements = LocaleProvider.parseRequirements(bundleJson.get("requirements"));
                item.setRequirements(requirements);

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
                ErrorLogger.getInstance().log(e);
                // Returning null here leaves a null element in the list Gson builds, so callers
                // reading the history must expect null entries.
                return null;
            }
        }
        return item;
    }
}
