/*
 * Shows a list of Requirement objects as RecyclerView rows and writes the user's edits back into
 * them. Each row's widget depends on the value type: a checkbox, a number field with minus and
 * plus steppers, a text field, or a value row with an arrow for lists, enums and dates. Two link
 * rows with ids -100 and -200 show the order comment and the other phone. Callers set the mode,
 * order work mode and listener, then pass the list to setRequirements. Edits change the
 * Requirement values and the shared list, then go through emitChange into a subject that
 * setDisposable debounces per requirement id and delivers on the main thread.
 */
package app.ui.adapters;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.LanguageCodeFormat;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

import app.ui.requirements.BoolRequirementView;
import app.ui.requirements.AttrRowView;
import app.ui.requirements.NumberRequirementView;
import app.ui.requirements.StringRequirementView;
import time.DateFormatter;
import locale.LocaleManager;
import config.ConfigManager;
import logging.ErrorLogger;
import recycler.BaseAdapter;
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
import orders.OrderManager2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RequirementsAdapter3 extends BaseAdapter
{
    /**
     * Used to build views and to read resources and colors. applyLocale acts only when this is an
     * Application or an AppCompatActivity, and resetFocus only when it is an AppCompatActivity.
     */
    final private Context context;

    /**
     * Stays null until setMode is called. With null, no mode check matches. Rows then get no
     * editing controls, and the STATUS/HISTORY alignment trimming is also skipped.
     */
    private RequirementsAdapter2.ViewMode mode;

    /**
     * Holds the caller's own list object, because setRequirements assigns it without copying. The
     * link rows inserted by addSpecialRequirements and the edits written back with set(position,
     * …) are therefore seen by the caller and through getRequirements.
     */
    private List requirements;

    /**
     * Defaults to UNCREATED_ORDER, so link rows are added unless setOrder picks another work mode
     * before setRequirements runs.
     */
    private MenuSelectRequirementsListView.WorkMode order = MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER;

    private final DecimalFormat intFormat = DistanceUtils.createIntegerFormat();
    /**
     * One instance is shared by every row. setNumberTextFromValue changes its minimum fraction
     * digits in place, so each later use sees that setting.
     */
    private final DecimalFormat decimalFormat = DistanceUtils.createDecimalFormat();

    private Listener listener;

    /**
     * Every edit from every row goes into this one subject. A PublishSubject does not replay, so
     * edits emitted before setDisposable subscribes are lost.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject requirementSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    /**
     * Supplied by the caller, and the debounced subscription is added to it. Disposing it from
     * outside stops delivery to the listener.
     */
    private io.reactivex.rxjava3.disposables.CompositeDisposable disposable;

    /**
     * Captured in onAttachedToRecyclerView and used only by onRowTouch to scroll the touched row.
     * It stays null until the adapter is attached.
     */
    private RecyclerView recyclerView;

    public RequirementsAdapter3(Context context)
    {
        this.context = context;
    }

    /**
     * Both modes show finished data. Number, list, date and string rows then drop their right
     * margin and padding so values sit against the row edge.
     */
    private boolean isStatusOrHistoryMode()
    {
        return mode == RequirementsAdapter2.ViewMode.STATUS || mode == RequirementsAdapter2.ViewMode.HISTORY;
    }

    /**
     * Checks the listener at emit time, not at delivery time. Edits made while no listener is set
     * are dropped, not queued, so a listener added later never hears about them.
     */
    private void emitChange(Requirement requirement)
    {
        if (listener != null)
        {
            requirementSubject.onNext(requirement);
        }
    }

    /**
     * Sets the JVM default locale and updates the base context's resource configuration to
     * LocaleManager's locale. Resource strings loaded afterwards then follow the chosen language.
     * Any other context type leaves resources as they are. It is called only before a link row is
     * built.
     */
    private void applyLocale()
    {
        if (context instanceof Application)
        {
            Application cw = (Application) context;
            Locale locale = LocaleManager.getInstance().getLocale();
            Configuration config = new Configuration();
            Locale.setDefault(locale);
            config.locale = locale;
            cw.getBaseContext().getResources()
                    .updateConfiguration(config, cw.getBaseContext().getResources().getDisplayMetrics());
        }
        else if (context instanceof AppCompatActivity)
        {
            AppCompatActivity cw = (AppCompatActivity) context;
            Locale locale = LocaleManager.getInstance().getLocale();
            Configuration config = new Configuration();
            Locale.setDefault(locale);
            config.locale = locale;
            cw.getBaseContext().getResources()
                .updateConfiguration(config, cw.getBaseContext().getResources().getDisplayMetrics());
        }
    }

    // Each requirement's changes are debounced before they reach the listener.
    private void subscribeToRequirementChanges()
    {
        // Without a disposable nothing subscribes, and emitted edits go nowhere. groupBy keeps
        // edits to different ids apart. Typing 1, 12, 123 into one field within 250 ms yields one
        // call carrying the last state, while a checkbox toggled in another row during that window
        // still arrives on its own. debounce emits on RxJava's computation scheduler, so observeOn
        // moves delivery back to the main thread for UI-safe listeners. Under Rx rules an error
        // ends the whole stream after it is logged.
        if (disposable != null)
        {
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            disposable.add(requirementSubject
                .groupBy(requirement -> ((Requirement) requirement).getRequirementId())
                .flatMap(group -> ((io.reactivex.rxjava3.observables.GroupedObservable) group)
                    .debounce(250L, TimeUnit.MILLISECONDS))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(requirement -> notifyListener((Requirement) requirement),
                    throwable -> errorLogger.log((Throwable) throwable)));
        }
    }

    /**
     * Checks the listener again because it can be replaced or cleared during the 250 ms debounce.
     * A null requirement is ignored.
     */
    private void notifyListener(Requirement requirement)
    {
        if (requirement != null && listener != null)
        {
            listener.onRequirementChanged(requirement);
        }
    }

    /**
     * An offset of 0 puts the given adapter position at the top edge of the list.
     */
    private void scrollToOffset(LinearLayoutManager llm, final int position)
    {
        llm.scrollToPositionWithOffset(position, 0);
    }

    // -100 is the order comment row, -200 the other phone row.
    private boolean isSpecialId(int requirementId)
    {
        return (requirementId == -100) || (requirementId == -200);
    }

    /**
     * Skips null views and negative positions. The position is captured at bind time, which holds
     * because bound holders are never recycled.
     */
    private void setRowTouchListener(View view,
                                     final int position)
    {
        if (view != null && position >= 0)
        {
            view.setOnTouchListener((v, motionEvent) -> onRowTouch(position, v, motionEvent));
        }
    }

    /**
     * Returns false so the touch still reaches the EditText for focus and cursor placement.
     * Separately, 500 ms later, the row is scrolled to the top of the list. new Handler() uses the
     * calling thread's looper, and touch events arrive on the main thread.
     */
    private boolean onRowTouch(int position,
                               View v,
                               MotionEvent motionEvent)
    {
        if (recyclerView != null)
        {
            final LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());

            if (layoutManager != null)
            {
                new Handler().postDelayed(() -> scrollToOffset(layoutManager, position), 500);
            }
        }
        return false;
    }

    /**
     * Creates an empty list when none was given, so link rows can still appear. Rows are added
     * only for an uncreated order. The contains checks use Requirement.equals to decide whether a
     * matching row is already present. Example: [A, B] with both rows allowed becomes [comment,
     * phone, A, B]. With only the phone allowed it becomes [phone, A, B].
     */
    private void addSpecialRequirements()
    {
        if (requirements == null)
        {
            requirements = new ArrayList();
        }

        if (order == MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER)
        {
            if (OrderManager2.getInstance().isCommentAllowed())
            {
                Requirement comment = new Requirement();
                comment.setRequirementId(-100);
                if (!requirements.contains(comment))
                {
                    requirements.add(0, comment);
                }
            }

            if (OrderManager2.getInstance().isOtherPhoneAvailable())
            {
                Requirement phone = new Requirement();
                phone.setRequirementId(-200);
                if (!requirements.contains(phone))
                {
                    // The index is 1 when comments are allowed, which puts the phone row right
                    // after the comment row placed at 0, and 0 otherwise.
                    requirements.add(OrderManager2.getInstance().isCommentAllowed() ? 1 : 0, phone);
                }
            }
        }
    }

    /**
     * The viewType is either a ValueType ordinal (0 to 6), which selects a requirement widget, or
     * a value valueTypeFromIndex cannot map, such as -100, -200 or the -1 fallback, which builds a
     * link row. A link row with any other id gets no text resource.
     */
    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType)
    {
        OverscrollDisabledLayout view = null;
        Requirement.ValueType type = valueTypeFromIndex(viewType);

        if (type != null)
        {
            switch (type)
            {
                case BOOL:
                {
                    view = new BoolRequirementView(context);
                    break;
                }
                case NUM:
                {
                    view = new NumberRequirementView(context);
                    break;
                }
                case NUM_LIST:
                case ENUM:
                case DATE:
                case DATE_TIME:
                {
                    view = new AttrRowView(context);
                    break;
                }
                case STR:
                {
                    view = new StringRequirementView(context);
                    break;
                }
                default:
            }
        }
        else
        {
            // Runs before the link view is built and given its string resource, so the text uses
            // LocaleManager's language.
            applyLocale();

            LinkToOtherViewView linkView = new LinkToOtherViewView(context);
            view = linkView;
            linkView.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);

            if (viewType == -100)
            {
                linkView.setTextResource(R.string.finish_order_comment_hint);
            }
            else if (viewType == -200)
            {
                linkView.setTextResource(R.string.menu_select_other_phone_desc);
            }

            linkView.setArrowColor(R.color.accent);
        }

        // Every row spans the list's width and sizes its height to its content.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT));

        return new RequirementViewHolder(view, viewType);
    }

    /**
     * Takes effect from the next bind only. Rows already bound keep their enabled state, arrows
     * and listeners until they are bound again.
     */
    public void setMode(RequirementsAdapter2.ViewMode mode)
    {
        this.mode = mode;
    }

    /**
     * Subscribes at once, so any emission before this call is lost.
     */
    public void setDisposable(io.reactivex.rxjava3.disposables.CompositeDisposable disposable)
    {
        this.disposable = disposable;
        subscribeToRequirementChanges();
    }

    /**
     * Does not notify the adapter. The caller has to refresh the list after calling this. Call
     * setOrder first, because the link rows are decided here from the current order value.
     */
    public void setRequirements(List requirements)
    {
        this.requirements = requirements;

        addSpecialRequirements();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void setOrder(MenuSelectRequirementsListView.WorkMode order)
    {
        this.order = order;
    }

    /**
     * Returns the same list the adapter binds from. It includes any inserted link rows and all
     * values edited so far.
     */
    public List getRequirements()
    {
        return requirements;
    }

    @Override
    public int getItemCount()
    {
        return requirements != null ? requirements.size() : 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (requirements != null)
        {
            Requirement requirement = (Requirement) requirements.get(position);
            if (requirement != null)
            {
                return requirement.isRequirement() ? requirement.getValue().getValueType().ordinal() : (int) requirement
                    .getRequirementId();
            }
        }

        return -1;
    }

    /**
     * This table must match the ordinals returned by getItemViewType and checked in the view
     * holder constructor. Reordering ValueType would need this switch changed too. Any other index
     * gives null, which onCreateViewHolder treats as a link row.
     */
    private static Requirement.ValueType valueTypeFromIndex(int index)
    {
        switch (index)
        {
            case 0:
            {
                return Requirement.ValueType.BOOL;
            }
            case 1:
            {
                return Requirement.ValueType.NUM;
            }
            case 2:
            {
                return Requirement.ValueType.NUM_LIST;
            }
            case 3:
            {
                return Requirement.ValueType.STR;
            }
            case 4:
            {
                return Requirement.ValueType.ENUM;
            }
            case 5:
            {
                return Requirement.ValueType.DATE;
            }
            case 6:
            {
                return Requirement.ValueType.DATE_TIME;
            }
        }

        return null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for onRowTouch's delayed scroll. No detach callback clears it.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                 int position)
    {
        bindRequirementRow((RequirementViewHolder) viewHolder, position);
    }

    /**
     * Binding adds text watchers and listeners to the holder's views and captures the requirement
     * and position in them. Marking the holder non-recyclable keeps it out of the recycled pool,
     * so those callbacks are never reused for another position.
     */
    public void bindRequirementRow(RequirementViewHolder viewHolder,
                                   int position)
    {
        if (requirements != null)
        {
            viewHolder.setIsRecyclable(false);

            Requirement requirement = (Requirement) requirements.get(position);
            viewHolder.bind(requirement, position);
        }
    }

    /**
     * Receives one debounced call per burst of edits to a requirement, on the main thread.
     */
    public interface Listener
    {
        void onRequirementChanged(Requirement requirement);
    }

    /**
     * Looks up only the child views its view type uses. The rest stay null, and each bind helper
     * checks or relies on the fields for its own type.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder
    {
        private TextView nameView;

        private TextView subtitleView;
        private EditText textEdit;
        private ImageView checkView;
        private EditText numberEdit;
        private TextView valueView;
        private ImageView arrowView;

        private View minusButton;
        private View plusButton;

        private final View rootView;

        RequirementViewHolder(View view,
                              int viewType)
        {
            super(view);

            // Link rows come from the link view's layout and expose a subtitle. Requirement rows
            // use the attribute layouts, where the views fetched depend on the value type.
            if (isSpecialId(viewType))
            {
                rootView = view.findViewById(R.id.link_root);

                nameView = (TextView) view.findViewById(R.id.link_view);
                subtitleView = (TextView) view.findViewById(R.id.sub_title);
            }
            else
            {
                rootView = view.findViewById(R.id.root);

                nameView = (TextView) view.findViewById(R.id.attr_name);

                // Compares against the same ordinals that getItemViewType returns. NUM_LIST, ENUM,
                // DATE and DATE_TIME all share the value text and arrow of AttrRowView.
                if (viewType == Requirement.ValueType.BOOL.ordinal())
                {
                    checkView = (ImageView) view.findViewById(R.id.image_view);
                }
                else if (viewType == Requirement.ValueType.NUM.ordinal())
                {
                    minusButton = view.findViewById(R.id.value_minus);
                    numberEdit = (EditText) view.findViewById(R.id.number_value);
                    plusButton = view.findViewById(R.id.value_plus);
                }
                else if (viewType == Requirement.ValueType.NUM_LIST.ordinal())
                {
                    valueView = (TextView) view.findViewById(R.id.attr_value);
                    arrowView = (ImageView) view.findViewById(R.id.layout_attr_arrow);
                }
                else if (viewType == Requirement.ValueType.ENUM.ordinal())
                {
                    valueView = (TextView) view.findViewById(R.id.attr_value);
                    arrowView = (ImageView) view.findViewById(R.id.layout_attr_arrow);
                }
                else if (viewType == Requirement.ValueType.DATE.ordinal())
                {
                    valueView = (TextView) view.findViewById(R.id.attr_value);
                    arrowView = (ImageView) view.findViewById(R.id.layout_attr_arrow);
                }
                else if (viewType == Requirement.ValueType.DATE_TIME.ordinal())
                {
                    valueView = (TextView) view.findViewById(R.id.attr_value);
                    arrowView = (ImageView) view.findViewById(R.id.layout_attr_arrow);
                }
                else if (viewType == Requirement.ValueType.STR.ordinal())
                {
                    textEdit = (EditText) view.findViewById(R.id.attr_text);
                }
            }
        }

        /**
         * Color and typeface are chosen first from getValueColor, so empty or untouched values
         * look muted. Link rows, which are not requirements, also style their subtitle. A row with
         * no value is taken to be a link row and gets its subtitle from bindSpecialTitle.
         */
        void bind(Requirement requirement,
                  int position)
        {
            int textColor = getValueColor(requirement);
            Typeface typeface = getTypefaceForColor(textColor);

            nameView.setTextColor(textColor);
            if (typeface != null)
            {
                nameView.setTypeface(typeface);
            }

            if (!requirement.isRequirement())
            {
                subtitleView.setTextColor(textColor);
                subtitleView.setTypeface(typeface);
            }

            nameView.setText(requirement.getName());
            // Reads the line limit from resources, so the name's truncation can change per
            // configuration.
            int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            limitLines(nameView, maxLines);

            if (requirement.getValue() != null)
            {
                switch (requirement.getValue().getValueType())
                {
                    case BOOL:
                    {
                        bindCheckbox(requirement, position);
                        break;
                    }
                    case NUM:
                    {
                        bindNumberValue(requirement, position);
                        break;
                    }
                    case NUM_LIST:
                    case ENUM:
                    {
                        // setupItemView gets the row root only in PARAMS mode. In other modes,
                        // list and enum rows are bound without that call.
                        if (mode == RequirementsAdapter2.ViewMode.PARAMS)
                        {
                            RequirementsAdapter3.this.setupItemView(rootView, position);
                        }
                        bindNumberListValue(requirement);
                        break;
                    }
                    case STR:
                    {
                        bindStringValue(requirement, nameView, textEdit, position);
                        // Added after the string is bound so the global layout listener can clear
                        // focus when the keyboard goes away.
                        addLayoutListener(textEdit);
                        break;
                    }
                    case DATE:
                    case DATE_TIME:
                    {
                        if (mode == RequirementsAdapter2.ViewMode.PARAMS)
                        {
                            RequirementsAdapter3.this.setupItemView(rootView, position);
                        }
                        bindDateValue(requirement);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            else
            {
                bindSpecialTitle(requirement);
            }
        }

        // Cuts the text to maxLines and ends it with an ellipsis once it is laid out.
        private void limitLines(final TextView textView,
                                final int maxLines)
        {
            final ViewTreeObserver vto = textView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Removes itself first, so the check runs once after the next layout and
                        // does not loop when setText causes another layout.
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int lineCount = textView.getLineCount();
                        if (lineCount > maxLines)
                        {
                            // Example: maxLines 2 with line two ending at character 40 keeps
                            // characters 0 to 37 (40 minus 2), trims them and adds an ellipsis
                            // before fixing the height at 2 lines.
                            int lastCharIndex = textView.getLayout().getLineEnd(maxLines - 1);
                            String resultText = textView.getText().subSequence(0, lastCharIndex - maxLines).toString()
                                .trim();
                            resultText += "\u2026";
                            textView.setText(resultText);
                            textView.setLines(maxLines);
                        }
                        else
                        {
                            // Shorter text gets exactly its own line count, so the view does not
                            // reserve empty lines.
                            textView.setLines(textView.getLineCount());
                        }
                    }
                });
        }

        /**
         * A missing current value hides the icon but keeps its space (INVISIBLE, not GONE), so the
         * row keeps its layout.
         */
        private void bindCheckbox(Requirement requirement,
                                  int position)
        {
            if (checkView != null)
            {
                if (requirement.getValue() != null && requirement.getValue().getCurrentValue() != null)
                {
                    updateCheckboxImage(requirement);
                    setCheckboxClick(requirement, position);
                }
                else
                {
                    checkView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Filters are installed before the text is set because TextView applies InputFilters to
         * setText as well. The value watcher is added after the initial text, so the bind's own
         * setText does not write back or emit a change. The field is editable only in PARAMS mode.
         */
        private void bindNumberValue(Requirement requirement,
                                     int position)
        {
            if (minusButton != null && numberEdit != null && plusButton != null)
            {
                int textColor = getValueColor(requirement);
                Typeface typeface = getTypefaceForColor(textColor);

                numberEdit.setTextColor(textColor);
                if (typeface != null)
                {
                    nameView.setTypeface(typeface);
                }

                if (requirement.getValue() != null)
                {
                    String decimalSeparator = NumberUtils.getDecimalSeparator();
                    String groupingSeparator = NumberUtils.getGroupingSeparator();

                    if (mode == RequirementsAdapter2.ViewMode.PARAMS)
                    {
                        // Steppers get click handlers only in PARAMS mode. In other modes both
                        // buttons are GONE.
                        bindStepperClick(minusButton, numberEdit, RequirementsAdapter2.StepDirection.SUB, requirement, decimalSeparator);
                    }
                    else
                    {
                        minusButton.setVisibility(View.GONE);
                    }

                    if (mode == RequirementsAdapter2.ViewMode.PARAMS)
                    {
                        bindStepperClick(plusButton, numberEdit, RequirementsAdapter2.StepDirection.ADD, requirement, decimalSeparator);
                    }
                    else
                    {
                        plusButton.setVisibility(View.GONE);
                    }

                    setEditClickListeners(numberEdit);
                    limitEditWidth(numberEdit);
                    setInputFilters(requirement, numberEdit, decimalSeparator, groupingSeparator);
                    setNumberTextFromValue(requirement, numberEdit);
                    addValueWatcher(requirement, position, numberEdit);

                    numberEdit.setEnabled(mode == RequirementsAdapter2.ViewMode.PARAMS);

                    // Read-only modes align the number to the end and remove its right spacing so
                    // it lines up with the other value rows.
                    if (isStatusOrHistoryMode())
                    {
                        alignTextRight(numberEdit);
                        clearRightMargin(numberEdit);
                        clearRightPadding(numberEdit);
                    }
                }

                // Attached in every mode, so tapping the field always schedules the scroll-to-top.
                setRowTouchListener(numberEdit, position);
            }
        }

        /**
         * A whole NUM_LIST value prints through intFormat, so 3.0 shows as 3. A fractional one
         * such as 2.5 goes through AmountFormatter with the digit count from
         * NumberUtils.getFractionDigits. An enum shows its translated value when there is one,
         * else the raw string, and an em dash when both are empty.
         */
        private void bindNumberListValue(Requirement requirement)
        {
            if (requirement != null && requirement.getValue() != null)
            {
                int textColor = getValueColor(requirement);
                Typeface typeface = getTypefaceForColor(textColor);

                valueView.setTextColor(textColor);
                if (typeface != null)
                {
                    nameView.setTypeface(typeface);
                }

                Requirement.Value value = requirement.getValue();

                if (value != null)
                {
                    Requirement.ValueType valueType = value.getValueType();
                    if (valueType == Requirement.ValueType.NUM_LIST)
                    {
                        double decimalValue = value.getDecimalValue();
                        int intValue = (int) decimalValue;
                        if (decimalValue - intValue == 0)
                        {
                            valueView.setText(intFormat.format(intValue));
                        }
                        else
                        {
                            String formatted = String.valueOf(decimalValue);
                            if (!TextUtils.isEmpty(formatted))
                            {
                                int fracLen = NumberUtils.getFractionDigits((float) decimalValue);
                                AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, fracLen);
                                String displayAmount = amountFormatter.format(formatted, decimalValue);
                                valueView.setText(displayAmount);
                            }
                        }
                    }
                    else if (valueType == Requirement.ValueType.ENUM)
                    {
                        String currentValue = value.getStringValue();
                        String translatedValue = value.getTranslatedCurrentValue();
                        if (translatedValue != null)
                        {
                            currentValue = translatedValue;
                        }

                        if (TextUtils.isEmpty(currentValue))
                        {
                            currentValue = "\u2014";
                        }
                        valueView.setText(currentValue);
                    }

                    // The arrow shows only in PARAMS mode. GONE in the other modes lets the value
                    // move into the arrow's space.
                    if (mode == RequirementsAdapter2.ViewMode.PARAMS)
                    {
                        arrowView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        arrowView.setVisibility(View.GONE);
                    }
                }

                if (isStatusOrHistoryMode())
                {
                    clearRightMargin(valueView);
                    clearRightPadding(valueView);
                }
            }
        }

        /**
         * The number value is passed to Date.setTime, so it is read as milliseconds since the
         * epoch. Zero or a negative value shows an em dash. DATE_TIME includes seconds only when
         * the value asks for them.
         */
        private void bindDateValue(Requirement requirement)
        {
            if (requirement != null && requirement.getValue() != null)
            {
                int textColor = getValueColor(requirement);
                Typeface typeface = getTypefaceForColor(textColor);

                valueView.setTextColor(textColor);
                if (typeface != null)
                {
                    nameView.setTypeface(typeface);
                }

                Requirement.Value value = requirement.getValue();

                DateFormatter dateFormatter = DateFormatter.getInstance();

                if (value != null)
                {
                    Requirement.ValueType valueType = value.getValueType();
                    if (valueType == Requirement.ValueType.DATE)
                    {
                        long number = value.getNumberValue();
                        if (number > 0)
                        {
                            Date date = new Date();
                            date.setTime(number);

                            String displayDate = dateFormatter.format(date, "dd.MM.yyyy");
                            valueView.setText(displayDate);
                        }
                        else
                        {
                            valueView.setText("\u2014");
                        }
                    }
                    else if (valueType == Requirement.ValueType.DATE_TIME)
                    {
                        long number = value.getNumberValue();
                        if (number > 0)
                        {
                            Date date = new Date();
                            date.setTime(number);

                            if (value.isUseSecondsForDateTime())
                            {
                                String displayDateTime = dateFormatter.format(date, "dd.MM.yyyy HH:mm:ss");
                                valueView.setText(displayDateTime);
                            }
                            else
                            {
                                String displayDateTime = dateFormatter.format(date, "dd.MM.yyyy HH:mm");
                                valueView.setText(displayDateTime);
                            }
                        }
                        else
                        {
                            valueView.setText("\u2014");
                        }
                    }

                    if (mode == RequirementsAdapter2.ViewMode.PARAMS)
                    {
                        arrowView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        arrowView.setVisibility(View.GONE);
                    }
                }

                if (isStatusOrHistoryMode())
                {
                    clearRightMargin(valueView);
                    clearRightPadding(valueView);
                }
            }
        }

        private void alignTextRight(EditText editText)
        {
            if (editText != null)
            {
                editText.setGravity(Gravity.END);
            }
        }

        /**
         * Casts the layout params to MarginLayoutParams. A parent that supplies plain LayoutParams
         * would make this throw ClassCastException.
         */
        private void clearRightMargin(View view)
        {
            if (view != null)
            {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
                        .getLayoutParams();
                params.rightMargin = 0;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }

        /**
         * Acts only on TextViews, which include EditText, and keeps the other three paddings.
         */
        private void clearRightPadding(View view)
        {
            if (view instanceof TextView)
            {
                TextView textView = (TextView) view;
                textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
                                    0, textView.getPaddingBottom());
            }
        }

        /**
         * An empty stored value leaves the field's text untouched. The watcher is added after the
         * text is set so the initial value is not emitted. setFilters replaces every filter with a
         * length limit from getTypeStrMaxLen. Editing is enabled only in PARAMS mode.
         */
        private void bindStringValue(Requirement requirement,
                                     TextView titleView,
                                     EditText valueEdit,
                                     int position)
        {
            if (requirement != null && requirement.getValue() != null)
            {
                if (valueEdit != null)
                {
                    int textColor = getValueColor(requirement);
                    Typeface typeface = getTypefaceForColor(textColor);

                    titleView.setTextColor(textColor);
                    if (typeface != null)
                    {
                        titleView.setTypeface(typeface);
                    }

                    String currentValue = requirement.getValue().getStringValue();
                    if (!TextUtils.isEmpty(currentValue))
                    {
                        valueEdit.setText(currentValue);
                    }

                    addTextWatcher(requirement, valueEdit, position);

                    valueEdit.setEnabled(mode == RequirementsAdapter2.ViewMode.PARAMS);

                    valueEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});

                    if (isStatusOrHistoryMode())
                    {
                        clearRightMargin(valueEdit);
                        clearRightPadding(valueEdit);
                    }

                    valueEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(valueEdit, v, actionId, event));

                    setRowTouchListener(valueEdit, position);
                }
            }
        }

        /**
         * DONE and NEXT both clear focus and hide the keyboard. Returning true consumes every
         * action, so NEXT does not move focus to another field.
         */
        private boolean onEditorAction(EditText valueEdit,
                                       TextView v,
                                       int actionId,
                                       KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
            {
                resetFocus(valueEdit);

                hideKeyboard(v);
            }
            return true;
        }

        private boolean isCommentRequirement(Requirement requirement)
        {
            return requirement.getRequirementId() == -100;
        }

        private boolean isPhoneRequirement(Requirement requirement)
        {
            return requirement.getRequirementId() == -200;
        }

        /**
         * Treats a gap of more than 100 dp between the root's bottom and the visible window frame
         * as an open keyboard. Example: at density 2.75 the limit is 275 px, so an 800 px keyboard
         * counts as visible.
         */
        private boolean isKeyboardVisible(View rootView)
        {
            final Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            final DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
            return (rootView.getBottom() - r.bottom) > (100 * metrics.density);
        }

        /**
         * Flips the value, writes it back into the list at the bound position, and redraws the
         * icon and name color without a full rebind. Then it emits, so the listener gets the
         * toggle after the per-id debounce.
         */
        private void toggleBoolValue(final Requirement requirement,
                                     int position,
                                     View view)
        {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());

            if (requirements != null)
            {
                requirements.set(position, requirement);
            }

            if (requirement.getValue().getBooleanValue())
            {
                Drawable checked = getCheckedDrawable();
                checkView.setImageDrawable(checked);
            }
            else
            {
                Drawable unchecked = BitmapUtils
                        .getTintedDrawable(context, R.drawable.ic_checkbox_unchecked, R.color.accent);
                checkView.setImageDrawable(unchecked);
            }

            int textColor = getValueColor(requirement);
            Typeface typeface = getTypefaceForColor(textColor);

            if (nameView.getCurrentTextColor() != textColor)
            {
                nameView.setTextColor(textColor);
                if (typeface != null)
                {
                    nameView.setTypeface(typeface);
                }
            }

            emitChange(requirement);
        }

        /**
         * The click handler captures this requirement and EditText, so each button steps only its
         * own row.
         */
        private void bindStepperClick(View view,
                                      final EditText numberEdit,
                                      final RequirementsAdapter2.StepDirection direction,
                                      final Requirement requirement,
                                      final String decimalSeparator)
        {
            if (view != null && numberEdit != null && direction != null &&
                    requirement != null && requirement.getValue() != null)
            {
                view.setOnClickListener(v -> stepValue(requirement, direction, numberEdit,
                                                       decimalSeparator, v));
            }
        }

        /**
         * Decimal steps are computed in float and kept only strictly inside (min, max). Otherwise
         * the value is clamped to max for ADD or min for SUB. Example: min 0, max 10, step 0.5,
         * current 9.5, ADD gives 10.0, which is not below 10, so max is stored. Integer steps
         * accept values inclusive of both bounds and clamp otherwise: max 4, current 4, ADD gives
         * 5, which becomes 4.
         */
        private void stepValue(Requirement requirement,
                               RequirementsAdapter2.StepDirection direction,
                               EditText numberEdit,
                               String decimalSeparator,
                               View v)
        {
            if (requirement.getValue().isDecimalValue())
            {
                double currentValue = requirement.getValue().getDecimalValue();
                double maxValue = requirement.getValue().getTypeNumMaxValue();
                double minValue = requirement.getValue().getTypeNumMinValue();
                double step = requirement.getValue().getTypeNumIncrement();

                float afterStep = (float) (direction == RequirementsAdapter2.StepDirection.ADD ? (currentValue + step) : (currentValue - step));

                if (afterStep < maxValue && afterStep > minValue)
                {
                    requirement.getValue().setCurrentValue(afterStep);
                    emitChange(requirement);
                }
                else
                {
                    if (direction == RequirementsAdapter2.StepDirection.ADD)
                    {
                        requirement.getValue().setCurrentValue(maxValue);
                        emitChange(requirement);
                    }
                    else
                    {
                        requirement.getValue().setCurrentValue(minValue);
                        emitChange(requirement);
                    }
                }

                // Setting the text also runs the value watcher from bindNumberValue. It parses the
                // text back into the value and emits again, and the per-id debounce merges both
                // emissions.
                setNumberTextFromValue(requirement, numberEdit);
            }
            else
            {
                long currentValue = requirement.getValue().getNumberValue();
                long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                long minValue = (long) requirement.getValue().getTypeNumMinValue();
                long step = (long) requirement.getValue().getTypeNumIncrement();

                long afterStep = (direction == RequirementsAdapter2.StepDirection.ADD ? (currentValue + step) : (currentValue - step));

                if (afterStep <= maxValue && afterStep >= minValue)
                {
                    requirement.getValue().setCurrentValue(afterStep);
                    emitChange(requirement);
                }
                else
                {
                    if (direction == RequirementsAdapter2.StepDirection.ADD)
                    {
                        requirement.getValue().setCurrentValue(maxValue);
                    }
                    else
                    {
                        requirement.getValue().setCurrentValue(minValue);
                    }
                }

                // Integer text comes from setNumberText, which applies grouping when no locale
                // separator watcher is attached.
                setNumberText(requirement, numberEdit, decimalSeparator);
            }
        }

        /**
         * Clearing focus before requesting it means selectAll also runs when the field already had
         * focus, so a second tap selects the whole value again.
         */
        private void focusAndSelectAll(EditText valueEdit,
                                       View v)
        {
            Editable text = valueEdit.getText();
            if (text != null)
            {
                valueEdit.clearFocus();
                valueEdit.requestFocus();
                valueEdit.selectAll();
            }
        }

        private void selectAllOnFocus(EditText valueEdit,
                                      View v,
                                      boolean hasFocus)
        {
            if (hasFocus)
            {
                Editable text = valueEdit.getText();
                if (text != null)
                {
                    valueEdit.selectAll();
                }
            }
        }

        private void resetFocusIfKeyboardHidden(EditText valueEdit)
        {
            if (!isKeyboardVisible(valueEdit.getRootView()))
            {
                resetFocus(valueEdit);
            }
        }

        /**
         * Clears focus across the activity's decor view tree. Then the field is made non-focusable
         * and focusable again. Making a focused view non-focusable drops its focus, and switching
         * it back lets the next tap focus it.
         */
        private void resetFocus(EditText valueEdit)
        {
            if (valueEdit != null)
            {
                if (context instanceof AppCompatActivity)
                {
                    AppCompatActivity ca = (AppCompatActivity) context;
                    Window window = ca.getWindow();
                    if (window != null)
                    {
                        View decorView = window.getDecorView();
                        if (decorView != null)
                        {
                            decorView.clearFocus();
                        }
                    }
                }
                // Touch-mode focusability is changed in the same order as plain focusability.
                // Restoring both leaves the field tappable as before.
                valueEdit.setFocusableInTouchMode(false);
                valueEdit.setFocusable(false);
                valueEdit.setFocusableInTouchMode(true);
                valueEdit.setFocusable(true);
            }
        }

        /**
         * A decimal value is printed as a float string, for example 2.5 as "2.5". When the locale
         * separator is not a dot, the dot is replaced, giving "2,5", and zeros are added up to
         * getTypeNumFracLen, giving "2,50" for 2 digits. Integers are grouped here only when
         * isLocaleSeparatorUsed is false. When it is true, the DecimalTextWatcher from
         * setInputFilters is on the field.
         */
        private void setNumberText(Requirement requirement,
                                   EditText numberEdit,
                                   String decimalSeparator)
        {
            Requirement.Value value = requirement.getValue();

            if (value != null)
            {
                if (value.isDecimalValue())
                {
                    String formatted = String.valueOf((float) value.getDecimalValue());

                    if (!TextUtils.isEmpty(formatted) && !formatted.contains(decimalSeparator) &&
                            !decimalSeparator.equalsIgnoreCase("."))
                    {
                        formatted = formatted.replaceAll("[.]", decimalSeparator);
                        int separatorIndex = formatted.indexOf(decimalSeparator);
                        String fractionValue = formatted.substring(separatorIndex + 1);
                        if (fractionValue.length() < value.getTypeNumFracLen())
                        {
                            int missingZeroesCount =
                                    value.getTypeNumFracLen() - fractionValue.length();
                            formatted += SpanUtils
                                    .repeat("0", missingZeroesCount);
                        }
                    }

                    numberEdit.setText(NumberUtils.formatNumberText(formatted));
                }
                else
                {
                    long originalInt = value.getNumberValue();

                    if (ThemeUtils.isLocaleSeparatorUsed())
                    {
                        numberEdit.setText(NumberUtils.formatNumberText(String.valueOf(originalInt)));
                    }
                    else
                    {
                        numberEdit.setText(NumberUtils.applyGrouping(NumberUtils.formatNumberText(String.valueOf(originalInt))));
                    }
                }
            }
        }

        /**
         * A decimal value with fraction digits goes through AmountFormatter, and a whole one
         * through intFormat, so 3.0 shows as 3. A non-decimal value prefers a nonzero decimal
         * reading truncated to long. Only when that reading is zero does it use the number value,
         * grouped under the same locale separator rule as setNumberText.
         */
        private void setNumberTextFromValue(Requirement requirement,
                                            EditText numberEdit)
        {
            Requirement.Value value = requirement.getValue();

            if (value != null)
            {
                if (value.isDecimalValue())
                {
                    if (requirement.getValue().isDecimalValue())
                    {
                        float decimalValue = (float) value.getDecimalValue();
                        String formatted = String.valueOf(decimalValue);

                        int fracLen = NumberUtils.getFractionDigits(decimalValue);

                        if (fracLen > 0)
                        {
                            // Changes the shared decimalFormat, so later formatting in any row
                            // also allows zero minimum fraction digits.
                            decimalFormat.setMinimumFractionDigits(0);
                            AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, fracLen);
                            formatted = amountFormatter.format(formatted, decimalValue);
                            numberEdit.setText(NumberUtils.formatNumberText(formatted));
                        }
                        else
                        {
                            numberEdit.setText(NumberUtils.formatNumberText(intFormat.format((int) decimalValue)));
                        }
                    }
                    else
                    {
                        long value1 = requirement.getValue().getNumberValue();
                        String formatted = String.valueOf(value1);
                        formatted = NumberUtils.formatNumberText(formatted);

                        numberEdit.setText(NumberUtils.formatNumberText(formatted));
                    }
                }
                else
                {
                    double decimalValue = value.getDecimalValue();
                    if (decimalValue != 0)
                    {
                        String formatted = String.valueOf((long) decimalValue);
                        numberEdit.setText(NumberUtils.formatNumberText(formatted));
                    }
                    else
                    {
                        long originalInt = value.getNumberValue();
                        String formatted;

                        if (ThemeUtils.isLocaleSeparatorUsed())
                        {
                            formatted = NumberUtils.formatNumberText(String.valueOf(originalInt));
                            numberEdit.setText(formatted);
                        }
                        else
                        {
                            formatted = NumberUtils.formatNumberText(String.valueOf(originalInt));
                            numberEdit.setText(NumberUtils.applyGrouping(formatted));
                        }
                    }
                }
            }
        }

        /**
         * Caps the field at half the screen width minus the two stepper controls and four small
         * margins. Example: 1080 px screen, 120 px controls and 16 px margins give 540 - 240 - 64
         * = 236 px. getDimension returns pixels.
         */
        private void limitEditWidth(EditText numberEdit)
        {
            int controlSize = (int) context.getResources()
                    .getDimension(R.dimen.attr_number_control_size);
            int screenWidth = ScreenUtils.getScreenWidth();
            int halfScreenWidth = screenWidth / 2;
            int maxEditWidth = halfScreenWidth - controlSize * 2;
            maxEditWidth -= (int) context.getResources()
                    .getDimension(R.dimen.small_margin) * 4;
            numberEdit.setMaxWidth(maxEditWidth);
        }

        /**
         * The watcher stays on the field for the holder's lifetime. It runs after every change,
         * including programmatic setText from the steppers, and each run rewrites the value,
         * refreshes colors and emits.
         */
        private void addValueWatcher(final Requirement requirement,
                                     final int position,
                                     final EditText numberEdit)
        {
            numberEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start,
                                              int count,
                                              int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s,
                                          int start,
                                          int before,
                                          int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (requirements != null)
                    {
                        // Digit normalization follows the locale's digits. With 0-9 digits, only the
                        // whitespace and separator cleanup is applied before parsing.
                        String normalized = !ThemeUtils.isDefaultNumerals() ? NumberUtils
                                .toLatinDigits(normalizeNumber(s)) : normalizeNumber(s);
                        // The value's own decimal flag chooses the parser, so "2.5" parses as a
                        // double for a decimal value and goes to NumberUtils.parseInt otherwise.
                        if (requirement.getValue().isDecimalValue())
                        {
                            requirement.getValue()
                                    .setCurrentValue(NumberUtils.parseDouble(normalized));
                        }
                        else
                        {
                            requirement.getValue()
                                    .setCurrentValue(NumberUtils.parseInt(normalized));
                        }

                        // Writes the same object back at its bound position. This keeps the list
                        // in step even when the element there had been replaced.
                        requirements.set(position, requirement);

                        int textColor = getValueColor(requirement);
                        Typeface typeface = getTypefaceForColor(textColor);

                        if (nameView.getCurrentTextColor() != textColor)
                        {
                            nameView.setTextColor(textColor);
                        }

                        if (typeface != null)
                        {
                            nameView.setTypeface(typeface);
                        }

                        if (numberEdit.getCurrentTextColor() != textColor)
                        {
                            numberEdit.setTextColor(textColor);
                        }

                        emitChange(requirement);
                    }
                }

                // Drops whitespace, turns commas into dots and cuts a trailing separator.
                private String normalizeNumber(Editable s)
                {
                    // Example: " 1 234,5 " becomes "1234.5", and "12," becomes "12." and then "12"
                    // once the trailing dot is cut. A lone "." is kept, because the length check
                    // needs more than one character.
                    String normalized = s.toString().trim().replaceAll("[\\s]", "")
                        .replaceAll("[,]", ".");
                    if ((normalized.length() > 1 && normalized.endsWith(".") || normalized.endsWith(",")))
                    {
                        normalized = normalized.substring(0, normalized.length() - 1);
                    }
                    return normalized;
                }
            });
        }

        /**
         * Uses setOnClickListener and setOnFocusChangeListener, which replace earlier listeners,
         * so rebinding does not stack them.
         */
        private void setEditClickListeners(EditText numberEdit)
        {
            numberEdit.setOnClickListener(view -> focusAndSelectAll(numberEdit, view));

            numberEdit.setOnFocusChangeListener((view, hasFocus) -> selectAllOnFocus(numberEdit, view, hasFocus));
        }

        /**
         * setFilters replaces every filter on the field. Decimal values accept digits and
         * separators. Integer values accept digits plus the grouping separator, and a minus sign
         * when negatives are allowed: with a space separator the allowed symbols are "- ". A
         * DecimalTextWatcher is added only when locale separators are in use, with zero fraction
         * digits for integers and the value's min and max in both cases.
         */
        private void setInputFilters(Requirement requirement,
                                     EditText numberEdit,
                                     String decimalSeparator,
                                     String groupingSeparator)
        {
            if (requirement.getValue().isDecimalValue())
            {
                numberEdit.setFilters(new InputFilter[]{new DigitsAndSeparatorsFilter()});
                if (ThemeUtils.isLocaleSeparatorUsed())
                {
                    numberEdit.addTextChangedListener(
                            new DecimalTextWatcher(numberEdit, groupingSeparator, decimalSeparator,
                                                   requirement.getValue().getTypeNumFracLen(),
                                                   requirement.getValue().getTypeNumMaxValue(),
                                                   requirement.getValue().getTypeNumMinValue()));
                }
            }
            else
            {
                String allowedSymbols = groupingSeparator;
                if (requirement.getValue().negativeValuesAllowed())
                {
                    allowedSymbols = "-" + groupingSeparator;
                }

                NumericSymbolsFilter numericFilter = new NumericSymbolsFilter();
                numericFilter.setAllowedSymbols(allowedSymbols);
                numberEdit.setFilters(new InputFilter[]{numericFilter});
                if (ThemeUtils.isLocaleSeparatorUsed())
                {
                    numberEdit.addTextChangedListener(
                            new DecimalTextWatcher(numberEdit, groupingSeparator, decimalSeparator, 0,
                                                   requirement.getValue().getTypeNumMaxValue(),
                                                   requirement.getValue().getTypeNumMinValue()));
                }
            }
        }

        /**
         * onTextChanged writes the trimmed text into the value on every keystroke and emits. The
         * emit depends on the list being set, but the name color is recomputed in every case.
         */
        private void addTextWatcher(final Requirement requirement,
                                    EditText valueEdit,
                                    final int position)
        {
            valueEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start,
                                              int count,
                                              int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s,
                                          int start,
                                          int before,
                                          int count)
                {
                    if (requirements != null)
                    {
                        String inputString = s.toString().trim();
                        requirement.getValue().setCurrentValue(inputString);
                        requirements.set(position, requirement);

                        emitChange(requirement);
                    }

                    int textColor = getValueColor(requirement);
                    Typeface typeface = getTypefaceForColor(textColor);

                    if (nameView.getCurrentTextColor() != textColor)
                    {
                        nameView.setTextColor(textColor);
                        if (typeface != null)
                        {
                            nameView.setTypeface(typeface);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });
        }

        private void addLayoutListener(EditText valueEdit)
        {
            // This listener runs on every layout pass while the field is attached. Hiding the
            // keyboard by any means clears the field's focus.
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> resetFocusIfKeyboardHidden(valueEdit);

            // The listener is registered at once and also managed across attach and detach, so it
            // works whether or not the field is already in a window.
            valueEdit.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            valueEdit.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View v)
                {
                    // Removing before adding keeps exactly one registration on the observer the
                    // view has after attaching, even when it was already registered.
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v)
                {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            });
        }

        /**
         * In PARAMS mode, values still at their default use the muted default color: a false
         * checkbox, an empty string, or an unchanged number, list, enum or date. Example: an empty
         * STR value is muted, while a STR whose string is null gets the normal color. All other
         * values, and all values outside PARAMS, get the selected or primary color as ThemeUtils
         * decides. Link rows are primary only in PARAMS with a non-empty comment or phone.
         */
        private int getValueColor(Requirement requirement)
        {
            if (requirement != null)
            {
                Requirement.Value value = requirement.getValue();

                if (value != null)
                {
                    Requirement.ValueType valueType = value.getValueType();

                    if (mode == RequirementsAdapter2.ViewMode.PARAMS)
                    {
                        if ((valueType == Requirement.ValueType.BOOL &&
                                !value.getBooleanValue()) || (valueType == Requirement.ValueType.STR &&
                                value.getStringValue() != null && value.getStringValue().isEmpty()) ||
                                (valueType == Requirement.ValueType.NUM ||
                                        valueType == Requirement.ValueType.NUM_LIST || valueType == Requirement.ValueType.ENUM ||
                                        valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME) && !value.isValueChanged())
                        {
                            return ContextCompat
                                    .getColor(context, R.color.attrs_default_text_color);
                        }
                    }

                    return ContextCompat
                            .getColor(context, ThemeUtils.isSelectedColorEnabled() ? R.color.attrs_selected_text_color : R.color.primary_text_color);
                }
                else
                {
                    if (mode == RequirementsAdapter2.ViewMode.PARAMS)
                    {
                        if ((isCommentRequirement(requirement) && !getCommentText().isEmpty()) ||
                                isPhoneRequirement(requirement) && !getStoredPhone().isEmpty())
                        {
                            return ContextCompat
                                    .getColor(context, R.color.primary_text_color);
                        }
                    }
                }
            }

            return ContextCompat
                    .getColor(context, R.color.attrs_default_text_color);
        }

        /**
         * Compares against the default color resource, so only muted rows get the light font.
         * Every other color gets regular sans-serif.
         */
        private Typeface getTypefaceForColor(int textColor)
        {
            Typeface typeface;
            if (textColor == ContextCompat
                    .getColor(context, R.color.attrs_default_text_color))
            {
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
            }
            else
            {
                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
            }
            return typeface;
        }

        private void hideKeyboard(View v)
        {
            if (v != null)
            {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    // Uses the field's window token. Flag 0 hides the keyboard whether it was
                    // opened implicitly or explicitly.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        /**
         * The phone row shows the masked phone, plus a space and the note when both are non-empty.
         * With no phone it clears the subtitle. The comment row shows the current order comment.
         * In every mode setupItemView gets the row's clickable child and the row id (-100 or -200)
         * where other rows pass the adapter position.
         */
        private void bindSpecialTitle(Requirement requirement)
        {
            if (requirement != null)
            {
                if (requirement.getRequirementId() == -200)
                {
                    String storedString = getStoredString();
                    String storedPhone = getStoredPhone();

                    if (!TextUtils.isEmpty(storedPhone))
                    {
                        storedPhone = formatText(storedPhone);

                        if (!TextUtils.isEmpty(storedPhone) && !TextUtils.isEmpty(storedString))
                        {
                            storedPhone += " " + storedString;
                        }

                        subtitleView.setText(storedPhone);
                    }
                    else
                    {
                        subtitleView.setText(null);
                    }
                }
                else if (requirement.getRequirementId() == -100)
                {
                    subtitleView.setText(getCommentText());
                }

                RequirementsAdapter3.this.setupItemView(rootView.findViewById(R.id.clickable),
                                                        (int) requirement.getRequirementId());
            }
        }

        private String getCommentText()
        {
            // Reads the uncreated order directly on each call, so the subtitle and the row color
            // always show the latest comment.
            String comment = OrderManager2.getInstance().getUncreatedOrder().getComment();
            if (comment != null)
            {
                return comment;
            }
            else
            {
                return "";
            }
        }

        /**
         * Returns the other phone note, or "" when there is none, so callers can check emptiness
         * without null checks.
         */
        private String getStoredString()
        {
            String storedString = "";
            String storedString1 = OrderManager2.getInstance().getOtherPhoneNote();
            if (storedString1 != null)
            {
                storedString = storedString1;
            }
            return storedString;
        }

        /**
         * Returns the other phone, or "" when none is stored. getValueColor and bindSpecialTitle
         * both depend on that non-null result.
         */
        private String getStoredPhone()
        {
            String storedString = "";
            String storedString1 = OrderManager2.getInstance().getOtherPhone();
            if (storedString1 != null)
            {
                storedString = storedString1;
            }
            return storedString;
        }

        /**
         * Builds a terminated mask from the configured phone mask, after replacing
         * LanguageCodeFormat.REPLACED with REPLACEMENT and parsing it as underscore-digit slots.
         * With no mask configured it uses the library's predefined RUS_PHONE_NUMBER slots. The raw
         * text is inserted from the front and the masked string returned. Empty input returns
         * null.
         */
        private String formatText(String text)
        {
            String formatted = null;

            if (!TextUtils.isEmpty(text))
            {
                String language = ConfigManager.getInstance().getPhoneMask();

                ru.tinkoff.decoro.MaskImpl phoneNumber = ru.tinkoff.decoro.MaskImpl.createTerminated(language == null ? ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER
                        : new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots(language.replace(LanguageCodeFormat.REPLACED,
                                                          LanguageCodeFormat.REPLACEMENT)));
                phoneNumber.insertFront(text);

                formatted = phoneNumber.toString();
            }

            return formatted;
        }

        /**
         * PARAMS mode shows the plain checked icon. Other modes tint it with the disabled
         * secondary accent, which marks the box as read-only.
         */
        private Drawable getCheckedDrawable()
        {
            return mode == RequirementsAdapter2.ViewMode.PARAMS ? BitmapUtils
                .getDrawable(context, R.drawable.ic_checkbox_checked) : BitmapUtils
                .getTintedDrawable(context, R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
        }

        /**
         * Outside PARAMS mode no click listener is set, so the checkbox only shows its state.
         */
        private void setCheckboxClick(final Requirement requirement,
                                      final int position)
        {
            if (mode == RequirementsAdapter2.ViewMode.PARAMS)
            {
                checkView.setOnClickListener(view -> toggleBoolValue(requirement, position, view));
            }
        }

        /**
         * Chooses the checked or unchecked icon the same way toggleBoolValue does, but only for
         * the current state.
         */
        private void updateCheckboxImage(Requirement requirement)
        {
            if (requirement.getValue().getBooleanValue())
            {
                Drawable checked = getCheckedDrawable();
                checkView.setImageDrawable(checked);
            }
            else
            {
                Drawable unchecked = BitmapUtils
                        .getTintedDrawable(context, R.drawable.ic_checkbox_unchecked, R.color.accent);
                checkView.setImageDrawable(unchecked);
            }
        }
    }
}
