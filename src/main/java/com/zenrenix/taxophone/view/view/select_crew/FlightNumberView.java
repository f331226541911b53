/*
 * Shows an editable flight number for an order. A caller passes the order in through
 * setUpdatedOrder. When the base class calls onContentReady, the field is filled from that order,
 * and getNewFlightNumber later reads back the user's edit in normalized form. The order must be
 * set before onContentReady runs, or the field is left blank. The hint color depends on which
 * activity hosts the view.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import app.ui.base.OverscrollDisabledLayout;

public class FlightNumberView extends OverscrollDisabledLayout {
    private TextView titleView;
    private EditText flightNumberEdit;
    private UpdatedOrder updatedOrder;

    public FlightNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater li = LayoutInflater.from(getContext());

        li.inflate(R.layout.layout_flight_number_view, this, true);

        titleView = findViewById(R.id.text_view_flight_number_title);
        titleView.setText(R.string.menu_select_flight_number_title);
        flightNumberEdit = findViewById(R.id.edit_text_flight_number);
        // The same string is used for both the title and the hint.
        flightNumberEdit.setHint(R.string.menu_select_flight_number_title);

        updateHintColor();
    }

    private void updateHintColor() {
        Context context = getContext();
        // Only these two host activities set a hint color; any other context keeps the hint color
        // from the layout.
        if (context instanceof MainActivity) {
            flightNumberEdit.setHintTextColor(getResources().getColor(R.color.picker_switch_color));
        } else if (context instanceof SelectCrewActivity) {
            flightNumberEdit.setHintTextColor(getResources().getColor(R.color.auth_view_toolbar_action_color));
        }
    }

    /**
     * Returns null when no order has been set, and TextView.setText treats null as empty text.
     */
    private String getFlightNumber() {
        if (updatedOrder != null) {
            return updatedOrder.getFlightNumber();
        }

        return null;
    }

    @Override
    protected void onContentReady() {
        // Reads the order held at this moment; a later setUpdatedOrder call does not change the
        // text until this callback runs again.
        flightNumberEdit.setText(getFlightNumber());
    }

    public String getNewFlightNumber() {
        // Trims and upper-cases the text, so "  ab123 " comes back as "AB123". An empty field
        // gives an empty string, not null.
        return flightNumberEdit.getText().toString().trim().toUpperCase();
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Only stores the reference; the field is refilled on the next onContentReady.
     */
    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }
}
