package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import crewtypes.CrewTypeManager;

/**
 * The order the client is putting together: its addresses (departure first, then stops, arrival last),
 * time, crew and options. A new creation id (guid) is made for each order so the server can tell repeats apart.
 */
@Keep
public class UncreatedOrder implements Order {

    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private String comment;
    private String flightNumber;
    private Date departureTime;
    private boolean departureTimeNow = true;
    private TaxophoneTimeZone departureTimezone;
    private CrewInfo selectedCrew;
    private boolean useAutoSearch = true;
    private boolean needCustomValidate = true;
    private UUID currentGuid;
    /** An address was changed since the screen last looked. */
    private boolean addressChanged;

    public UncreatedOrder() {
        this.currentGuid = UUID.randomUUID();
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
    }

    public AddressBeforeCreating getDepartureAddress() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        addressChanged = true;
        if (addresses.isEmpty()) {
            addresses.add(address);
        } else {
            addresses.set(0, address);
        }
    }

    /** The last address after the departure; null with the departure alone. */
    public AddressBeforeCreating getDestinationAddress() {
        return addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /** Sets the arrival (the last address); null drops it. */
    public void setDestinationAddress(AddressBeforeCreating address) {
        addressChanged = true;
        if (addresses.isEmpty()) {
            addresses.add(new AddressBeforeCreating());
        }
        if (address == null) {
            if (addresses.size() > 1) {
                addresses.remove(addresses.size() - 1);
            }
        } else if (addresses.size() > 1) {
            addresses.set(addresses.size() - 1, address);
        } else {
            addresses.add(address);
        }
    }

    /** The address after the departure at the given place: 0 is the first stop or the arrival. */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        int position = index + 1;
        return position > 0 && position < addresses.size() ? addresses.get(position) : null;
    }

    public int getDestinationAddressesCount() {
        return Math.max(addresses.size() - 1, 0);
    }

    /** The stops between the departure and the arrival. */
    public List<AddressBeforeCreating> getStopsAddress() {
        if (addresses.size() <= 2) {
            return new ArrayList<>();
        }
        return new ArrayList<>(addresses.subList(1, addresses.size() - 1));
    }

    public boolean isStopsExists() {
        return !getStopsAddress().isEmpty();
    }

    /** A pre-order: a departure time later than now was chosen. */
    public boolean isPrior() {
        return !departureTimeNow && departureTime != null;
    }

    public Date getDepartureTimeInDateFormat() {
        return departureTimeNow ? null : departureTime;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setDepartureTime(Date departureTime) {
        this.departureTime = departureTime;
    }

    public boolean isDepartureTimeNow() {
        return departureTimeNow;
    }

    public void setDepartureTimeNow(boolean departureTimeNow) {
        this.departureTimeNow = departureTimeNow;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public CrewInfo getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(CrewInfo selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    /** A draft has no server id yet. */
    @Override
    public long getOrderId() {
        return 0L;
    }

    /**
     * The crew group the draft is for: the picked crew's group, or else the group picked in the
     * crew types row; -1 with neither.
     */
    public int getCrewGroupId() {
        if (selectedCrew != null && selectedCrew.getCrewGroupId() > 0) {
            return selectedCrew.getCrewGroupId();
        }
        return CrewTypeManager.getInstance().getSelectedCrewTypeId();
    }

    public boolean isUseAutoSearch() {
        return useAutoSearch;
    }

    public void setUseAutoSearch(boolean useAutoSearch) {
        this.useAutoSearch = useAutoSearch;
    }

    public boolean isNeedCustomValidate() {
        return needCustomValidate;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    public UUID getCurrentGuid() {
        return currentGuid;
    }

    /** The next creation is a new order: it gets a creation id of its own. */
    public void renewGuid() {
        currentGuid = UUID.randomUUID();
    }

    /** All the addresses, the departure included. */
    public int getAddressesCount() {
        return addresses.size();
    }

    /**
     * Puts the address after the departure at the given place (0 is the first stop or the
     * arrival); a place past the end adds it as the new arrival.
     */
    public void setDestinationAddressAtIndex(AddressBeforeCreating address, int index) {
        addressChanged = true;
        if (addresses.isEmpty()) {
            addresses.add(new AddressBeforeCreating());
        }
        int position = Math.max(index, 0) + 1;
        if (position < addresses.size()) {
            addresses.set(position, address);
        } else {
            addresses.add(address);
        }
    }

    /** Drops the address after the departure at the given place (0 is the first stop or the arrival). */
    public void removeDestinationAddressAtIndex(int index) {
        int position = index + 1;
        if (position > 0 && position < addresses.size()) {
            addresses.remove(position);
            addressChanged = true;
        }
    }

    /** Keeps the departure alone. */
    public void removeAllDestinationAddress() {
        if (addresses.size() > 1) {
            addresses.subList(1, addresses.size()).clear();
            addressChanged = true;
        }
    }

    public boolean isAddressChanged() {
        return addressChanged;
    }

    public void setAddressChanged(boolean addressChanged) {
        this.addressChanged = addressChanged;
    }

}
