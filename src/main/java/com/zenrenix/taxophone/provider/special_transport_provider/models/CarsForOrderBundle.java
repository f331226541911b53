/*
 * Wraps a server response for a bundle of vehicles. The constructor copies the scalar fields, then
 * initCreTypes turns each vehicle into a TransportItem and appends it to transportItems. That
 * conversion reads the client's crew-group filter from the ClientManager singleton and resolves
 * crew types through CrewTypeFinder. The nearest-available-time getters parse the stored string on
 * demand and throw once it is null or empty, which includes after clearNearestAvailableTime.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.CrewTypeFinder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import text.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import client.ClientManager;

@Keep
public class CarsForOrderBundle {
    private boolean success;
    private String nearestAvailableTime;
    private int priority;
    private int duration;
    private boolean canUseManualSelectMode;
    private boolean incorrectData;
    private String incorrectDataMsg;
    private String startTimeFromTM;
    /**
     * Created at declaration, so the list exists even when the response is null or has no
     * vehicles; only setTransportItems can make it null.
     */
    private List<TransportItem> transportItems = new ArrayList<>();

    /**
     * A null response leaves every field at its default: success false, priority and duration 0,
     * and the strings null.
     */
    public CarsForOrderBundle(CarsForOrderBundleResponse response) {
        if (response != null) {
            success = response.isSuccess();
            nearestAvailableTime = response.getNearestAvailableTime();
            priority = response.getPriority();
            duration = response.getDuration();
            startTimeFromTM = response.getStartTimeFromTM();
            canUseManualSelectMode = response.isCanUseManualSelectMode();
            incorrectData = response.isIncorrectData();
            incorrectDataMsg = response.getIncorrectDataMsg();

            List<VehicleItem> vehicles = response.getVehicles();
            if (vehicles != null && vehicles.size() > 0) {
                // Passing false means the crew-group filter never drops a vehicle here, so every
                // non-null vehicle whose crew type is found is kept.
                initCreTypes(vehicles, false);
            }
        }
    }

    private void initCreTypes(List<VehicleItem> vehicles, boolean applyFilter) {
        ClientManager clientManager = ClientManager.getInstance();
        ClientInfo clientInfo = clientManager.getClientInfo();
        // Without client info no vehicle is converted and transportItems stays as it was.
        if (clientInfo != null) {
            boolean filterExist = clientInfo.isUseCrewGroupsFilter();
            List<Integer> filterList = null;
            boolean emptyFilter = false;

            if (filterExist) {
                List<Integer> crewGroupsFilter = clientInfo.getCrewGroupsFilter();
                filterList = crewGroupsFilter == null ? null : Collections.unmodifiableList(crewGroupsFilter);
                // A filter that is switched on but is null or empty counts as no filter.
                emptyFilter = filterList == null || filterList.isEmpty();
            }

            for (VehicleItem item : vehicles) {
                if (item == null) {
                    continue;
                }
                int crewGroupId = item.getCrewGroupId();
                // A vehicle is skipped only when the filter is on and non-empty, lacks this group
                // id, and applyFilter is true. For example, with filter [3, 5] and group 4 it is
                // skipped if applyFilter is true and kept if it is false.
                if (filterExist && !emptyFilter) {
                    if (!filterList.contains(crewGroupId) && applyFilter) {
                        continue;
                    }
                }
                boolean status = item.isAvailable();
                CrewType crewType = CrewTypeFinder.findCrewType(crewGroupId);
                Date startTime = null;
                Date finishTime = null;
                // Start and finish stay null when the vehicle carries no time string.
                CrewInfo crewInfo = new CrewInfo(item);
                if (item.getStartTime() != null) {
                    startTime = DateUtils.parseCalendar(item.getStartTime()).getTime();
                }
                if (item.getFinishTime() != null) {
                    finishTime = DateUtils.parseCalendar(item.getFinishTime()).getTime();
                }
                // Vehicles whose group id maps to no crew type are dropped without notice.
                if (crewType != null) {
                    TransportItem transp = new TransportItem(crewType, crewInfo, startTime, finishTime, status);
                    transportItems.add(transp);
                }
            }
        }
    }

    /**
     * An empty string makes both getNearestAvailableCalendar and getTaxophoneTimeZone throw from
     * then on.
     */
    public void clearNearestAvailableTime() {
        nearestAvailableTime = "";
    }

    public int getDuration() {
        return duration;
    }

    public String getIncorrectDataMsg() {
        return incorrectDataMsg;
    }

    /**
     * Throws IllegalArgumentException for a null or empty string instead of handing it to the
     * parser.
     */
    public Calendar getNearestAvailableCalendar() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }
        return DateUtils.parseCalendar(nearestAvailableTime);
    }

    public String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getStartTimeFromTM() {
        return startTimeFromTM;
    }

    /**
     * Reads the time zone out of the same nearest-available-time string, under the same
     * empty-string rule.
     */
    public TaxophoneTimeZone getTaxophoneTimeZone() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }
        return DateUtils.parseTimeZone(nearestAvailableTime);
    }

    /**
     * Replaces a null list left by setTransportItems with a new empty one, so callers never
     * receive null.
     */
    public List<TransportItem> getTransportItems() {
        if (transportItems == null) {
            transportItems = new ArrayList<>();
        }
        return transportItems;
    }

    public boolean isCanUseManualSelectMode() {
        return canUseManualSelectMode;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTransportItems(List<TransportItem> transportItems) {
        this.transportItems = transportItems;
    }
}
