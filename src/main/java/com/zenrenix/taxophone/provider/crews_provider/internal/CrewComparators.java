package com.zenrenix.taxophone.provider.crews_provider.internal;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.Comparator;

/**
 * Orderings of crew lists.
 */
public final class CrewComparators {

    private CrewComparators() {
    }

    /**
     * Auction offers: the driver who arrives soonest first; equal arrival times keep crew id order.
     */
    public static Comparator<CrewInfo> forAuction() {
        return (first, second) -> {
            int byArrival = Integer.compare(arrivalMinutes(first), arrivalMinutes(second));
            return byArrival != 0 ? byArrival : Integer.compare(first.getId(), second.getId());
        };
    }

    private static int arrivalMinutes(CrewInfo crewInfo) {
        return crewInfo.getSourceTimeHours() * 60 + crewInfo.getSourceMinutes();
    }
}
