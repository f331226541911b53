/*
 * Lists the requirements of whichever object the repository holds for the hosting screen (selected
 * work type, current order bundle or history item) and lets the user edit them in dialogs. The
 * host activity's class fixes the display mode. onContentReady rebuilds the adapter, sorts the
 * list and shows either the rows or the empty text. A tap opens AttrListDialog or
 * DateTimePickerDialog. Each dialog reports back here, and this view writes the chosen value into
 * the matching Requirement and refreshes that row. Dialogs open only when the context is an
 * AppCompatActivity.
 */
package app.jaldato.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.jaldato.JaldaToRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.taxophone.ui.renvino.BundlesHistoryActivity;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.ui.adapters.RequirementsAdapter2;
import app.ui.base.OverscrollDisabledLayout;

import dialogs.AttrListDialog;
import dialogs.DateTimePickerDialog;

import app.requirements.RequirementsManager;

import events.OrderEvent;

/**
 * View для отображения списка реквизитов и их значений с
 * возможностью редактирования
 */

public class RequirementListView extends OverscrollDisabledLayout implements AttrListDialog.AttrSelectListener {

    private TextView emptyView;
    private RecyclerView recyclerView;
    private TextView titleView;
    /**
     * Receives selection requests from openRequestSelection; while null, that method returns
     * false.
     */
    private Listener listener;
    /**
     * Replaced on every load by resetAdapter, so a reference kept to an earlier adapter no longer
     * backs the list.
     */
    private RequirementsAdapter2 adapter;
    /**
     * Chooses which repository object getRequirementsList reads; setDisplayMode keeps it equal to
     * the adapter's mode.
     */
    private RequirementsAdapter2.ViewMode displayMode;

    public RequirementListView(Context context) {
        super(context);

        setupViews();
    }

    /**
     * Builds the callback for one date requirement. sourceRequirement is matched by equals against
     * the adapter's current list, and requirementIndex is the row refreshed afterwards even when
     * nothing matched.
     */
    private DateTimePickerDialog.DateTimePickerListener createDatePickerListener(Requirement sourceRequirement, int requirementIndex) {
        return new DateTimePickerDialog.DateTimePickerListener() {
            @Override
            public void onDateSelected(Date date) {
                List<Requirement> requirements = adapter.getRequirements();

                if (requirements != null && !requirements.isEmpty() && date != null) {
                    int size = requirements.size();

                    for (int i = 0; i < size; i++) {
                        Requirement requirement = requirements.get(i);

                        // There is no break here, so every item equal to the source is updated.
                        if ((requirement != null) && requirement.equals(sourceRequirement)) {
                            Requirement.Value requirementValue = requirement.getValue();

                            if (requirementValue != null) {
                                Requirement.ValueType valueType = requirementValue.getValueType();

                                if ((valueType == Requirement.ValueType.DATE) || (valueType == Requirement.ValueType.DATE_TIME)) {
                                    // Truncation makes the stored timestamp hold only what the
                                    // requirement's type expresses (see truncateDateTime).
                                    date = truncateDateTime(date, sourceRequirement);
                                    requirementValue.setCurrentValue(date.getTime());
                                }
                            }
                        }
                    }
                }

                // Boolean.FALSE is passed as a payload, which RecyclerView hands to the adapter's
                // bind for a partial update of that row.
                adapter.notifyItemChanged(requirementIndex, Boolean.FALSE);
            }

            @Override
            public void onDateCleared() {
                List<Requirement> requirements = adapter.getRequirements();

                if (requirements != null && !requirements.isEmpty()) {
                    int size = requirements.size();

                    for (int i = 0; i < size; i++) {
                        Requirement requirement = requirements.get(i);

                        if ((requirement != null) && requirement.equals(sourceRequirement)) {
                            Requirement.Value requirementValue = requirement.getValue();

                            if (requirementValue != null) {
                                // Clearing restores the value's default rather than nulling it,
                                // and only the first equal item is reset.
                                requirementValue.setCurrentValue(requirementValue.getDefaultValue());
                            }

                            break;
                        }
                    }
                }

                adapter.notifyItemChanged(requirementIndex, Boolean.FALSE);
            }
        };
    }

    /**
     * Falls back to DATE_TIME for a null requirement, a null value or any other value type.
     */
    private DateTimePickerDialog.PickerMode resolvePickerMode(Requirement requirement) {
        DateTimePickerDialog.PickerMode pickerMode = DateTimePickerDialog.PickerMode.DATE_TIME;

        if (requirement != null) {
            Requirement.Value requirementValue = requirement.getValue();

            if (requirementValue != null) {
                Requirement.ValueType valueType = requirementValue.getValueType();

                if (valueType == Requirement.ValueType.DATE) {
                    pickerMode = DateTimePickerDialog.PickerMode.DATE;
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    pickerMode = DateTimePickerDialog.PickerMode.DATE_TIME;
                }
            }
        }

        return pickerMode;
    }

