/*
 * Wraps a Material text field that edits either the entrance or the apartment number of the
 * departure address held by OrderManager2, chosen with setDisplayType before onContentReady runs.
 * onContentReady fills the field from that address, sets the hint and helper text, shows the clear
 * button when text is present and adds an input filter for the chosen InputType. The text watcher
 * and the Done-action listener are built once at construction. They are attached only while the
 * view is on a window: added in onAttachedToWindow and removed in onDetachedFromWindow. Each edit
 * is reformatted when the locale separator is in use. For the entrance, an empty value shows a
 * required hint when OrderManager2 marks the entrance as mandatory.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import text.NumberUtils;
import text.SpanUtils;
import text.ThemeUtils;

import resources.ColorResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.base.AlphanumericInputFilter;
import app.ui.base.BasicTextInputFilter;
import app.ui.base.OverscrollDisabledLayout;

import orders.OrderManager2;

public class CompoundNumericTextView extends OverscrollDisabledLayout {
    private TextInputLayout inputLayout;
    private TextInputEditText editText;
    private ImageView clearButton;
    /**
     * With NONE, onContentReady skips filling the field and afterTextChanged skips the
     * clear-button and helper-text handling.
     */
    private DisplayType displayType = DisplayType.NONE;

    /**
     * Stays null until setNumericInputType is called. While null, applyInputFilters changes
     * neither the input type nor the filters.
     */
    private InputType inputType;
    private EditorDoneListener actionListener;
    private TextWatcher textWatcher;
    private TextView.OnEditorActionListener editorActionListener;

    /**
     * True only between the formatter's own setText and the nested callback that setText triggers.
     */
    private boolean formatting;

    public CompoundNumericTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void addTextWatcher() {
        editText.addTextChangedListener(textWatcher);
    }

    private void setupClickListeners() {
        clearButton.setOnClickListener(this::onClearClicked);
    }

    private TextView.OnEditorActionListener getActionListener() {
        return this::onEditorAction;
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit is replaced with NumberUtils.formatNumberText. The nested onTextChanged caused
                // by setText sees the flag, clears it and returns, so one edit is formatted once
                // and there is no loop.
                if (ThemeUtils.isLocaleSeparatorUsed()) {
                    if (formatting) {
                        formatting = false;
                        return;
                    }
                    formatting = true;
                    String number = s.toString();
                    String formattedNumber = NumberUtils.formatNumberText(number);
                    editText.setText(formattedNumber);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only ENTRANCE and APARTMENT react here. A blank " " message keeps the helper
                // line enabled but empty, whereas null in setHelperText disables it.
                if (displayType == DisplayType.ENTRANCE || displayType == DisplayType.APARTMENT) {
                    if (s != null && !s.toString().isEmpty()) {
                        clearButton.setVisibility(VISIBLE);
                        setHelperText(" ", true);
                    } else {
                        clearButton.setVisibility(GONE);
                        // The required hint appears only for an empty entrance while OrderManager2
                        // reports the entrance as mandatory.
                        if (displayType == DisplayType.ENTRANCE && OrderManager2.getInstance().isEntranceMandatory()) {
                            setHelperText(getResources().getString(R.string.address_editable_entrance_required_hint), true);
                        } else  {
                            setHelperText(" ", true);
                        }
                    }
                    // Keeps the cursor at the end, including after the formatter replaces the
                    // whole text.
                    if (editText.getText() != null)
						editText.setSelection(editText.getText().length());
                }
            }
        };
    }

    private void setupFocusListener() {
        editText.setOnFocusChangeListener(this::onFocusChanged);
    }

    private void removeTextWatcher() {
        editText.removeTextChangedListener(textWatcher);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_numeric_text_view, this, true);
        findViews();
        setupClickListeners();
        setupFocusListener();
        // Built here but attached only in onAttachedToWindow, so edits made while the view is
        // detached are neither formatted nor checked.
        textWatcher = getWatcher();
        editorActionListener = getActionListener();
    }

    private void findViews() {
        inputLayout = findViewById(R.id.entrance_layout);
        editText = findViewById(R.id.entrance_content);
        clearButton = findViewById(R.id.clear_entrance);
    }

    private void onClearClicked(View view) {
        // While attached, clearing fires the watcher. For ENTRANCE or APARTMENT, the watcher then
        // hides the clear button and updates the helper text.
        editText.setText(null);
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            if (editText.getText() != null) editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Returns false so the IME's default handling of the action still runs after the listener is
     * told.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if( actionId== EditorInfo.IME_ACTION_DONE) {
            if (actionListener != null) {
                actionListener.onEditorDone();
            }
        }
        return false;
    }

    private void removeEditorActionListener() {
        editText.setOnEditorActionListener(null);
    }

    private void fillApartmentNumber() {
        AddressBeforeCreating addressBeforeCreating = OrderManager2.getInstance().getDepartureAddress();
        if (addressBeforeCreating != null) {
            editText.setText(addressBeforeCreating.getApartmentNumber());
        }
        // The apartment variant sets only a styled hint and leaves the helper text unchanged.
        inputLayout.setHint(SpanUtils.applyStyle(getResources().getString(R.string.apartment_label)));
    }

    private void setEditorActionListener() {
        editText.setOnEditorActionListener(editorActionListener);
    }

    private void fillEntranceNumber() {
        AddressBeforeCreating addressBeforeCreating = OrderManager2.getInstance().getDepartureAddress();
        if (addressBeforeCreating != null) {
            editText.setText(addressBeforeCreating.getEntranceNumber());
        }
        inputLayout.setHint(getResources().getString(R.string.address_editable_entrance));
        // The required hint needs a known address whose entrance is empty. A null address or a
        // filled entrance hides the helper line.
        if (OrderManager2.getInstance().isEntranceMandatory() && addressBeforeCreating != null && TextUtils.isEmpty(addressBeforeCreating.getEntranceNumber())) {
            setHelperText(getResources().getString(R.string.address_editable_entrance_required_hint), true);
        } else {
            setHelperText(null, true);
        }
    }

    private void applyInputFilters() {
        // Starts from the field's current filters and appends one for the InputType. TEXT gets the
        // plain text input class and BasicTextInputFilter; NUMBERS gets the number input class and
        // AlphanumericInputFilter.
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));

        if (inputType == InputType.TEXT) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
            filters.add(new BasicTextInputFilter());
        } else if (inputType == InputType.NUMBERS) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            filters.add(new AlphanumericInputFilter());
        }
        InputFilter[] inputFilter = new InputFilter[filters.size()];
        filters.toArray(inputFilter);
        editText.setFilters(inputFilter);
    }

    private void updateClearButtonVisibility() {
        // A null Editable is treated the same as empty text.
        String entranceNumber = editText.getText() != null? editText.getText().toString() : null;
        if (entranceNumber == null || entranceNumber.isEmpty()) {
            clearButton.setVisibility(GONE);
        } else {
            clearButton.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onContentReady() {
        // Filling comes first so that updateClearButtonVisibility sees the loaded text.
        if (displayType == DisplayType.ENTRANCE) {
            fillEntranceNumber();
        } else if (displayType == DisplayType.APARTMENT) {
            fillApartmentNumber();
        }
        updateClearButtonVisibility();
        applyInputFilters();
    }

    /**
     * Returns the trimmed text, or an empty string when the field has no Editable.
     */
    public String getContent() {
        if (editText.getText() != null)
            return editText.getText().toString().trim();
        else
            return "";
    }

    public TextInputEditText getEditableView() {
        return editText;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addTextWatcher();
        setEditorActionListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeTextWatcher();
        removeEditorActionListener();
        super.onDetachedFromWindow();
    }

    /**
     * action is an EditorInfo IME option; only IME_ACTION_DONE reaches the EditorDoneListener.
     */
    public void setAction(int action) {
        editText.setImeOptions(action);
    }

    public void setDisplayType(DisplayType displayType) {
        // null is ignored and the previous type is kept.
        if (displayType != null)
            this.displayType = displayType;
    }

    public void setListener(EditorDoneListener listener) {
        actionListener = listener;
    }

    public void setNumericInputType() {
        inputType = InputType.NUMBERS;
    }

    /**
     * null hides the helper line. Any other message is shown in holo red when isError is true, and
     * otherwise in the order-history text color.
     */
    public void setHelperText(String message, boolean isError) {
        if (message == null) {
            inputLayout.setHelperTextEnabled(false);
            inputLayout.setHelperText(null);
        } else {
            inputLayout.setHelperTextEnabled(true);
            inputLayout.setHelperText(message);
            ColorStateList color;
            if (isError) {
                color = ColorResolver.resolve(getContext(), android.R.color.holo_red_dark);
            } else {
                color = ColorResolver.resolve(getContext(), R.color.order_history_text_color);
            }
            inputLayout.setHelperTextColor(color);
        }
    }

    public enum DisplayType  {
        ENTRANCE,
        APARTMENT,
        NONE
    }

    public interface EditorDoneListener {
        void onEditorDone();
    }

    public enum InputType  {
        NUMBERS,
        TEXT
    }
}
