/*
 * Pairs a crew type with a crew, an availability status and optional start and finish times, as
 * built from a vehicle by CarsForOrderBundle and read by CreateOrderBundleRequest. Equality and
 * hashing use the crew type id, status and both times, and ignore crewInfo.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.Date;

@Keep
public class TransportItem {
    public static final boolean SUCCESS = true;

    public CrewType crewType;
    public boolean status;
    public Date startTime;
    public Date finishTime;
    public CrewInfo crewInfo;

    /**
     * Package-private. The public constructor below sets only the crew type, leaving status false
     * and the other fields null.
     */
    TransportItem(CrewType crewType, CrewInfo crewInfo, Date startTime, Date finishTime, boolean status) {
        this.crewType = crewType;
        this.status = status;
        this.crewInfo = crewInfo;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }

    public TransportItem(CrewType crewType) {
        this.crewType = crewType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TransportItem transportItem = (TransportItem) o;
        // Two distinct items are never equal when either has no crew type.
        if ((crewType == null) || (transportItem.crewType == null)) {
            return false;
        }
        boolean eqStatus = status == transportItem.status;

        boolean eqStart;
        // A null time matches only another null time.
        if ((startTime != null) && (transportItem.startTime != null)) {
            eqStart = startTime.equals(transportItem.startTime);
        } else {
            eqStart = (startTime == null) && (transportItem.startTime == null);
        }

        boolean eqFinish;
        if ((finishTime != null) && (transportItem.finishTime != null)) {
            eqFinish = finishTime.equals(transportItem.finishTime);
        } else {
            eqFinish = (finishTime == null) && (transportItem.finishTime == null);
        }

        return crewType.getCrewTypeId().equals(transportItem.crewType.getCrewTypeId()) && eqStatus && eqStart && eqFinish;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, multiplying by 31 at each step, so equal
        // items get equal hashes.
        int result = ((crewType != null) && (crewType.getCrewTypeId() != null)) ? crewType.getCrewTypeId().hashCode() : 0;
        result = 31 * result + (status ? 1 : 0);
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        result = 31 * result + (finishTime != null ? finishTime.hashCode() : 0);
        return result;
    }
}
