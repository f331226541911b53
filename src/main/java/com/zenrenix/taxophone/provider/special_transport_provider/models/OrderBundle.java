package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.List;

/**
 * A special-transport order bundle: work of one type for a number of hours from a start time at an
 * address, with the requirements chosen for it. Built by OrderBundleDeserializer; the departure
 * time zone is added once it is known.
 */
@Keep
public class OrderBundle {

    /** Where the bundle stands: just made, confirmed by the fleet, or done. */
    public enum State {
        NEW,
        CONFIRMED,
        COMPLETED
    }

    private int id;
    private int typeId;
    private String startTime;
    private int duration;
    private List<AddressAfterCreating> addresses;
    private String comment;
    private State state;
    private List<Requirement> requirements;
    private TaxophoneTimeZone departureTimezone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /** The start time as the server's ISO 8601 text, null when the bundle has none. */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /** True while the fleet hasn't confirmed the bundle yet. */
    public boolean isNew() {
        return state == State.NEW;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }
}
