/*
 * Menu page that lists the requirements of either the order being created or an existing order
 * under edit (chosen by WorkMode) and lets the user set their values. rebuild creates a fresh
 * RequirementsAdapter3 and loads copies of the crew type's requirements from RequirementsManager.
 * It hides the ids from OrderManager2 while the order has no stops and puts the hidden ones back
 * once stops exist. Clicks on list, enum and date items open AttrListDialog or
 * DateTimePickerDialog, whose callbacks write into the adapter's list and end in
 * onRequirementChanged, which stores the value and notifies the Listener. Login-state and VtmInfo
 * events reset the first-load flag so the hidden set is captured again.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import city.CityRepository;

import app.requirements.RequirementsManager;
import app.ui.adapters.RequirementsAdapter2;
import app.ui.adapters.RequirementsAdapter3;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import time.DateFormatter;
import decorations.DividerDecoration;

import dialogs.AttrListDialog;
import dialogs.DateTimePickerDialog;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import logging.ErrorLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import crewtypes.CrewTypeManager;

import orders.OrderManager2;

import io.reactivex.rxjava3.schedulers.Schedulers;

public class MenuSelectRequirementsListView extends MenuPage implements AttrListDialog.AttrSelectListener, RequirementsAdapter3.Listener {

    /**
     * Callbacks to the host: onPrev and onNext come from the adapter's two navigation positions,
     * onScrollStateChanged is sent only while the page is active, and onRequirementsUpdated
     * follows every stored value change.
     */
    public interface Listener {

        void onPrev();

        void onNext();

        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);

        void onRequirementsUpdated();
    }

    /**
     * Selects the data source: UNCREATED_ORDER reads the selected crew type and the uncreated
     * order from the managers, while CREATED_ORDER reads both from updatedOrder.
     */
    public enum WorkMode {

        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Holds the login-state subscription and is also handed to each adapter; it is cleared, not
     * disposed, on detach, so it can still accept later additions.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Requirements removed by filterHiddenRequirements during a first load; kept so
     * applyRequirements can put them back once the order has stops, and emptied when VtmInfo
     * changes.
     */
    private final List<Requirement> hiddenRequirements = new ArrayList<>();
    private RequirementsAdapter3 adapter;
    private TextView titleView;
    private RecyclerView requirementsRecycler;
    private Listener listener;
    /**
     * Gates scroll-state reports to the listener; set through setActive and reset to false on
     * detach.
     */
    private boolean active;
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    private UpdatedOrder updatedOrder;
    /**
     * Kept outside the composite, so a detach does not end it; only cancelVtmSubscription disposes
     * it.
     */
    private Disposable vtmInfoSubscription;
    /**
     * While true, filterHiddenRequirements records the requirements it hides; every path through
     * that method sets it to false, and login or VtmInfo changes set it back to true.
     */
    private boolean firstLoad = true;

    public MenuSelectRequirementsListView(Context context) {
        super(context);
        init();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflation must come first because the later steps look up and configure the recycler and
     * title views it creates.
     */
    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_requirements_list, this, true);

        requirementsRecycler = findViewById(R.id.requirements_recycler);
        titleView = findViewById(R.id.view_title);

        setupDivider();

        subscribeToVtmInfo();

        subscribeToLoginState();

        setupScrollListener();

        registerScrollableView(requirementsRecycler);
    }

    /**
     * The null check keeps repeated calls from opening a second subscription; the stream is
     * subscribed on the io scheduler and delivered on the main thread, and errors go to
     * ErrorLogger.
     */
    private void subscribeToVtmInfo() {
        if (vtmInfoSubscription == null) {
            vtmInfoSubscription = CityRepository.getInstance()
                    .getVtmInfoObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onVtmInfoChanged, ErrorLogger.getInstance()::log);
        }
    }

    /**
     * Only UNCREATED_ORDER pages rebuild on a login change (see onLoginStateChanged); delivery is
     * on the main thread because the handler touches views.
     */
    private void subscribeToLoginState() {
        final Disposable loginStateDisposable = OrderManager2.getInstance().observeLoginState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoginStateChanged, ErrorLogger.getInstance()::log);

        disposables.add(loginStateDisposable);
    }

    private void setupDivider() {
        // getDrawable may return null, in which case the list is simply left without dividers.
        final Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.light_attrs_divider);
        if (dividerDrawable != null) {
            final DividerDecoration dividerDecoration = new DividerDecoration(dividerDrawable);
            requirementsRecycler.addItemDecoration(dividerDecoration);
        }
    }

    private void setupScrollListener() {
        requirementsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                // Можно ли прокручивать вверх или вниз
                // -1 - вверх
                // 1 - вниз
                boolean canScrollDown = rv.canScrollVertically(1);
                // canScrollVertically takes a direction: 1 checks downward scrolling, -1 checks
                // upward scrolling.
                boolean canScrollUp = rv.canScrollVertically(-1);

                // Starts as true and stays true when the list cannot scroll either way. Example:
                // content that fits the screen gives down=false and up=false, so the listener
                // receives (true, false); a list scrolled to the bottom gives down=false and
                // up=true, so it receives (false, true).
                boolean canScroll = true;

                if (MenuSelectRequirementsListView.this.listener != null && MenuSelectRequirementsListView.this.active) {

                    if (canScrollDown || canScrollUp) {
                        canScroll = canScrollDown;
                    }

                    MenuSelectRequirementsListView.this.listener.onScrollStateChanged(canScroll, canScrollUp);
                }
            }
        });
    }

    /**
     * Called on every rebuild, so each rebuild replaces the adapter and layout manager instead of
     * reusing them; a null workMode is passed to the adapter as UNCREATED_ORDER.
     */
    private void setupAdapter() {
        adapter = new RequirementsAdapter3(getContext());

        adapter.setDisposable(disposables);

        adapter.setOrder((workMode == null ? WorkMode.UNCREATED_ORDER : workMode));

        adapter.setMode(RequirementsAdapter2.ViewMode.PARAMS);

        adapter.setListener(this);

        adapter.setOnItemClickListener(this::onAdapterItemClick);

        requirementsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        requirementsRecycler.setAdapter(adapter);
    }

    /**
     * Setting firstLoad lets the next filter pass capture the hidden requirements again;
     * CREATED_ORDER pages ignore the event.
     */
    private void onLoginStateChanged(Boolean authorized) {
        firstLoad = true;

        if (workMode == WorkMode.UNCREATED_ORDER) {
            rebuild();
        }
    }

    /**
     * Only resets state and does not rebuild; the cleared hidden set is refilled on the next
     * rebuild, because firstLoad is now true.
     */
    private void onVtmInfoChanged(VtmInfo vtmInfo) {
        firstLoad = true;
        hiddenRequirements.clear();
    }

    /**
     * Skipped while the view or any ancestor is not visible (isShown).
     */
    private void refreshViews() {
        if (isShown()) {
            requirementsRecycler.requestLayout();
            requirementsRecycler.invalidate();

            titleView.requestLayout();
            titleView.invalidate();
        }
    }

    /**
     * A missing order counts as having stops (returns false), which turns off both hiding and
     * caching of hidden requirements.
     */
    private boolean hasNoStops() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            final UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
            if (order != null) {
                return !order.isStopsExists();
            }
        } else if (workMode == WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                return !updatedOrder.isStopsExists();
            }
        }

        return false;
    }

    /**
     * In CREATED_ORDER mode nothing is loaded while updatedOrder is null, so the adapter keeps its
     * empty state.
     */
    private void updateRequirements() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

            applyRequirements(crewType);
        } else if (workMode == WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                final CrewType crewType = updatedOrder.getUsedCrewType();

                applyRequirements(crewType);
            }
        }
    }

    /**
     * Loads fresh copies, drops the hidden ids when there are no stops, then decides what to do
     * with the saved hidden set. With stops, each saved item missing from the list is reset to its
     * default and appended, and the list is re-sorted with the manager's comparator. Without
     * stops, the saved set is written to the manager's cache for this crew type. A null crew type
     * leaves the adapter untouched.
     */
    private void applyRequirements(CrewType crewType) {
        if (crewType != null) {
            List<Requirement> actualList = loadRequirements(crewType);
            actualList = filterHiddenRequirements(actualList);

            final boolean needRestoreHidden = OrderManager2.getInstance().isHiddenRequirementsEnabled();
            final List<Integer> hidden = OrderManager2.getInstance().getHiddenRequirementIds();

            if (needRestoreHidden && hidden != null && !hidden.isEmpty() &&
                    hiddenRequirements != null && !hiddenRequirements.isEmpty()) {

                // filterHiddenRequirements returns the list unfiltered when stops exist, so this
                // branch is where items hidden earlier return.
                if (!hasNoStops()) {
                    // Возвращаем скрытые атрибуты в список
                    for (Requirement requirement : hiddenRequirements) {
                        // contains relies on Requirement.equals, so an item already present is not
                        // added twice.
                        if (requirement != null && !actualList.contains(requirement)) {
                            requirement.restoreDefault();
                            actualList.add(requirement);
                        }
                    }

                    // Пересортировываем список атрибутов
                    Collections.sort(actualList, RequirementsManager.getInstance().getComparator());
                } else {
                    // Обновляем кеш скрытыми атрибутами
                    RequirementsManager.getInstance().cacheRequirements(crewType, hiddenRequirements);
                }
            }

            // The adapter gets this list while the manager gets a separate ArrayList, so later
            // reordering in one does not reorder the other.
            adapter.setRequirements(actualList);
            adapter.notifyDataSetChanged();

            RequirementsManager.getInstance().addRequirements(crewType, new ArrayList<>(actualList));
        }
    }

    /**
     * Загружаем новый список требований
     *
     * Список требований может быть как отсортированным, так и не отсортированным
     *
     * @param crewType      - выбранный тип экипажа
     *
     * @return копии требований, если требований нет, то пустой список
     */
    private List<Requirement> loadRequirements(CrewType crewType) {
        // Only when the sorted list is empty or null does the fallback below run, which also
        // applies the created order's saved states.
        List<Requirement> requirements = RequirementsManager.getInstance().getSorted(crewType, false, true);

        if (requirements == null || requirements.isEmpty()) {
            // copyRequirements returns its argument as-is when that is null or empty, so copy can
            // be null here.
            final List<Requirement> copy = copyRequirements(RequirementsManager.getInstance().getRequirementsCopy(crewType));

            applyOrderRequirementStates(copy);

            requirements = copy;
        }

        // Every path returns a new list of fresh Requirement copies with nulls dropped, and an
        // empty list when there is nothing to load.
        final List<Requirement> tempRequirements = new ArrayList<>();

        if (requirements != null && !requirements.isEmpty()) {

            // Для каждого требования создаем копию
            for (Requirement requirement : requirements) {
                if (requirement != null) {
                    tempRequirements.add(new Requirement(requirement));
                }
            }
        }

        return tempRequirements;
    }

    /**
     * Writes the values saved in updatedOrder into matching requirements. It does nothing outside
     * CREATED_ORDER or when the order, the list or the saved states are missing or empty.
     */
    private void applyOrderRequirementStates(List<Requirement> requirements) {
        if (workMode != WorkMode.CREATED_ORDER) {
            return;
        }

        if (requirements == null || requirements.isEmpty() || updatedOrder == null) {
            return;
        }

        final List<RequirementState> states = updatedOrder.getRequirementsStates();
        if (states == null || states.isEmpty()) {
            return;
        }

        for (RequirementState state : states) {
            if (state == null) {
                continue;
            }

            for (Requirement requirement : requirements) {
                // Matching is done by RequirementState.isTheSameRequirement, and every matching
                // requirement in the list is updated, not only the first.
                if (requirement == null || !state.isTheSameRequirement(requirement)) {
                    continue;
                }

                final Requirement.Value value = requirement.getValue();
                if (value == null) {
                    continue;
                }

                switch (value.getValueType()) {
                    case BOOL: {
                        value.setCurrentValue(state.getBooleanValue());
                        break;
                    }
                    case NUM_LIST:
                    case NUM: {
                        value.setCurrentValue(state.getNumberValue());
                        break;
                    }
                    case STR: {
                        value.setCurrentValue(state.getStringValue());
                        break;
                    }
                    case DATE:
                    case DATE_TIME: {
                        if (state.getNumberValue() != null) {
                            // The state's number minus the formatter's time offset is scaled by
                            // 1000. Example: a state value of 5000 with an offset of 200 stores
                            // 4800000, which createCalendar later reads as a millisecond time.
                            final long secondsPassed = state.getNumberValue().longValue() - DateFormatter.getInstance().getTimeOffset();
                            value.setCurrentValue(secondsPassed * 1000);
                        }
                        break;
                    }
                    case ENUM: {
                        final List<Requirement.EnumValue> enumValues = value.getTypeEnumValues();
                        if (enumValues != null && !enumValues.isEmpty()) {
                            // A missing number selects index 0; an index at or past the end leaves
                            // the value unchanged.
                            final int idx = state.getNumberValue() != null ? state.getNumberValue().intValue() : 0;
                            if (idx < enumValues.size()) {
                                value.setCurrentValue(enumValues.get(idx).getName());
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns its input unchanged when null or empty; otherwise each entry is copied through the
     * Requirement copy constructor.
     */
    private List<Requirement> copyRequirements(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return requirements;
        }

        final List<Requirement> copy = new ArrayList<>();
        for (Requirement requirement : requirements) {
            copy.add(new Requirement(requirement));
        }

        return copy;
    }

    /**
     * Removes requirements whose ids are in OrderManager2's hidden list, but only when the order
     * has no stops and hiding is enabled with a non-empty id list. In every other case the input
     * list is returned as it came.
     */
    private List<Requirement> filterHiddenRequirements(List<Requirement> requirements) {
        // За условие принимаем существование пустого массива остановок
        final boolean noStops = hasNoStops();

        if (!noStops) {
            firstLoad = false;
            // Если в заказе присутствуют адреса, не выполняем дальнейший алгоритм работы с требованиями
            return requirements;
        }

        if (requirements == null || requirements.isEmpty()) {
            firstLoad = false;
            return requirements;
        } else {
            final List<Requirement> filteredRequirements = new ArrayList<>();
            final boolean needRestoreHidden = OrderManager2.getInstance().isHiddenRequirementsEnabled();
            final List<Integer> hiddenRequirementIds = OrderManager2.getInstance().getHiddenRequirementIds();

            if (!needRestoreHidden || hiddenRequirementIds == null || hiddenRequirementIds.isEmpty()) {
                // Если нет списка требований для фильтрации
                // возвращаем исходный список требований
                firstLoad = false;
                return requirements;
            }

            for (Requirement requirement : requirements) {
                // Example: with hidden ids [3] and requirements with ids 1, 3 and 5, the result
                // holds 1 and 5, and 3 goes to hiddenRequirements only if firstLoad is still true.
                if (!hiddenRequirementIds.contains(requirement.getRequirementId())) {
                    // Если требования нет в списке требований для скрытия,
                    // добавляем его в отфильтрованные требования
                    filteredRequirements.add(requirement);
                } else {
                    // Скрытое требование сохраняем только при первой загрузке списка требований
                    if (firstLoad) {
                        hiddenRequirements.add(requirement);
                    }
                }
            }

            // Clearing the flag here means later rebuilds filter the same ids but no longer add
            // them to hiddenRequirements again.
            firstLoad = false;
            return filteredRequirements;
        }
    }

    /**
     * The listener captures the clicked requirement and its adapter position; the value is written
     * to the equal item in the adapter's current list, and the row at itemPos is refreshed.
     */
    private DateTimePickerDialog.DateTimePickerListener createDatePickerCallback(Requirement requirement, int itemPos) {
        return new DateTimePickerDialog.DateTimePickerListener() {
            @Override
            public void onDateSelected(Date date) {
                final List<Requirement> actualRequirements = adapter.getRequirements();

                if (actualRequirements != null && !actualRequirements.isEmpty() && date != null) {
                    final int count = actualRequirements.size();

                    for (int i = 0; i < count; i++) {
                        final Requirement actualRequirement = actualRequirements.get(i);

                        if (actualRequirement == null || !actualRequirement.equals(requirement)) {
                            continue;
                        }

                        final Requirement.Value value = actualRequirement.getValue();
                        if (value != null) {
                            final Requirement.ValueType valueType = value.getValueType();

                            if (valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME) {
                                // Only DATE and DATE_TIME values are written; the stored number is
                                // the adjusted date in milliseconds.
                                final Date actualDate = adjustDate(date, requirement);

                                value.setCurrentValue(actualDate.getTime());
                            }
                        }

                        break;
                    }
                }

                // The refresh and the change notification run even when no matching item was found
                // or the date was null.
                adapter.notifyItemChanged(itemPos, false);

                onRequirementChanged(requirement);
            }

            @Override
            public void onDateCleared() {
                final List<Requirement> actualRequirements = adapter.getRequirements();

                if (actualRequirements != null && !actualRequirements.isEmpty()) {
                    final int count = actualRequirements.size();

                    for (int i = 0; i < count; i++) {
                        final Requirement actualRequirement = actualRequirements.get(i);

                        if (actualRequirement == null || !actualRequirement.equals(requirement)) {
                            continue;
                        }

                        final Requirement.Value value = actualRequirement.getValue();
                        if (value != null) {
                            // Zero marks an empty date; createCalendar treats any value of zero or
                            // less as the current time.
                            value.setCurrentValue(0);
                        }

                        break;
                    }
                }

                adapter.notifyItemChanged(itemPos, false);

                onRequirementChanged(requirement);
            }
        };
    }

    /**
     * DATE maps to a date-only picker; every other case, including a null requirement or value,
     * uses DATE_TIME.
     */
    private DateTimePickerDialog.PickerMode getPickerMode(Requirement requirement) {
        if (requirement != null) {
            final Requirement.Value value = requirement.getValue();
            if (value != null) {
                final Requirement.ValueType valueType = value.getValueType();

                if (valueType == Requirement.ValueType.DATE) {
                    return DateTimePickerDialog.PickerMode.DATE;
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    return DateTimePickerDialog.PickerMode.DATE_TIME;
                }
            }
        }

        return DateTimePickerDialog.PickerMode.DATE_TIME; // по умолчанию
    }

    /**
     * Seeds the picker with the stored millisecond value when it is positive; otherwise the
     * calendar stays at the current time.
     */
    private Calendar createCalendar(Requirement requirement) {
        final Calendar calendar = Calendar.getInstance();

        if (requirement != null) {
            final Requirement.Value value = requirement.getValue();
            if (value != null) {
                final long valueLong = value.getNumberValue();
                if (valueLong > 0) {
                    final Date date = new Date();
                    date.setTime(valueLong);

                    calendar.setTime(date);
                } else {
                    calendar.setTime(new Date());
                }
            }
        }

        return calendar;
    }

    /**
     * For DATE the time of day is set to midnight in the calendar's zone. For DATE_TIME the
     * milliseconds are dropped, and the seconds too unless the value uses seconds. Example:
     * 14:35:27.450 becomes 14:35:27.000 with seconds and 14:35:00.000 without.
     */
    private Date adjustDate(Date date, Requirement requirement) {
        if (requirement != null && date != null) {
            final Requirement.Value value = requirement.getValue();
            if (value != null) {
                final Requirement.ValueType valueType = value.getValueType();

                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                // The calendar was set from the picked date before this reassignment, so the DATE
                // and DATE_TIME results come from the picked date; the converted date is returned
                // only for other value types.
                date = DateFormatter.getInstance().toServerTime(date);

                if (valueType == Requirement.ValueType.DATE) {
                    // Удаляем время
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    return calendar.getTime();
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    // Проверяем, используются ли секунды
                    final boolean useSecondsForDateTime = value.isUseSecondsForDateTime();

                    if (useSecondsForDateTime) {
                        // Удаляем миллисекунды
                        calendar.set(Calendar.MILLISECOND, 0);
                    } else {
                        // Удаляем секунды и миллисекунды
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                    }

                    return calendar.getTime();
                }
            }
        }

        return date;
    }

    private void showDatePicker(Requirement requirement, int itemPos) {
        // Both dialogs need a FragmentManager, so nothing is shown when the context is not an
        // AppCompatActivity.
        if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
            final androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getContext();

            final DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();
            dateTimePickerDialog.setPickerMode(getPickerMode(requirement));
            dateTimePickerDialog.setFutureDatesLimited(false);
            dateTimePickerDialog.setPastDatesLimited(false);
            dateTimePickerDialog.setClearable(true);
            dateTimePickerDialog.setCalendar(createCalendar(requirement));
            // The picker is told whether this page is currently visible, using the same isShown
            // test as refreshViews.
            dateTimePickerDialog.setHostVisible(isShown());
            dateTimePickerDialog.setListener(createDatePickerCallback(requirement, itemPos));

            dateTimePickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    private void showAttributeList(Requirement requirement) {
        if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
            final androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getContext();
            final AttrListDialog attrListDialog = new AttrListDialog();

            attrListDialog.setRequirement(requirement);
            // Selections come back through onRequirementValueSelected on this view.
            attrListDialog.setListener(this);

            attrListDialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Non-negative positions are requirement rows, and only NUM_LIST, ENUM, DATE and DATE_TIME
     * rows open a dialog. The positions -100 and -200 are the adapter's previous and next actions,
     * which also require OrderManager2's permission.
     */
    private void onAdapterItemClick(int itemPos) {
        final List<Requirement> actualRequirements = adapter.getRequirements();
        if (actualRequirements == null) {
            return;
        }

        if (itemPos >= 0) {

            // Positions past the end of the list are ignored, so a stale click after the list
            // changed does nothing.
            if (actualRequirements.size() <= itemPos) {
                return;
            }

            final Requirement requirement = actualRequirements.get(itemPos);
            final Requirement.Value value = requirement.getValue();

            if (value != null) {
                if (value.getValueType() == Requirement.ValueType.NUM_LIST || value.getValueType() == Requirement.ValueType.ENUM) {
                    // Список значений
                    showAttributeList(requirement);
                } else if (value.getValueType() == Requirement.ValueType.DATE || value.getValueType() == Requirement.ValueType.DATE_TIME) {
                    // Диалог выбора времени
                    showDatePicker(requirement, itemPos);
                }
            }
        } else if (itemPos == -100) {
            if (OrderManager2.getInstance().isPrevAllowed()) {
                if (listener != null) {
                    listener.onPrev();
                }
            }
        } else if (itemPos == -200) {
            if (OrderManager2.getInstance().hasNextStep()) {
                if (listener != null) {
                    listener.onNext();
                }
            }
        }
    }

    /**
     * Обновляем заголовок списка
     */
    private void updateTitle() {
        // The title is always shown when editing a created order; for a new order it depends on
        // the manager's setting.
        if (OrderManager2.getInstance().isRequirementsTitleShown() || workMode == WorkMode.CREATED_ORDER) {
            titleView.setText(R.string.requirements_views_list_title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    /**
     * setupAdapter must run before updateRequirements, since applyRequirements writes into the
     * adapter it creates.
     */
    @Override
    public void rebuild() {
        setupAdapter();
        updateRequirements();
        updateTitle();

        // Перерисовываем в следующем кадре
        new Handler(Looper.getMainLooper()).post(this::refreshViews);
    }

    /**
     * Выбор значения в списке допустимых
     */
    @Override
    public void onRequirementValueSelected(Requirement requirement, int position) {
        // position indexes the value list of the matching item. NUM_LIST reads
        // getTypeNumListValues and ENUM reads getTypeStrListValues, and the loop stops at the
        // first item equal to the given requirement.
        final List<Requirement> actualRequirements = adapter.getRequirements();

        if (actualRequirements != null && !actualRequirements.isEmpty()) {
            final int count = actualRequirements.size();

            for (int i = 0; i < count; i++) {
                final Requirement actualRequirement = actualRequirements.get(i);

                if (actualRequirement == null || !actualRequirement.equals(requirement)) {
                    continue;
                }

                final Requirement.Value actualValue = actualRequirement.getValue();
                if (actualValue != null) {
                    final Requirement.ValueType valueType = actualValue.getValueType();

                    if (valueType == Requirement.ValueType.NUM_LIST) {
                        final List<Double> values = actualValue.getTypeNumListValues();

                        if (values != null && !values.isEmpty()) {
                            actualValue.setCurrentValue(values.get(position));
                        }
                    } else if (valueType == Requirement.ValueType.ENUM) {
                        final List<String> valuesStr = actualValue.getTypeStrListValues();

                        if (valuesStr != null && !valuesStr.isEmpty()) {
                            actualValue.setCurrentValue(valuesStr.get(position));
                        }
                    }

                    // The row is refreshed and the change stored only when the matched item has a
                    // value; an item without one ends the loop without any update.
                    adapter.notifyItemChanged(i, false);

                    onRequirementChanged(actualRequirement);

                    return;
                }
            }
        }
    }

    /**
     * Обновление значения существующего требования
     *
     * @param requirement - требование, значение которого нужно обновить
     */
    @Override
    public void onRequirementChanged(Requirement requirement) {
        // Nothing is stored when no listener is set. New orders store under the selected crew
        // type. Edited orders store under the crew type for the order's crew group id, with 0 used
        // when that id is null, and also record the change on the order.
        if (listener != null) {
            if (workMode == WorkMode.UNCREATED_ORDER) {
                final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

                RequirementsManager.getInstance().addRequirement(crewType, requirement);
            } else if (workMode == WorkMode.CREATED_ORDER) {
                if (updatedOrder != null) {
                    final int crewgroupId = updatedOrder.getCrewGroupId() != null ? updatedOrder.getCrewGroupId() : 0;
                    final CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewgroupId);

                    RequirementsManager.getInstance().addRequirement(crewType, requirement);

                    updateTempAttributes(requirement);
                }
            }

            listener.onRequirementsUpdated();
        }
    }

    // Обновляем в редактируемом заказе статус добавления / убиранения требования
    private void updateTempAttributes(Requirement patchedRequirement) {
        // A requirement whose value now differs from its default is listed as added. Otherwise it
        // is listed as removed and taken off the added list, so the two lists are kept apart for
        // that state.
        if (patchedRequirement == null || updatedOrder == null) {
            return;
        }

        final RequirementState state = new RequirementState(patchedRequirement);
        final Requirement.Value value = patchedRequirement.getValue();

        if (value != null) {
            final boolean isChanged = value.isValueChanged();

            if (isChanged) {
                updatedOrder.addAddedTempAttr(state);
            } else {
                updatedOrder.addRemovedTempAttr(state);

                updatedOrder.removeAddedTempAttr(state);
            }
        }
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Disposing and then nulling the field lets a later subscribeToVtmInfo call subscribe again.
     */
    @Override
    public void cancelVtmSubscription() {
        // Сбрасываем подписку на VtmInfo
        if (vtmInfoSubscription != null && !vtmInfoSubscription.isDisposed()) {
            vtmInfoSubscription.dispose();
            vtmInfoSubscription = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The context is cast to AppCompatActivity directly. While attached the window resizes for
        // the soft keyboard, and onDetachedFromWindow sets it back to pan mode.
        final Window window = ((AppCompatActivity) getContext()).getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        final Window window = ((AppCompatActivity) getContext()).getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        unregisterScrollableView(requirementsRecycler);

        // clear keeps the composite usable, but the login subscription is only made in init, so it
        // is not renewed if the view is attached again.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }

        setActive(false);

        super.onDetachedFromWindow();
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(UpdatedOrder v) {
        updatedOrder = v;
    }

    public void setWorkMode(WorkMode v) {
        workMode = v;
    }
}
