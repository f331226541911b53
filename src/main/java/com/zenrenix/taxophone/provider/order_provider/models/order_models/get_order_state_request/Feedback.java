package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The client's feedback on a finished order ("feedback" of the order's details): the stars given
 * (0 when none) and the comment.
 */
@Keep
public class Feedback implements Serializable {

    @SerializedName("rating")
    private int rating;
    @SerializedName("comment")
    private String comment;

    public Feedback(int rating, String comment) {
        this.rating = rating;
        this.comment = comment;
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    /** True once the client has rated the order. */
    public boolean isGiven() {
        return rating > 0;
    }
}
