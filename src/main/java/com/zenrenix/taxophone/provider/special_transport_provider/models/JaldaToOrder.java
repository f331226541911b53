/*
 * Gson-mapped order holding its state, source time, id, duration and crew, plus a track set
 * separately. getStatusString maps a state string to a localized label. The isOrder checks group
 * states as finished (calc_completed, pay_type_defined, finished), canceled (aborted,
 * driver_refused), and completed as the union of both. Equality and hashing use only the order id.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
public class JaldaToOrder {

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("source_time_iso8601")
    private String sourceTime;

    @Expose
    @SerializedName("order_id")
    private long id;

    /**
     * Starts at -1; hasIndividualDuration counts any value other than 0, including -1.
     */
    @Expose
    @SerializedName("duration_minutes")
    private int duration = -1;

    @Expose
    @SerializedName("crew_info")
    private CrewInfo crewInfo;

    /**
     * Carries no Gson annotations and is filled through setTrack.
     */
    private List<MapGeoPosition> track;

    /**
     * A null state gets its own new-order message, while unknown states fall back to the same
     * label as "new". For example, "in_queue" and "waiting_confirm" also show as new.
     */
    public static String getStatusString(String swtState) {
        Resources res = TaxophoneApplication.instance().getResources();
        if (swtState == null) {
            return res.getString(R.string.sp_trans_new_order_status_msg);
        } else {
            switch (swtState) {
                case "new":
                case "in_queue":
                case "waiting_confirm":
                    return res.getString(R.string.special_transport_work_status_new);
                case "crew_assigned":
                    return res.getString(R.string.special_transport_work_status_assigned);
                case "crew_at_place":
                    return res.getString(R.string.special_transport_work_status_at_place);
                case "client_inside":
                    return res.getString(R.string.special_transport_work_status_client_inside);
                case "calc_completed":
                case "pay_type_defined":
                case "finished":
                    return res.getString(R.string.special_transport_work_status_client_finished);
                case "aborted":
                case "driver_refused":
                    return res.getString(R.string.special_transport_work_status_client_aborted);
                default:
                    return res.getString(R.string.special_transport_work_status_new);
            }
        }
    }

    /**
     * Each call builds a fresh unmodifiable list; its names match the finished group in
     * getStatusString.
     */
    private static List<String> orderFinishedStatesList() {
        return Collections.unmodifiableList(new ArrayList<String>() {
            {
                add("calc_completed");
                add("pay_type_defined");
                add("finished");
            }
        });
    }

    /**
     * Matches the aborted group in getStatusString.
     */
    private static List<String> orderCanceledStatesList() {
        return Collections.unmodifiableList(new ArrayList<String>() {
            {
                add("aborted");
                add("driver_refused");
            }
        });
    }

    /**
     * The union of the finished and canceled lists.
     */
    private static List<String> orderCompletedStatesList() {
        return Collections.unmodifiableList(new ArrayList<String>() {
            {
                add("calc_completed");
                add("pay_type_defined");
                add("finished");
                add("aborted");
                add("driver_refused");
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        JaldaToOrder that = (JaldaToOrder) o;

        // Only the id is compared, so two snapshots of one order with different states are equal;
        // hashCode follows the same rule.
        return id == that.id;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getState() {
        return state;
    }

    /**
     * Copies the track into a new array on each call, and returns null when no track was set.
     */
    public MapGeoPosition[] getTrack() {
        if (track == null) {
            return null;
        }

        return track.toArray(new MapGeoPosition[0]);
    }

    public boolean hasIndividualDuration() {
        return duration != 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    /**
     * A null or empty state is never canceled, finished or completed.
     */
    public boolean isOrderCanceled() {
        return !TextUtils.isEmpty(state) && orderCanceledStatesList().contains(state);
    }

    public boolean isOrderCompleted() {
        return !TextUtils.isEmpty(state) && orderCompletedStatesList().contains(state);
    }

    public boolean isOrderFinished() {
        return !TextUtils.isEmpty(state) && orderFinishedStatesList().contains(state);
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setState(String order_state) {
        this.state = order_state;
    }

    public void setTrack(List<MapGeoPosition> track) {
        this.track = track;
    }
}
