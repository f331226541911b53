package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import app.ui.address.AddressItem;
import app.ui.base.OverscrollDisabledLayout;
import crewtypes.CrewTypeManager;
import orders.OrderManager2;

/**
 * A field showing one address of the order (departure, destination or a stop): a small label
 * above ({@link #supTextView}), the address, a line under it ({@link #subTextView}) and an icon.
 * Subclasses inflate the views and decide how the address is drawn; this class keeps what is shown
 * (a saved or suggested address, or the order's own address) and the field's kind and state. The
 * setters only store; {@link #refresh()} (or onContentReady) shows the new state.
 */
public abstract class AddressPresentationView extends OverscrollDisabledLayout {

    /** Which address of the order the field is for. */
    public enum AddressType {
        DEPARTURE,
        ARRIVAL,
        STOP,
        NONE
    }

    /** The label above the address ("From", "To", "Stop 2"). */
    protected TextView supTextView;
    /** The line under the address (city, district). */
    protected TextView subTextView;
    protected ImageView addressIcon;
    protected View rootView;

    /** A saved or listed address shown in the field. */
    @Nullable
    protected AddressItem addressItem;
    /** A search suggestion picked for the field. */
    @Nullable
    protected SuggestedAddress suggestedAddress;
    /** The order's own address shown in the field. */
    @Nullable
    protected AddressBeforeCreating addressBeforeCreating;
    /** A stop of a bus route shown in the field (route orders). */
    @Nullable
    protected Object routeItem;

    protected AddressType addressType = AddressType.NONE;
    /** Whether the field can be tapped and edited. */
    protected boolean editable = true;
    /** An input field asks for focus (and the keyboard) once, when first shown. */
    protected boolean needFocus = true;
    /** Number of the stop (from 1) for a STOP field. */
    protected int stopIndex = 1;
    private MenuComboAddressesView.WorkMode workMode = MenuComboAddressesView.WorkMode.USUAL;

    public AddressPresentationView(@NonNull Context context) {
        super(context);
    }

    public AddressPresentationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** The address text the field shows now. */
    public abstract String getAddressTitle();

    /** Sets the field's background for its state (editable or not). */
    protected abstract void updateBackground();

    /** Sets the icon for the field's kind. */
    protected abstract void updateIcon();

    /** Shows what the field holds again. */
    public void updateView() {
        updateIcon();
        updateBackground();
        requestLayout();
    }

    /** Whether the field has had its onContentReady since it was made. */
    private boolean contentReady;

    /**
     * A field is attached to the editor before its first layout, so the attach gives it no
     * onContentReady: its first layout does, once.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!contentReady) {
            contentReady = true;
            onContentReady();
        }
    }

    /** The field is laid out and attached: it shows what it holds. */
    @Override
    protected void onContentReady() {
        updateView();
    }

    public void refresh() {
        updateView();
    }

    /**
     * Shows the field again after its kind, address or state changed: its icon and texts, and its
     * background. A list row calls it once bound, since a row is attached before its first layout
     * and so gets no onContentReady then.
     */
    public void updateIcons() {
        updateView();
        updateBackground();
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType != null ? addressType : AddressType.NONE;
    }

    /** Makes the field a stop field. */
    public void enableStopMode() {
        setAddressType(AddressType.STOP);
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    /** The label of a stop field: "Stop" with its number. */
    protected String getStopTypeString() {
        return getContext().getString(R.string.address_field_stop_label, stopIndex);
    }

    public void setAddress(@Nullable AddressItem addressItem) {
        this.addressItem = addressItem;
    }

    public void setSelectedAddress(@Nullable SuggestedAddress suggestedAddress) {
        this.suggestedAddress = suggestedAddress;
    }

    /** The order's address the field starts with. */
    public void setInitialAddress(@Nullable AddressBeforeCreating address) {
        this.addressBeforeCreating = address;
    }

    public void setSubtitle(@Nullable String subtitle) {
        if (subTextView != null) {
            subTextView.setText(subtitle);
            subTextView.setVisibility(TextUtils.isEmpty(subtitle) ? INVISIBLE : VISIBLE);
        }
    }

    /** Whether the field may be tapped and edited. */
    public void setInteractable(boolean interactable) {
        this.editable = interactable;
        setClickable(interactable);
        if (rootView != null) {
            rootView.setEnabled(interactable);
        }
        updateBackground();
    }

    /** Whether the field belongs to an order being made (USUAL) or one being edited (ORDER_EDIT). */
    public void setWorkMode(MenuComboAddressesView.WorkMode workMode) {
        this.workMode = workMode != null ? workMode : MenuComboAddressesView.WorkMode.USUAL;
    }

    /** Whether the order is a delivery (then the departure is where the goods are picked up). */
    protected boolean isDelivery() {
        if (workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if (order != null) {
                CrewType crewType = CrewTypeManager.getInstance().getCrewType(order.getCrewGroupId());
                return crewType != null && crewType.isDeliveryType();
            }
            return false;
        }
        return CrewTypeManager.getInstance().isDeliveryMode();
    }

    /** Clears the texts the field shows. */
    public void clearAddress() {
        if (supTextView != null) supTextView.setText(null);
        if (subTextView != null) subTextView.setText(null);
    }

    /** Forgets the address and clears the texts. */
    public void clear() {
        addressItem = null;
        suggestedAddress = null;
        addressBeforeCreating = null;
        routeItem = null;
        clearAddress();
    }

    /** Puts the cursor at the end of the text being edited, if the field is being edited. */
    public void moveCursorToEnd() {
        View focused = findFocus();
        if (focused instanceof EditText) {
            EditText edit = (EditText) focused;
            edit.setSelection(edit.getText().length());
        }
    }

    /** Ends editing: the field loses focus and the keyboard is hidden. */
    public void finishEditing() {
        View focused = findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
