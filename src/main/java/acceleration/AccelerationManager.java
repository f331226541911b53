package acceleration;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.requirements.RequirementsManager;

/**
 * Accelerations (paid extras that speed up the search for a crew) a crew type offers. They are
 * looked up among the crew type's requirements once per crew type and kept until {@link #reset()},
 * which the order screen calls on every order update.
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

    /** The accelerations of the crew type; empty for none or a null type. */
    public synchronized List<Requirement> getAccelerations(CrewType type) {
        if (type == null || type.getCrewTypeId() == null) {
            return new ArrayList<>();
        }
        List<Requirement> list = accelerations.get(type.getCrewTypeId());
        if (list == null) {
            list = new ArrayList<>();
            List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(type);
            if (requirements != null) {
                for (Requirement requirement : requirements) {
                    if (requirement != null && requirement.isAcceleration()) {
                        list.add(requirement);
                    }
                }
            }
            accelerations.put(type.getCrewTypeId(), list);
        }
        return new ArrayList<>(list);
    }

    /** Forgets what was looked up, so the next request reads the requirements again. */
    public synchronized void reset() {
        accelerations.clear();
    }
}
