package com.zenrenix.taxophone.provider.requirements_provider.internal;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Working lists of requirements in memory: one list common to every crew type and one per crew
 * type (keyed by its id; a type without an id shares the key 0).
 */
public class RequirementsCache {

    private final List<Requirement> common = new ArrayList<>();
    private final Map<Integer, List<Requirement>> byCrew = new HashMap<>();

    private static int key(CrewType crewType) {
        Integer id = crewType != null ? crewType.getCrewTypeId() : null;
        return id != null ? id : 0;
    }

    public synchronized void putCached(CrewType crewType, List<Requirement> requirements) {
        byCrew.put(key(crewType), new ArrayList<>(requirements));
    }

    public synchronized void putAll(List<Requirement> requirements) {
        common.clear();
        if (requirements != null) {
            common.addAll(requirements);
        }
    }

    /**
     * Puts the requirement in the crew type's list, in place of the entry for the same requirement
     * if there is one. A row without a value (a list's comment or phone row) is no requirement and
     * is not kept.
     */
    public synchronized void addRequirement(CrewType crewType, Requirement requirement) {
        if (requirement.getValue() == null) {
            return;
        }
        List<Requirement> list = byCrew.get(key(crewType));
        if (list == null) {
            list = new ArrayList<>();
            byCrew.put(key(crewType), list);
        }
        int index = list.indexOf(requirement);
        if (index >= 0) {
            list.set(index, requirement);
        } else {
            list.add(requirement);
        }
    }

    public synchronized void addRequirements(CrewType crewType, List<Requirement> requirements) {
        for (Requirement requirement : requirements) {
            addRequirement(crewType, requirement);
        }
    }

    /**
     * The common list; with onlyActive set, only the requirements that are switched on (their
     * value differs from the default).
     */
    public synchronized List<Requirement> getCached(Boolean onlyActive) {
        return select(common, onlyActive);
    }

    public synchronized List<Requirement> getCachedFor(CrewType crewType, Boolean onlyActive) {
        List<Requirement> list = byCrew.get(key(crewType));
        return list != null ? select(list, onlyActive) : null;
    }

    public synchronized void replaceFor(CrewType from, CrewType to, List<Requirement> requirements) {
        byCrew.remove(key(from));
        byCrew.put(key(to), new ArrayList<>(requirements));
    }

    public synchronized void clearFor(CrewType crewType) {
        byCrew.remove(key(crewType));
    }

    public synchronized void clear() {
        common.clear();
        byCrew.clear();
    }

    synchronized boolean contains(CrewType crewType) {
        return byCrew.containsKey(key(crewType));
    }

    private static List<Requirement> select(List<Requirement> list, Boolean onlyActive) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : list) {
            if (!Boolean.TRUE.equals(onlyActive) || RequirementsHelper.isActive(requirement)) {
                result.add(requirement);
            }
        }
        return result;
    }
}
