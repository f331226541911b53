package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.List;

/**
 * A kind of special-transport work (an order bundle type): its name, how long such work lasts by
 * default, whether the client may change that, and the requirements the order must fill. The
 * duration is the client's choice for the bundle being made, 0 while none is chosen. Two work
 * types are the same when their ids match.
 */
@Keep
public class WorkType {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("default_duration")
    private int defaultDuration;
    @SerializedName("can_change_duration")
    private boolean canChangeDuration;
    @SerializedName("requirements")
    private List<Requirement> requirements;
    /** Hours of work the client chose. */
    private int duration;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public boolean isCanChangeDuration() {
        return canChangeDuration;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((WorkType) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
