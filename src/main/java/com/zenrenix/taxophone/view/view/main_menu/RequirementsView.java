package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.requirements.RequirementsManager;
import orders.OrderManager2;

/**
 * The main menu page (fast mode) with two tabs: the order's requirements (how many are chosen)
 * and the departure time (now or a pre-order time). Tapping a row asks the host to open its editor.
 */
public class RequirementsView extends MenuPage {

    public interface RequirementsListener {
        /** The user wants to choose the order's requirements. */
        void onRequirementsEditRequested();

        /** The user wants to choose the departure time. */
        void onOrderTimeRequested();
    }

    private static final int TAB_REQUIREMENTS = 0;
    private static final int TAB_TIME = 1;

    private final TextView requirementsTab;
    private final TextView timeTab;
    private final View requirementsRow;
    private final View timeRow;
    private final TextView requirementsValue;
    private final TextView timeValue;

    @Nullable
    private RequirementsListener listener;
    private int selectedTab = TAB_REQUIREMENTS;

    public RequirementsView(@NonNull Context context) {
        this(context, null);
    }

    public RequirementsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_requirements_page, this, true);
        requirementsTab = findViewById(R.id.requirements_page_tab_requirements);
        timeTab = findViewById(R.id.requirements_page_tab_time);
        requirementsRow = findViewById(R.id.requirements_page_requirements_row);
        timeRow = findViewById(R.id.requirements_page_time_row);
        requirementsValue = findViewById(R.id.requirements_page_requirements_value);
        timeValue = findViewById(R.id.requirements_page_time_value);

        requirementsTab.setOnClickListener(v -> selectTab(TAB_REQUIREMENTS));
        timeTab.setOnClickListener(v -> selectTab(TAB_TIME));
        requirementsRow.setOnClickListener(v -> {
            if (listener != null) listener.onRequirementsEditRequested();
        });
        timeRow.setOnClickListener(v -> {
            if (listener != null) listener.onOrderTimeRequested();
        });
        selectTab(TAB_REQUIREMENTS);
    }

    public void setListener(@Nullable RequirementsListener listener) {
        this.listener = listener;
    }

    /** 0 for the requirements tab, 1 for the departure time tab. */
    public int getTabSelectedPosition() {
        return selectedTab;
    }

    private void selectTab(int tab) {
        selectedTab = tab;
        requirementsRow.setVisibility(tab == TAB_REQUIREMENTS ? VISIBLE : GONE);
        timeRow.setVisibility(tab == TAB_TIME ? VISIBLE : GONE);
        requirementsTab.setTypeface(null, tab == TAB_REQUIREMENTS ? Typeface.BOLD : Typeface.NORMAL);
        timeTab.setTypeface(null, tab == TAB_TIME ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** Shows how many requirements are chosen for the current crew type. */
    public void refreshRequirements() {
        int chosen = countChosenRequirements();
        requirementsValue.setText(chosen > 0
                ? getResources().getQuantityString(R.plurals.requirements_page_chosen, chosen, chosen)
                : getContext().getString(R.string.requirements_page_none_chosen));
    }

    /**
     * Shows the departure time again (now, when no pre-order time is set) and lays the page out
     * again; done when the menu becomes active.
     */
    public void requestDepartureFallbackLayout() {
        updateTime();
        requestLayout();
    }

    /** Puts the current counts into the tab titles; done when the menu is left. */
    public void requestArrivalTitleLayout() {
        int chosen = countChosenRequirements();
        requirementsTab.setText(chosen > 0
                ? getContext().getString(R.string.requirements_page_tab_requirements_count, chosen)
                : getContext().getString(R.string.requirements_page_tab_requirements));
        requestLayout();
    }

    private int countChosenRequirements() {
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(null);
        int chosen = 0;
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.getValue() != null && requirement.getValue().isValueChanged()) {
                    chosen++;
                }
            }
        }
        return chosen;
    }

    private void updateTime() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        Date time = order != null ? order.getDepartureTimeInDateFormat() : null;
        if (time == null) {
            timeValue.setText(R.string.requirements_page_time_now);
        } else {
            timeValue.setText(new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(time));
        }
    }

    @Override
    public void onContentReady() {
        rebuild();
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            rebuild();
        }
    }

    @Override
    public void rebuild() {
        refreshRequirements();
        updateTime();
    }
}
