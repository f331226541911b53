/*
 * Builds a two-line row in code: a fixed title and a line naming the assigned car. The row
 * forwards taps to the listener only while it is available. setCreatedOrder only stores the order,
 * and the text changes only when onContentReady runs.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/**
 * Row of the order content that names who carries out the order (the assigned car) and opens the
 * partner info when tapped. Greyed out while no transporter is available.
 */
public class TransporterInfoView extends LinearLayout {

    public interface TransporterListener {
        void onPartnerInfoClicked();
    }

    private final TextView titleView;
    private final TextView infoView;
    @Nullable
    private TransporterListener listener;
    @Nullable
    private CreatedOrder createdOrder;
    private boolean available = true;

    public TransporterInfoView(Context context) {
        this(context, null);
    }

    public TransporterInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The views are created here, not inflated, so padding and orientation have to be set by
        // hand.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.medium_margin);
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setText(R.string.select_crew_transporter_title);
        infoView = new TextView(context);
        addView(titleView);
        addView(infoView);
        setOnClickListener(v -> {
            // Disabled rows also dim to half opacity, but this check still blocks taps while the
            // row is unavailable.
            if (available && listener != null) {
                listener.onPartnerInfoClicked();
            }
        });
    }

    public void setListener(@Nullable TransporterListener listener) {
        this.listener = listener;
    }

    public void setCreatedOrder(@Nullable CreatedOrder createdOrder) {
        // The order is only stored; call onContentReady to redraw the text.
        this.createdOrder = createdOrder;
    }

    public void setAvailable(boolean available) {
        this.available = available;
        setEnabled(available);
        setAlpha(available ? 1f : 0.5f);
    }

    /** Shows the assigned car of the order, or the "not assigned yet" text. */
    public void onContentReady() {
        CrewInfo crew = createdOrder != null ? createdOrder.getAssignedCrew() : null;
        if (crew == null) {
            infoView.setText(R.string.select_crew_transporter_not_assigned);
            return;
        }
        StringBuilder text = new StringBuilder();
        // Empty parts are skipped and the rest are joined by single spaces. Example: mark "Kia",
        // model empty, colour "white", number "A123" gives "Kia white A123". When every part is
        // empty, the line is left empty.
        for (String part : new String[]{crew.getCarMark(), crew.getCarModel(), crew.getCarColor(), crew.getCarNumber()}) {
            if (!TextUtils.isEmpty(part)) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(part);
            }
        }
        infoView.setText(text.toString());
    }
}
