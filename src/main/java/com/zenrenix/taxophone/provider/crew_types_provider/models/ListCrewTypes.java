package com.zenrenix.taxophone.provider.crew_types_provider.models;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import java.util.ArrayList;
import java.util.List;

/**
 * The crew groups of the city with the time the server made the list; a list kept on the device
 * counts as valid once the server sent or confirmed it.
 */
@Keep
public class ListCrewTypes extends CacheableData {

    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("crew_groups")
    private List<CrewType> crewTypes;

    public ListCrewTypes(long timestamp, List<CrewType> crewTypes) {
        this.timestamp = timestamp;
        this.crewTypes = crewTypes != null ? crewTypes : new ArrayList<>();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }

}
