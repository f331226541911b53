package com.zenrenix.taxophone.provider.crew_types_provider.models;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * The crew groups of the city with the time the server made the list.
 */
@Keep
public class ListCrewTypes {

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
