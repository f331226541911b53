package com.zenrenix.taxophone.provider.requirements_provider.internal;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules shared by the requirement lists.
 */
public final class RequirementsHelper {

    private RequirementsHelper() {
    }

    /** Lists shown to the client leave out requirements the service marks as hidden. */
    public static boolean isFeatureEnabled() {
        return true;
    }

    /** A requirement is active when its value was changed from the default. */
    static boolean isActive(Requirement requirement) {
        return requirement != null && requirement.getValue() != null && requirement.getValue().isValueChanged();
    }

    /** The requirements the client may see (attributes the service asks to show). */
    public static List<Requirement> filterEnabled(List<Requirement> list) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : list) {
            if (requirement != null && (requirement.getValue() == null || requirement.getValue().isNeedToShowAttr())) {
                result.add(requirement);
            }
        }
        return result;
    }

    /** Whether the requirement applies to the crew type (no crew groups means every type). */
    static boolean appliesTo(Requirement requirement, CrewType crewType) {
        List<Integer> groups = requirement.getCrewGroups();
        Integer id = crewType != null ? crewType.getCrewTypeId() : null;
        return groups == null || groups.isEmpty() || (id != null && groups.contains(id));
    }

    public static void removeCrew(RequirementsCache cache, CrewType crewType) {
        cache.clearFor(crewType);
    }

    /** Drops the crew type's working list so it is rebuilt from the store on next use. */
    public static void invalidateCrew(RequirementsCache cache, CrewType crewType) {
        if (cache.contains(crewType)) {
            cache.clearFor(crewType);
        }
    }
}