    /**
     * Starts the picker at the stored timestamp when it is positive, otherwise at now.
     * Calendar.getInstance already holds now, so a null requirement or value also yields now.
     */
    private Calendar buildCalendar(Requirement requirement) {
        Calendar calendar = Calendar.getInstance();

        if (requirement != null) {
            Requirement.Value requirementValue = requirement.getValue();

            if (requirementValue != null) {
                long timeStamp = requirementValue.getNumberValue();

                if (timeStamp > 0) {
                    Date date = new Date();
                    date.setTime(timeStamp);
                    calendar.setTime(date);
                } else {
                    calendar.setTime(new Date());
                }
            }
        }

        return calendar;
    }

    /**
     * Returns the input unchanged when an argument or the value is null, or the type is neither
     * DATE nor DATE_TIME. For 14:37:52.481, DATE gives 00:00:00.000 on the same day in the default
     * time zone. DATE_TIME with seconds gives 14:37:52.000, and without seconds 14:37:00.000.
     */
    private Date truncateDateTime(Date date, Requirement requirement) {
        Date result = date;

        if ((requirement != null) && (date != null)) {
            Requirement.Value requirementValue = requirement.getValue();

            if (requirementValue != null) {
                Requirement.ValueType valueType = requirementValue.getValueType();

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                if (valueType == Requirement.ValueType.DATE) {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    result = calendar.getTime();
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    if (requirementValue.isUseSecondsForDateTime()) {
                        calendar.set(Calendar.MILLISECOND, 0);

                        result = calendar.getTime();
                    } else {
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        result = calendar.getTime();
                    }
                }
            }
        }

        return result;
    }

    private void hideEmptyView() {
        emptyView.setVisibility(GONE);
    }

    private void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Inflated with attachToRoot true; bindViews must run before showHint and setupAdapter
        // touch the views.
        View contentView = inflater.inflate(R.layout.layout_menu_special_transport_attrs_list_view, this, true);

        bindViews(contentView);

