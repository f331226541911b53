/*
 * Chooses the crew type that is current for ordering, persists its id as a string preference and
 * publishes every change. The constructor and updateCrewTypes take the list stored in
 * VtmGroupRepository, narrow it with CrewTypeProvider.filterCrewTypes and pass it to
 * applyCrewTypes. That method picks the stored preferred type, a JaldaTo type, a regular type, a
 * delivery type or a FakeCrewType placeholder. Each choice goes through setCurrentCrewType, which
 * writes the preference and emits the old and new ids on selectionRelay. The client's crew group
 * filter and default group are enforced by applyCrewGroupFilter, ensureDefaultCrewGroup and
 * selectDefaultCrewGroup.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import android.util.Pair;

import androidx.annotation.Nullable;

import app.jaldato.JaldaToRepository;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import preferences.PreferenceStore;

import logging.ErrorLogger;

import storage.VtmGroupRepository;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import client.ClientManager;

import crewtypes.CrewTypeManager;

import orders.OrderManager2;

public class CrewTypeSelector {
    /**
     * Holds the selected crew type id as a string. A FakeCrewType is stored as "-1", and
     * getPreferredCrewGroupType also reads an empty or unparsable value as -1.
     */
    private static final String PREFERENCE_KEY_CREWTYPE_GROUP = "PreferdeCrewGroupType";

    /**
     * Emits (previously stored preferred id, new type id) on every setCurrentCrewType. As a
     * BehaviorSubject it replays the latest pair, so the pair emitted during construction still
     * reaches later subscribers.
     */
    public BehaviorSubject<Pair<Integer, Integer>> selectionRelay = BehaviorSubject.create();
    /**
     * Carries the list as loaded or received, before filterCrewTypes and hidden-type filtering;
     * this class emits it only when it is non-null.
     */
    public BehaviorSubject<ListCrewTypes> crewTypesRelay = BehaviorSubject.create();
    /**
     * When true, applyCrewTypes may restore a hidden, bus, delivery or partner type from the
     * preference, and findRegularType takes the first non-null entry. applyCrewTypes sets it back
     * to false when it runs to its end.
     */
    private boolean showAllTypes;
    /**
     * Gates the search for the client's default crew group in selectDefaultCrewGroup and
     * applyCrewGroupFilter.
     */
    private boolean defaultGroupEnabled = true;
    /**
     * Set by the constructor through applyCrewTypes, which selects a type on every path.
     * ensureDefaultCrewGroup reads its id without a check, so it must be non-null by then.
     */
    private CrewType currentCrewType;

    /**
     * Reads the stored list again on every call and caches nothing here, so the helpers below see
     * whatever updateCrewTypes saved last.
     */
    public ListCrewTypes loadCrewTypes() {
        return VtmGroupRepository.getInstance().getCrewTypes();
    }

    public static void saveCrewTypes(@Nullable ListCrewTypes crewTypes) {
        VtmGroupRepository.getInstance().saveCrewTypes(crewTypes);
    }

    /**
     * True for a null or empty list, or when every non-null entry is hidden; null entries are
     * ignored, so [hidden, null] gives true. applyCrewTypes uses it to keep an all-hidden list
     * whole instead of emptying it.
     */
    private static boolean allHidden(@Nullable List<CrewType> crewTypes) {
        boolean allHidden = true;
        if (crewTypes != null && !crewTypes.isEmpty()) {
            for (CrewType crewType : crewTypes) {
                if (crewType != null && !crewType.isHidden()) {
                    allHidden = false;
                    break;
                }
            }
        }

        return allHidden;
    }

    @Nullable
    public CrewType getCurrentCrewType() {
        return this.currentCrewType;
    }

    /**
     * The old id is read before the preference is overwritten so that the emitted pair shows the
     * change. A FakeCrewType is stored as "-1" whatever its own id, while the pair carries
     * crewType.getCrewTypeId(). crewType must not be null.
     */
    public void setCurrentCrewType(CrewType crewType) {
        int oldCrewTypeId = getPreferredCrewGroupType();
        if (crewType instanceof FakeCrewType) {
            PreferenceStore.setString(PREFERENCE_KEY_CREWTYPE_GROUP, "-1");
        } else {
            PreferenceStore.setString(PREFERENCE_KEY_CREWTYPE_GROUP, String.valueOf(crewType.getCrewTypeId()));
        }

        this.currentCrewType = crewType;

        selectionRelay.onNext(new Pair<>(oldCrewTypeId, crewType.getCrewTypeId()));
    }

    /**
     * The selection is made before the list is emitted. isXmppContiguation is false here, so
     * applyCrewGroupFilter may keep a type that the group filter allows.
     */
    public CrewTypeSelector(boolean showAllTypes) {
        this.showAllTypes = showAllTypes;
        ListCrewTypes crewTypes = loadCrewTypes();
        applyCrewTypes(CrewTypeProvider.filterCrewTypes(crewTypes, false), false);

        if (crewTypes != null) {
            crewTypesRelay.onNext(crewTypes);
        }
    }

    /**
     * True when the placeholder is current although the filtered stored list has entries, meaning
     * a real type could be chosen; selectDefaultCrewGroup uses this to repair the selection.
     */
    private boolean isFakeSelectedWithTypes() {
        CrewType crewType = getCurrentCrewType();

        ListCrewTypes crewTypes = loadCrewTypes();
        crewTypes = CrewTypeProvider.filterCrewTypes(crewTypes, false);
        List<CrewType> list = crewTypes != null ? crewTypes.getCrewTypes() : new ArrayList<CrewType>();

        return crewType instanceof FakeCrewType && !list.isEmpty();
    }

    private boolean isCurrentHidden() {
        CrewType crewType = getCurrentCrewType();

        return crewType != null && crewType.isHidden();
    }

    /**
     * Acts only when client info exists, the group filter is on, the current type's id is not in
     * the filter list and the default group is positive. The client info is saved after each
     * change; if no listed type has the default id, nothing changes or is saved.
     */
    public void ensureDefaultCrewGroup() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        if (clientInfo == null) {
            return;
        }

        if (!clientInfo.isUseCrewGroupsFilter()) {
            return;
        }

        CrewType crewType = getCurrentCrewType();

        if (clientInfo.getCrewGroupsFilter() != null && Collections.unmodifiableList(clientInfo.getCrewGroupsFilter()).contains(crewType.getCrewTypeId())) {
            return;
        }

        int defaultCrewGroup = clientInfo.getDefaultCrewGroup();
        if (defaultCrewGroup <= 0) {
            return;
        }

        ListCrewTypes allCrews = loadCrewTypes();
        ListCrewTypes crewTypes = CrewTypeProvider.filterCrewTypes(allCrews, false);

        if (crewTypes == null) {
            setCurrentCrewType(new FakeCrewType());
            ClientManager.getInstance().getClientInfoStorage().save(clientInfo);
            return;
        } else {
            List<CrewType> list = Collections.unmodifiableList(crewTypes.getCrewTypes());

            if (list.isEmpty()) {
                setCurrentCrewType(new FakeCrewType());
                ClientManager.getInstance().getClientInfoStorage().save(clientInfo);
                return;
            }

            // With a current id of -100 and JaldaTo allowed, the method returns and keeps the
            // current type if any listed type is JaldaTo. The loop breaks on the first true, so
            // impossible means any match.
            if (crewType.getCrewTypeId() == -100 && clientInfo.isCanUseJaldaTo()) {
                boolean impossible = false;

                for (CrewType it : list) {
                    if (it == null) {
                        continue;
                    }
                    impossible = it.isJaldaTo();
                    if (impossible) {
                        break;
                    }
                }

                if (impossible) {
                    return;
                }
            }

            // Ищем тип с id равным Id категории по умолчанию
            for (CrewType ct : list) {
                if (ct == null) {
                    continue;
                }
                if(ct.getCrewTypeId() == defaultCrewGroup){
                    setCurrentCrewType(ct);
                    ClientManager.getInstance().getClientInfoStorage().save(clientInfo);
                    break;
                }
            }
        }
    }

    /**
     * Runs when the group filter is on, or to repair a placeholder selected despite available
     * types or a hidden current type; a non-positive default group stops it only outside those
     * repairs. Order of choice: the placeholder when there are no types, CrewTypeManager's last
     * selection if still listed, the default group, then the first entry.
     */
    public void selectDefaultCrewGroup() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        if (clientInfo == null || (!clientInfo.isUseCrewGroupsFilter() && !isFakeSelectedWithTypes() && !isCurrentHidden())) {
            return;
        }

        int defaultCrewGroup = clientInfo.getDefaultCrewGroup();
        if (defaultCrewGroup <= 0 && !isFakeSelectedWithTypes() && !isCurrentHidden()) {
            return;
        }

        ListCrewTypes allCrews = loadCrewTypes();
        ListCrewTypes crewTypes = CrewTypeProvider.filterCrewTypes(allCrews, false);

        if (crewTypes == null) {
            setCurrentCrewType(new FakeCrewType());
        } else {
            List<CrewType> list = Collections.unmodifiableList(crewTypes.getCrewTypes());

            if (list.isEmpty()) {
                setCurrentCrewType(new FakeCrewType());
                return;
            }

            CrewType lastSelected = CrewTypeManager.getInstance().getSelectedCrewType();
            if (lastSelected != null && list.contains(lastSelected)) {
                setCurrentCrewType(lastSelected);
                return;
            }

            if (this.defaultGroupEnabled) {
                for(CrewType ct: list){
                    if (ct == null) {
                        continue;
                    }
                    if(ct.getCrewTypeId() == defaultCrewGroup){
                        setCurrentCrewType(ct);
                        return;
                    }
                }
            }

            // Unlike applyCrewGroupFilter, which falls back to the lowest getIndex, this takes the
            // entry at position 0.
            setCurrentCrewType(list.get(0));
        }
    }

    /**
     * Returns the type to use in place of crewType under the client's group filter and never
     * returns null. crewType is kept when client info is missing, the filter is off, the default
     * group is not positive, or the filter list is empty or holds its id and
     * forceDefaultGroupDisabled is false. Example: filter [3, 5], type 4, default 5, last
     * selection unlisted gives the type with id 5.
     */
    private CrewType applyCrewGroupFilter(CrewType crewType, boolean forceDefaultGroupDisabled) {
        if (crewType == null) {
            return new FakeCrewType();
        }

        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return crewType;
        }

        if (!clientInfo.isUseCrewGroupsFilter()) {
            return crewType;
        }

        int defaultCrewGroup = clientInfo.getDefaultCrewGroup();
        if (defaultCrewGroup <= 0) {
            return crewType;
        }

        if (clientInfo.getCrewGroupsFilter() != null) {
            List<Integer> list = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
            if ((list.isEmpty() || list.contains(crewType.getCrewTypeId())) && !forceDefaultGroupDisabled) {
                return crewType;
            }
        }

        ListCrewTypes allCrews = loadCrewTypes();
        ListCrewTypes crewTypes = CrewTypeProvider.filterCrewTypes(allCrews, false);

        if (crewTypes == null) {
            return new FakeCrewType();
        } else {
            List<CrewType> list = Collections.unmodifiableList(crewTypes.getCrewTypes());

            if (list.isEmpty()) {
                return new FakeCrewType();
            }

            CrewType lastSelected = CrewTypeManager.getInstance().getSelectedCrewType();
            if (lastSelected != null && list.contains(lastSelected)) {
                return lastSelected;
            }

            if (this.defaultGroupEnabled) {
                for(CrewType ct: list){
                    if (ct == null) {
                        continue;
                    }
                    if(ct.getCrewTypeId() == defaultCrewGroup){
                        return ct;
                    }
                }
            }

            CrewType firstCrewType = findLowestIndexType(list);
            if (firstCrewType != null) {
                return firstCrewType;
            }

            return new FakeCrewType();
        }
    }

    /**
     * Only the next applyCrewTypes reads it, and that call resets it to false when it runs to its
     * end.
     */
    public void setShowAllTypes(boolean showAllTypes) {
        this.showAllTypes = showAllTypes;
    }

    /**
     * A null list is ignored completely. Saving comes first because applyCrewGroupFilter and the
     * JaldaTo replacement in applyCrewTypes reload the list from the repository.
     */
    public void updateCrewTypes(@Nullable ListCrewTypes crewTypes) {
        if (crewTypes != null) {
            VtmGroupRepository.getInstance().saveCrewTypes(crewTypes);
            applyCrewTypes(CrewTypeProvider.filterCrewTypes(crewTypes, false), false);

            crewTypesRelay.onNext(crewTypes);
        }
    }

    /**
     * Order of choice: the placeholder when there is nothing; the JaldaTo type for preference
     * -100; the stored preferred type; the first entry while JaldaTo is active; then a regular
     * type, a delivery type or the placeholder. isXmppContiguation is passed to
     * applyCrewGroupFilter as forceDefaultGroupDisabled.
     */
    public void applyCrewTypes(@Nullable ListCrewTypes crewTypes, boolean isXmppContiguation) {
        // применяем полученные типы экипажей
        FakeCrewType fakeCrewType = new FakeCrewType();
        if (crewTypes == null) {
            setCurrentCrewType(fakeCrewType);
            JaldaToRepository.getInstance().setActive(false);
        } else {
            List<CrewType> list = crewTypes.getCrewTypes();
            int preferredCrewGroupType = getPreferredCrewGroupType();

            if (list != null && !list.isEmpty()) {
                List<CrewType> filteredList;
                // With more than one entry, nulls and hidden types are dropped unless all are
                // hidden: [hidden A, visible B] gives [B], and [hidden A, hidden B] gives [A, B].
                // A single entry is copied as it is, even if hidden.
                if (list.size() > 1) {
                    filteredList = new ArrayList<>(list.size());
                    boolean allHidden = allHidden(list);

                    for (CrewType crewType : list) {
                        if (crewType == null) {
                            continue;
                        }
                        if (!crewType.isHidden() || allHidden) {
                            filteredList.add(crewType);
                        }
                    }
                } else {
                    filteredList = new ArrayList<>(list);
                }

                // For -100 the JaldaTo type is selected only if the client may use it and the list
                // holds one. Otherwise JaldaTo is deactivated and selection falls through to the
                // general rules below.
                if (preferredCrewGroupType == -100) {
                    ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
                    if (clientInfo != null
                            && clientInfo.isCanUseJaldaTo()
                            && hasJaldaTo(crewTypes)) {
                        CrewType specTransportCrewType = CrewTypeProvider.getJaldaToType();
                        JaldaToRepository.getInstance().setActive(true);
                        setCurrentCrewType(specTransportCrewType);
                        return;
                    } else {
                        JaldaToRepository.getInstance().setActive(false);
                    }
                } else if (preferredCrewGroupType != -1) {
                    for (CrewType item : filteredList) {
                        if (item.getCrewTypeId().equals(preferredCrewGroupType)) {

                            if (!item.isJaldaTo()
                                    && (!item.isHidden() || item.isHidden() && this.showAllTypes)
                                    && (!item.isBusType() || item.isBusType() && this.showAllTypes)
                                    && (!item.isDeliveryType() || item.isDeliveryType() && this.showAllTypes)
                                    && (!item.isPartnerType() || item.isPartnerType() && this.showAllTypes)) {

                                this.setCurrentCrewType(this.applyCrewGroupFilter(item, isXmppContiguation));
                                OrderManager2.getInstance().setDeliveryType(item.isDeliveryType());
                                return;
                            }
                        }
                    }
                }

                // The JaldaTo state comes from the repository and may remain from an earlier call.
                // While it is active, a JaldaTo first entry is used; otherwise the placeholder is
                // selected.
                if (JaldaToRepository.getInstance().isActive()) {
                    if (((CrewType) filteredList.get(0)).isJaldaTo()) {
                        this.setCurrentCrewType(this.applyCrewGroupFilter((CrewType) filteredList.get(0), isXmppContiguation));
                    } else {
                        this.setCurrentCrewType(fakeCrewType);
                    }
                } else {
                    CrewType type = findRegularType(filteredList);
                    boolean selected = false;

                    // findRegularType can return a JaldaTo type when showAllTypes makes it take
                    // the first entry. That type is replaced by the first non-JaldaTo type from
                    // the stored list filtered with true, and selected then suppresses the
                    // delivery fallback.
                    if (type != null && type.isJaldaTo()) {
                        ListCrewTypes crewTypesNoFilter = CrewTypeProvider.filterCrewTypes(loadCrewTypes(), true);
                        List<CrewType> crewTypesList = crewTypesNoFilter != null ? crewTypesNoFilter.getCrewTypes() : new ArrayList<>();
                        for (CrewType ct : crewTypesList) {
                            if (ct == null || ct.isJaldaTo()) {
                                continue;
                            }

                            type = ct;
                            selected = true;
                            break;
                        }
                    }

                    CrewType deliveryType = selected ? null : findDeliveryType(filteredList);

                    if (type != null) {
                        if (!type.isJaldaTo()) {
                            this.setCurrentCrewType(this.applyCrewGroupFilter(type, isXmppContiguation));
                            OrderManager2.getInstance().setDeliveryType(type.isDeliveryType());
                        } else {
                            this.setCurrentCrewType(CrewTypeProvider.getJaldaToType());
                            JaldaToRepository.getInstance().setActive(true);
                        }
                    } else if (deliveryType != null) {
                        this.setCurrentCrewType(deliveryType);
                    } else {
                        this.setCurrentCrewType(fakeCrewType);
                    }
                }
            } else {
                this.setCurrentCrewType(fakeCrewType);
                JaldaToRepository.getInstance().setActive(false);
            }

        }
        // The early returns after selecting a JaldaTo or a stored preferred type skip this reset,
        // so showAllTypes keeps its value after those paths.
        this.showAllTypes = false;
    }

    /**
     * Returns the first non-null delivery type in list order, or null.
     */
    @Nullable
    private CrewType findDeliveryType(@Nullable List<CrewType> crewTypes) {
        CrewType deliveryType = null;
        if (crewTypes != null && !crewTypes.isEmpty()) {
            for (CrewType type : crewTypes) {
                if (type != null && type.isDeliveryType()) {
                    deliveryType = type;
                    break;
                }
            }
        }
        return deliveryType;
    }

    /**
     * With showAllTypes set, returns the first non-null entry. Otherwise it returns the lowest
     * getIndex among types that are not delivery, partner or bus, and the strict comparison lets
     * the earlier entry win ties: indexes 3, 1, 1 give the second entry.
     */
    @Nullable
    private CrewType findRegularType(List<CrewType> l) {
        CrewType crewType = null;
        if (l != null && !l.isEmpty()) {
            for (CrewType crewTypeItem : l) {
                if (crewTypeItem != null) {
                    if (this.showAllTypes) {
                        crewType = crewTypeItem;
                        break;
                    }

                    if (!crewTypeItem.isDeliveryType() && !crewTypeItem.isPartnerType() && !crewTypeItem.isBusType() && (crewType == null || crewType.getIndex() > crewTypeItem.getIndex())) {
                        crewType = crewTypeItem;
                    }
                }
            }
        }

        return crewType;
    }

    @Nullable
    public CrewType findLowestIndexType(@Nullable List<CrewType> l) {
        CrewType crewType = null;
        if (l != null && !l.isEmpty()) {
            for (CrewType crewTypeItem : l) {
                if (crewTypeItem == null) {
                    continue;
                }
                if (crewType == null || crewType.getIndex() > crewTypeItem.getIndex()) {
                    crewType = crewTypeItem;
                }
            }
        }

        return crewType;
    }

    /**
     * An unparsable value is logged and treated like an empty one, as -1.
     */
    private int getPreferredCrewGroupType() {
        int crewTypeId;
        String crewId = PreferenceStore.getString(PREFERENCE_KEY_CREWTYPE_GROUP);
        if (crewId.equalsIgnoreCase("")) {
            crewTypeId = -1;
        } else {
            try {
                crewTypeId = Integer.parseInt(crewId);
            } catch (NumberFormatException exception) {
                ErrorLogger.getInstance().log(exception);
                crewTypeId = -1;
            }
        }
        return crewTypeId;
    }

    /**
     * True when any non-null entry is JaldaTo, hidden or not; a null list or only null entries
     * give false.
     */
    private boolean hasJaldaTo(@Nullable ListCrewTypes crewTypes) {
        if (crewTypes == null) {
            return false;
        }
        List<CrewType> list = crewTypes.getCrewTypes();

        boolean result = false;

        if (list != null && !list.isEmpty()) {
            for (CrewType type : list) {
                if (type == null) {
                    continue;
                }
                result = type.isJaldaTo();
                if (result) {
                    break;
                }
            }
        }

        return result;
    }
}
