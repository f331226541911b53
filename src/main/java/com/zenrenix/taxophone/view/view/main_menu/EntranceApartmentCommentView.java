/*
 * Edits the entrance, apartment and comment of the order's departure address in a menu panel. It
 * reads from and writes back to the AddressBeforeCreating held by OrderManager2. onContentReady
 * loads the address into the address row, the numeric fields and the comment box, and shows only
 * the fields that OrderManager2 enables. saveEntranceApartmentData writes the values back when an
 * editor reports done, from tryClose and on detach. When the entrance is mandatory and empty, the
 * done action and tryClose show a dialog instead of closing; its buttons either refocus the
 * entrance or clear it and close.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import analytics.Analytics;

import text.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

import dialogs.AlertDialogs;

import app.ui.base.BasicTextInputFilter;
import app.ui.base.OverscrollDisabledLayout;

import orders.OrderManager2;

/**
 * Implements EditorDoneListener so that both numeric fields send their done action straight into
 * onEditorDone.
 */
public class EntranceApartmentCommentView extends OverscrollDisabledLayout implements CompoundNumericTextView.EditorDoneListener {

    private EntranceApartmentListener listener;
    private CompoundNumericTextView entranceView;
    private CompoundNumericTextView apartmentView;

    private TextInputEditText commentEdit;
    private CompoundSimpleTextView addressView;
    private TextInputLayout commentLayout;
    private ImageView clearCommentButton;
    private TextWatcher commentWatcher;
    /**
     * When false, neither onEditorDone nor the dialog's negative button calls
     * listener.onCloseRequested, although data is still saved or the entrance cleared.
     */
    private boolean canSendFinishViewEvent = true;
    private TextView.OnEditorActionListener editorActionListener;

    public EntranceApartmentCommentView(Context context) {
        super(context);
        initView();
    }

