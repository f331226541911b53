package com.zenrenix.taxophone.provider.requirements_provider.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The service's requirement list as last loaded, kept in SharedPreferences (JSON), with the ids
 * of the requirements the client switched off.
 */
public class RequirementsStore {

    private static final String PREFS = "requirements_store";
    private static final String KEY_LIST = "list";
    private static final String KEY_DISABLED = "disabled_ids";
    private static final String KEY_VERSION = "version";

    private final SharedPreferences prefs = TaxophoneApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    private final Gson gson = new Gson();
    private BehaviorSubject<ListRequirements> subject;

    /** A subject holding the stored list, updated on every save. */
    public synchronized BehaviorSubject<ListRequirements> createStorage() {
        subject = BehaviorSubject.createDefault(getListRequirements());
        return subject;
    }

    /** Stamps a freshly loaded list with the store's format version. */
    public static void applyVersion(ListRequirements requirements) {
        TaxophoneApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_VERSION, 1).apply();
    }

    public synchronized ListRequirements getListRequirements() {
        String json = prefs.getString(KEY_LIST, null);
        ListRequirements list = json != null ? gson.fromJson(json, ListRequirements.class) : null;
        return list != null ? list : gson.fromJson("{\"requirements\":[]}", ListRequirements.class);
    }

    public synchronized void saveListRequirements(ListRequirements requirements) {
        prefs.edit().putString(KEY_LIST, gson.toJson(requirements)).apply();
        if (subject != null) {
            subject.onNext(requirements);
        }
    }

    /** Replaces the stored requirements with the given list. */
    public synchronized void saveList(List<Requirement> requirements) {
        String json = gson.toJson(requirements);
        saveListRequirements(gson.fromJson("{\"requirements\":" + json + "}", ListRequirements.class));
    }

    public synchronized void setEnabled(Requirement requirement, boolean enabled) {
        Set<String> disabled = new HashSet<>(prefs.getStringSet(KEY_DISABLED, new HashSet<>()));
        String id = String.valueOf(requirement.getRequirementId());
        if (enabled) {
            disabled.remove(id);
        } else {
            disabled.add(id);
        }
        prefs.edit().putStringSet(KEY_DISABLED, disabled).apply();
    }

    private boolean isEnabled(Requirement requirement) {
        return !prefs.getStringSet(KEY_DISABLED, new HashSet<>()).contains(String.valueOf(requirement.getRequirementId()));
    }

    /** Forgets the list and the switched-off ids. */
    public synchronized void clearAll() {
        prefs.edit().remove(KEY_LIST).remove(KEY_DISABLED).apply();
        if (subject != null) {
            subject.onNext(getListRequirements());
        }
    }

    /** Switches every requirement back on and restores the default values. */
    public synchronized void resetAll() {
        prefs.edit().remove(KEY_DISABLED).apply();
        List<Requirement> all = all();
        for (Requirement requirement : all) {
            requirement.restoreDefault();
        }
        saveList(all);
    }

    private List<Requirement> all() {
        List<Requirement> list = getListRequirements().getRequirements();
        return list != null ? list : new ArrayList<>();
    }

    public synchronized List<Requirement> getByCrew(CrewType crewType) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : all()) {
            if (RequirementsHelper.appliesTo(requirement, crewType)) {
                result.add(requirement);
            }
        }
        return result;
    }

    /** The crew type's requirements; with onlyEnabled set, without the switched-off ones. */
    public synchronized List<Requirement> getByCrewFiltered(CrewType crewType, boolean onlyEnabled) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : getByCrew(crewType)) {
            if (!onlyEnabled || isEnabled(requirement)) {
                result.add(requirement);
            }
        }
        return result;
    }

    /** The switched-on requirements of the crew type; accelerations only when withAccelerations. */
    public synchronized List<Requirement> getActive(CrewType crewType, boolean withAccelerations) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : getByCrewFiltered(crewType, true)) {
            if (withAccelerations || !requirement.isAcceleration()) {
                result.add(requirement);
            }
        }
        return result;
    }

    public synchronized Requirement getByIndex(int index) {
        for (Requirement requirement : all()) {
            if (requirement.getIndex() == index) {
                return requirement;
            }
        }
        return null;
    }

    /** The crew type's requirements, or null when the service has none for it. */
    public synchronized List<Requirement> getOrNull(CrewType crewType) {
        List<Requirement> list = getByCrew(crewType);
        return list.isEmpty() ? null : list;
    }

    /**
     * The crew type's tips: its first number-valued requirement that is not an acceleration (the
     * amount the client gives the driver, which the finish screen and the history read), or null.
     */
    public synchronized Requirement getDefault(CrewType crewType) {
        Requirement first = null;
        for (Requirement requirement : getByCrewFiltered(crewType, true)) {
            if (requirement.isRequirement() && !requirement.isAcceleration() && requirement.getValue() != null
                    && requirement.getValue().getValueType() == Requirement.ValueType.NUM
                    && (first == null || requirement.getIndex() < first.getIndex())) {
                first = requirement;
            }
        }
        return first;
    }
}
