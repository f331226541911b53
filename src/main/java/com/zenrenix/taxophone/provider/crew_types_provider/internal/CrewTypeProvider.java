package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.util.ArrayList;
import java.util.List;

import client.ClientManager;
import storage.VtmGroupRepository;

/**
 * What the signed-in client may order from the city's crew groups: only the groups of its crew
 * group filter (when it uses one) and special transport only when the client may use it.
 */
public final class CrewTypeProvider {

    /** The id the special-transport choice is stored under, whatever group it stands for. */
    public static final int JALDA_TO_TYPE_ID = -100;

    private CrewTypeProvider() {
    }

    /**
     * The groups the client may order, in the list's order, with the list's timestamp; showAll
     * keeps every group. Null for a null list.
     */
    @Nullable
    public static ListCrewTypes filterCrewTypes(@Nullable ListCrewTypes crewTypes, boolean showAll) {
        if (crewTypes == null) {
            return null;
        }
        List<CrewType> source = crewTypes.getCrewTypes();
        List<CrewType> result = new ArrayList<>();
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        List<Integer> groupFilter = client != null && client.isUseCrewGroupsFilter() ? client.getCrewGroupsFilter() : null;
        boolean jaldaToAllowed = client != null && client.isCanUseJaldaTo();
        if (source != null) {
            for (CrewType type : source) {
                if (type == null) {
                    continue;
                }
                if (!showAll) {
                    if (type.isJaldaTo() && !jaldaToAllowed) {
                        continue;
                    }
                    if (groupFilter != null && !groupFilter.isEmpty() && !type.isJaldaTo()
                            && !groupFilter.contains(type.getCrewTypeId())) {
                        continue;
                    }
                }
                result.add(type);
            }
        }
        return new ListCrewTypes(crewTypes.getTimestamp(), result);
    }

    /**
     * The special-transport choice: stored under {@link #JALDA_TO_TYPE_ID}, named as the city's
     * special-transport group.
     */
    public static CrewType getJaldaToType() {
        FakeCrewType type = new FakeCrewType();
        type.setCrewTypeId(JALDA_TO_TYPE_ID);
        ListCrewTypes cached = VtmGroupRepository.getInstance().getCrewTypes();
        if (cached != null && cached.getCrewTypes() != null) {
            for (CrewType crewType : cached.getCrewTypes()) {
                if (crewType != null && crewType.isJaldaTo()) {
                    type.setName(crewType.getName());
                    break;
                }
            }
        }
        return type;
    }
}
