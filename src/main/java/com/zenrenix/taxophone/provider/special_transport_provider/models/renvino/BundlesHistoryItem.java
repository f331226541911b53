/*
 * Plain data holder for one bundle-history record, marked @Keep so the shrinker leaves the class
 * and its members in place. Start and finish times are stored as ISO 8601 strings and turned into
 * Calendar values only when read through getStartTime and getEndTime, while the raw strings stay
 * available through their own getters. Callers fill the object through setters and read either the
 * stored values or the derived ones.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models.renvino;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import text.DateUtils;

import java.util.Calendar;
import java.util.List;

@Keep
public class BundlesHistoryItem {

    private long id;

    private String comment;

    private List<AddressAfterCreating> addresses;

    private WorkType orderBundleType;

    private List<Requirement> requirements;

    /**
     * Kept as text; getStartTime parses it again on every call, so a later setStartTimeIso8601Str
     * changes what the next call returns.
     */
    private String startTimeIso8601Str;

    private String finishTimeIso8601Str;

    /**
     * Held next to the time strings but not used by getStartTime or getEndTime, which depend only
     * on what DateUtils.parseIso8601 makes of the string.
     */
    private TaxophoneTimeZone departureTimezone;

    private int duration;

    /**
     * Gives the first address only, or null when the list is null or empty, so a bundle with
     * several stops reports just its first one here; use getAddresses for all of them.
     */
    public AddressAfterCreating getAddress() {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        return addresses.get(0);
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * No parsed value is cached: each call hands the current finish string to
     * DateUtils.parseIso8601 and returns whatever it produces.
     */
    public Calendar getEndTime() {
        return DateUtils.parseIso8601(finishTimeIso8601Str);
    }

    public String getFinishTimeIso8601Str() {
        return finishTimeIso8601Str;
    }

    public long getId() {
        return id;
    }

    public WorkType getOrderBundleType() {
        return orderBundleType;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Calendar getStartTime() {
        return DateUtils.parseIso8601(startTimeIso8601Str);
    }

    public String getStartTimeIso8601Str() {
        return startTimeIso8601Str;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFinishTimeIso8601Str(String finishTimeIso8601Str) {
        this.finishTimeIso8601Str = finishTimeIso8601Str;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrderBundleType(WorkType orderBundleType) {
        this.orderBundleType = orderBundleType;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setStartTimeIso8601Str(String startTimeIso8601Str) {
        this.startTimeIso8601Str = startTimeIso8601Str;
    }
}
