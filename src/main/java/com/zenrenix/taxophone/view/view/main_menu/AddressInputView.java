/*
 * An editable address field that inflates a compound layout, forwards what the user types as query
 * text, and emits submit and clear events as RxJava streams for its owner to subscribe to. User
 * keystrokes and programmatic text changes both reach one TextWatcher, and the view tag tells them
 * apart: setTitle tags the view while it writes, so the watcher only re-queries in the
 * house-number case and otherwise ignores it. onContentReady fills in the label, title, subtitle
 * and icon, schedules a delayed focus request, and only then attaches the text listeners. Focus
 * requests run through a Handler and are cancelled when the view is detached.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import search.AddressSearch;

import analytics.Analytics;

import address.GeocodingRouter;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.rxjava3.processors.PublishProcessor;

import io.reactivex.rxjava3.subjects.PublishSubject;

import app.ui.base.BasicTextInputFilter;

import text.ScreenUtils;

public class AddressInputView extends AddressPresentationView {
    private EditText addressEdit;
    private ProgressBar progressBar;
    private ImageView deleteIcon;
    /**
     * A processor for query text, while submit and clear use subjects; both are publish-style, so
     * a subscriber only gets items emitted after it subscribes.
     */
    private PublishProcessor<String> contentChangeSubject;
    private PublishSubject<SuggestedAddress> submitSubject;
    private PublishSubject<SuggestedAddress> clearSubject;
    /**
     * This field and focusRunnable are non-null together only while a delayed focus request is
     * pending; getFocus uses that pair to avoid scheduling twice.
     */
    private Handler focusHandler;
    private Runnable focusRunnable;

    public AddressInputView(Context context) {
        super(context);
        initView();
    }

    /**
     * The field label (supTextView) is shown only while an address item or a suggestion is held;
     * with neither it is blanked.
     */
    private void refreshState() {
        if (addressItem == null && suggestedAddress == null) {
            clearLabel();
        }
        else {
            updateLabel();
        }
    }

    /**
     * DEPARTURE chooses between the delivery and departure label using isDelivery(), STOP takes
     * its text from getStopTypeString(), and any type not listed (for example NONE) blanks the
     * label.
     */
    private void updateLabel() {
        if (addressType == AddressType.DEPARTURE) {
            if (isDelivery()) {
                supTextView.setText(R.string.delivery_addr_label);
            } else {
                supTextView.setText(R.string.departure_address_label);
            }
        }
        else if(addressType == AddressType.ARRIVAL) {
            supTextView.setText(R.string.arrival_address_label);
        }
        else if (addressType == AddressType.STOP) {
            supTextView.setText(getStopTypeString());
        } else {
            supTextView.setText(null);
        }
    }

    /**
     * Nulling both references lets a later getFocus call schedule a new request.
     */
    private void cancelFocusRequest() {
        if (focusHandler != null
                && focusRunnable != null) {
            focusHandler.removeCallbacks(focusRunnable);
            focusHandler = null;
            focusRunnable = null;
        }
    }

    private TextWatcher getAddressTitleWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs on every edit, user or programmatic, and cancels any search in progress on
                // the shared AddressSearch instance before the text changes.
                AddressSearch.getInstance().cancelSearch();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                // With no tag the edit came from the user; setTitle tags the view during
                // programmatic writes.
                if (hasNoTag()) {
                    // For DOUBLE_GIS suggestions the query text drops everything from "(" plus the
                    // city name: with city "Paris", "Main St (Paris" splits into ["Main St "]
                    // (trailing empty parts are dropped) and is sent as "Main St ".
                    if (suggestedAddress != null && suggestedAddress.getGeocodingType().equals(GeocodingRouter.GeoProviderType.DOUBLE_GIS)) {
                        if (text.contains("(" + suggestedAddress.getCity())) {
                            String formattedText = TextUtils.join(" ", text.split("\\(" + suggestedAddress.getCity()));
                            contentChangeSubject.onNext(formattedText);
                        } else {
                            contentChangeSubject.onNext(text);
                        }
                    } else {
                        contentChangeSubject.onNext(text);
                    }

                    // Clearing the field also hides the subtitle, but only when the subtitle
                    // currently has text.
                    if (TextUtils.isEmpty(text)) {
                        if (!TextUtils.isEmpty(subTextView.getText().toString())) {
                            subTextView.setText(null);
                            subTextView.setVisibility(INVISIBLE);
                        }
                    }

                    setDeleteIconVisible(!TextUtils.isEmpty(text));

                    // AddressSearch receives the raw text, without the DOUBLE_GIS city stripping
                    // applied above.
                    AddressSearch.getInstance().setSearchText(text);

                    // Emptying the field by typing emits the same empty address as the delete icon
                    // does.
                    if (TextUtils.isEmpty(text)) {
                        clearSubject.onNext(SuggestedAddress.getEmpty());
                        clearLabel();
                    }
                    else {
                        updateLabel();
                    }
                }
                else {
                    // During programmatic writes, the query is sent again only for a street-level
                    // suggestion that still needs a house search, so a search runs on a title such
                    // as "Main St, " set by refreshUi.
                    if (suggestedAddress == null
                            || !suggestedAddress.isStreetAddress()
                            || !suggestedAddress.isNeedToSearchHouses()) {
                        return;
                    }

                    if (suggestedAddress.getGeocodingType().equals(GeocodingRouter.GeoProviderType.DOUBLE_GIS)) {
                        contentChangeSubject.onNext(addressEdit.getText().toString());
                    } else {
                        contentChangeSubject.onNext(s.toString());
                    }
                }
            }
        };
    }

    private TextView.OnEditorActionListener getOnEditorActionListener() {
        // On Done the payload is chosen in this order: the held address item, then the trimmed
        // field text, then getAddressTitle(), and finally an address built from "". Returning
        // false leaves the action unconsumed, so the editor's default Done handling still runs.
        return (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (addressItem != null) {
                    SuggestedAddress growingAddress = new SuggestedAddress(addressItem);
                    submitSubject.onNext(growingAddress);
                } else if (!TextUtils.isEmpty(addressEdit.getText())) {
                    String searchText = addressEdit.getText().toString().trim();
                    SuggestedAddress address = new SuggestedAddress(searchText);
                    submitSubject.onNext(address);
                } else if (getAddressTitle() != null && !getAddressTitle().isEmpty()) {
                    String searchText = getAddressTitle().trim();
                    SuggestedAddress address = new SuggestedAddress(searchText);
                    submitSubject.onNext(address);
                } else {
                    SuggestedAddress address = new SuggestedAddress("");
                    submitSubject.onNext(address);
                }
            }

            return false;
        };
    }

    private void setupIconClick() {
        deleteIcon.setOnClickListener(this::onDeleteClicked);
    }

    private void setupTextListeners() {
        addressEdit.addTextChangedListener(getAddressTitleWatcher());
        addressEdit.setOnEditorActionListener(getOnEditorActionListener());
    }

    /**
     * bindViews must run first because the filter and icon setup use the bound views; the text
     * listeners are attached later, in onContentReady.
     */
    private void initView() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.layout_compound_edit_text_view, this, true);

        bindViews();
        setupFilters();
        setupDeleteIcon();
        setupIconClick();
        initSubjects();
    }

    /**
     * Created once per view, so the getters return the same stream instances for the view's whole
     * lifetime.
     */
    private void initSubjects() {
        contentChangeSubject = PublishProcessor.create();
        submitSubject = PublishSubject.create();
        clearSubject = PublishSubject.create();
    }

    private void bindViews() {
        addressEdit = findViewById(R.id.address_name);
        supTextView = findViewById(R.id.address_name_sup);
        subTextView = findViewById(R.id.address_name_sub);
        addressIcon = findViewById(R.id.address_icon);
        progressBar = findViewById(R.id.progress_icon);
        deleteIcon = findViewById(R.id.icon_delete_address);
        rootView = findViewById(R.id.root_view);
    }

    private boolean hasNoTag() {
        return getTag() == null;
    }

    /**
     * True only when the view is shown and its global visible rectangle overlaps the screen
     * rectangle; Rect.intersect returns false when they do not overlap.
     */
    private boolean isViewVisibleOnScreen(View view) {
        if (view == null) {
            return false;
        }

        if (!view.isShown()) {
            return false;
        }

        Rect scrollBounds = new Rect();
        view.getGlobalVisibleRect(scrollBounds);

        Rect screenSize = new Rect(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());

        return scrollBounds.intersect(screenSize);
    }

    /**
     * Both addresses are nulled before setTitle(null), so the watcher's tagged branch returns
     * early and no query is sent beyond the explicit empty one. The clear event is emitted before
     * any state changes.
     */
    private void onDeleteClicked(View view) {
        clearSubject.onNext(SuggestedAddress.getEmpty());
        contentChangeSubject.onNext("");
        addressItem = null;
        suggestedAddress = null;
        setTitle(null);
        setSubtitle(null);
        refreshState();
        Analytics.getInstance().logEvent("on_address_remove_by_x", new Bundle());
    }

    // The tag marks programmatic text changes so the watcher does not treat them as user input
    private void setTitle(String title) {
        // EditText.setText calls the text watchers synchronously, so the tag is still set while
        // the watcher runs and is removed right after.
        setTag("TAG_NON_USER_EDITING");
        addressEdit.setText(title);
        setTag(null);
    }

    /**
     * Runs once from the delayed handler and clears needFocus on success. If the view is off
     * screen it does nothing, and because focusHandler stays set, getFocus will not schedule
     * another request until cancelFocusRequest runs.
     */
    private void requestFocusOnce() {
        if (isViewVisibleOnScreen(this)
                && needFocus
                && addressEdit != null) {
            addressEdit.requestFocus();
            // Places the cursor after any prefilled title, such as "Main St, ", before the
            // keyboard opens.
            addressEdit.setSelection(addressEdit.getText().length());

            showKeyboard(addressEdit);

            needFocus = false;
        }
    }

    /**
     * Sets the hint by address type, then fills the title and subtitle from the suggestion, else
     * from the address item, else blanks them. Every title write goes through setTitle so the
     * watcher sees it as programmatic.
     */
    private void refreshUi() {
        if (addressType == AddressType.DEPARTURE) {
            if (isDelivery()) {
                addressEdit.setHint(R.string.delivery_addr_label);
            } else {
                addressEdit.setHint(R.string.departure_address_lable);
            }
        }
        else if(addressType == AddressType.ARRIVAL || addressType == AddressType.STOP) {
            addressEdit.setHint(R.string.arrival_address_lable);
        }

        if (suggestedAddress != null) {
            if (suggestedAddress.isNeedToSearchHouses()) {
                // A street suggestion without a house number gets ", " appended unless its title
                // already has one, so "Main St" becomes "Main St, ".
                if (TextUtils.isEmpty(suggestedAddress.getHouse())
                        && !suggestedAddress.getTitle().contains(", ")) {
                    setTitle(suggestedAddress.getTitle() + ", ");
                } else {
                    setTitle(suggestedAddress.getTitle());
                }
            } else {
                setTitle(suggestedAddress.getTitle());
            }
            setDeleteIconVisible(!TextUtils.isEmpty(suggestedAddress.getTitle()));
            subTextView.setText(suggestedAddress.getSubtitle());
            subTextView.setVisibility(!TextUtils.isEmpty(suggestedAddress.getSubtitle()) ? VISIBLE : INVISIBLE);
        } else if (addressItem != null) {
            setTitle(addressItem.getTitle());
            setDeleteIconVisible(!TextUtils.isEmpty(addressItem.getTitle()));
            subTextView.setText(addressItem.getSubtitle());
            subTextView.setVisibility(!TextUtils.isEmpty(addressItem.getSubtitle()) ? VISIBLE : INVISIBLE);
        } else {
            // In this branch the subtitle text is cleared, but its visibility is left as it was.
            setTitle(null);
            setDeleteIconVisible(false);
            subTextView.setText(null);
        }
    }

    /**
     * The delete icon gets a selector tinted with one colour for the enabled state and another for
     * the disabled state.
     */
    private void setupDeleteIcon() {
        int defaultResId = R.drawable.ic_delete_addr;
        int tintColor = R.color.auth_view_toolbar_action_color;
        int disableColor = R.color.attrs_divider_color;

        deleteIcon.setImageDrawable(BitmapUtils.getTintedSelector(this.getContext(), defaultResId, tintColor, disableColor));
    }

    private void clearLabel() {
        supTextView.setText(null);
    }

    private void setupFilters() {
        // setFilters replaces the whole array, so the existing filters are copied first and
        // BasicTextInputFilter is appended to them.
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(addressEdit.getFilters()));
        BasicTextInputFilter basicTextFilter = new BasicTextInputFilter();
        filters.add(basicTextFilter);

        InputFilter[] result = new InputFilter[filters.size()];
        filters.toArray(result);

        addressEdit.setFilters(result);
    }

    public void setDeleteIconVisible(boolean visible) {
        deleteIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void onContentReady() {
        refreshState();
        refreshUi();
        getFocus();
        updateIcon();
        setupTextListeners();
    }

    @Override
    protected void updateBackground() {
        if (editable) {
            rootView.setBackgroundResource(R.drawable.edited_address_background);
        }
        else {
            rootView.setBackgroundResource(R.drawable.edited_address_background_disabled);
        }
    }

    @Override
    public void moveCursorToEnd() {
        addressEdit.setSelection(addressEdit.getText().length());
    }

    public PublishSubject<SuggestedAddress> getAddressClearObservable() {
        return clearSubject;
    }

    public PublishSubject<SuggestedAddress> getAddressSubmitObservable() {
        return submitSubject;
    }

    @Override
    public String getAddressTitle() {
        return addressEdit.getText().toString().trim();
    }

    public PublishProcessor<String> getContentChangeObservable() {
        return contentChangeSubject;
    }

    /**
     * Schedules at most one focus attempt at a time, 500 ms later on the current thread's looper,
     * and only while needFocus is set.
     */
    public void getFocus() {
        if (focusHandler == null 
                && focusRunnable == null 
                && needFocus) {
            focusHandler = new Handler();
            focusRunnable = this::requestFocusOnce;
            focusHandler.postDelayed(focusRunnable, 500);
        }
    }

    /**
     * The spinner and the address icon share one slot, and exactly one of them is visible.
     */
    public void setLoading(boolean show) {
        if (show) {
            addressIcon.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
        }
        else {
            progressBar.setVisibility(INVISIBLE);
            addressIcon.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending focus callback so requestFocusOnce does not run on a detached view.
        cancelFocusRequest();
        super.onDetachedFromWindow();
    }

    /**
     * DEPARTURE and ARRIVAL icons get micro_margin padding (getDimension returns float pixels,
     * truncated to int here); STOP gets zero padding. NONE, or a null drawable, leaves the current
     * icon unchanged.
     */
    protected void updateIcon() {
        if (addressType != AddressType.NONE) {
            Drawable icon = null;

            int padding = 0;

            switch (addressType) {
                case DEPARTURE:
                    icon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure);
                    padding = (int) getResources().getDimension(R.dimen.micro_margin);
                    break;
                case ARRIVAL:
                    icon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival);
                    padding = (int) getResources().getDimension(R.dimen.micro_margin);
                    break;
                case STOP:
                    icon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_stop);
                    break;
            }

            if (icon != null) {
                addressIcon.setImageDrawable(icon);
                addressIcon.setPadding(padding, padding, padding, padding);
            }
        }
    }
}
