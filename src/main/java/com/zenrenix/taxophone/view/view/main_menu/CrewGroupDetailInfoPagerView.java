package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import java.util.List;

import app.ui.base.CrewGroupPagerView;
import crewtypes.CrewTypeManager;

/**
 * Pager of the crew groups (tariffs) with one detail page each. The shown page is the chosen
 * group: for an order already made (work mode ORDER_EDIT) it goes into the order copy being
 * edited, which the host reads back with {@link #getUpdatedOrder()}; otherwise it becomes the
 * selected crew type of the order being made.
 */
public class CrewGroupDetailInfoPagerView extends CrewGroupPagerView {

    public enum WorkMode {
        ORDER_EDIT
    }

    @Nullable
    private WorkMode workMode;
    @Nullable
    private UpdatedOrder updatedOrder;
    private List<CrewType> crewTypes;

    public CrewGroupDetailInfoPagerView(@NonNull Context context) {
        super(context);
        setupPager();
    }

    public CrewGroupDetailInfoPagerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupPager();
    }

    public void setWorkMode(@Nullable WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setUpdatedOrder(@Nullable UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    @Nullable
    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /** Loads the groups the client may order into the pager. */
    public void prepareContent() {
        crewTypes = CrewTypeManager.getInstance().getCrewTypes(false);
        if (pagerAdapter != null) {
            pagerAdapter.setCrewTypes(crewTypes);
            pagerAdapter.notifyDataSetChanged();
        }
        if (indicator != null) {
            indicator.setupWithViewPager(pager, true);
            styleIndicatorTabs();
        }
    }

    /** Turns to the page of the selected group (the order's group when none was set). */
    @Override
    public void onContentReady() {
        if (crewTypes == null) {
            prepareContent();
        }
        CrewType selected = selectedCrewType;
        if (selected == null) {
            selected = isOrderEdit() && updatedOrder != null
                    ? updatedOrder.getUsedCrewType()
                    : CrewTypeManager.getInstance().getSelectedCrewType();
        }
        int page = indexOf(selected);
        if (page >= 0) {
            currentPage = page;
            pager.setCurrentItem(page, false);
        }
    }

    /** The group of the shown page becomes the chosen one. */
    public void commitSelection() {
        if (crewTypes == null || currentPage < 0 || currentPage >= crewTypes.size()) {
            return;
        }
        CrewType chosen = crewTypes.get(currentPage);
        selectedCrewType = chosen;
        if (isOrderEdit()) {
            if (updatedOrder != null) {
                updatedOrder.setCrewGroupId(chosen.getCrewTypeId());
            }
        } else {
            CrewTypeManager.getInstance().setSelectedCrewType(chosen);
        }
    }

    private boolean isOrderEdit() {
        return workMode == WorkMode.ORDER_EDIT;
    }

    private int indexOf(@Nullable CrewType crewType) {
        if (crewType == null || crewTypes == null || crewType.getCrewTypeId() == null) {
            return -1;
        }
        for (int i = 0; i < crewTypes.size(); i++) {
            if (crewType.getCrewTypeId().equals(crewTypes.get(i).getCrewTypeId())) {
                return i;
            }
        }
        return -1;
    }
}
