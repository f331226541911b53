package acceleration;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accelerations (paid extras that speed up the search) chosen for the current order, per crew
 * type.
 */
public class AccelerationManager {

    private static AccelerationManager instance;

    private final Map<Integer, List<Requirement>> accelerations = new HashMap<>();

    public static synchronized AccelerationManager getInstance() {
        if (instance == null) {
            instance = new AccelerationManager();
        }
        return instance;
    }

    public synchronized void addAcceleration(CrewType type, Requirement requirement) {
        if (type == null || requirement == null) {
            return;
        }
        List<Requirement> list = accelerations.get(type.getCrewTypeId());
        if (list == null) {
            list = new ArrayList<>();
            accelerations.put(type.getCrewTypeId(), list);
        }
        list.add(requirement);
    }

    /** The accelerations chosen for the crew type; empty for none or an unknown type. */
    public synchronized List<Requirement> getAccelerations(CrewType type) {
        if (type == null) {
            return new ArrayList<>();
        }
        List<Requirement> list = accelerations.get(type.getCrewTypeId());
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    public synchronized void reset() {
        accelerations.clear();
    }
}
