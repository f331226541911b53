package com.zenrenix.taxophone.provider.order_canceling_provider.models;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;

/**
 * A reason to cancel an order from the list of the server, or the words of the client (id 0).
 */
@Keep
public class OrderCancelReason {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    private transient String customReason;
    private transient boolean selected;


    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCustomReason() {
        return customReason;
    }

    public void setCustomReason(String customReason) {
        this.customReason = customReason;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
