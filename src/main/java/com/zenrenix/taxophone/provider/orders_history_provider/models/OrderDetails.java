package com.zenrenix.taxophone.provider.orders_history_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The details of a finished order from the history: who ordered it, which crew drove, the
 * requirement values, the client's feedback, the receipts (fiscal operations) and the sums paid
 * each way, from which the payment options are built.
 */
@Keep
public class OrderDetails implements Serializable {

    @SerializedName("client_id")
    private int clientId;
    @SerializedName("client_name")
    private String clientName;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("crew_id")
    private int crewId;
    @SerializedName("driver_id")
    private int driverId;
    @SerializedName("feedback")
    private Feedback feedback;
    @SerializedName("requirements")
    private List<RequirementState> requirements;
    /** The receipts of the order as the server sends them, one map of fields each. */
    @SerializedName("fiscal_operations")
    private List<Map<String, Object>> fiscalOperations;
    @SerializedName("total_sum")
    private double totalSum;
    @SerializedName("cash_sum")
    private double cashSum;
    @SerializedName("cashless_sum")
    private double cashlessSum;
    @SerializedName("bonus_sum")
    private double bonusSum;
    @SerializedName("card_sum")
    private double cardSum;
    /** Seconds the trip took. */
    @SerializedName("trip_time")
    private long tripTime;
    /** Kilometres driven. */
    @SerializedName("trip_distance")
    private double tripDistance;
    @SerializedName("success_pay_system")
    private OrdersHistoryItem.PaySystem successPaySystem;
    @SerializedName("use_bonus")
    private boolean useBonus;

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public int getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public List<Map<String, Object>> getFiscalOperations() {
        return fiscalOperations;
    }

    /** The sums paid by each way, with the trip's time and distance. */
    public OrderHistoryPaymentOptions getPaymentOptions() {
        return new OrderHistoryPaymentOptions(totalSum, cashSum, cashlessSum, bonusSum, cardSum,
                tripTime, tripDistance, successPaySystem, useBonus);
    }
}