        showHint();
        setupAdapter();
    }

    /**
     * Returns null when the repository holds no object for the mode. displayMode must be set
     * first, since a switch on a null enum throws NullPointerException.
     */
    private List<Requirement> getRequirementsList() {
        List<Requirement> requirements = null;

        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

        switch (displayMode) {
            case PARAMS: {
                WorkType selectedWorkType = jaldaToRepository.getSelectedWorkType();

                if (selectedWorkType != null) {
                    requirements = selectedWorkType.getRequirements();
                }
                break;
            }
            case STATUS: {
                OrderBundle currentOrderBundle = jaldaToRepository.getCurrentOrderBundle();

                if (currentOrderBundle != null) {
                    requirements = currentOrderBundle.getRequirements();
                }
                break;
            }
            case HISTORY: {
                BundlesHistoryItem currentOrderBundle = jaldaToRepository.getHistoryItem();

                if (currentOrderBundle != null) {
                    requirements = currentOrderBundle.getRequirements();
                }
                break;
            }
        }

        return requirements;
    }

    /**
     * Depends only on the context's class: BundlesStatusActivity gives STATUS,
     * BundlesHistoryActivity gives HISTORY, and any other context gives PARAMS.
     */
    private RequirementsAdapter2.ViewMode resolveDisplayMode() {
        RequirementsAdapter2.ViewMode mode = RequirementsAdapter2.ViewMode.PARAMS;

        Context context = getContext();

        if (context instanceof BundlesStatusActivity) {
            mode = RequirementsAdapter2.ViewMode.STATUS;
        } else if (context instanceof BundlesHistoryActivity) {
            mode = RequirementsAdapter2.ViewMode.HISTORY;
        }

        return mode;
    }

    private void showHint() {
        titleView.setText(R.string.special_transport_request_attrs_hint);
    }

    private void loadRequirements() {
        // Each load starts from a fresh adapter wired to onRequirementItemClick, so type-specific
        // tap handling applies from the first onContentReady on.
        resetAdapter();

        List<Requirement> requirements = getRequirementsList();

        if (requirements != null && !requirements.isEmpty()) {
            hideEmptyView();
            // Sorts the repository's list in place. The tap handlers fetch the list again and use
            // the tapped index, so they hit the right item only while that list keeps this order.
            Collections.sort(requirements, RequirementsManager.getInstance().getComparator());
            adapter.setRequirements(requirements);

            if (recyclerView.getVisibility() != VISIBLE) {
                recyclerView.setVisibility(VISIBLE);
            }

            adapter.notifyDataSetChanged();
        } else {
            // A missing or empty list hides the recycler and shows the no-attributes text;
            // hideEmptyView undoes this on the next non-empty load.
            recyclerView.setVisibility(GONE);
            showEmptyView();
        }
    }

    private void setupDivider() {
        // The divider is added only when the drawable resolves, and it stays on the RecyclerView
        // across later adapter swaps.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
    }

    /**
     * Initial wiring before any data exists. Taps here go to onRequirementClicked, which opens the
     * attribute list for every row; resetAdapter replaces this wiring on load.
     */
    private void setupAdapter() {
        adapter = new RequirementsAdapter2(getContext());
        setDisplayMode(resolveDisplayMode());
        setupDivider();

        adapter.setOnItemClickListener(this::onRequirementClicked);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void bindViews(View container) {
        emptyView = container.findViewById(R.id.list_empty);
        recyclerView = container.findViewById(R.id.recycler);
        titleView = container.findViewById(R.id.attrs_view_title);
    }

    /**
     * Ignores an index past the end of the current list.
     */
    private void onRequirementClicked(int index) {
        List<Requirement> requirements = getRequirementsList();

        if (requirements != null && (requirements.size() > index)) {
            showAttributeList(requirements.get(index));
        }
    }

    /**
     * Only NUM_LIST and ENUM open the list dialog, and only DATE and DATE_TIME open the picker;
     * taps on rows of other value types do nothing.
     */
    private void onRequirementItemClick(int requirementIndex) {
        List<Requirement> requirements = getRequirementsList();

        if (requirements != null && (requirements.size() > requirementIndex)) {
            Requirement requirement = requirements.get(requirementIndex);
            Requirement.Value requirementValue = requirement.getValue();

            if (requirementValue != null) {
                if ((requirementValue.getValueType() == Requirement.ValueType.NUM_LIST) || (requirementValue.getValueType() == Requirement.ValueType.ENUM)) {
                    showAttributeList(requirement);
                } else if ((requirementValue.getValueType() == Requirement.ValueType.DATE) || (requirementValue.getValueType() == Requirement.ValueType.DATE_TIME)) {
                    showDatePicker(requirement, requirementIndex);
                }
            }
        }
    }

    private void showDatePicker(Requirement requirement, int position) {
        // The dialog needs an AppCompatActivity for its support FragmentManager; with any other
        // context the tap is ignored.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();

            DateTimePickerDialog dialog = new DateTimePickerDialog();
            dialog.setPickerMode(resolvePickerMode(requirement));
            dialog.setClearable(true);
            dialog.setPastDatesLimited(false);
            dialog.setFutureDatesLimited(false);
            dialog.setCalendar(buildCalendar(requirement));
            dialog.setHostVisible(isShown());
            dialog.setListener(createDatePickerListener(requirement, position));

            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();

            dialog.show(supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    private void showEmptyView() {
        emptyView.setText(R.string.special_transport_request_attrs_not_attrs);
        emptyView.setVisibility(VISIBLE);
    }

    private void showAttributeList(Requirement requirement) {
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();

            AttrListDialog dialog = new AttrListDialog();
            dialog.setRequirement(requirement);
            // This view is the dialog's listener, so the choice returns through
            // onRequirementValueSelected.
            dialog.setListener(this);

            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();

            dialog.show(supportFragmentManager, "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    @Override
    public void onContentReady() {
        loadRequirements();
    }

    @Override
    public void onRequirementValueSelected(Requirement requirement, int selectedIndex) {
        List<Requirement> requirements = getRequirementsList();

        if (requirements != null && !requirements.isEmpty()) {
            int size = requirements.size();

            for (int i = 0; i < size; i++) {
                Requirement item = requirements.get(i);

                if ((item != null) && item.equals(requirement)) {
                    Requirement.Value requirementValue = item.getValue();

                    if (requirementValue != null) {
                        Requirement.ValueType valueType = requirementValue.getValueType();

                        if (valueType == Requirement.ValueType.NUM_LIST) {
                            List<Double> typeNumListValue = requirementValue.getTypeNumListValues();

                            if ((typeNumListValue != null) && (!typeNumListValue.isEmpty())) {
                                requirementValue.setCurrentValue(typeNumListValue.get(selectedIndex));
                            }
                        } else if (valueType == Requirement.ValueType.ENUM) {
                            List<String> typeEnumListValues = requirementValue.getTypeStrListValues();

                            if ((typeEnumListValues != null) && (!typeEnumListValues.isEmpty())) {
                                requirementValue.setCurrentValue(typeEnumListValues.get(selectedIndex));
                            }
                        }

                        // Refreshes row i of this list and stops, so later equal items are left
                        // alone.
                        adapter.notifyItemChanged(i, Boolean.FALSE);
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        detachRecyclerView(recyclerView);
        super.onDetachedFromWindow();
    }

    /**
     * Forwards SELECTING_SPECIAL_TRANSPORT_REQUEST and returns true only when a listener is set
     * and isActionAllowed agrees.
     */
    public boolean openRequestSelection() {
        if (listener != null && isActionAllowed()) {
            listener.onSelectionRequested(OrderEvent.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    /**
     * Builds a new adapter, reapplies the mode from the host activity and attaches a fresh
     * LinearLayoutManager. The new adapter gets its requirements only from loadRequirements.
     */
    public void resetAdapter() {
        adapter = new RequirementsAdapter2(getContext());
        setDisplayMode(resolveDisplayMode());

        adapter.setOnItemClickListener(this::onRequirementItemClick);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Keeps the field and the adapter in the same mode; the adapter must already exist when this
     * is called.
     */
    public void setDisplayMode(RequirementsAdapter2.ViewMode mode) {
        this.displayMode = mode;
        adapter.setMode(mode);
    }

    /**
     * Implemented by the host to act on selection requests from this view.
     */
    public interface Listener {
        void onSelectionRequested(OrderEvent requestState);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
