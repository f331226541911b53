package com.zenrenix.taxophone.provider.requirements_provider.models;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The order attributes of the city as the server lists them.
 */
@Keep
public class ListRequirements {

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
