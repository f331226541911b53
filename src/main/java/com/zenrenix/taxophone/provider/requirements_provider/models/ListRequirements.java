package com.zenrenix.taxophone.provider.requirements_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The order attributes of the city as the server lists them. Kept on the device, so it carries
 * where the copy in hand comes from (CacheableData).
 */
@Keep
public class ListRequirements extends CacheableData {

    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("requirements")
    private List<Requirement> requirements;


    public List<Requirement> getRequirements() {
        return requirements;
    }

    /** When the server made the list; a newer one replaces the kept list. */
    public long getTimestamp() {
        return timestamp;
    }

}
