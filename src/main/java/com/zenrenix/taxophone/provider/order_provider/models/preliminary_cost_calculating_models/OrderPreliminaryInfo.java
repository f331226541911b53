package com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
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

    public boolean isPrize() {
        return prize;
    }

}
