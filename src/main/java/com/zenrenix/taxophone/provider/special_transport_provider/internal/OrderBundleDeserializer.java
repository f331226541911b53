/*
 * Builds OrderBundle objects from the bundle JSON the server returns. It also exposes two helpers,
 * one mapping the state string to State and one reading addresses, and
 * BundlesHistoryItemDeserializer reuses the address reader. A missing or null required field makes
 * the whole bundle null, while an unknown state or a bad address only leaves that part empty.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle.State;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

public class OrderBundleDeserializer implements JsonDeserializer<OrderBundle> {

    @Nullable
    public static State parseState(JsonElement stateJson) {

        // A missing key or a JSON null gives a null state, and so does any string other than the
        // three listed, for example "cancelled".
        if (stateJson != null && !stateJson.isJsonNull()) {
            String stateString = stateJson.getAsString();
            if (stateString != null && !stateString.isEmpty()) {
                switch (stateString) {
                    case "new":
                        return State.NEW;
                    case "confirmed":
                        return State.CONFIRMED;
                    case "completed":
                        return State.COMPLETED;
                    default:{}
                }
            }
        }
        return null;
    }

    // разбирается только первый адрес из списка
    public static List<AddressAfterCreating> parseAddresses(JsonElement addressesJson) {
        // An absent element, an empty array or a first address with a missing or null field all
        // give an empty list. In those cases the failure is logged rather than thrown.
        List<AddressAfterCreating> addresses = new ArrayList<>();
        if (addressesJson != null) {
            try {
                JsonArray addressesArray = addressesJson.getAsJsonArray();
                if (addressesArray != null && addressesArray.size() > 0) {
                    JsonElement element = addressesArray.get(0);
                    if (element != null) {
                        JsonObject addressJson = element.getAsJsonObject();
                        AddressAfterCreating address = new AddressAfterCreating();
                        // Server field names differ from the model: "address" becomes the TM
                        // address, and "lat" and "lon" become the coordinates.
                        address.setTmAddress(addressJson.get("address").getAsString());
                        address.setLatitude(addressJson.get("lat").getAsDouble());
                        address.setLongitude(addressJson.get("lon").getAsDouble());
                        addresses.add(address);
                    }
                }
            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        return addresses;
    }

    @Override
    public OrderBundle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        OrderBundle result = new OrderBundle();

        JsonObject bundleJson = json.getAsJsonObject();
        if (bundleJson != null) {
            try {
                // id, order_bundle_type_id, duration and comment are required. A missing key
                // throws NullPointerException and a JSON null throws
                // UnsupportedOperationException, and both are caught below.
                int id = bundleJson.get("id").getAsInt();
                result.setId(id);

                int typeId = bundleJson.get("order_bundle_type_id").getAsInt();
                // Only the raw type id is stored here, whereas BundlesHistoryItemDeserializer
                // resolves it to a WorkType.
                result.setTypeId(typeId);

                // start_time_iso8601 is optional; when it is absent or null, the start time is
                // simply left unset.
                if (bundleJson.get("start_time_iso8601") != null && !bundleJson.get("start_time_iso8601").isJsonNull()) {
                    String startTimeISO8601 = bundleJson.get("start_time_iso8601").getAsString();
                    result.setStartTime(startTimeISO8601);
                }
                int duration = bundleJson.get("duration").getAsInt();
                result.setDuration(duration);

                List<AddressAfterCreating> addresses = parseAddresses(bundleJson.get("addresses"));
                result.setAddresses(addresses);

                String comment = bundleJson.get("comment").getAsString();
                result.setComment(comment);

                State state = parseState(bundleJson.get("state"));
                result.setState(state);

                List<Requirement> requirements = LocaleProvider.parseRequirements(bundleJson.get("requirements"));
                result.setRequirements(requirements);

            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
                ErrorLogger.getInstance().log(e);
                // A null return leaves a null element in the bundle list Gson builds for
                // OrderBundlesResponse.
                return null;
            }
        }
        return result;
    }


}