    /**
     * The layout must be inflated before any findViewById. The watcher and action listener are
     * only built here; they are attached in onAttachedToWindow.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_entrance, this, true);
        initAddressView();
        initEntranceApartmentViews();
        setClearCommentClick();
        addCommentLengthFilter();
        setFocusListeners();

        commentWatcher = getWatcher();
        editorActionListener = getActionListener();
    }

    private void onAddressClicked(View view) {
        if(listener != null) {
            listener.onAddressSelected();
        }
    }

    private void initAddressView() {
        addressView = findViewById(R.id.address_view);
        addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        addressView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
        addressView.setInteractable(true);
        addressView.onContentReady();
        addressView.setOnClickListener(this::onAddressClicked);
    }

    private void focusEntrance() {
        entranceView.requestFocus();
        toggleKeyboard();
    }

    private void onEntranceRequested() {
        if(listener != null) {
            listener.onEntranceNeeded();
        }

        // Focus moves and the keyboard is toggled 750 ms later, after the listener has been told
        // through onEntranceNeeded.
        entranceView.postDelayed(this::focusEntrance, 750);
    }

    public void showEntranceRequiredDialog() {
        // The cast requires the context to be an AppCompatActivity. The positive button leads to
        // onEntranceDialogPositive and the negative one to onEntranceDialogNegative.
        new AlertDialogs.Builder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.address_editable_entrance_required_dialog_msg)
                .setPositiveButton(R.string.enter_entrance_msg, this::onEntranceDialogPositive)
                .setNegativeButton(R.string.app_error_dialog_btn, this::onEntranceDialogNegative)
                .setCancelable(false)
                .show(null);
    }

    private void focusEntranceAndShowKeyboard() {
        entranceView.requestFocus();
        toggleKeyboard();
    }


    private void initEntranceApartmentViews() {
        commentLayout = findViewById(R.id.order_comment_layout);
        commentEdit = findViewById(R.id.order_comment);
        // Done on the comment routes through onEditorAction, which validates and closes.
        // setRawInputType sets the text class without replacing the field's key listener.
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        clearCommentButton = findViewById(R.id.clear_comment);
        entranceView = findViewById(R.id.entrance_view);
        entranceView.setDisplayType(CompoundNumericTextView.DisplayType.ENTRANCE);
        // Done on either numeric field reaches onEditorDone directly, without the
        // mandatory-entrance check that onEditorAction performs.
        entranceView.setListener(this);
        entranceView.onContentReady();

        apartmentView = findViewById(R.id.apartment_view);
        apartmentView.setDisplayType(CompoundNumericTextView.DisplayType.APARTMENT);
        apartmentView.setListener(this);
        apartmentView.onContentReady();
    }

    private void setFocusListeners() {
        commentEdit.setOnFocusChangeListener(this::onCommentFocusChanged);
        entranceView.getEditableView().setOnFocusChangeListener(this::onEntranceFocusChanged);
    }

    private void setCommentEditorAction() {
        commentEdit.setOnEditorActionListener(editorActionListener);
    }

    private void onCommentFocusChanged(View view, boolean hasFocus) {
        if (hasFocus && commentEdit.getText() != null) {
            // Places the cursor after the existing comment when the field gains focus, so typing
            // appends.
            commentEdit.setSelection(commentEdit.getText().length());
        }
    }

    /**
     * Gaining focus logs on_entrance_edit. Losing focus logs on_entrance_fill if the entrance has
     * text and on_entrance_remove if it is empty; for example, leaving "3" logs fill and leaving
     * "" logs remove. Each event carries an empty Bundle.
     */
    private void onEntranceFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            Bundle bundle = new Bundle();
            Analytics.getInstance().logEvent("on_entrance_edit", bundle);
        } else {
            int length = entranceView.getContent().length();
            if (length != 0) {
                Bundle bundle = new Bundle();
                Analytics.getInstance().logEvent("on_entrance_fill", bundle);
            } else {
                Bundle bundle = new Bundle();
                Analytics.getInstance().logEvent("on_entrance_remove", bundle);
            }
        }
    }

    /**
     * Only IME_ACTION_DONE is handled. A mandatory, empty entrance shows the dialog only if the
     * listener also reports isEntranceRequired; with no listener or a false answer, nothing
     * happens and the panel stays open. In every other case the data is saved and a close is
     * requested. Returning false leaves the event unconsumed.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (OrderManager2.getInstance().isEntranceMandatory() && TextUtils.isEmpty(entranceView.getContent())) {
                if(listener != null && listener.isEntranceRequired()) {
                    showEntranceRequiredDialog();
                    hideKeyboard(entranceView);
                }
            } else {
                onEditorDone();
            }
        }

        return false;
    }

    private void onClearCommentClicked(View v) {
        commentEdit.setText(null);
    }

    private void setClearCommentClick() {
        clearCommentButton.setOnClickListener(this::onClearCommentClicked);
    }

    private void addCommentLengthFilter() {
        // Copies the filters already on the field and appends BasicTextInputFilter, so filters set
        // from the layout are kept rather than replaced.
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(commentEdit.getFilters()));
        filters.add(new BasicTextInputFilter());

        InputFilter[] filtersArray = new InputFilter[filters.size()];
        filters.toArray(filtersArray);

        commentEdit.setFilters(filtersArray);
    }

    private void refreshEntranceView() {
        // Only an enabled field is re-rendered; a disabled one is left as it was and hidden by
        // updateVisibility.
        if (OrderManager2.getInstance().isEntranceEnabled()) {
            entranceView.onContentReady();
        }
    }

    private void refreshApartmentView() {
        if (OrderManager2.getInstance().isApartmentEnabled()) {
            apartmentView.onContentReady();
        }
    }

    /**
     * Entrance and apartment advance with Next. Only the comment ends with Done, which is the
     * action onEditorAction checks.
     */
    private void setEntranceApartmentActions() {
        entranceView.setAction(EditorInfo.IME_ACTION_NEXT);
        apartmentView.setAction(EditorInfo.IME_ACTION_NEXT);
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    public void updateAddress() {
        AddressBeforeCreating address = OrderManager2.getInstance().getDepartureAddress();

        if(address != null) {
            addressView.setInitialAddress(address);
            addressView.onContentReady();
        }
    }

    private void updateCommentField() {
        AddressBeforeCreating address = OrderManager2.getInstance().getDepartureAddress();

        if (address != null) {
            commentEdit.setText(address.getComment());
            // The clear button is set here directly because the text watcher is registered only
            // while attached, so loading text before attach would not update it.
            clearCommentButton.setVisibility(TextUtils.isEmpty(address.getComment()) ?
                    GONE : VISIBLE);
        } else {
            commentEdit.setText(null);
            clearCommentButton.setVisibility(GONE);
        }

        commentLayout.setHint(getResources().getString(R.string.order_comment_hint));
    }

    private void updateVisibility() {
        OrderManager2 om = OrderManager2.getInstance();
        entranceView.setVisibility(om.isEntranceEnabled() ? VISIBLE : GONE);
        apartmentView.setVisibility(om.isApartmentEnabled() ? VISIBLE : GONE);
        // The comment box shows when at least one of entrance or apartment is enabled. With both
        // disabled it is hidden, and saveEntranceApartmentData leaves the stored comment
        // untouched.
        commentLayout.setVisibility(om.isEntranceEnabled() || om.isApartmentEnabled()
                ? VISIBLE : GONE);
    }

    // False while a mandatory entrance is empty and the listener requires it
    public boolean canClose() {
        if (OrderManager2.getInstance().isEntranceMandatory() && TextUtils.isEmpty(entranceView.getContent())) {
            // With no listener, closing is allowed even when the entrance is mandatory and empty.
            return listener == null || !listener.isEntranceRequired();
        }
        return true;
    }

    public boolean tryClose() {
        // Closes at once when the entrance is optional, filled, or the view is not shown. The
        // return value is isAttachedToWindow read after onEditorDone, so it reflects the state
        // after any close callback has run.
        if (!OrderManager2.getInstance().isEntranceMandatory()
                || !TextUtils.isEmpty(entranceView.getContent())
                || !isShown()) {
            onEditorDone();
            return isAttachedToWindow();
        }

        // In the blocked case the method returns true whether or not the dialog appeared, and
        // nothing is saved.
        if(listener != null && listener.isEntranceRequired()) {
            showEntranceRequiredDialog();
            hideKeyboard(entranceView);
        }

        return true;
    }

    public void onEntranceDialogPositive() {
        // Posting defers onEntranceRequested to a later message on the current thread's looper,
        // after the button callback has returned.
        Handler handler = new Handler();
        handler.post(this::onEntranceRequested);
    }

    public void onEntranceDialogNegative() {
        AddressBeforeCreating addressBeforeCreating = OrderManager2.getInstance().getDepartureAddress();
        if(addressBeforeCreating != null) {
            // Clears only the entrance number; the apartment and comment keep their stored values.
            // It then requests a close just as done does.
            addressBeforeCreating.setEntranceNumber(null);
        }

        if(listener != null && canSendFinishViewEvent) {
            listener.onCloseRequested();
        }
    }

    private TextView.OnEditorActionListener getActionListener() {
        return this::onEditorAction;
    }

    private void addCommentWatcher() {
        commentEdit.addTextChangedListener(commentWatcher);
    }

    private void removeCommentWatcher() {
        commentEdit.removeTextChangedListener(commentWatcher);
    }

    private void clearEditorAction() {
        commentEdit.setOnEditorActionListener(null);
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible exactly when the comment has at least one character;
                // a comment of spaces alone counts.
                if (s != null && !s.toString().isEmpty()) {
                    clearCommentButton.setVisibility(VISIBLE);
                } else {
                    clearCommentButton.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so reattaching does not stack duplicate
        // watchers or editor-action listeners.
        addCommentWatcher();
        setCommentEditorAction();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Saving runs before the listeners are removed and before super, while the fields still
        // hold the input.
        saveEntranceApartmentData();
        removeCommentWatcher();
        clearEditorAction();
        super.onDetachedFromWindow();
    }

    private void saveEntranceApartmentData() {
        // isShown needs this view and all its ancestors to be visible and attached; otherwise
        // nothing is written.
        if (isShown()) {
            AddressBeforeCreating address = OrderManager2.getInstance().getDepartureAddress();
            if (address != null) {
                // Values are trimmed, so " 4 " becomes "4" before it is parsed and stored.
                String entranceNumber = entranceView.getContent() != null ? entranceView.getContent().trim() : null;
                String apartmentNumber = apartmentView.getContent() != null ? apartmentView.getContent().trim() : null;
                String comment = commentEdit.getText() != null ? commentEdit.getText().toString().trim() : null;
                // A number is stored only when NumberUtils.parseInt does not return -1 and its
                // field is enabled; otherwise it is set to null, so a disabled field always clears
                // the stored number. The comment is written as it stands, even if empty, whenever
                // either field is enabled.
                if (NumberUtils.parseInt(entranceNumber) != -1 && OrderManager2.getInstance().isEntranceEnabled()) {
                    address.setEntranceNumber(entranceNumber);
                } else {
                    address.setEntranceNumber(null);
                }
                if (NumberUtils.parseInt(apartmentNumber) != -1 && OrderManager2.getInstance().isApartmentEnabled()) {
                    address.setApartmentNumber(apartmentNumber);
                } else {
                    address.setApartmentNumber(null);
                }
                if ((OrderManager2.getInstance().isEntranceEnabled() || OrderManager2.getInstance().isApartmentEnabled())) {
                    address.setComment(comment);
                }
            }
        }
    }

    @Override
    protected void onContentReady() {
        // Runs in order: the address row, then the numeric fields, the comment text, visibility
        // and IME actions, all taken from the current OrderManager2 departure address and flags.
        updateAddress();
        refreshEntranceView();
        refreshApartmentView();
        updateCommentField();
        updateVisibility();
        setEntranceApartmentActions();
    }

    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        this.canSendFinishViewEvent = canSendFinishViewEvent;
    }

    public void setListener(EntranceApartmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEditorDone() {
        // Nothing is saved or reported when the view is not shown or there is no departure
        // address.
        if (isShown() && OrderManager2.getInstance().getDepartureAddress() != null) {
            saveEntranceApartmentData();

            if(listener != null && canSendFinishViewEvent) {
                listener.onCloseRequested();
            }
        }
    }

    public void focusEntranceDeferred() {
        // Runs on the next pass of the view's message queue, unlike onEntranceRequested, which
        // waits 750 ms.
        entranceView.post(this::focusEntranceAndShowKeyboard);
    }

    /**
     * Host callbacks: a click on the address row, close requests, the entrance prompt, and whether
     * an empty mandatory entrance should block closing.
     */
    public interface EntranceApartmentListener {
        void onAddressSelected();
        void onCloseRequested();
        void onEntranceNeeded();
        boolean isEntranceRequired();
    }
}
