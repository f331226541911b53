/*
 * Drives a form for requesting special transport, where the user picks a work type, its required
 * attributes, a work duration, a departure date and time, and a comment. The values live in shared
 * singletons, not in the view: JaldaToRepository holds the selected work type and car bundle, and
 * OrderManager2 holds the uncreated order and its comment. The view keeps only its widgets and a
 * few loading flags. The host's JaldaToListener opens the sub-steps and confirms on back.
 * Attaching to a window fetches cars for the order, and that result calls onContentReady, which
 * loads the time zone and refreshes the work type, attributes, comment and date sections.
 * Detaching cancels all pending Rx subscriptions.
 */
package app.jaldato.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import app.jaldato.JaldaToRepository;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import app.ui.base.OverscrollDisabledLayout;

import time.DateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import logging.ErrorLogger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import dialogs.DateTimePickerDialog;
import text.DateUtils;
import text.ThemeUtils;
import events.OrderEvent;
import orders.OrderManager;
import orders.OrderManager2;

/**
 * Implements both picker listener interfaces, so it receives live changes from an inline date
 * picker and final results from the DateTimePickerDialog it opens itself.
 */
public class JaldaToRequestView extends OverscrollDisabledLayout
        implements SingleDateAndTimePicker.OnDateChangedListener,
        DateTimePickerDialog.DateTimePickerListener {

    private TextView titleView;
    private TextView workTypeHint;
    private TextView dateTimeText;
    private EditText durationInput;
    private TextView durationLabel;
    private ProgressBar progressBar;
    private LinearLayout attrsList;
    private TextView commentHint;
    private TextView commentView;
    private Group durationGroup;
    private TextView attrsHint;
    private Group attrsGroup;
    private TextView dateTimeLabel;
    private ImageView workTypeHintSelectIcon;
    private ImageView workAttrsHintSelectIcon;
    private ImageView commentHintIcon;
    private ImageView dateTimeHintSelectIcon;
    private View workAttrsHintClickable;
    private View commentHintClickable;
    private View dateTimeClickableArea;
    /**
     * Kept in a field so it can be detached and re-attached around text set from code, so that
     * writing a formatted value does not run the formatter again.
     */
    private TextWatcher durationWatcher;
    private JaldaToListener listener;
    /**
     * Holds the cars and time-zone subscriptions; cleared in onDetachedFromWindow so their
     * callbacks stop reaching a detached view.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * False only while setDurationValue writes text, so duration shown from code is not saved back
     * into the work type and does not clear item times.
     */
    private boolean textChangeEnabled = true;
    /**
     * Set by showProgress and hideProgress, and passed to the date/time dialog as its data-loaded
     * flag.
     */
    private boolean orderLoaded;

    /**
     * onStepSelected tells the host which sub-step to open (work type, attributes or comment);
     * onConfirmed is raised when back is pressed while the view is open.
     */
    public interface JaldaToListener {
        void onStepSelected(OrderEvent stage);

        void onConfirmed();
    }

    /**
     * Inflates and binds all widgets at once; the order data is applied later, when onContentReady
     * runs.
     */
    public JaldaToRequestView(Context context) {
        super(context);

        initViews();
    }

    private void applyTitle() {
        titleView.setText(R.string.special_transport_request_title);
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        workTypeHint = findViewById(R.id.work_type_hint);
        dateTimeText = findViewById(R.id.date_time);
        durationInput = findViewById(R.id.duration);
        durationLabel = findViewById(R.id.duration_label);
        progressBar = findViewById(R.id.load_progressbar);
        attrsList = findViewById(R.id.attrs_list);
        commentHint = findViewById(R.id.comment_hint);
        commentView = findViewById(R.id.comment);
        durationGroup = findViewById(R.id.duration_group);
        workAttrsHintClickable = findViewById(R.id.work_attrs_hint_clickable);
        attrsGroup = findViewById(R.id.attrs_group);
        dateTimeLabel = findViewById(R.id.date_time_label);
        dateTimeClickableArea = findViewById(R.id.date_time_clickable_area);
        commentHintClickable = findViewById(R.id.comment_hint_clickable);
        commentHintIcon = findViewById(R.id.comment_hint_icon);
        workTypeHintSelectIcon = findViewById(R.id.work_type_hint_select_icon);
        workAttrsHintSelectIcon = findViewById(R.id.work_attrs_hint_select_icon);
        dateTimeHintSelectIcon = findViewById(R.id.date_time_hint_select_icon);
    }

    private void bindAttrsHint() {
        attrsHint.setText(R.string.special_transport_request_attrs_hint);
        workAttrsHintClickable.setOnClickListener(this::onWorkAttrsClick);
    }

    private void bindWorkTypeHint() {
        workTypeHint.setText(R.string.special_transport_request_type_hint);
        findViewById(R.id.work_type_hint_clickable).setOnClickListener(this::onWorkTypeClick);
    }

    /**
     * Does nothing until a listener is set, as do the other step clicks.
     */
    private void onCommentClick(View v) {
        if (listener != null) {
            listener.onStepSelected(OrderEvent.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
        }
    }

    /**
     * Clearing focus and then requesting it again makes the focus listener fire even when the
     * field already has focus, and selectAll then selects the whole value so typing replaces it.
     */
    private void onDurationClick(View v) {
        if (durationInput.getText() != null) {
            durationInput.clearFocus();
            durationInput.requestFocus();
            durationInput.selectAll();
        }
    }

    private void onDurationFocusChange(View v, boolean hasFocus) {
        if (hasFocus && durationInput.getText() != null) {
            durationInput.selectAll();
        }
    }

    /**
     * Moves focus to the input before toggling the keyboard, so the keyboard that opens types into
     * the duration field.
     */
    private void onDurationLabelClick(View v) {
        durationInput.requestFocus();
        toggleKeyboard();
    }

    /**
     * Hides the duration field's keyboard first, so it does not stay over the dialog.
     */
    private void onDateTimeClick(View v) {
        hideKeyboard(durationInput);
        showDateTimePicker();
    }

    /**
     * The attributes step opens only when the selected work type has a non-empty requirement list;
     * otherwise the click is ignored after the keyboard is hidden.
     */
    private void onWorkAttrsClick(View v) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            WorkType selectedWorkType = JaldaToRepository.getInstance()
                    .getSelectedWorkType();
            if (selectedWorkType != null
                    && selectedWorkType.getRequirements() != null
                    && !selectedWorkType.getRequirements().isEmpty()) {
                listener.onStepSelected(OrderEvent.SELECTING_WORK_ATTRS);
            }
        }
    }

    private void onWorkTypeClick(View v) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            listener.onStepSelected(OrderEvent.SELECTING_WORK_TYPE);
        }
    }

    /**
     * The bundle itself is not read here; its arrival only triggers a full refresh, which reads
     * the current bundle back from the repository.
     */
    private void onCarsLoaded(CarsForOrderBundle bundle) {
        onContentReady();
    }

    private void onTimeZoneLoaded(TaxophoneTimeZone timeZone) {
        hideProgress();
    }

    /**
     * Fetches only when a work type is selected. The work runs on the io scheduler and the result
     * arrives on the main thread. Errors go to ErrorLogger without a refresh.
     */
    private void subscribeCarsForOrder() {
        WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();

        if (workType != null) {
            Single<CarsForOrderBundle> carsForOrderSubscription = JaldaToRepository.getInstance()
                    .fetchCarsForOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            ErrorLogger instance = ErrorLogger.getInstance();
            Disposable subscription = carsForOrderSubscription.subscribe(this::onCarsLoaded,
                    instance::log
            );
            disposables.add(subscription);
        }
    }

    /**
     * Shows the progress bar only while an order exists but has no departure time zone. Success
     * and error both end in hideProgress, and the else branch hides it at once, so orderLoaded
     * becomes true in every path.
     */
    private void loadTimeZone() {
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();

        if (uncreatedOrder != null
                && uncreatedOrder.getDepartureTimezone() == null) {
            showProgress();
            Disposable timeZoneSubscription = DateFormatter.getInstance()
                    .loadTimeZone()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onTimeZoneLoaded, this::onTimeZoneError);
            disposables.add(timeZoneSubscription);
        } else {
            hideProgress();
        }
    }

    /**
     * Syncs the work type row and the duration field with the repository's selected work type, and
     * enables or disables the related controls.
     */
    private void updateWorkType() {
        WorkType selectedWorkType = JaldaToRepository.getInstance().getSelectedWorkType();
        CarsForOrderBundle bundle = JaldaToRepository.getInstance().getCurrentBundle();
        if (selectedWorkType != null) {
            String type = selectedWorkType.getName();
            workTypeHint.setText(type);

            workTypeHint.setTextColor(ContextCompat
                    .getColor(getContext(), R.color.sp_transport_param_value_color));

            // A stored duration of 0 counts as unset. For example, with a duration of 0 and a
            // default of 4, the work type gets 4 and the field shows the formatted "4".
            if (selectedWorkType.getDuration() != 0) {
                int duration = selectedWorkType.getDuration();
                setDurationValue(duration);
            } else {
                int duration = selectedWorkType.getDefaultDuration();
                selectedWorkType.setDuration(duration);
                setDurationValue(duration);
            }

            boolean isBundleNotEmpty = bundle != null && !bundle.getTransportItems().isEmpty();
            boolean isModeAvailable = bundle != null && bundle.isCanUseManualSelectMode();
            boolean canChangeDuration = selectedWorkType.isCanChangeDuration();

            durationInput.setEnabled(canChangeDuration);
            // The duration row is hidden only when the duration is locked, the bundle has no
            // transport items, and manual select mode is unavailable; any one of these being true
            // keeps it visible.
            if (!canChangeDuration && !isBundleNotEmpty && !isModeAvailable) {
                durationGroup.setVisibility(GONE);
            } else {
                durationGroup.setVisibility(VISIBLE);
            }
            workAttrsHintClickable.setEnabled(true);
        } else {
            durationGroup.setVisibility(GONE);
            workAttrsHintClickable.setEnabled(false);
            durationInput.setEnabled(false);
            workTypeHint.setText(R.string.special_transport_request_type_hint);
            workTypeHint.setTextColor(ContextCompat
                    .getColor(getContext(), R.color.disabled_marker_color));
            // The watcher is removed while the field is emptied, so the empty text is not saved as
            // duration 0 and item times are not cleared.
            if (durationWatcher != null) {
                durationInput.removeTextChangedListener(durationWatcher);
            }
            durationInput.setText("");
            if (durationWatcher != null) {
                durationInput.addTextChangedListener(durationWatcher);
            }
        }
    }

    /**
     * Puts the cursor at the index of the first space in the formatted text; for example, text
     * whose first space follows two digits gets the cursor at index 2, right after the number.
     */
    private void moveSelectionToSpace() {
        Editable inputText = durationInput.getText();
        if (inputText != null) {
            String value = inputText.toString();
            if (!TextUtils.isEmpty(value)) {
                int selection = value.indexOf(" ");
                durationInput.setSelection(selection);
            }
        }
    }

    /**
     * One drawable instance is shared by all four arrows. In RTL layouts each one is turned 180
     * degrees so it points the other way.
     */
    private void loadArrowIcons() {
        Drawable arrowDrawable = BitmapUtils
                .getDrawable(getContext(), R.drawable.ic_arrow_default_v);
        workTypeHintSelectIcon.setImageDrawable(arrowDrawable);
        workAttrsHintSelectIcon.setImageDrawable(arrowDrawable);
        commentHintIcon.setImageDrawable(arrowDrawable);
        dateTimeHintSelectIcon.setImageDrawable(arrowDrawable);
        if (ThemeUtils.isRtl()) {
            workTypeHintSelectIcon.setRotation(180);
            workAttrsHintSelectIcon.setRotation(180);
            commentHintIcon.setRotation(180);
            dateTimeHintSelectIcon.setRotation(180);
        }
    }

    private void saveDurationToType() {
        WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();
        JaldaToRepository.getInstance().setSelectedWorkType(workType);
        String inputDuration = durationInput.getText().toString();
        if (!TextUtils.isEmpty(inputDuration)) {
            // Keeps only the digits of the field, so an input like "12 x" stores 12. Empty input,
            // or input with no digits, stores 0, which getValidationErrorRes reports as no
            // duration.
            String numbers = inputDuration.replaceAll("\\D", "");
            if (!TextUtils.isEmpty(numbers)) {
                if (workType != null) {
                    // Digit strings too long for an int make parseInt throw; the exception is
                    // swallowed and the previous duration stays.
                    try {
                        workType.setDuration(Integer.parseInt(numbers));
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (workType != null) {
                workType.setDuration(0);
            }
        } else if (workType != null) {
            workType.setDuration(0);
        }
    }

    /**
     * The dialog needs an AppCompatActivity's fragment manager, so with any other context nothing
     * is shown. The dialog starts at the current pre-order date, and its result returns through
     * onDateSelected or onDateCleared.
     */
    private void showDateTimePicker() {
        Context preOrderContext = getContext();
        if (preOrderContext instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) preOrderContext;
            DateTimePickerDialog datePickerDialog = new DateTimePickerDialog();
            datePickerDialog.setCalendar(getPreOrderDate());
            datePickerDialog.setDataLoaded(orderLoaded);
            datePickerDialog.setListener(this);
            datePickerDialog.show(activity.getSupportFragmentManager(),
                    "DATE_TIME_PICKER_DIALOG_TAG"
            );
        }
    }

    private void hideProgress() {
        orderLoaded = true;
        progressBar.setVisibility(GONE);
    }

    private void onTimeZoneError(Throwable throwable) {
        hideProgress();
        ErrorLogger.getInstance().log(throwable);
    }

    private void showProgress() {
        orderLoaded = false;
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Turns off write-back while setting the text, so the watcher's afterTextChanged still formats
     * and places the cursor but does not save or clear item times.
     */
    private void setDurationValue(int duration) {
        textChangeEnabled = false;
        String durationString = String.valueOf(duration);
        durationInput.setText(formatDuration(durationString));
        textChangeEnabled = true;
    }

    private void tintProgressBar() {
        // Tints the spinner's indeterminate drawable with the accent colour using SRC_IN; if the
        // bar has no such drawable, nothing changes.
        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        if (progressDrawable != null) {
            progressDrawable.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.accent),
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * Returns null when there is no order or its departure is "now"; otherwise returns the stored
     * departure converted into the order's departure time zone.
     */
    private Date getBundleTime() {
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && !uncreatedOrder.isDepartureTimeNow()) {
            return DateFormatter.getInstance().toTimeZone(
                    uncreatedOrder.getDepartureTimeInDateFormat(),
                    uncreatedOrder.getDepartureTimezone()
            ).getTime();
        }
        return null;
    }

    /**
     * На этом экране дату и времени подачи можно изменить.
     * Задаем ее, смотря на то, что уже установлено в заказе.
     */
    private Calendar getPreOrderDate() {
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();

        DateFormatter dateFormatterInstance = DateFormatter.getInstance();
        // Starts from the current time, which stays when there is no scheduled departure or its
        // date is null.
        Calendar calendar = dateFormatterInstance
                .toCalendar(dateFormatterInstance.getNow(false));
        if (uncreatedOrder != null && !uncreatedOrder.isDepartureTimeNow()) {
            Date date = uncreatedOrder.getDepartureTimeInDateFormat();
            if(date != null) {
                calendar.setTime(date);
            }
        }

        // The time zone may be null when there is no order or none has been loaded yet; the result
        // is passed to toTimeZone as it is.
        TaxophoneTimeZone tz = uncreatedOrder != null ? uncreatedOrder.getDepartureTimezone() : null;
        return dateFormatterInstance
                .toTimeZone(calendar.getTime(), tz);
    }

    /**
     * With no work type, the attributes group stays visible in the disabled text colour. With a
     * work type, it is shown in the accent colour only when the type has requirements, and hidden
     * otherwise.
     */
    private void updateAttrsVisibility() {
        WorkType selectedWorkType = JaldaToRepository.getInstance().getSelectedWorkType();
        if (selectedWorkType == null) {
            this.attrsHint.setTextColor(
                    ContextCompat.getColor(getContext(), R.color.track_item_disable_text_color)
            );
            attrsGroup.setVisibility(VISIBLE);
        } else {
            List<Requirement> mandatoryRequirements = selectedWorkType.getRequirements();
            boolean mandatoryNotEmpty =
                    mandatoryRequirements != null && !mandatoryRequirements.isEmpty();

            attrsGroup.setVisibility(mandatoryNotEmpty ? VISIBLE : GONE);
            attrsHint.setTextColor(
                    ContextCompat.getColor(
                            getContext(),
                            mandatoryNotEmpty
                                    ? R.color.secondary_accent_color
                                    : R.color.track_item_disable_text_color)
            );
        }
    }

    /**
     * Rebuilds the attribute rows from scratch on each call, so rows from a previously selected
     * type never stay.
     */
    private void rebuildAttrs() {
        WorkType selectedWorkType = JaldaToRepository.getInstance().getSelectedWorkType();
        List<Requirement> mandatoryRequirements =
                selectedWorkType != null ? selectedWorkType.getRequirements() : null;

        boolean mandatoryNotEmpty =
                selectedWorkType != null
                        && mandatoryRequirements != null
                        && !mandatoryRequirements.isEmpty();

        if (mandatoryNotEmpty) {
            boolean isChecked;
            attrsList.removeAllViews();
            isChecked = false;
            for (Requirement requirement : mandatoryRequirements) {
                // A requirement gets a row only if its value asks to be shown. BOOL values add a
                // row only when true, and every other value type always adds one.
                if (requirement != null
                        && requirement.getValue() != null
                        && requirement.getValue().isNeedToShowAttr()) {
                    if (requirement.getValue().getValueType() ==
                            Requirement.ValueType.BOOL) {
                        boolean boolValue = requirement.getValue().getBooleanValue();
                        if (boolValue) {
                            RequirementAttrView reqView = new RequirementAttrView(getContext());
                            reqView.setRequirement(requirement);
                            attrsList.addView(reqView);
                            isChecked = true;
                        }
                    } else {
                        RequirementAttrView reqView = new RequirementAttrView(getContext());
                        reqView.setRequirement(requirement);
                        attrsList.addView(reqView);
                        isChecked = true;
                    }
                }
            }
            // If no row was added, for example when every shown requirement is a false BOOL, the
            // list falls back to the hint text.
            if (!isChecked) {
                attrsList.removeAllViews();
                // The same attrsHint view is reused; removeAllViews detaches it first, so adding
                // it again does not fail because it already has a parent.
                attrsList.addView(attrsHint);
                attrsHint.setText(R.string.special_transport_request_attrs_hint);
            }
        } else {
            attrsList.removeAllViews();
            attrsList.addView(attrsHint);
            attrsHint.setText(R.string.special_transport_request_attrs_hint);
        }
    }

    /**
     * Inflated with no parent so it can later be added into attrsList; returns null if the layout
     * root is not a TextView.
     */
    private TextView inflateAttrHint(LayoutInflater inflater) {
        View attrsHint = inflater.inflate(R.layout.layout_attr_hint, null);
        if (attrsHint instanceof TextView) {
            return (TextView) attrsHint;
        }
        return null;
    }

    /**
     * Strips non-digits and then leading zeros, and fills the hours-abbreviation format string
     * with the rest. For example, "007 x" becomes "007", then "7", then the formatted string. "0"
     * and empty input both give "".
     */
    private String formatDuration(CharSequence durationSequence) {
        if (!TextUtils.isEmpty(durationSequence)) {
            String durationString = durationSequence.toString();
            String digits = durationString.replaceAll("\\D", "");
            String normalisedDigits = digits.replaceFirst("^0*", "");
            if (!TextUtils.isEmpty(normalisedDigits)) {
                return String.format(
                        getContext().getString(R.string.special_transport_request_hours_abbr),
                        normalisedDigits
                );
            }
        }
        return "";
    }

    /**
     * Order matters: the layout must be inflated before findViews, and attrsHint is inflated
     * separately before bindAttrsHint sets its text. updateDateTime already runs here, before any
     * content is loaded.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(
                R.layout.layout_menu_special_transport_request_view,
                this,
                true
        );

        attrsHint = inflateAttrHint(inflater);
        findViews();
        tintProgressBar();
        bindWorkTypeHint();
        bindAttrsHint();
        applyTitle();
        updateDateTime();
        bindDateTimeArea();
        bindDuration();
        bindCommentHint();
        loadArrowIcons();
        bindDurationLabel();
    }

    /**
     * An empty comment hides the view. A non-empty one is shown and cut to two lines once it has
     * been laid out.
     */
    private void updateComment() {
        String comment = OrderManager2.getInstance().getComment();
        commentView.setText(comment);
        if (!TextUtils.isEmpty(comment)) {
            commentView.setVisibility(VISIBLE);
            ellipsizeLines(commentView, 2);
        } else {
            commentView.setVisibility(GONE);
        }
    }

    /**
     * Ignored when the order or the date is null. Otherwise it marks the departure as scheduled
     * rather than "now" and shows the formatted date.
     */
    private void setDepartureTime(Date date) {
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && date != null) {
            uncreatedOrder.setDepartureTime(date);
            uncreatedOrder.setDepartureTimeNow(false);
            dateTimeText.setText(DateUtils.formatDateTime(date));
        }
    }

    private void bindCommentHint() {
        String resultHint = getResources()
                .getString(R.string.finish_order_comment_hint);

        // Removes every ellipsis character from the hint resource before showing it.
        if (resultHint.contains("…")) {
            resultHint = resultHint.replaceAll("…", "");
        }

        commentHint.setText(resultHint);
        commentHintClickable.setOnClickListener(this::onCommentClick);
        commentHintIcon.setVisibility(VISIBLE);
        commentHintClickable.setVisibility(VISIBLE);
        commentHint.setVisibility(VISIBLE);
    }

    /**
     * The placeholder is the formatted value for 1. The watcher is created before it is added,
     * because createDurationWatcher assigns the field that the add reads.
     */
    private void bindDuration() {
        durationLabel.setText(R.string.special_transport_request_work_duration);
        durationInput.setOnClickListener(this::onDurationClick);
        durationInput.setOnFocusChangeListener(this::onDurationFocusChange);
        durationInput.setHint(formatDuration("1"));
        createDurationWatcher();
        durationInput.addTextChangedListener(durationWatcher);
    }

    private void bindDurationLabel() {
        durationLabel.setOnClickListener(this::onDurationLabelClick);
    }

    private void createDurationWatcher() {
        durationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Detaches itself while replacing the raw text with the formatted version, so this
            // setText does not re-enter onTextChanged.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                durationInput.removeTextChangedListener(durationWatcher);
                String formattedDuration = formatDuration(s);
                durationInput.setText(formattedDuration);
                durationInput.addTextChangedListener(durationWatcher);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangeEnabled) {
                    saveDurationToType();
                    JaldaToRepository.getInstance().clearItemTimes();
                }
                moveSelectionToSpace();
            }
        };
    }

    /**
     * The line count is known only after layout, so the check waits for the next global layout.
     * The listener removes itself at once, so the check runs a single time.
     */
    private void ellipsizeLines(TextView textView, final int lines) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (textView.getLineCount() > lines) {
                            int lineEndIndex = textView.getLayout().getLineEnd(lines - 1);
                            String text = textView.getText().subSequence(0, lineEndIndex - lines)
                                    + "...";
                            textView.setText(text);
                        }
                    }
                }
        );
    }

    private void bindDateTimeArea() {
        dateTimeClickableArea.setOnClickListener(this::onDateTimeClick);
    }

    /**
     * Accepts a picked time only when it lies strictly between the pre-order minimum and maximum;
     * times outside the range, or exactly on either bound, are ignored.
     */
    @Override
    public void onDateChanged(String title, Date dateTimePicked) {
        Date minDateTime = MenuSelectPreOrderView.PreOrderDateRange.getMinDate().getTime();
        Date maxDateTime = MenuSelectPreOrderView.PreOrderDateRange.getMaxDate(false).getTime();
        if (dateTimePicked.compareTo(minDateTime) > 0
                && dateTimePicked.compareTo(maxDateTime) < 0) {
            setDepartureTime(dateTimePicked);
        }
    }

    /**
     * Returns true when the back press is consumed, which needs both a listener and an open view;
     * otherwise returns false so the caller can handle back itself.
     */
    public boolean handleBack() {
        if (listener != null && isOpened()) {
            hideKeyboard(durationInput);
            listener.onConfirmed();
            return true;
        }
        return false;
    }

    /**
     * Unlike onDateChanged, the dialog result is stored without a range check. Changing the date
     * triggers a new cars fetch and clears the times stored in the repository.
     */
    @Override
    public void onDateSelected(Date date) {
        setDepartureTime(date);
        subscribeCarsForOrder();
        JaldaToRepository.getInstance().clearItemTimes();
    }

    @Override
    public void onDateCleared() {
    }

    /**
     * Runs after cars load. It starts the time-zone load, refreshes the work type before the
     * attributes that depend on it, and then refreshes the comment and date.
     */
    @Override
    protected void onContentReady() {
        loadTimeZone();
        updateWorkType();
        updateAttrsVisibility();
        rebuildAttrs();
        updateComment();
        updateDateTime();
        hideKeyboard(this);
    }

    public void setListener(JaldaToListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while the repository is inactive. With no scheduled departure, it uses the
     * earliest pre-order time and also writes that time into the order.
     */
    public void updateDateTime() {
        boolean isJaldaToActive = JaldaToRepository.getInstance().isActive();
        if (!isJaldaToActive) {
            return;
        }
        dateTimeLabel.setText(R.string.special_transport_request_time_label);
        Date bundleTime = getBundleTime();
        if (bundleTime != null) {
            setDepartureTime(bundleTime);
        } else {
            bundleTime = MenuSelectPreOrderView.PreOrderDateRange.getMinDate().getTime();
            setDepartureTime(bundleTime);
        }
        dateTimeText.setText(DateUtils.formatDateTime(bundleTime));
    }

    /**
     * Returns the string resource id of the first problem found, or -1 when the form is valid. A
     * duration of 0 means the duration was never set.
     */
    public int getValidationErrorRes() {
        WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();
        if (workType == null) {
            return R.string.special_transport_request_type_not_selected;
        }
        if (workType.getDuration() == 0) {
            return R.string.special_transport_request_duration_not_selected;
        }
        return -1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts a new cars fetch, and its result then refreshes the whole form.
        subscribeCarsForOrder();
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear disposes the pending subscriptions but leaves the container usable, so a later
        // attach can add new ones.
        disposables.clear();
        super.onDetachedFromWindow();
    }
}
