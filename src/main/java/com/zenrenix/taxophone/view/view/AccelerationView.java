/*
 * Shows the acceleration choices for a created order and lets the user confirm one from a footer
 * button. initOnce loads the crew type's acceleration requirements, caches copies with
 * RequirementsManager, works out which kind of control fits (a list of switches, one number
 * stepper, or one row that opens a value list) and restores values from the order's saved JSON.
 * The bound controls write into singleAttr or the cached list, and each change sets pending, which
 * turns the footer from a price label into an apply label. Pressing the footer while pending
 * completes through the listener; otherwise it reports a cancel. initOnce must run before
 * onContentReady, because binding depends on the type it sets.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

import app.ui.adapters.RequirementsAdapter;
import app.ui.adapters.RequirementsAdapter2;
import app.ui.requirements.AttrRowView;
import client.ClientManager;
import crewtypes.CrewTypeManager;
import dialogs.AttrListDialog;
import logging.ErrorLogger;
import orders.OrderManager2;
import payment.PaymentManager;
import acceleration.AccelerationManager;
import app.requirements.RequirementsManager;
import tasks.CancelableTask;
import text.AmountFormatter;
import text.DistanceUtils;
import text.NumberUtils;
import text.ScreenUtils;
import text.SpanUtils;
import text.ThemeUtils;
import app.ui.base.DecimalTextWatcher;
import app.ui.base.DigitsAndSeparatorsFilter;
import app.ui.base.NumericSymbolsFilter;
import app.ui.base.OverscrollDisabledLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts one of three layouts, chosen by accelerationType. It implements the dialog's select
 * listener so that a value picked in the list dialog comes back through
 * onRequirementValueSelected.
 */
public class AccelerationView extends OverscrollDisabledLayout implements AttrListDialog.AttrSelectListener {
    /**
     * Formats whole values; bindSingleAttr and showValue use it when a value has no fraction part.
     */
    private final DecimalFormat numberFormat = DistanceUtils.createIntegerFormat();
    /**
     * Shared format that AmountFormatter uses for values with a fraction part.
     */
    private final DecimalFormat fractionFormat = DistanceUtils.createDecimalFormat();
    /**
     * Captures the first run of ASCII digits, after an optional non-digit prefix. For example,
     * "speed x2" gives group "2", and "15 min" gives "15".
     */
    private final Pattern numberPattern = Pattern.compile("^(?:\\D+)?(\\d+).*$");
    private RequirementsAdapter adapter;
    /**
     * Parsed array from the order's acceleration JSON. It keeps its previous value when the JSON
     * is absent or fails to parse.
     */
    private JsonArray savedJson;
    /**
     * Raw list from AccelerationManager. Items are cast to Requirement wherever they are read.
     */
    private List accelerationsList;
    private TextView titleView;
    private FrameLayout attrsContainer;
    private RecyclerView recyclerView;
    /**
     * Assigned only by bindListAttr; setCanAccelerate dims and disables it.
     */
    private View attrView;
    // number
    private View plusButton;
    private View minusButton;
    private EditText numberField;
    private TextView attrNameView;
    private TextView valueView;
    private FooterButtonView footerButton;
    private AccelerationListener listener;
    /**
     * Stays null until updateAccelerationType picks a kind. It is also set to null when a list of
     * several items holds a non-acceleration item, and then bindByType binds nothing.
     */
    private AccelerationType accelerationType;
    /**
     * Working copy of the first acceleration item. The stepper, the text field and the list dialog
     * edit it, and applyValueToRequirements copies its value into the cached list.
     */
    private Requirement singleAttr;
    /**
     * Only stored and returned here; nothing in this class reads it to change the layout.
     */
    private DisplayState displayState = DisplayState.HIDDEN;
    /**
     * Gate for boolean list clicks and for opening the dialog. setCanAccelerate mirrors it in the
     * controls' enabled state and alpha.
     */
    private boolean canAccelerate = true;
    private boolean loaded;
    /**
     * Only stored and returned here.
     */
    private boolean listenOrderState;
    /**
     * Set when completion reaches a listener. onDetachedFromWindow checks it to keep the cached
     * choices instead of resetting them.
     */
    private boolean accelerated;
    /**
     * Raised around the "0" refill in afterTextChanged, and cleared at the start of every
     * afterTextChanged call.
     */
    private boolean textUpdating;
    /** Set while restoreValues shows the kept value: the field shows it, the order's list is left as it is. */
    private boolean restoring;
    /**
     * With non-default numerals, onTextChanged rewrites the field, and that setText calls
     * onTextChanged again. This flag makes the nested call return at once and clears itself.
     */
    private boolean skipWatch;
    /**
     * A value of -1 means nothing has been applied yet. In boolean mode it holds the leading
     * number of the chosen item's name; in number mode it holds the last value pushed to the
     * cache.
     */
    private double lastValue = -1;
    /**
     * Cancelled before the list dialog opens.
     */
    private CancelableTask timer;
    /**
     * True once the user has changed a choice that is not yet applied. It picks the footer's label
     * and what a footer press does.
     */
    private boolean pending = false;

