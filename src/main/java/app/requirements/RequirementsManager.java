package app.requirements;

import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsCache;
import com.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsHelper;
import com.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsLoader;
import com.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsStore;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import logging.ErrorLogger;

import api.PaymentApiClient;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.core.Completable;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import crewtypes.CrewTypeManager;

import orders.OrderManager2;

/**
 * Singleton-обёртка над хранилищем {@link RequirementsStore} и кэшем {@link RequirementsCache} требований.
 */
public class RequirementsManager {

    /** Кэш и хранилище списков требований */
    private final RequirementsCache cache = new RequirementsCache();
    /**
     * The store holds the persisted lists; the cache holds per-crew working lists.
     */
    private final RequirementsStore store = new RequirementsStore();

    /** Объект, полученный из хранилища при создании менеджера */
    private final BehaviorSubject storage;
    /** Singleton instance */
    private static RequirementsManager instance;

    /**
     * Конструктор
     */
    private RequirementsManager() {
        super();
        // The storage object is taken once per manager. After release, the next getInstance builds
        // a new one.
        storage = store.createStorage();
    }

    /**
     * Получить экземпляр {@link RequirementsManager} (singleton)
     */
    public static RequirementsManager getInstance() {
        if (instance == null) {
            synchronized (RequirementsManager.class) {
                if (instance == null) {
                    instance = new RequirementsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Есть ли требования у текущего вида экипажа
     */
    public boolean hasRequirements() {
        // Passes the current crew as is, even when it is null.
        return !getRequirementsCopy(CrewTypeManager.getInstance().getSelectedCrewType()).isEmpty();
    }

    // STORE

    /**
     * Загружает requirements асинхронно и сохраняет в store
     *
     * @return {@link Completable} без данных.
     */
    public Completable loadRequirements() {
        ErrorLogger.getInstance().log(RequirementsManager.class, "LOADING", "I started");
        // The loaded list is marked NETWORK_VALID and versioned before saving. Only completion or
        // the error reaches the caller.
        return Single.fromCallable(RequirementsLoader::load).map(this::prepareRequirements).ignoreElement();
    }

    /**
     * Помечает список как полученный из сети, применяет версию и сохраняет в хранилище
     */
    private ListRequirements prepareRequirements(ListRequirements requirements) {
        requirements.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        // A freshly loaded list starts at the service's defaults: its rows show them and the order sends them.
        if (requirements.getRequirements() != null) {
            for (Requirement requirement : requirements.getRequirements()) {
                requirement.restoreDefault();
            }
        }
        RequirementsStore.applyVersion(requirements);
        store.saveListRequirements(requirements);
        return requirements;
    }

    /**
     * Определяет актуальность загрузки
     */
    public static boolean isOutdated(ListRequirements listRequirements,
                                     VtmInfo vtmInfo) {
        // The list is outdated when it is missing, when its timestamp differs from vtmInfo's, or
        // whenever the payment client flag is on. When the list is null, vtmInfo is not read, so
        // it may be null only then.
        return listRequirements == null ||
                listRequirements.getTimestamp() != vtmInfo.getRequirementsTimestamp() ||
                PaymentApiClient.getInstance().isEnabledFlag();
    }


    /**
     * Сохранить список требований.
     *
     * @param requirements список для сохранения.
     */
    public void saveRequirements(List<Requirement> requirements) {
        store.saveList(requirements);
    }

    /**
     * Записать в кеш под переданным видом экипажа
     */
    public void cacheRequirements(final CrewType crewType,
                                  final List<Requirement> requirements) {
        // A null crew or a null or empty list is ignored, so the cache never receives an empty
        // entry.
        if (crewType != null && requirements != null && !requirements.isEmpty()) {
            cache.putCached(crewType, requirements);
        }
    }

    /**
     * Записать список в кеш
     */
    public void cacheRequirementList(List<Requirement> requirements) {
        cache.putAll(requirements);
    }

    /**
     * Устанавливает тип кэша и сохраняет список
     */
    public void setCacheType(CacheableData.CacheDataType type) {
        // getListRequirements must return a list here, because it is modified and saved straight
        // away.
        final ListRequirements cacheCopy = getListRequirements();
        cacheCopy.setCacheType(type);
        store.saveListRequirements(cacheCopy);
    }

    /**
     * Включить или выключить требование.
     *
     * @param requirement {@link Requirement} для обновления.
     * @param enabled     {@code true}, чтобы включить требование.
     */
    public void updateRequirement(Requirement requirement, boolean enabled) {
        store.setEnabled(requirement, enabled);
    }

    /**
     * Включает все требования
     */
    public void enableAll(List<Requirement> list) {
        // A null list is ignored; each requirement is enabled in the store one by one.
        if (list == null) {
            return;
        }
        for (Requirement requirement : list) {
            updateRequirement(requirement, true);
        }
    }

    /**
     * Очищает store.
     */
    public void clearRequirements() {
        store.clearAll();
    }

    /**
     * Сбрасывает хранилище.
     */
    void resetStore() {
        store.resetAll();
    }

    // CACHE

    /**
     * Добавить требование к списку для переданного вида экипажа.
     *
     * @param crewType    Вид экипажа, для которого нужно добавить требование; если {@code null} — используется
     *                    {@link FakeCrewType}.
     * @param requirement {@link Requirement} для добавления.
     */
    public void addRequirement(CrewType crewType, Requirement requirement) {
        // A null crew becomes FakeCrewType before the requirement is checked.
        if (crewType == null) {
            crewType = new FakeCrewType();
        }
        if (requirement == null) {
            return;
        }
        cache.addRequirement(crewType, requirement);
    }

    /**
     * Добавить несколько требований к списку для переданного вида экипажа.
     *
     * @param crewType     Вид экипажа, для которого нужно добавить требования; если {@code null} — используется
     *                     {@link FakeCrewType}.
     * @param requirements Список требований для добавления {@link Requirement}.
     */
    public void addRequirements(CrewType crewType, List<Requirement> requirements) {
        if (crewType == null) {
            crewType = new FakeCrewType();
        }
        if (requirements == null || requirements.isEmpty()) {
            return;
        }
        cache.addRequirements(crewType, requirements);
    }

    /**
     * Есть ли требования у текущего вида экипажа или соответствующие признаки у менеджера заказов
     */
    public boolean hasAnyRequirements() {
        // Also true when the order manager reports a pending or scheduled order, even with no
        // requirements.
        return hasRequirements() || OrderManager2.getInstance().hasPendingOrder() || OrderManager2.getInstance().isPreOrder();
    }

    /**
     * Очищает кэш.
     */
    public void clearCache() {
        cache.clear();
    }

    /**
     * Очищает кэш и данные для вида экипажа {@code null}
     */
    public void resetCache() {
        cache.clear();
        // Besides the general clear, the entries kept for a null crew are dropped.
        cache.clearFor(null);
    }

    /**
     * Очищает кэш для указанного экипажа.
     *
     * @param crewType Экипаж, для которого нужно очистить кэш.
     */
    public void clearCrewCache(CrewType crewType) {
        cache.clearFor(crewType);
    }

    /**
     * Передаёт в кэш копию требований вида экипажа toCrew
     */
    public void replaceRequirements(CrewType fromCrew, CrewType toCrew) {
        // Copies toCrew's list, or an empty list, and hands it to the cache together with both
        // crews.
        List<Requirement> target = getRequirementsCopy(toCrew);
        ArrayList<Requirement> copy = target != null ? new ArrayList<>(target) : new ArrayList<>();
        cache.replaceFor(fromCrew, toCrew, copy);
    }

    /**
     * Обновляет данные кэша для указанного экипажа.
     *
     * @param crewType    {@link CrewType}, данные которого нужно обновить.
     */
    public void refreshCrew(final CrewType crewType) {
        RequirementsHelper.removeCrew(cache, crewType);
        RequirementsHelper.invalidateCrew(cache, crewType);
    }

    /**
     * Takes the crew type of an order's edit: its working list, which holds the values chosen in
     * the editor and which the update is built from, stays; a type without one gets the store's.
     */
    public void applyCrewType(final CrewType crewType) {
        if (crewType != null && cache.getCachedFor(crewType, false) == null) {
            cache.addRequirements(crewType, loadForCrew(crewType));
        }
    }

    public void release() {
        resetStore();
        // The store is reset before the singleton is dropped. References already held by callers
        // still point at this manager.
        instance = null;
    }

    /**
     * Получает список требований, сохранённый для переданного вида экипажа.
     *
     * @param crewType вид экипажа, требования которого надо вернуть; если {@code null} — используется текущий экипаж.
     *
     * @return отсортированный список {@link Requirement} или {@code null}.
     */
    public List<Requirement> getRequirements(CrewType crewType) {
        List<Requirement> requirements = null;
        if (crewType != null) {
            requirements = store.getByCrew(crewType);
        } else {
            CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            requirements = store.getByCrew(currentCrewType);
        }
        if (requirements != null) {
            // Sorts in place the list the store returned.
            Collections.sort(requirements, getComparator());
        }
        return requirements;
    }

    /**
     * Возвращает список из кэша; если он пуст — список для текущего вида экипажа, который затем кладётся в кэш.
     */
    public List<Requirement> getRequirementsList(Boolean isCache04) {
        // The cache is consulted first. The fallback runs only when a current crew exists, and its
        // result is cached only when non-empty.
        List<Requirement> list = cache.getCached(isCache04);
        if (list == null || list.isEmpty()) {
            CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (currentCrewType != null) {
                list = loadForCrew(currentCrewType);
                if (list != null && !list.isEmpty()) {
                    cache.putAll(list);
                }
            }
        }
        if (list != null) {
            Collections.sort(list, getComparator());
        }
        return list;
    }

    /**
     * Возвращает отсортированные требования для экипажа из хранилища
     */
    public List<Requirement> loadForCrew(CrewType crewType) {
        List<Requirement> requirements = store.getByCrewFiltered(crewType, true);
        // The store must return a list here, because sorting a null list throws.
        Collections.sort(requirements, getComparator());
        return requirements;
    }

    /**
     * Full list of requirements for selected crew type.
     */
    public List<Requirement> getAllRequirements(CrewType crewType, Boolean isCache04) {
        // The general cached list comes first, followed by the filtered crew list. The result is
        // unsorted and may contain duplicates.
        List<Requirement> list = new ArrayList();
        List<Requirement> cached = this.cache.getCached(isCache04);
        List<Requirement> forCrew = filterList(this.cache.getCachedFor(crewType, isCache04));
        if (cached != null && !cached.isEmpty()) {
            list.addAll(cached);
        }
        if (forCrew != null && !forCrew.isEmpty()) {
            list.addAll(forCrew);
        }
        return list;
    }

    /**
     * The acceleration requirements of the common working list, else of the current crew type's
     * stored ones; with onlyActive set, only those switched on. Unlike {@link #getRequirementsList}
     * it caches nothing: an update is built from the common list and the crew's, so the store's
     * copies put there would be sent before the crew's chosen values.
     */
    public List<Requirement> getAccelerationRequirements(Boolean onlyActive) {
        List<Requirement> result = new ArrayList<>();
        List<Requirement> list = cache.getCached(onlyActive);
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (list.isEmpty() && currentCrewType != null) {
            list = loadForCrew(currentCrewType);
        }
        if (list != null) {
            for (Requirement requirement : list) {
                if (requirement != null && requirement.isAcceleration()) {
                    result.add(requirement);
                }
            }
        }
        return result;
    }

    /**
     * Получает требование по его индексу.
     *
     * @param index Индекс требуемого {@link Requirement}.
     */
    public Requirement getRequirement(int index) {
        return store.getByIndex(index);
    }

    public ListRequirements getListRequirements() {
        return store.getListRequirements();
    }

    /**
     * Объект, полученный из хранилища при создании менеджера
     */
    public BehaviorSubject getStorage() {
        return storage;
    }

    /**
     * Возвращает копии сохранённых требований; если список пуст, возвращает его же.
     */
    public List<Requirement> getRequirementsCopy(CrewType crewType) {
        // getActive must not return null, since the list is sorted before it is checked. An empty
        // list comes back as the same instance. A non-empty one comes back as copies with null
        // elements dropped, so [a, null, b] gives copies of a and b.
        List<Requirement> requirements = store.getActive(crewType, false);
        Collections.sort(requirements, getComparator());
        List<Requirement> requirements2 = new ArrayList<>();
        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (requirement != null) {
                    requirements2.add(new Requirement(requirement));
                }
            }
            return requirements2;
        }
        return requirements;
    }

    /**
     * Получает компаратор для сортировки списков требований по индексу.
     *
     * @return Компаратор, основанный на {@link RequirementsManager#compareByIndex(Requirement, Requirement)}.
     */
    public Comparator<Requirement> getComparator() {
        return (first, second) -> compareByIndex(first, second);
    }

    private static int compareByIndex(Requirement first, Requirement second) {
        // Orders by ascending index, so indexes 2 and 5 give -3 and the first one sorts first.
        return first.getIndex() - second.getIndex();
    }

    /**
     * Возвращает отсортированный список требований, хранящихся в кэше для указанного экипажа.
     *
     * @param crewType Экипаж, кэшированные требования которого нужно вернуть. Если {@code null},
     *             используется заглушка {@link FakeCrewType}.
     * @param isCache04 Флаг, передаваемый в кэш.
     * @param allowEmpty Если {@code false}, список дополнительно проходит через {@link #filterList(List)}.
     */
    public List<Requirement> getSorted(CrewType crewType, boolean isCache04, boolean allowEmpty) {
        if (crewType == null) {
            crewType = new FakeCrewType();
        }
        List<Requirement> requirementsFor = cache.getCachedFor(crewType, isCache04);
        if (!allowEmpty) {
            requirementsFor = filterList(requirementsFor);
        }
        if (requirementsFor != null) {
            Collections.sort(requirementsFor, getComparator());
        }
        return requirementsFor;
    }

    /**
     * Фильтрует непустой список через {@link RequirementsHelper}, если фильтрация включена
     */
    private List<Requirement> filterList(List<Requirement> list) {
        // The input is returned unchanged when the feature is off or the list is null or empty.
        if (!RequirementsHelper.isFeatureEnabled() || list == null || list.isEmpty()) {
            return list;
        }
        return RequirementsHelper.filterEnabled(list);
    }

    public List<Requirement> getRequirementsOrEmpty(CrewType crewType) {
        List<Requirement> requirements = store.getOrNull(crewType);
        // Never returns null; an empty list stands for "none stored".
        return requirements == null ? new ArrayList() : requirements;
    }

    /**
     * Shortcut для вытаскивания дефолта
     */
    public Requirement getDefaultRequirement(CrewType crewType) {
        // A null crew gives null without asking the store.
        if (crewType != null) {
            return store.getDefault(crewType);
        }
        return null;
    }

    public boolean hasCurrentRequirements() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        // Unlike hasRequirements, a missing current crew falls back to FakeCrewType.
        if (crewType == null) {
            crewType = new FakeCrewType();
        }
        final List<Requirement> requirements = getRequirementsCopy(crewType);
        return requirements != null && !requirements.isEmpty();
    }
}
