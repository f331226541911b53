/*
 * Displays one address row, made of a title, a type label, a subtitle, an icon and a drag handle,
 * for an address held in the fields of AddressPresentationView. updateView refreshes the icon,
 * type label, title and title color in that order. It uses addressType, the address sources and
 * the WorkMode, which tells whether the order already exists. The label and the subtitle shrink
 * when the title wraps to two lines; the line count is read after layout through a posted call. A
 * departure row shows a delivery label when the crew type is a delivery type: the created order's
 * crew group for an existing order, or CrewTypeManager's current mode for an order not yet
 * created.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;

import crewtypes.CrewTypeManager;

import orders.OrderManager2;

public class CompoundSimpleTextView extends AddressPresentationView {
    private TextView titleView;
	private DisplayMode displayMode;
    private ImageView draggableIcon;
    /**
     * Defaults to UNCREATED_ORDER, so delivery detection uses CrewTypeManager's current mode until
     * setWorkMode changes it.
     */
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;

    public CompoundSimpleTextView(Context context) {
        super(context);
        initView();
    }

    public CompoundSimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_simple_text_view, this, true);
        findViews();
    }

    private void findViews() {
        titleView = findViewById(R.id.address_name);
        // Posted, so the invalidate runs later on the UI thread rather than during inflation.
        titleView.post(this::invalidateTitle);

        // These inherited fields must be found here, before any update method uses them.
        supTextView = findViewById(R.id.address_name_sup);
        subTextView = findViewById(R.id.address_name_sub);
        draggableIcon = findViewById(R.id.icon_drag_address);
        addressIcon = findViewById(R.id.address_icon);
        rootView = findViewById(R.id.root_view);
    }

    private void invalidateTitle() {
        titleView.invalidate();
    }

    /**
     * The title's line count is known only after layout, which is why updateTitle posts this call.
     * One line gives small_text_size, two lines give micro_text_size, and any other count leaves
     * the sizes unchanged.
     */
    private void adjustTextSize() {
        final int linesCount = titleView.getLineCount();
        if (linesCount == 1) {
            int smallTextSize = (int) getResources().getDimension(R.dimen.small_text_size);
            subTextView.setTextSize(COMPLEX_UNIT_PX, smallTextSize);
            supTextView.setTextSize(COMPLEX_UNIT_PX, smallTextSize);

        } else if (linesCount == 2) {
            int microTextSize = (int) getResources().getDimension(R.dimen.micro_text_size);
            subTextView.setTextSize(COMPLEX_UNIT_PX, microTextSize);
            supTextView.setTextSize(COMPLEX_UNIT_PX, microTextSize);
        }
    }

    /**
     * For a created order, the crew type is looked up from its crew group id. Returns false when
     * the order or the crew type is missing.
     */
    private boolean isDeliveryOrder() {
        if (workMode == WorkMode.CREATED_ORDER) {
            CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
            if (createdOrder != null) {
                int crewGroupId = createdOrder.getCrewGroupId();
                CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewGroupId);
                if (crewType != null) {
                    return crewType.isDeliveryType();
                }
            }
        } else if (workMode == WorkMode.UNCREATED_ORDER) {
            return CrewTypeManager.getInstance().isDeliveryMode();
        }
        return false;
    }

    private void updateTitle() {
        // The title comes from addressItem first, then addressBeforeCreating, and otherwise from a
        // placeholder chosen by addressType.
        if (addressItem != null) {
            titleView.setText(addressItem.getTitle());
            subTextView.setText(addressItem.getSubtitle());
        } else if (addressBeforeCreating != null) {
		    // A created order's address with no title and no coordinates shows the arrival
		    // placeholder and no subtitle.
		    if (workMode == WorkMode.CREATED_ORDER &&
                    TextUtils.isEmpty(addressBeforeCreating.getTitle()) &&
                    !addressBeforeCreating.withCoordinates()) {
                titleView.setText(R.string.arrival_address_lable);
                subTextView.setText(null);
            } else {
                titleView.setText(addressBeforeCreating.getTitle());
                subTextView.setText(addressBeforeCreating.getSubtitle());
            }
        } else {
		    if (addressType == AddressType.DEPARTURE) {
                titleView.setText(R.string.departure_address_lable);
            } else if (addressType == AddressType.ARRIVAL) {
                titleView.setText(R.string.arrival_address_lable);
            } else if (addressType == AddressType.NONE) {
                titleView.setText(R.string.arrival_address_lable);
            }
            subTextView.setText(null);
        }
        titleView.post(this::adjustTextSize);
    }

    private void updateTypeLabel() {
        // Shows no label when there is no address source at all. routeItem counts here even though
        // updateTitle does not read it.
        if (addressItem == null && routeItem == null && addressBeforeCreating == null) {
            supTextView.setText(null);
        } else {
            if (addressType == AddressType.DEPARTURE) {
                if (isDeliveryOrder()) {
                    supTextView.setText(R.string.delivery_addr_label);
                } else {
                    supTextView.setText(R.string.departure_address_label);
                }
            } else if (addressType == AddressType.ARRIVAL) {
                // Matches the placeholder case in updateTitle, so that row also gets no label.
                if (workMode == WorkMode.CREATED_ORDER &&
                        addressBeforeCreating != null &&
                        TextUtils.isEmpty(addressBeforeCreating.getTitle()) &&
                        !addressBeforeCreating.withCoordinates()) {
                    supTextView.setText(null);
                } else {
                    supTextView.setText(R.string.arrival_address_label);
                }
            } else if (addressType == AddressType.STOP) {
                supTextView.setText(getStopTypeString());
            } else {
                supTextView.setText(null);
            }
        }
    }

    @Override
    public void updateView() {
        // updateTitle runs after updateTypeLabel, so its posted resize applies to the label text
        // that was just set.
        updateIcon();
        updateTypeLabel();
        updateTitle();
        updateTitleColor();
    }

    private void updateTitleColor() {
        // PRE_SCREEN and COMBO_ADDR share the unfocused color. setDisplayMode must be called
        // before updateView, since switching on a null enum throws.
        switch (displayMode) {
            case PRE_SCREEN:
            case COMBO_ADDR:
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.un_focused_address_text_color));
                break;
            case TRACK_LIST:
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                break;
        }
    }

    @Override
    protected void updateBackground() {
        // Also restores full opacity, undoing applyDisabledStyle.
        if(editable)
            rootView.setBackgroundResource(R.drawable.pre_screen_open_departure_background);
        else
            rootView.setBackgroundResource(R.drawable.pre_screen_open_departure_background_disabled);
        setAlpha(1.f);
    }

    public void applyDisabledStyle() {
        rootView.setBackgroundResource(R.drawable.track_item_disabled);
        // Dims the row to 45% opacity; updateBackground resets it to full.
        setAlpha(.45f);
    }

    protected void updateIcon(){
        // NONE leaves the current icon as it is. STOP uses a tinted icon with no padding, and
        // every other type uses micro_margin padding on all sides.
        if (addressType != AddressType.NONE) {
            Drawable drawable = null;
            int padding = (int) getResources().getDimension(R.dimen.micro_margin);

            if (addressType == AddressType.DEPARTURE) {
                drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure);
                addressIcon.setPadding(padding, padding, padding, padding);
            }
            else if (addressType == AddressType.ARRIVAL) {
                drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival);
                addressIcon.setPadding(padding, padding, padding, padding);
            } else if (addressType == AddressType.STOP) {
                drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_stop, R.color.no_msg_text_color);
                addressIcon.setPadding(0, 0, 0, 0);
            }
            else {  // fallback to arrival
                drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival);
                addressIcon.setPadding(padding, padding, padding, padding);
            }

            if (drawable != null)
                addressIcon.setImageDrawable(drawable);
        }
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public void clearAddress() {

    }

    @Override
    public String getAddressTitle() {
        // Returns the displayed title, which may be a placeholder string rather than an address.
        return titleView.getText().toString().trim();
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public ImageView getDraggableView() {
        return draggableIcon;
    }

    public enum DisplayMode {
        PRE_SCREEN,
        COMBO_ADDR,
        TRACK_LIST
    }

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
    }
}
