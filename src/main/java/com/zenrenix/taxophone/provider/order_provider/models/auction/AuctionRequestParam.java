package com.zenrenix.taxophone.provider.order_provider.models.auction;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;

/**
 * A bid of the client to one driver in an auction order (submitAuction / deleteAuction).
 */
@Keep
public class AuctionRequestParam {

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("crew_id")
    public final int crewId;

    public AuctionRequestParam(long orderId, int crewId) {
        this.orderId = orderId;
        this.crewId = crewId;
    }

    public boolean isValid() {
        return orderId > 0 && crewId > 0;
    }

}