    /**
     * Inflates and wires the layout only. Acceleration data is loaded later by initOnce.
     */
    public AccelerationView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Inflating must come first so that findViews can resolve the ids. findViews must precede
     * setupScrollListener and setupButton, which dereference recyclerView and footerButton.
     */
    private void initView(Context context) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.layout_order_accelerations_list, this, true);
        loadSavedJson();
        findViews();
        setupScrollListener();
        setupButton();
        setTabTitle();
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        attrsContainer = findViewById(R.id.atts_container);
        recyclerView = findViewById(R.id.accelerations_recycler);
        footerButton = findViewById(R.id.accelerate_button);
    }

    /**
     * Reads the order's stored JSON. On a parse error it logs and leaves savedJson as it was, so
     * the last good array is still used by restoreValues.
     */
    private void loadSavedJson() {
        String json = OrderManager2.getInstance().getAccelerationsJson();
        if (json != null && !json.isEmpty()) {
            try {
                savedJson = JsonParser.parseString(json).getAsJsonArray();
            } catch (JsonParseException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        }
    }

    /**
     * The order matters: singleAttr is built from the first item of the list that was just loaded.
     */
    private void loadAccelerations() {
        accelerationsList = getAccelerationsList();
        singleAttr = getSingleAccelerationAttr();
    }

    /**
     * With several items, every non-null item must be an acceleration, which gives BOOLEAN; the
     * first one that is not sets null and stops. With one item, the kind follows its value type:
     * NUM, NUM_LIST or BOOL. Any other type, a null value or an empty list leaves the previous
     * kind in place. For example, three acceleration items give BOOLEAN.
     */
    private void updateAccelerationType() {
        if (accelerationsList != null && !accelerationsList.isEmpty()) {
            if (accelerationsList.size() > 1) {
                for (Object a : accelerationsList) {
                    Requirement attr = (Requirement) a;
                    if (attr != null) {
                        if (!attr.isAcceleration()) {
                            accelerationType = null;
                            return;
                        }

                        accelerationType = AccelerationType.BOOLEAN;
                    }
                }
            } else {
                Requirement.Value value = ((Requirement) accelerationsList.get(0)).getValue();
                if (value != null) {
                    if (value.getValueType() == Requirement.ValueType.NUM) {
                        accelerationType = AccelerationType.NUMBER;
                    } else if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
                        accelerationType = AccelerationType.NUM_LIST;
                    } else if (value.getValueType() == Requirement.ValueType.BOOL) {
                        accelerationType = AccelerationType.BOOLEAN;
                    }
                }
            }
        }
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Checks the list's scroll state in both directions so the host can show or hide
                // its scroll hints.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    if (canScrollUp || canScrollDown) {
                        listener.onScrollChanged(canScrollDown, canScrollUp);
                    } else {
                        listener.onScrollChanged(true, false);
                    }
                }
            }
        });
    }

    /**
     * Uses the crew type's own flag, or the order-level flag when no crew type is known.
     * refreshFooter prefixes "~" when the estimate is not final.
     */
    private boolean isFinalEstimate(CrewType crewType) {
        if (crewType == null) {
            return OrderManager2.getInstance().isEstimateFinal();
        }

        return crewType.isEstimateIsFinal();
    }

    /**
     * The footer starts with a plain label. onAcceleratePressed decides whether a press applies or
     * cancels.
     */
    private void setupButton() {
        footerButton.setText(R.string.user_photo_select_dialog_negative);
        footerButton.setOnClickListener(this::onAcceleratePressed);
    }

    private void cancelTimer() {
        if (timer != null && !timer.isCanceled()) {
            timer.cancel();
        }
    }

    private void setTabTitle() {
        titleView.setText(R.string.acceleration_view_tab_title);
    }

    /**
     * Logs the failure and asks the host to show the unable-to-cancel title; nothing is shown
     * without a listener.
     */
    public void onCancelError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        if (listener != null) {
            listener.showError(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * Clears loaded and rereads the saved JSON so that initOnce runs fully again on the fresh
     * data. A choice not yet applied is kept: the reload would put the list's values back.
     */
    public void onReload() {
        if (pending) {
            return;
        }
        loaded = false;
        loadSavedJson();
        initOnce();
    }

    /**
     * Binds the controls for the kind that initOnce chose, so initOnce must have run or nothing is
     * bound. It then enables the controls only when the order allows acceleration.
     */
    @Override
    public void onContentReady() {
        bindByType();
        if (OrderManager2.getInstance().isAccelerationAllowed()) {
            enableAcceleration();
        }
    }

    /**
     * Re-enables a footer that onAcceleratePressed disabled.
     */
    public void enableFooter() {
        if (footerButton != null) {
            footerButton.setEnabled(true);
        }
    }

    /**
     * Called by the list dialog with an index into the requirement's number list. It reacts only
     * for singleAttr. For example, with the list [1.0, 2.0, 3.0] and index 2, the current value
     * becomes 3.0, the row is redrawn and the value goes to applyValueIfChanged. pending is set
     * even when the list turns out empty.
     */
    @Override
    public void onRequirementValueSelected(Requirement requirement, int index) {
        if (requirement != null && requirement.equals(singleAttr)) {
            pending = true;
            Requirement.Value value = singleAttr.getValue();
            List<Double> list = requirement.getValue().getTypeNumListValues();
            if (list != null && !list.isEmpty()) {
                Double currentValue = list.get(index);
                value.setCurrentValue(currentValue);
                bindSingleAttr();
                applyValueIfChanged();
                refreshFooter();
            }
        }
    }

    /**
     * A null kind binds nothing and leaves the layout as it was inflated.
     */
    private void bindByType() {
        if (accelerationType != null) {
            switch (accelerationType) {
                case BOOLEAN -> bindBooleanList();
                case NUMBER -> bindNumberAttr();
                case NUM_LIST -> bindListAttr();
            }
        }
    }

    /**
     * The list shows the cached requirements that saveRequirements stored, not accelerationsList.
     * Clicks reach setAcceleration with the row position.
     */
    private void bindBooleanList() {
        attrsContainer.setVisibility(GONE);
        Context context = getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RequirementsAdapter(getContext());
        adapter.setOnItemClickListener(this::setAcceleration);
        List<Requirement> boolList = RequirementsManager.getInstance().getRequirementsList(Boolean.FALSE);
        adapter.setRequirements(boolList);
        adapter.notifyDataSetChanged();

        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(VISIBLE);
    }

    /**
     * Works like a radio group: only the boolean item at the clicked position is set true, and
     * every other boolean item is set false. lastValue takes the chosen item's leading number, so
     * "x3" gives 3 and a name without digits gives 1. The position indexes the same cached list
     * that the adapter shows.
     */
    private void setAcceleration(int position) {
        if (!canAccelerate) {
            return;
        }

        // pending is set before refreshFooter so that the footer switches to the apply label.
        pending = true;
        refreshFooter();
        List<Requirement> acceleration = RequirementsManager.getInstance().getRequirementsList(Boolean.FALSE);
        if (acceleration != null && !acceleration.isEmpty()) {
            for (int i = 0, j = acceleration.size(); i < j; i++) {
                Requirement attr = acceleration.get(i);
                if (attr != null) {
                    Requirement.Value value = attr.getValue();
                    if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                        boolean active = i == position;
                        value.setCurrentValue(active);
                        if (active) {
                            lastValue = parseLeadingNumber(attr);
                        }
                    }
                }
            }
        }

        // The same cached list goes back to the adapter so that the rows redraw with their new
        // switch states.
        adapter.setRequirements(acceleration);
        adapter.notifyDataSetChanged();
    }

    /**
     * The fresh copy only checks that a first item exists; the row itself shows singleAttr through
     * bindSingleAttr. A tap on the row opens the value dialog.
     */
    private void bindListAttr() {
        Requirement acceleration = getSingleAccelerationAttr();
        if (acceleration != null) {
            recyclerView.setVisibility(GONE);
            attrView = new AttrRowView(getContext());
            attrNameView = attrView.findViewById(R.id.attr_name);
            valueView = attrView.findViewById(R.id.attr_value);
            setContainerView(attrsContainer.getId(), attrView);
            bindSingleAttr();
            attrView.setOnClickListener(this::onAttrClicked);
            attrsContainer.setVisibility(VISIBLE);
        } else {
            attrsContainer.setVisibility(GONE);
        }
    }

    private void onAttrClicked(View view) {
        showAttributeDialog();
    }

    /**
     * Builds the stepper. Its key listener accepts digits and the grouping separator, plus the
     * decimal separator only for decimal values and "-" only when negatives are allowed.
     * bindNumberFields then wires the buttons, filters and watchers.
     */
    private void bindNumberAttr() {
        if (singleAttr != null) {
            recyclerView.setVisibility(GONE);
            AccelerationAttrNumber number = new AccelerationAttrNumber(getContext());
            number.setAttrName(singleAttr.getName());
            number.onContentReady();
            String acceptedChars = "0123456789" + NumberUtils.getGroupingSeparator();
            if (singleAttr.getValue().isDecimalValue()) {
                acceptedChars += NumberUtils.getDecimalSeparator();
            }
            if (singleAttr.getValue().negativeValuesAllowed()) {
                acceptedChars += "-";
            }
            number.getEditText().setKeyListener(DigitsKeyListener.getInstance(acceptedChars));
            setContainerView(attrsContainer.getId(), number);
            attrNameView = number.findViewById(R.id.attr_name);
            minusButton = number.findViewById(R.id.value_minus);
            numberField = number.findViewById(R.id.number_value);
            plusButton = number.findViewById(R.id.value_plus);
            bindNumberFields();
            attrsContainer.setVisibility(VISIBLE);
        } else {
            attrsContainer.setVisibility(GONE);
        }
    }

    /**
     * The dialog needs an AppCompatActivity for its fragment manager. The method returns quietly
     * when the context is not one, when there is no single item, or when the controls are
     * disabled.
     */
    private void showAttributeDialog() {
        if (!(getContext() instanceof AppCompatActivity) || singleAttr == null || !canAccelerate) {
            return;
        }

        cancelTimer();

        AppCompatActivity activity = (AppCompatActivity) getContext();
        AttrListDialog dialog = new AttrListDialog();
        dialog.setRequirement(singleAttr);
        dialog.setListener(this);
        dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
    }

    /**
     * While a choice is pending, a press locks the footer and the controls and then completes.
     * Otherwise the press is reported as a cancel.
     */
    private void onAcceleratePressed(View view) {
        if (pending) {
            footerButton.setEnabled(false);
            setCanAccelerate(false);
            completeAcceleration();
        } else {
            if (listener != null) {
                listener.onAccelerationCancelled();
            }
        }
    }

    /**
     * accelerated and the order flag are set only when a listener exists. Without one, the
     * controls stay disabled and nothing is recorded.
     */
    private void completeAcceleration() {
        setCanAccelerate(false);
        if (listener != null) {
            accelerated = true;
            OrderManager2.getInstance().setAccelerated(true);
            listener.onAccelerationCompleted();
        }
    }

    /**
     * Steps by the increment, lifts a negative result to 0, then clamps: a result above the range
     * going up becomes max, and one below it going down becomes min. For example, integer 10 + 5
     * with max 12 gives 12, and decimal 0 - 1 is lifted to 0 before the check. Each path then
     * redisplays the value, which fires the field's text watcher.
     */
    private void onValueStep(Requirement requirement, RequirementsAdapter2.StepDirection direction, EditText numberEdit, String decimalSeparator, View view) {
        pending = true;
        if (requirement.getValue().isDecimalValue()) {

            double currentValue = requirement.getValue().getDecimalValue();
            double typeNumMaxValue = requirement.getValue().getTypeNumMaxValue();
            double typeNumMinValue = requirement.getValue().getTypeNumMinValue();
            double typeNumIncrement = requirement.getValue().getTypeNumIncrement();

            // The decimal path works in float, so the stored value carries float precision. For
            // example, 0.1 + 0.2 is computed as a float sum.
            float newValue = direction == RequirementsAdapter2.StepDirection.ADD ? (float) (currentValue + typeNumIncrement) : (float) (currentValue - typeNumIncrement);
            newValue = Math.max(0F, newValue);

            if (newValue <= typeNumMaxValue && newValue >= typeNumMinValue) {
                requirement.getValue().setCurrentValue(newValue);
            } else if (direction == RequirementsAdapter2.StepDirection.ADD) {
                requirement.getValue().setCurrentValue(typeNumMaxValue);
            } else {
                requirement.getValue().setCurrentValue(typeNumMinValue);
            }

            showValue(numberEdit, requirement);

        } else {
            long currentValue = requirement.getValue().getNumberValue();
            // The bounds and increment are truncated to long. For example, a max of 9.9 acts as 9.
            long typeNumMaxValue = (long) requirement.getValue().getTypeNumMaxValue();
            long typeNumMinValue = (long) requirement.getValue().getTypeNumMinValue();
            long typeNumIncrement = (long) requirement.getValue().getTypeNumIncrement();

            long newValue = direction == RequirementsAdapter2.StepDirection.ADD ? (currentValue + typeNumIncrement) : (currentValue - typeNumIncrement);
            newValue = Math.max(0L, newValue);

            if (newValue <= typeNumMaxValue && newValue >= typeNumMinValue) {
                requirement.getValue().setCurrentValue(newValue);
            } else if (direction == RequirementsAdapter2.StepDirection.ADD) {
                requirement.getValue().setCurrentValue(typeNumMaxValue);
            } else {
                requirement.getValue().setCurrentValue(typeNumMinValue);
            }

            setNumberText(requirement, numberEdit, decimalSeparator);
        }

        refreshFooter();
    }

    /**
     * String.valueOf always writes "." in the decimal value. When the locale separator differs,
     * "." is replaced and the fraction is padded with zeros up to the type's fraction length. For
     * example, 2.5 with "," and a length of 2 becomes "2,50". Integer values are written as plain
     * digits.
     */
    private void setNumberText(Requirement requirement, EditText numberEdit, String decimalSeparator) {
        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return;
        }

        if (value.isDecimalValue()) {
            String strVal = String.valueOf((float) value.getDecimalValue());
            if (!TextUtils.isEmpty(strVal) && !strVal.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                strVal = strVal.replaceAll("[.]", decimalSeparator);
                int pos = strVal.indexOf(decimalSeparator);
                int decLength = strVal.substring(pos + 1).length();
                if (decLength < value.getTypeNumFracLen()) {
                    int zeros = (value.getTypeNumFracLen() - decLength);
                    strVal += SpanUtils.repeat("0", zeros);
                }
            }

            numberEdit.setText(strVal);
        } else {
            long currentValue = value.getNumberValue();
            numberEdit.setText(String.valueOf(currentValue));
        }
    }

    /**
     * Decimal values with a fraction go through AmountFormatter with that many fraction digits.
     * Whole values are cast to int and formatted with numberFormat. Integer values are written
     * with String.valueOf. Each branch localizes the digits when the theme does not use default
     * numerals.
     */
    private void showValue(TextView view, Requirement requirement) {
        Requirement.Value value = requirement.getValue();
        if (value == null || view == null) {
            return;
        }

        if (value.isDecimalValue()) {
            if (singleAttr.getValue().isDecimalValue()) {
                float currentValue = (float) value.getDecimalValue();
                String strValue = String.valueOf(currentValue);
                int fractionLength = NumberUtils.getFractionDigits(currentValue);
                if (fractionLength > 0) {
                    fractionFormat.setMinimumFractionDigits(0);
                    String sumStr = new AmountFormatter(fractionFormat, fractionLength).format(strValue, currentValue);
                    if (ThemeUtils.isDefaultNumerals()) {
                        view.setText(sumStr);
                    } else {
                        view.setText(NumberUtils.localizeDigits(NumberUtils.toLatinDigits(sumStr)));
                    }
                } else if (ThemeUtils.isDefaultNumerals()) {
                    view.setText(numberFormat.format((int) currentValue));
                } else {
                    view.setText(NumberUtils.localizeDigits(NumberUtils.localizeDigits(numberFormat.format((int) currentValue))));
                }
            } else if (ThemeUtils.isDefaultNumerals()) {
                view.setText(String.valueOf(singleAttr.getValue().getNumberValue()));
            } else {
                view.setText(NumberUtils.localizeDigits(String.valueOf(singleAttr.getValue().getNumberValue())));
            }
        } else {
            long currentValue = value.getNumberValue();
            if (ThemeUtils.isDefaultNumerals()) {
                view.setText(String.valueOf(currentValue));
            } else {
                view.setText(NumberUtils.localizeDigits(String.valueOf(currentValue)));
            }
        }
    }

    /**
     * Clearing and then requesting focus makes the field take focus again, even when it already
     * held it, before the whole text is selected.
     */
    private static void selectAllOnClick(EditText numberEdit, View view) {
        if (numberEdit.getText() != null) {
            numberEdit.clearFocus();
            numberEdit.requestFocus();
            numberEdit.selectAll();
        }
    }

    /**
     * Selecting all on focus lets a new number replace the old one instead of being appended to
     * it.
     */
    private static void selectAllOnFocus(EditText numberEdit, View view, boolean hasFocus) {
        if (hasFocus && numberEdit.getText() != null) {
            numberEdit.selectAll();
        }
    }

    /**
     * The finally block resets restoring even if the restore throws, so later edits can apply
     * again.
     */
    private void restoreValues() {
        restoring = true;
        try {
            restoreValuesShown();
        } finally {
            restoring = false;
        }
    }

    /**
     * Runs only when saved data exists and a single item is known, in every mode. In boolean mode,
     * each saved entry sets the matching cached item's switch. In the other modes, only the first
     * entry is read and must match singleAttr's id.
     */
    private void restoreValuesShown() {
        if (savedJson != null && savedJson.size() > 0 && singleAttr != null) {
            if (accelerationType == AccelerationType.BOOLEAN) {
                for (JsonElement element : savedJson) {
                    if (element == null) continue;

                    JsonObject jsonObject = element.getAsJsonObject();
                    if (jsonObject == null) continue;

                    try {
                        // A missing "bool_value" counts as false. A malformed entry is logged and
                        // skipped on its own, so the other entries still restore.
                        long id = jsonObject.get("id").getAsLong();
                        boolean value = false;
                        JsonElement ev = jsonObject.get("bool_value");
                        if (ev != null && !ev.isJsonNull()) {
                            value = ev.getAsBoolean();
                        }

                        List<Requirement> boolList = RequirementsManager.getInstance().getRequirementsList(Boolean.FALSE);
                        if (boolList != null && !boolList.isEmpty()) {
                            for (Requirement requirement : boolList) {
                                if (requirement != null) {
                                    if (requirement.getRequirementId() == id) {
                                        Requirement.Value v = requirement.getValue();
                                        if (v != null) {
                                            v.setCurrentValue(value);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.getInstance().log(e);
                    }
                }
            } else {
                JsonElement requirementElement = savedJson.get(0);
                if (requirementElement != null && requirementElement.isJsonObject()) {
                    JsonObject jsonObject = requirementElement.getAsJsonObject();
                    if (jsonObject != null) {
                        try {
                            JsonElement idElement = jsonObject.get("id");
                            JsonElement valueElement = jsonObject.get("num_value");
                            if (idElement != null && !idElement.isJsonNull() && valueElement != null && !valueElement.isJsonNull()) {
                                long id = idElement.getAsLong();
                                double value = valueElement.getAsDouble();
                                if (singleAttr.getRequirementId() == id) {
                                    Requirement.Value v = singleAttr.getValue();
                                    if (v != null) {
                                        if (v.isDecimalValue()) {
                                            v.setCurrentValue(value);
                                        } else {
                                            // Integer items truncate the saved number. For
                                            // example, a num_value of 2.9 becomes 2.
                                            long longValue = (long) value;
                                            v.setCurrentValue(longValue);
                                        }
                                        // Showing the value fires the field's watcher. The
                                        // restoring flag keeps that pass from applying it to the
                                        // cache.
                                        if (accelerationType == AccelerationType.NUMBER) {
                                            showValue(numberField, singleAttr);
                                        } else if (accelerationType == AccelerationType.NUM_LIST) {
                                            showValue(valueView, singleAttr);
                                        }
                                        // Returning here skips the zero fallback below.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            }
        }
        // Reached after a boolean restore or when no saved number matched. Writing "0" fires the
        // watcher, which parses 0 into singleAttr, but restoring blocks the apply.
        if (numberField != null) {
            numberField.setText(String.valueOf(0));
        }

        if (valueView != null) {
            valueView.setText(String.valueOf(0));
        }
    }

    /**
     * setFilters replaces any earlier filters. Decimal values accept digits and separators;
     * integer values accept the grouping separator, plus "-" when negatives are allowed.
     * DecimalTextWatcher, with the fraction length (0 for integers) and the bounds, is added only
     * with default numerals.
     */
    private void setupInputFilters(EditText editText, String decimalSeparator, String groupingSeparator) {
        if (singleAttr.getValue().isDecimalValue()) {
            DigitsAndSeparatorsFilter filter = new DigitsAndSeparatorsFilter();
            editText.setFilters(new InputFilter[]{filter});
            if (ThemeUtils.isDefaultNumerals()) {
                editText.addTextChangedListener(new DecimalTextWatcher(editText, groupingSeparator, decimalSeparator, singleAttr.getValue().getTypeNumFracLen(), singleAttr.getValue().getTypeNumMaxValue(), singleAttr.getValue().getTypeNumMinValue()));
            }
        } else {
            String digitsAllowed = groupingSeparator;
            if (singleAttr.getValue().negativeValuesAllowed()) { // Value can be negative
                digitsAllowed = "-" + digitsAllowed;
            }
            NumericSymbolsFilter filter = new NumericSymbolsFilter();
            filter.setAllowedSymbols(digitsAllowed);
            editText.setFilters(new InputFilter[]{filter});
            if (ThemeUtils.isDefaultNumerals()) {
                editText.addTextChangedListener(new DecimalTextWatcher(editText, groupingSeparator, decimalSeparator, 0, singleAttr.getValue().getTypeNumMaxValue(), singleAttr.getValue().getTypeNumMinValue()));
            }
        }
    }

    /**
     * When any part is null, the button is left without a click listener and does nothing.
     */
    private void bindStepButton(View button, EditText editText, RequirementsAdapter2.StepDirection direction, Requirement requirement, String decimalSeparator) {
        if (button != null && editText != null && direction != null && requirement != null && requirement.getValue() != null) {
            button.setOnClickListener(v -> onValueStep(requirement, direction, editText, decimalSeparator, v));
        }
    }

    /**
     * singleAttr is non-null here, because bindNumberAttr checks it before calling. showValue runs
     * before setNumberFieldTextWatcher, so the first display does not pass through this class's
     * watcher. The DecimalTextWatcher added by setupInputFilters does see it.
     */
    private void bindNumberFields() {
        if (attrNameView != null) {
            attrNameView.setText(singleAttr.getName());
        }

        if (minusButton != null && numberField != null && plusButton != null && singleAttr != null) {
            String decimalSeparator = NumberUtils.getDecimalSeparator();
            String groupingSeparator = NumberUtils.getGroupingSeparator();
            bindStepButton(minusButton, numberField, RequirementsAdapter2.StepDirection.SUB, singleAttr, decimalSeparator);
            bindStepButton(plusButton, numberField, RequirementsAdapter2.StepDirection.ADD, singleAttr, decimalSeparator);
            setNumberFieldTouchHandlers(numberField);
            setNumberFieldMaxWidth(numberField);
            setupInputFilters(numberField, decimalSeparator, groupingSeparator);
            showValue(numberField, singleAttr);
            setNumberFieldTextWatcher(numberField);
        }
    }

    private void setNumberFieldTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ThemeUtils.isDefaultNumerals()) {
                    if (skipWatch) {
                        skipWatch = false;
                        return;
                    }
                    skipWatch = true;
                    String text = NumberUtils.localizeDigits(s.toString());
                    // This setText calls onTextChanged again; skipWatch makes that nested call
                    // return.
                    editText.setText(text);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                textUpdating = false;
                String val = editable.toString();
                // An emptied field is refilled with "0", so the value parsed from it is 0 rather
                // than a blank.
                if (val.equals("")) {
                    textUpdating = true;
                    editText.setText("0");
                    editText.setSelection(editText.getText().length());
                }
                // The cursor is moved to the end after every change, so typing continues after the
                // last digit.
                editText.setSelection(editText.getText().length());
                if (singleAttr != null && singleAttr.getValue() != null && !textUpdating) {
                    // The value is stored in singleAttr even when it is out of range. For example,
                    // typing 15 with a max of 10 stores 15, but nothing is applied to the cache.
                    String string = TextUtils.isEmpty(val) ? "0" : normalizeNumber(editable);
                    if (singleAttr.getValue().isDecimalValue()) {
                        singleAttr.getValue().setCurrentValue(NumberUtils.parseDouble(string));
                    } else {
                        singleAttr.getValue().setCurrentValue(NumberUtils.parseLong(string));
                    }

                    if (singleAttr.getValue().isDecimalValue()) {

                        double currentValue = singleAttr.getValue().getDecimalValue();
                        double typeNumMaxValue = singleAttr.getValue().getTypeNumMaxValue();
                        double typeNumMinValue = singleAttr.getValue().getTypeNumMinValue();
                        // The value is applied only inside [min, max] and never while restoring.
                        if (currentValue <= typeNumMaxValue && currentValue >= typeNumMinValue && !restoring) {
                            applyValueIfChanged();
                        }

                    } else {
                        long currentValue = singleAttr.getValue().getNumberValue();
                        long typeNumMaxValue = (long) singleAttr.getValue().getTypeNumMaxValue();
                        long typeNumMinValue = (long) singleAttr.getValue().getTypeNumMinValue();
                        if (currentValue <= typeNumMaxValue && currentValue >= typeNumMinValue && !restoring) {
                            applyValueIfChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * The value is pushed to the cached requirements only when it differs from lastValue and is
     * not negative. lastValue starts at -1, so a first value of 0 still counts as a change. A value
     * chosen, typed in as well as stepped or picked, waits for Apply, which the footer then offers.
     */
    private void applyValueIfChanged() {
        Requirement.Value value = singleAttr.getValue();
        if (value == null) return;
        // pending and the footer change before the check below, so the apply label appears even
        // when the value equals lastValue.
        pending = true;
        refreshFooter();

        if (accelerationType == AccelerationType.NUMBER) {
            if (value.isDecimalValue()) {
                double v = value.getDecimalValue();
                if (v != lastValue && v >= 0) {
                    applyValueToRequirements();
                }
            } else {
                long longValue = value.getNumberValue();
                // lastValue is truncated for integer items, and -1 stays -1, so a first value of 0
                // still counts as a change.
                if (longValue != (long) lastValue && longValue >= 0) {
                    applyValueToRequirements();
                }
            }
        } else if (accelerationType == AccelerationType.NUM_LIST) {
            // In list mode, whole values are compared exactly and fractional values by their
            // truncated long part. For example, with lastValue 2, a value of 2.5 truncates to 2
            // and is not applied.
            double v = value.getDecimalValue();
            int intPart = (int) v;
            if (v - intPart == 0) { // Value does not have fraction part
                if (v != lastValue && v >= 0) {
                    applyValueToRequirements();
                }
            } else {
                if ((long) v != (long) lastValue && v >= 0) {
                    applyValueToRequirements();
                }
            }
        }
    }

    /**
     * Both taps and focus gains select the whole text.
     */
    private void setNumberFieldTouchHandlers(EditText editText) {
        editText.setOnClickListener(view -> selectAllOnClick(editText, view));
        editText.setOnFocusChangeListener((view, hasFocus) -> selectAllOnFocus(editText, view, hasFocus));
    }

    /**
     * Removes all whitespace, turns commas into dots and drops one trailing dot when more than one
     * character is left. For example, "1 234,5" becomes "1234.5" and "12," becomes "12". A lone
     * "." is kept as it is.
     */
    private String normalizeNumber(Editable editable) {
        String value = editable.toString().trim().replaceAll("[\\s]", "").replaceAll("[,]", ".");
        if ((value.length() > 1 && value.endsWith(".")) || value.endsWith(",")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * The width is half the screen minus the two stepper buttons and four small margins. For
     * example, a 1080 px screen, 120 px controls and 8 px margins give 540 - 240 - 32 = 268 px.
     */
    private void setNumberFieldMaxWidth(EditText editText) {
        Context context = getContext();
        int controlSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
        int maxWidth = ScreenUtils.getScreenWidth() / 2 - 2 * controlSize - 4 * (int) context.getResources().getDimension(R.dimen.small_margin);
        editText.setMaxWidth(maxWidth);
    }

    private void bindSingleAttr() {
        if (singleAttr != null) {
            if (attrNameView != null) {
                attrNameView.setText(singleAttr.getName());
            }

            if (valueView != null) {
                Requirement.Value value = singleAttr.getValue();
                if (value != null) {
                    // The decimal value is used unless it is 0, in which case the integer value is
                    // used. For example, a decimal value of 0 with an integer value of 3 shows 3.
                    double currentValue = value.getDecimalValue() != 0 ? value.getDecimalValue() : value.getNumberValue();

                    int intValue = (int) currentValue;
                    // Если число целое выводим как целое
                    if (currentValue - intValue == 0) {
                        String strValue = numberFormat.format(intValue);
                        valueView.setText(strValue);
                    } else {
                        // Если нет, выводим с учетом дробной части (в зависимости от длины)
                        String strValue = String.valueOf(currentValue);
                        if (!strValue.isEmpty()) {
                            int fractionLength = NumberUtils.getFractionDigits((float) currentValue);
                            AmountFormatter amountFormatter = new AmountFormatter(fractionFormat, fractionLength);
                            String sumStr = amountFormatter.format(strValue, currentValue);
                            valueView.setText(sumStr);
                        }
                    }
                }
            }
        }
    }

    /**
     * The listener receives completion, cancel, scroll and error callbacks. Without one,
     * completion records nothing.
     */
    public void setAccelerationCompletedListener(AccelerationListener completedListener) {
        this.listener = completedListener;
    }

    /**
     * Only stored here; isListenOrderState returns it.
     */
    public void setListenOrderStateUpdate(boolean value) {
        listenOrderState = value;
    }

    public interface DialogCallback {
        void onDismiss();
    }

    /**
     * Callbacks to the host screen: completion, cancel, scroll edge state and an error title
     * resource.
     */
    public interface AccelerationListener {
        void onAccelerationCompleted();

        void onAccelerationCancelled();

        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);

        void showError(int titleRes);
    }

    /**
     * Uses the created order's crew group when its id is positive and known. Otherwise it uses the
     * default crew type. For example, a crew group id of 0 falls back to the default.
     */
    public List<Requirement> getAccelerationsList() {
        List<Requirement> result = null;
        CrewType ct = null;
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            int crewTypeId = order.getCrewGroupId();
            if (crewTypeId > 0) {
                ct = CrewTypeManager.getInstance().getCrewType(crewTypeId);
            }
        }
        if (ct != null) {
            result = AccelerationManager.getInstance().getAccelerations(ct);
        } else {
            ct = CrewTypeManager.getInstance().getDefaultCrewType();
            result = AccelerationManager.getInstance().getAccelerations(ct);
        }

        return result;
    }

    public boolean isAccelerated() {
        return accelerated;
    }

    public boolean isListenOrderState() {
        return listenOrderState;
    }

    /**
     * Lets the host clear the flag so that a later detach resets unapplied choices again.
     */
    public void resetAccelerated() {
        accelerated = false;
    }

    /**
     * Loads the list, caches copies, picks the kind, then restores saved values. Caching must come
     * before the restore, because boolean restore writes into the cached list. It runs once until
     * onReload clears loaded.
     */
    public void initOnce() {
        if (!loaded) {
            loaded = true;
            loadAccelerations();
            saveRequirements();
            updateAccelerationType();
            restoreValues();
        }
    }

    /**
     * Leaves apply mode and puts the price back on the footer.
     */
    public void clearPending() {
        pending = false;
        refreshFooter();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides the keyboard so it does not stay open after the stepper leaves the screen.
        if (numberField != null) {
            hideKeyboard(numberField);
        }
        // pending is cleared on detach and again on attach, so a reattached view starts outside
        // apply mode. Attach also rereads and restores the saved values. A choice left without
        // Apply (Cancel, back) is dropped: the order's list gets its values back for the next edit.
        if (pending && !accelerated) {
            // Caching fresh copies from accelerationsList replaces the edited cached items.
            // Resetting lastValue makes the next value count as a change.
            saveRequirements();
            lastValue = -1;
        }
        pending = false;
        super.onDetachedFromWindow();
    }

    /**
     * Rereads the order's current JSON and shows its values again, with pending cleared.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        pending = false;
        loadSavedJson();
        restoreValues();
    }

    /**
     * Loads the list lazily when nothing is loaded yet. It recomputes the kind and refreshes the
     * footer as side effects before answering.
     */
    public boolean isNumeric() {
        if (accelerationsList == null && singleAttr == null) {
            loadAccelerations();
        }

        updateAccelerationType();
        refreshFooter();

        return accelerationType == AccelerationType.NUM_LIST || accelerationType == AccelerationType.NUMBER;
    }

    /**
     * While pending, the footer shows only the apply label. Otherwise it needs payment options,
     * client info and a created order; without any one of them the footer is left unchanged.
     */
    public void refreshFooter() {
        if (pending) {
            if (footerButton != null) {
                footerButton.setWithoutDiscountPrice(null);
                footerButton.setTextWithMode(R.string.accelearation_button_applay_msg, FooterButtonView.LineMode.SINGLE);
            }
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getOptions();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (paymentOptions != null && clientInfo != null && createdOrder != null) {
            CrewType type = CrewTypeManager.getInstance().getCrewType(createdOrder.getCrewGroupId());

            boolean autopay = paymentManager.isOrderAutoPay();
            double bonusSum = paymentOptions.getBonusSum();
            double bonusMax = clientInfo.getBonusMax();
            // The total is floored at 0 and prefixed with "~" when the estimate is not final.
            double sum = Math.max(getCurrentOrderAmnt(), 0);
            String prefix = isFinalEstimate(type) ? "" : "~";
            String priceLabel = paymentManager.formatPriceLabel(sum);
            String priceStr = String.format(prefix + "%1$s", priceLabel);

            // Autopay subtracts min(bonusSum, bonusMax), and otherwise the full bonusSum is
            // subtracted; both are floored at 0. For example, a total of 500 with bonusSum 300 and
            // bonusMax 200 gives 300 with autopay and 200 without it.
            if (bonusSum > 0) {
                if (autopay) {
                    double val = Math.max(sum - Math.min(bonusSum, bonusMax), 0);
                    String bonusPriceLabel = paymentManager.formatPriceLabel(val);
                    String priceWithBonusesStr = String.format(prefix + "%1$s", bonusPriceLabel);
                    // The discounted price is shown as the main text only when acceleration is
                    // allowed. Otherwise just the undiscounted price is set.
                    if (OrderManager2.getInstance().isAccelerationAllowed()) {
                        footerButton.setPriceText(priceWithBonusesStr, R.string.user_photo_select_dialog_negative, FooterButtonView.LineMode.DOUBLE_WORD);
                        footerButton.setWithoutDiscountPrice(priceStr);
                    } else {
                        footerButton.setWithoutDiscountPrice(priceStr);
                    }
                } else {

                    double val = Math.max(sum - bonusSum, 0);
                    String bonusPriceLabel = paymentManager.formatPriceLabel(val);
                    String bonusStr = String.format(prefix + "%1$s", bonusPriceLabel);
                    if (OrderManager2.getInstance().isAccelerationAllowed()) {
                        footerButton.setPriceText(bonusStr, R.string.user_photo_select_dialog_negative, FooterButtonView.LineMode.DOUBLE_WORD);
                        footerButton.setWithoutDiscountPrice(priceStr);
                    } else {
                        footerButton.setWithoutDiscountPrice(priceStr);
                    }
                }
            } else {
                // Without bonuses there is no undiscounted price. When acceleration is not
                // allowed, the footer falls back to its plain label.
                if (OrderManager2.getInstance().isAccelerationAllowed()) {
                    footerButton.setPriceText(priceStr, R.string.user_photo_select_dialog_negative, FooterButtonView.LineMode.DOUBLE_WORD);
                    footerButton.setWithoutDiscountPrice(null);
                } else {
                    footerButton.setWithoutDiscountPrice(null);
                    footerButton.setText(getContext().getString(R.string.user_photo_select_dialog_negative));
                }
            }
        }
    }

    /**
     * Takes the total from the payment options, or 0 when there are none.
     */
    private double getCurrentOrderAmnt() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
        if (paymentOptions != null) {
            return paymentOptions.getTotalSum();
        }
        return 0;
    }

    /**
     * Unlocks the controls and shows the current price on the footer.
     */
    public void enableAcceleration() {
        setCanAccelerate(true);
        refreshFooter();
    }

    // Копия первого элемента списка ускорений
    private Requirement getSingleAccelerationAttr() {
        Requirement attr = null;
        if (accelerationsList != null && !accelerationsList.isEmpty()) {
            attr = new Requirement((Requirement) accelerationsList.get(0));
        }

        return attr;
    }

    public enum DisplayState {
        VISIBLE,
        HIDDEN
    }

    public void setDisplayState(DisplayState state) {
        displayState = state;
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Disabled controls are dimmed to 45% alpha. The recycler is only dimmed; setAcceleration
     * checks canAccelerate itself to ignore clicks.
     */
    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        float alpha = canAccelerate ? 1 : .45f;
        if (numberField != null) {
            numberField.setEnabled(canAccelerate);
            numberField.setAlpha(alpha);
        }
        if (minusButton != null) {
            minusButton.setEnabled(canAccelerate);
            minusButton.setClickable(canAccelerate);
            minusButton.setAlpha(alpha);
        }
        if (plusButton != null) {
            plusButton.setEnabled(canAccelerate);
            plusButton.setClickable(canAccelerate);
            plusButton.setAlpha(alpha);
        }
        if (attrView != null) {
            attrView.setEnabled(canAccelerate);
            attrView.setClickable(canAccelerate);
            attrView.setAlpha(alpha);
        }
        if (recyclerView != null) {
            recyclerView.setAlpha(alpha);
        }
    }

    /**
     * Never below 1. For example, -1 (nothing applied) or 0.5 both return 1.
     */
    public double getLastAccelerationValue() {
        return Math.max(lastValue, 1);
    }

    public enum AccelerationType {BOOLEAN, NUMBER, NUM_LIST}

    /**
     * Reads the first run of digits in the lowercased name. Only digits are captured, so "1.5x"
     * gives 1. A null or empty name, or one with no digits, gives 1.
     */
    private double parseLeadingNumber(Requirement attr) {
        if (attr != null) {
            String attrName = attr.getName();
            if (attrName != null && !attrName.isEmpty()) {

                Matcher matcher = numberPattern.matcher(attrName.toLowerCase());
                if (matcher.matches() && matcher.groupCount() != 0) {
                    String firstGroupVal = matcher.group(1);
                    if (firstGroupVal != null && !firstGroupVal.isEmpty()) {
                        try {
                            return Double.parseDouble(firstGroupVal);
                        } catch (NumberFormatException e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            }
        }

        return 1; // Leading number is 1 by default
    }

    /**
     * Stores copies of the non-null items in the cache, replacing earlier edits there. An empty or
     * all-null list leaves the cache untouched.
     */
    private void saveRequirements() {
        if (accelerationsList != null && !accelerationsList.isEmpty()) {
            List<Requirement> accelerations = new ArrayList<>();
            for (Object acc : accelerationsList) {
                Requirement accAttr = (Requirement) acc;
                if (accAttr != null) {
                    Requirement newAcc = new Requirement(accAttr);
                    accelerations.add(newAcc);
                }
            }
            if (!accelerations.isEmpty()) {
                RequirementsManager.getInstance().cacheRequirementList(accelerations);
            }
        }
    }

    /**
     * Updates every cached item whose id matches singleAttr. Number mode copies the decimal or
     * integer value and records it in lastValue. List mode copies the current value without
     * changing lastValue.
     */
    private void applyValueToRequirements() {
        Requirement.Value singleValue = singleAttr.getValue();
        List<Requirement> cachedRequirements = RequirementsManager.getInstance().getRequirementsList(Boolean.FALSE);
        if (cachedRequirements != null && !cachedRequirements.isEmpty() && singleValue != null) {
            for (Requirement requirement : cachedRequirements) {
                if (requirement != null && requirement.getRequirementId() == singleAttr.getRequirementId()) {
                    if (accelerationType == AccelerationType.NUMBER) {
                        if (singleValue.isDecimalValue()) {
                            double value = singleValue.getDecimalValue();
                            requirement.getValue().setCurrentValue(value);
                            lastValue = value;
                        } else {
                            long value = singleValue.getNumberValue();
                            requirement.getValue().setCurrentValue(value);
                            lastValue = value;
                        }
                    } else if (accelerationType == AccelerationType.NUM_LIST) {
                        requirement.getValue().setCurrentValue(singleValue.getCurrentValue());
                    }
                }
            }
        }
    }
}
