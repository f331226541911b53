package com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import java.util.ArrayList;
import java.util.List;

/**
 * The preliminary cost of the order being made, per crew group, as the server answers calcOrderCost.
 */
@Keep
public class OrderPreliminaryInfo {

    @SerializedName("costs")
    private List<Cost> costs;
    @SerializedName("is_prize")
    private boolean prize;

    public enum TariffKind {
        @SerializedName("normal") NORMAL,
        @SerializedName("reduced") REDUCED,
        @SerializedName("increased") INCREASED
    }

    @Keep
    public static class Cost {
        @SerializedName("crew_group_id")
        private int crewGroupId;
        @SerializedName("cost")
        private double cost;
        @SerializedName("tariff_kind")
        private TariffKind tariffKind;
        @SerializedName("tariff_comment")
        private String tariffComment;
        /** The price when the trip is shared with other clients on the way (a combined order). */
        @SerializedName("combined_order_cost")
        private double combinedOrderCost;
        /** When the nearest crew of the group can be at the pickup, as yyyyMMddHHmmss. */
        @SerializedName("estimated_source_time")
        private String estimatedSourceTime;
        /** The route the group's crews would take. */
        @SerializedName("route")
        private MapGeoPosition[] route;

        public int getCrewGroupId() {
            return crewGroupId;
        }

        public double getCost() {
            return cost;
        }

        public TariffKind getTariffKind() {
            return tariffKind;
        }

        public String getTariffComment() {
            return tariffComment;
        }

        public double getCombinedOrderCost() {
            return combinedOrderCost;
        }

        public String getEstimatedSourceTime() {
            return estimatedSourceTime;
        }
    }

    /** The cost for a crew group; the first cost (the general one) when the group has none of its own. */
    public Cost getCostForCrewGroup(CrewType crewType) {
        if (costs == null || costs.isEmpty()) {
            return new Cost();
        }
        if (crewType != null && crewType.getCrewTypeId() != null) {
            for (Cost cost : costs) {
                if (cost != null && cost.crewGroupId == crewType.getCrewTypeId()) {
                    return cost;
                }
            }
        }
        return getCostItem();
    }

    /** The general cost of the order: the first of the list. */
    public Cost getCostItem() {
        return costs == null || costs.isEmpty() ? null : costs.get(0);
    }

    /** The costs of all crew groups, as the server answered them (empty when there are none). */
    public List<Cost> getCostItems() {
        return costs != null ? costs : new ArrayList<>();
    }

    public boolean isPrize() {
        return prize;
    }

    /** The route for the crew group (the general one when the group has no cost of its own). */
    public MapGeoPosition[] getRouteByCrewGroup(CrewType crewType) {
        Cost cost = getCostForCrewGroup(crewType);
        return cost != null ? cost.route : null;
    }

}
