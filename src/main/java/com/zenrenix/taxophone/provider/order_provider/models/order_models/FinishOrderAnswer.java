package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One of the ready answers a client can pick when rating a finished order ("good driving", "dirty
 * car"...). The answer is its title, a string resource id; two answers with the same title are the
 * same answer whatever their selection.
 */
@Keep
public class FinishOrderAnswer implements Serializable {

    @SerializedName("title")
    private final int title;
    @SerializedName("selected")
    private boolean selected;

    public FinishOrderAnswer(int title) {
        this.title = title;
    }

    public int getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return title == ((FinishOrderAnswer) o).title;
    }

    @Override
    public int hashCode() {
        return title;
    }
}
