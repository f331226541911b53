/*
 * Fills a single layout with one taxi order's route: departure, intermediate stops and arrival
 * with their times, plus an optional date header, customer name, driver-move row, price and
 * combined-trip banner. Callers pick one of three display modes and supply either a history item
 * or an updated order through the setters, which only store the values. onContentReady then runs
 * the update methods in a fixed sequence. Each of them reads displayType and the two data fields.
 * When both data fields are set, the history item wins. Addresses from the updated order are
 * converted to AddressAfterCreating first, so one rendering path serves both sources.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;

import history.OrderFormatter;

import time.DateFormatter;

import locale.LocaleManager;

import payment.PaymentManager;

import text.DateUtils;
import text.ThemeUtils;

import orders.OrderManager2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The views are looked up once, in the constructors. Most update methods clear or hide whatever
 * they do not fill, so the view can be rebound to another order without showing stale text.
 */
public class OrdersHistoryAddressView extends OverscrollDisabledLayout {

    /**
     * Stays null until setDisplayType is called. While it is null, no mode branch matches: the
     * banner is hidden, the header is cleared, no tint is applied and the price is collapsed.
     */
    private DisplayType displayType;
    /**
     * This source is checked before updatedOrder everywhere. If both are set, the history item
     * supplies the addresses, the stops and the times.
     */
    private OrdersHistoryItem ordersHistoryItem;
    private ConstraintLayout rootLayout;
    private TextView orderConsumer;
    private ImageView departureIcon, destinationIcon;
    private TextView orderItemId;
    private TextView orderItemHeader;
    private TextView departureTime;
    private TextView arrivalTime;
    private TextView departureTitle;
    private TextView departureSubtitle;
    private TextView departurePlaceholder;
    private TextView arrivalTitle;
    private TextView arrivalSubtitle;
    private TextView arrivalPlaceholder;
    private TextView totalAmount;
    private TextView cancelLabel;
    private ImageView driverMoveIcon;
    private TextView driverMoveTitle;
    private TextView driverMoveTime;
    private LinearLayout stopsBlock;
    private View combinedOrderBackground;
    private ImageView combinedOrderIcon;
    private TextView combinedOrderMsg;
    /**
     * Only used when ordersHistoryItem is null, except in updateIcons and getSingleAddressView.
     * Those two check it for padding and for the destination icon even when a history item is
     * present.
     */
    private UpdatedOrder updatedOrder;

    /**
     * Both constructors inflate the layout right away, so every widget field is non-null before
     * any setter or update runs.
     */
    public OrdersHistoryAddressView(Context context) {
        super(context);
        initViews();
    }

    public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The banner appears only in LIST mode, and only for a history item flagged as part of a
     * combined order. DETAIL, STATUS, a null mode or an updated-order-only binding all hide it.
     */
    private void updateCombinedOrderVisibility() {
        if (displayType == DisplayType.LIST) {
            if (ordersHistoryItem != null && ordersHistoryItem.isPartOfCombined()) {
                showCombinedOrder();
            } else {
                hideCombinedOrder();
            }
        } else {
            hideCombinedOrder();
        }
    }

    /**
     * Formats with the app locale and the pattern from PaymentManager. For example, with a pattern
     * such as %.2f, a total of 12.5 gives 12.50 in a dot-decimal locale and 12,50 in a
     * comma-decimal one.
     */
    private String formatPrice(double price) {
        return String.format(
                LocaleManager.getInstance().getLocale(),
                PaymentManager.getInstance().getPriceFormat(),
                price
        );
    }

    /**
     * Clears the drawable and the text as well as hiding the views, so a recycled row keeps no
     * leftover banner content.
     */
    private void hideCombinedOrder() {
        combinedOrderBackground.setVisibility(View.GONE);
        combinedOrderIcon.setVisibility(View.GONE);
        combinedOrderMsg.setVisibility(View.GONE);
        combinedOrderIcon.setImageDrawable(null);
        combinedOrderMsg.setText(null);
    }

    private void initViews() {
        // Attaching to this view as root puts the inflated children directly under it.
        // findViewById can then resolve them right after.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_history_address_view, this, true);
        findViews();
    }

    private void findViews() {
        rootLayout = findViewById(R.id.root);
        orderConsumer = findViewById(R.id.order_consumer);
        driverMoveTitle = findViewById(R.id.driver_move_title);
        orderItemId = findViewById(R.id.order_item_id);
        orderItemHeader = findViewById(R.id.order_item_header);
        departureTitle = findViewById(R.id.departure_title);
        departureSubtitle = findViewById(R.id.departure_subtitle);
        departurePlaceholder = findViewById(R.id.departure_placeholder);
        arrivalTitle = findViewById(R.id.arrival_title);
        arrivalSubtitle = findViewById(R.id.arrival_subtitle);
        arrivalPlaceholder = findViewById(R.id.arrival_placeholder);
        totalAmount = findViewById(R.id.total_amount);
        stopsBlock = findViewById(R.id.stops_block);
        driverMoveTime = findViewById(R.id.driver_move_time);
        departureTime = findViewById(R.id.departure_time);
        arrivalTime = findViewById(R.id.arrival_time);
        departureIcon = findViewById(R.id.departure_icon);
        destinationIcon = findViewById(R.id.destination_icon);
        driverMoveIcon = findViewById(R.id.driver_move_icon);
        destinationIcon = findViewById(R.id.destination_icon);
        cancelLabel = findViewById(R.id.cancel_label);
        combinedOrderBackground = findViewById(R.id.combined_order_background);
        combinedOrderIcon = findViewById(R.id.combined_order_icon);
        combinedOrderMsg = findViewById(R.id.combined_order_msg);
    }

    /**
     * Only touches visibility when it actually changes. Runs through post from updateIcons, so it
     * executes after the current message on the UI thread, once the drawable has been set.
     */
    private void hideDestinationIcon() {
        if (destinationIcon.getVisibility() != GONE) {
            destinationIcon.setVisibility(GONE);
        }
    }

    /**
     * Builds one stop row for updateStops. The result is null only when the inflater service is
     * unavailable, and the caller skips the stop in that case.
     */
    private View getSingleAddressView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View singleAddressLayout = null;

        if (inflater != null) {
            // With a null parent, the inflated root gets no layout params from the XML.
            // updateStops only reads and changes them after addView has assigned LinearLayout
            // defaults.
            singleAddressLayout = inflater.inflate(R.layout.layout_order_history_detail_single_address, null);

            ImageView addressIcon = singleAddressLayout.findViewById(R.id.address_icon);

            int margin = (int) getResources().getDimension(R.dimen.small_margin);

            AnimationUtils.setMargin(addressIcon, margin, AnimationUtils.Side.START);

            // When an updated order is bound, the stop icon is shrunk inside a smallest_margin
            // padding on all sides. This matches the padded departure and destination icons set in
            // STATUS mode.
            if (updatedOrder != null) {
                int smallMargin = (int) getResources().getDimension(R.dimen.smallest_margin);

                addressIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addressIcon.setPaddingRelative(smallMargin, smallMargin, smallMargin, smallMargin);
            }
        }

        return singleAddressLayout;
    }

    /**
     * Counterpart of hideDestinationIcon. It only switches GONE to VISIBLE, so an INVISIBLE icon
     * stays invisible.
     */
    private void showDestinationIcon() {
        if (destinationIcon.getVisibility() == GONE) {
            destinationIcon.setVisibility(VISIBLE);
        }
    }

    private void hideDestinationIconDeferred() {
        if (destinationIcon.getVisibility() != GONE) {
            destinationIcon.setVisibility(GONE);
        }
    }

    private void showDestinationIconDeferred() {
        if (destinationIcon.getVisibility() == GONE) {
            destinationIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the departure and destination drawables in three passes. First an untinted base. Then,
     * for a history item, either an arrival drawable or, in STATUS mode with an empty arrival, no
     * destination icon at all. Finally a mode-specific override: an accent tint for LIST and
     * DETAIL, or padded untinted icons for an updated order in STATUS.
     */
    private void updateIcons() {
        departureIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure));

        if (ordersHistoryItem != null) {
            AddressAfterCreating arrivalAddress = ordersHistoryItem.getArrivalAddress();

            if (arrivalAddress != null) {
                // Wrapping the arrival in AddressBeforeCreating is how the empty-address check is
                // reached for a history item's arrival.
                AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(arrivalAddress);
                if (addressBeforeCreating.isEmptyAddress() && displayType == DisplayType.STATUS) {
                    // In status mode an empty destination point gets no icon.
                    destinationIcon.setImageDrawable(null);
                    destinationIcon.post(this::hideDestinationIcon);
                } else {
                    destinationIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival));
                    destinationIcon.post(this::showDestinationIcon);
                }
            }
        }

        // In LIST and DETAIL modes this replaces whatever the earlier branch chose, including a
        // null destination drawable, with accent-tinted icons.
        if (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) {
            departureIcon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_departure, R.color.accent));
            destinationIcon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_arrival, R.color.accent));
            departureIcon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_departure, R.color.accent));
            destinationIcon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_arrival, R.color.accent));
        } else if (displayType == DisplayType.STATUS) {
            departureIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure));

            // In STATUS mode with an updated order, emptiness is judged from the order's own
            // destination. A null or empty destination clears the icon and hides it after the
            // current message.
            if (updatedOrder != null) {
                // Departure and destination icons get small_margin padding here. Stop icons use
                // smallest_margin, so the route icons stay visually larger than the stop icons.
                int smallMargin = (int) getResources().getDimension(R.dimen.small_margin);

                departureIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                departureIcon.setPaddingRelative(smallMargin, smallMargin, smallMargin, smallMargin);

                AddressBeforeCreating destinationBeforeCreating = updatedOrder.getDestinationAddress();

                if (destinationBeforeCreating == null || destinationBeforeCreating.isEmptyAddress()) {
                    destinationIcon.setImageDrawable(null);
                    destinationIcon.post(this::hideDestinationIconDeferred);
                } else {
                    destinationIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival));
                    destinationIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    destinationIcon.setPaddingRelative(smallMargin, smallMargin, smallMargin, smallMargin);
                    destinationIcon.post(this::showDestinationIconDeferred);
                }
            }
        }
    }

    /**
     * Writes the start-side horizontal margin: rightMargin when ThemeUtils.isRtl() is true,
     * leftMargin otherwise. The cast assumes the view sits in a parent whose params extend
     * MarginLayoutParams. Reassigning the params and requesting layout makes the new margin take
     * effect.
     */
    private void setEndMargin(View view, int margin) {
        if (view != null) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            if (ThemeUtils.isRtl()) {
                marginLayoutParams.rightMargin = margin;
            } else {
                marginLayoutParams.leftMargin = margin;
            }

            view.setLayoutParams(marginLayoutParams);
            view.requestLayout();
        }
    }

    private void showCombinedOrder() {
        combinedOrderBackground.setVisibility(View.VISIBLE);
        combinedOrderIcon.setVisibility(View.VISIBLE);
        combinedOrderMsg.setVisibility(View.VISIBLE);

        // The combined-trip icon is tinted with the accent button text color each time the banner
        // is shown, because hideCombinedOrder drops the drawable.
        Drawable combinedIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_combined, R.color.accent_button_text_color);
        combinedOrderIcon.setImageDrawable(combinedIcon);

        combinedOrderMsg.setText(R.string.combined_trip_view_title);
    }

    /**
     * Only LIST mode shows a price. Other modes collapse it, add a medium gap before the departure
     * title and set the bottom block spacing.
     */
    private void updateTotalAmount() {
        if (displayType == DisplayType.LIST) {
            setEndMargin(departureTitle, 0);

            // If cost display is on but no history item is bound, the amount text and visibility
            // are left as they were.
            if (OrderManager2.getInstance().isCostVisible()) {
                if (ordersHistoryItem != null) {
                    // useAmountFormat chooses between PaymentManager's own amount formatter and
                    // the locale pattern in formatPrice. Both take the same getTotalSum value.
                    if (OrderManager2.getInstance().useAmountFormat()) {
                        String price = PaymentManager.getInstance().formatAmount(ordersHistoryItem.getTotalSum());
                        totalAmount.setText(price);
                    } else {
                        totalAmount.setText(formatPrice(ordersHistoryItem.getTotalSum()));
                    }

                    totalAmount.setVisibility(VISIBLE);
                }
            } else {
                totalAmount.setText(null);
                // INVISIBLE rather than GONE keeps the price slot's space, so list rows line up
                // whether or not costs are shown.
                totalAmount.setVisibility(INVISIBLE);
            }
        } else {
            Context context = getContext();
            int mediumMargin = (int) context.getResources().getDimension(R.dimen.medium_margin);

            setEndMargin(departureTitle, mediumMargin);

            totalAmount.setText(null);
            totalAmount.setVisibility(GONE);

            // updateBlockMargin only runs outside LIST mode. In LIST mode the row's root margins
            // are left as the layout defines them.
            updateBlockMargin();
        }
    }

    /**
     * A history item is read with separate title, subtitle and placeholder fields. An updated
     * order's destination is converted first and also drives the three views' visibility
     * explicitly.
     */
    private void updateArrivalAddress() {
        if (ordersHistoryItem != null) {
            String clientArrivalTime = ordersHistoryItem.getFinishTimeIso();
            DateFormatter dateFormatter = DateFormatter.getInstance();

            // An arrival time is shown only for a finished order with a non-empty finish
            // timestamp. The ISO 8601 value goes through toLocalTime before formatting, and in
            // every other case the text is cleared.
            if (clientArrivalTime != null && !clientArrivalTime.isEmpty() && ordersHistoryItem.isFinished()) {
                Calendar calendar = DateUtils.parseIso8601(clientArrivalTime);
                Date localArrivalTime = dateFormatter.toLocalTime(calendar.getTime());
                calendar.setTime(localArrivalTime);

                arrivalTime.setText(DateUtils.formatTime(calendar));
            } else {
                arrivalTime.setText(null);
            }
        }

        if (ordersHistoryItem != null) {
            AddressAfterCreating arrivalAddress = ordersHistoryItem.getArrivalAddress();

            if (arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getAddressSubtitle())) {
                AddressAfterCreating.AddressType addressType = AddressAfterCreating.AddressType.ARRIVAL;

                // Arrival titles join their parts with a space, while departure titles use a
                // comma. When that join yields nothing, getStrangeAddress builds a comma-separated
                // fallback from the same address.
                String addressTitle = arrivalAddress.getAddressTitle(addressType, " ");

                if (addressTitle.isEmpty()) {
                    addressTitle = AddressAfterCreating.getStrangeAddress(arrivalAddress, addressType, ", ");
                }

                String addressSubtitle = arrivalAddress.getAddressSubtitle();

                arrivalPlaceholder.setText(null);
                arrivalTitle.setText(addressTitle);
                arrivalSubtitle.setText(addressSubtitle);
            }

            if (arrivalAddress != null) {
                if (!TextUtils.isEmpty(arrivalAddress.getAddressSubtitle())) {
                    AddressAfterCreating.AddressType addressType = AddressAfterCreating.AddressType.ARRIVAL;
                    String addressTitle = arrivalAddress.getAddressTitle(addressType, " ");

                    if (addressTitle.isEmpty()) {
                        addressTitle = AddressAfterCreating.getStrangeAddress(arrivalAddress, addressType, ", ");
                    }

                    String addressSubtitle = arrivalAddress.getAddressSubtitle();

                    arrivalPlaceholder.setText(null);
                    arrivalTitle.setText(addressTitle);
                    arrivalSubtitle.setText(addressSubtitle);
                } else {
                    arrivalTitle.setText(null);
                    arrivalSubtitle.setText(null);
                    String addressTitle = arrivalAddress.getAddressTitle(AddressAfterCreating.AddressType.ARRIVAL, " ");

                    arrivalPlaceholder.setText(addressTitle);
                }
            }
        } else if (updatedOrder != null) {
            AddressAfterCreating arrivalAddress;

            AddressBeforeCreating addressBeforeCreating = updatedOrder.getDestinationAddress();

            if (addressBeforeCreating != null) {
                arrivalAddress = new AddressAfterCreating(addressBeforeCreating, true);
            } else {
                arrivalAddress = null;
            }

            // With no destination, or a destination without a title, all three arrival text views
            // are cleared and collapsed, so the row takes no space.
            if (arrivalAddress == null || arrivalAddress.getTitle() == null || arrivalAddress.getTitle().isEmpty()) {
                arrivalPlaceholder.setText(null);
                arrivalTitle.setText(null);
                arrivalSubtitle.setText(null);

                arrivalPlaceholder.setVisibility(GONE);
                arrivalTitle.setVisibility(GONE);
                arrivalSubtitle.setVisibility(GONE);
            } else if (!TextUtils.isEmpty(arrivalAddress.getAddressSubtitle())) {
                arrivalPlaceholder.setText(null);
                arrivalPlaceholder.setVisibility(GONE);

                AddressAfterCreating.AddressType addressType = AddressAfterCreating.AddressType.ARRIVAL;

                String addressTitle = arrivalAddress.getAddressTitle(addressType, " ");
                String addressSubtitle = arrivalAddress.getAddressSubtitle();

                if (addressTitle.isEmpty()) {
                    addressTitle = AddressAfterCreating.getStrangeAddress(arrivalAddress, addressType, ", ");
                }

                arrivalTitle.setText(addressTitle);
                arrivalSubtitle.setText(addressSubtitle);

                arrivalTitle.setVisibility(VISIBLE);
                arrivalSubtitle.setVisibility(VISIBLE);
            } else {
                arrivalTitle.setText(null);
                arrivalSubtitle.setText(null);

                String addressTitle = arrivalAddress.getAddressTitle(AddressAfterCreating.AddressType.ARRIVAL, " ");

                if (addressTitle.isEmpty()) {
                    addressTitle = arrivalAddress.getTitle();
                }

                arrivalPlaceholder.setText(addressTitle);
                arrivalPlaceholder.setVisibility(VISIBLE);

                arrivalTitle.setVisibility(INVISIBLE);
                arrivalSubtitle.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * The first block sets the departure time and the cancel label from the history item's status.
     * The second block fills the address text from whichever source is bound.
     */
    private void updateDepartureAddress() {
        if (ordersHistoryItem != null) {
            DateFormatter dateFormatter = DateFormatter.getInstance();

            // A finished order shows the time the client got in. An aborted order shows its finish
            // time plus the canceled label. An order that is neither leaves both the time and the
            // label unchanged.
            if (ordersHistoryItem.isFinished()) {
                String clientInsideTime = ordersHistoryItem.getClientInsideTime();

                if (clientInsideTime != null && !clientInsideTime.isEmpty()) {
                    Calendar calendar = DateUtils.parseIso8601(clientInsideTime);
                    Date localDepartureTime = dateFormatter.toLocalTime(calendar.getTime());
                    calendar.setTime(localDepartureTime);

                    departureTime.setText(DateUtils.formatTime(calendar));
                } else {
                    departureTime.setText(null);
                }

                cancelLabel.setText(null);
                cancelLabel.setVisibility(GONE);
            } else if (ordersHistoryItem.isAborted()) {
                String reserveTimeIso8601 = ordersHistoryItem.getFinishTimeIso();

                if (reserveTimeIso8601 != null && !reserveTimeIso8601.isEmpty()) {
                    Calendar calendar = DateUtils.parseIso8601(reserveTimeIso8601);
                    Date tmpTime = dateFormatter.toLocalTime(calendar.getTime());

                    calendar.setTime(tmpTime);

                    String departureText = DateUtils.formatTime(calendar);

                    departureTime.setText(departureText);
                } else {
                    departureTime.setText(null);
                }

                cancelLabel.setVisibility(VISIBLE);
                cancelLabel.setText(R.string.order_history_item_canceled_label);
            }
        }

        // An updated order supplies its departure already as an AddressAfterCreating, so no
        // conversion is needed here. If neither source yields an address, all departure texts are
        // left unchanged.
        AddressAfterCreating departureAddress = null;

        if (ordersHistoryItem != null) {
            departureAddress = ordersHistoryItem.getDepartureAddress();
        } else if (updatedOrder != null) {
            departureAddress = updatedOrder.getDeparture();
        }

        if (departureAddress != null) {
            if (!TextUtils.isEmpty(departureAddress.getAddressSubtitle())) {
                AddressAfterCreating.AddressType addressType = AddressAfterCreating.AddressType.DEPARTURE;

                // Departure titles are joined with a comma and a space, unlike arrival and stop
                // titles, which use a single space.
                String addressTitle = departureAddress.getAddressTitle(addressType, ", ");

                String addressSubtitle = departureAddress.getAddressSubtitle();

                if (addressTitle.isEmpty()) {
                    addressTitle = AddressAfterCreating.getStrangeAddress(departureAddress, addressType, ", ");
                }

                departurePlaceholder.setText(null);
                departureTitle.setText(addressTitle);
                departureSubtitle.setText(addressSubtitle);
            } else {
                String addressTitle = departureAddress.getAddressTitle(AddressAfterCreating.AddressType.DEPARTURE, ", ");

                if (addressTitle.isEmpty()) {
                    addressTitle = departureAddress.getTitle();
                }

                departureTitle.setText(null);
                departureSubtitle.setText(null);
                departurePlaceholder.setText(addressTitle);
            }
        }
    }

    /**
     * The driver-move row is filled only in LIST and DETAIL modes with a history item. Every other
     * combination falls through to the block at the end, which clears and collapses all three of
     * its views.
     */
    private void updateDriverMove() {
        if (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) {
            if (ordersHistoryItem != null) {
                String clientOutTime = ordersHistoryItem.getMovingSourceAddressTime();

                // A non-empty moving-source timestamp shows the row with its local formatted time.
                // An empty one hides the title and icon and clears the time text, but does not
                // change the time view's visibility.
                if (clientOutTime != null && !clientOutTime.isEmpty()) {
                    DateFormatter dateFormatter = DateFormatter.getInstance();
                    Calendar calendar = DateUtils.parseIso8601(clientOutTime);
                    Date localDepartureTime = dateFormatter.toLocalTime(calendar.getTime());

                    calendar.setTime(localDepartureTime);

                    driverMoveTime.setText(DateUtils.formatTime(calendar));
                    driverMoveTime.setVisibility(VISIBLE);

                    driverMoveTitle.setText(R.string.driver_move_title);
                    driverMoveTitle.setVisibility(VISIBLE);
                    driverMoveIcon.setVisibility(VISIBLE);
                } else {
                    driverMoveTime.setText(null);
                    driverMoveTitle.setText(null);

                    driverMoveTitle.setVisibility(GONE);
                    driverMoveIcon.setVisibility(GONE);
                }

                return;
            }
        }

        driverMoveTitle.setText(null);
        driverMoveTime.setText(null);

        driverMoveTitle.setVisibility(GONE);
        driverMoveTime.setVisibility(GONE);
        driverMoveIcon.setVisibility(GONE);
    }

    /**
     * The date header, order number and customer line are built only in LIST mode with a history
     * item. Any other case clears and collapses all of them.
     */
    private void updateOrderHeader() {
        if (ordersHistoryItem != null) {
            if (displayType == DisplayType.LIST) {
                OrderFormatter formatter = OrderFormatter.getInstance();

                DateFormatter dateFormatter = DateFormatter.getInstance();

                Date date = formatter.parseDate(ordersHistoryItem.getCreateTime());

                // The creation time goes through OrderFormatter's parser, not
                // DateUtils.parseIso8601, and is shifted with toLocalTime before being formatted
                // as a date header.
                String requestDateHeader = formatter.formatDateHeader(dateFormatter.toLocalTime(date));

                orderItemHeader.setText(requestDateHeader);
                orderItemHeader.setVisibility(VISIBLE);

                orderItemId.setText(formatter.getOrderNumber(ordersHistoryItem));

                String employeeName = ordersHistoryItem.getEmployeeName();

                // The customer name is shown only when it is non-empty and the employee id is
                // positive. A name with an id of 0 stays hidden.
                if (!TextUtils.isEmpty(employeeName) && ordersHistoryItem.getEmployeeId() > 0) {
                    orderConsumer.setText(employeeName);
                    orderConsumer.setVisibility(VISIBLE);
                } else {
                    orderConsumer.setText(null);
                    orderConsumer.setVisibility(GONE);
                }

                // Visibility of the order number is a global OrderFormatter setting. When it is
                // off, the number set just above is cleared again and the view collapsed.
                if (OrderFormatter.getInstance().isOrderNumberVisible()) {
                    orderItemId.setText(formatter.getOrderNumber(ordersHistoryItem));
                    orderItemId.setVisibility(VISIBLE);
                } else {
                    orderItemId.setText(null);
                    orderItemId.setVisibility(GONE);
                }

                return;
            }
        }

        orderConsumer.setText(null);
        orderConsumer.setVisibility(GONE);

        orderItemHeader.setText(null);
        orderItemId.setText(null);
        orderItemId.setVisibility(GONE);
        orderItemHeader.setVisibility(GONE);
    }

    /**
     * LIST mode leaves the root's background and padding untouched. STATUS gets small_margin top
     * padding on a white background, and DETAIL gets the rounded-corner drawable.
     */
    private void updateBackground() {
        if (displayType == DisplayType.STATUS) {
            int mediumMargin = (int) getResources().getDimension(R.dimen.small_margin);

            rootLayout.setPaddingRelative(0, mediumMargin, 0, 0);
            rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        } else if (displayType == DisplayType.DETAIL) {
            rootLayout.setBackgroundResource(R.drawable.round_corners_background);
        }
    }

    /**
     * setMargins overwrites all four margins, so any start, top or end margin from the layout is
     * reset to 0 and only the bottom keeps order_history_blocks_margin. If the root has no params
     * yet, nothing changes.
     */
    private void updateBlockMargin() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();

        if (layoutParams != null) {
            layoutParams.setMargins(
                    0,
                    0,
                    0,
                    (int) getResources().getDimension(R.dimen.order_history_blocks_margin)
            );

            rootLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Rebuilds the stop rows from scratch each time. A history item's stops are used as they are,
     * while an updated order's stops are converted one by one, dropping null entries.
     */
    private void updateStops() {
        List<AddressAfterCreating> stopsAddressesList = null;

        if (ordersHistoryItem != null) {
            stopsAddressesList = ordersHistoryItem.getStopsAddress();

            if (stopsAddressesList.isEmpty()) {
                stopsBlock.setVisibility(GONE);

                return;
            }
        } else if (updatedOrder != null) {
            List<AddressBeforeCreating> stopsBeforeCreating = updatedOrder.getStopsAddress();

            if (stopsBeforeCreating.isEmpty()) {
                stopsBlock.setVisibility(GONE);

                return;
            }

            // Conversion uses the same AddressAfterCreating constructor flag as the arrival path.
            // A list made only of nulls ends up empty and falls to the final else, which hides the
            // block.
            stopsAddressesList = new ArrayList<>();

            for (AddressBeforeCreating stopAddress : stopsBeforeCreating) {
                if (stopAddress != null) {
                    stopsAddressesList.add(new AddressAfterCreating(stopAddress, true));
                }
            }
        }

        if (stopsAddressesList != null && !stopsAddressesList.isEmpty()) {
            stopsBlock.setVisibility(VISIBLE);

            // Removing the old children first keeps repeated onContentReady calls from stacking
            // duplicate stop rows.
            if (stopsBlock.getChildCount() > 0) {
                stopsBlock.removeAllViews();
            }

            for (int i = 0, n = stopsAddressesList.size(); i < n; i++) {
                AddressAfterCreating address = stopsAddressesList.get(i);

                if (address != null) {
                    View singleAddressLayout = getSingleAddressView();

                    if (singleAddressLayout != null) {
                        TextView stopAddressPlaceholder = singleAddressLayout.findViewById(R.id.address_placeholder);
                        TextView stopAddressTitle = singleAddressLayout.findViewById(R.id.address_title);
                        TextView stopAddressSubtitle = singleAddressLayout.findViewById(R.id.address_subtitle);
                        TextView stopTimeStartTextView = singleAddressLayout.findViewById(R.id.stop_time_start);
                        TextView stopTimeEndTextView = singleAddressLayout.findViewById(R.id.stop_time_end);

                        AddressAfterCreating.AddressType addressType = AddressAfterCreating.AddressType.ARRIVAL;

                        // Stop titles are trimmed and lose one trailing comma. For example, "Main
                        // St 5," becomes "Main St 5", while a lone "," is kept because its length
                        // is not above 1.
                        String addressTitle = address.getAddressTitle(addressType, " ").trim();

                        if (addressTitle.length() > 1 && addressTitle.endsWith(",")) {
                            addressTitle = addressTitle.substring(0, addressTitle.length() - 1);
                        }

                        if (!TextUtils.isEmpty(address.getAddressSubtitle())) {
                            if (addressTitle.isEmpty()) {
                                addressTitle = AddressAfterCreating.getStrangeAddress(address, addressType, ", ");
                            }

                            String addressSubtitle = address.getAddressSubtitle();

                            stopAddressPlaceholder.setText(null);
                            stopAddressTitle.setText(addressTitle);
                            stopAddressSubtitle.setText(addressSubtitle);
                        } else {
                            if (addressTitle.isEmpty()) {
                                addressTitle = AddressAfterCreating.getStrangeAddress(address, addressType, ", ");
                            }

                            stopAddressTitle.setText(null);
                            stopAddressSubtitle.setText(null);
                            stopAddressPlaceholder.setText(addressTitle);
                        }

                        // The row is attached before the time views are filled, so LinearLayout
                        // assigns it default LayoutParams that the margin step below can cast and
                        // modify.
                        stopsBlock.addView(singleAddressLayout);

                        String stopTimeIso8601 = address.getStopTimeIso8601();

                        // The end time is the arrival plus getStopDuration seconds; for example,
                        // arriving at 10:15 with 300 gives 10:20. Like the other times in this
                        // view, these are passed through toLocalTime.
                        if (stopTimeIso8601 != null && !stopTimeIso8601.isEmpty()) {
                            // The end time is the local arrival time plus getStopDuration seconds.
                            // For example, arriving at 10:15 with 300 gives 10:20. Calendar.add
                            // rolls across hours and days as needed.
                            Calendar arrivalTime = DateUtils.parseIso8601(stopTimeIso8601);
                            arrivalTime.setTime(DateFormatter.getInstance().toLocalTime(arrivalTime.getTime()));
                            int stopDuration = address.getStopDuration();

                            Calendar departureTime = Calendar.getInstance();

                            departureTime.setTime(arrivalTime.getTime());
                            departureTime.add(Calendar.SECOND, stopDuration);

                            String textStopTimeStart = DateUtils.formatTime(arrivalTime);
                            String textStopTimeEnd = DateUtils.formatTime(departureTime);

                            stopTimeStartTextView.setText(textStopTimeStart);
                            stopTimeEndTextView.setText(textStopTimeEnd);

                            stopTimeStartTextView.setVisibility(VISIBLE);
                            stopTimeEndTextView.setVisibility(VISIBLE);
                        } else {
                            // Without a stop timestamp, both time views hold "00:00" but are never
                            // shown. STATUS mode collapses them, and other modes keep their space
                            // with INVISIBLE so stop rows stay aligned.
                            stopTimeStartTextView.setText("00:00");
                            stopTimeEndTextView.setText("00:00");

                            if (displayType == DisplayType.STATUS) {
                                stopTimeStartTextView.setVisibility(GONE);
                                stopTimeEndTextView.setVisibility(GONE);
                            } else {
                                stopTimeStartTextView.setVisibility(INVISIBLE);
                                stopTimeEndTextView.setVisibility(INVISIBLE);
                            }
                        }

                        // Every row except the last gets a smallest_margin bottom gap. For three
                        // stops, rows 0 and 1 get the gap and row 2 sits flush with the block's
                        // end.
                        if (i < n - 1) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) singleAddressLayout.getLayoutParams();
                            int smallerMargin = (int) getResources().getDimension(R.dimen.smallest_margin);

                            layoutParams.setMargins(0, 0, 0, smallerMargin);
                            singleAddressLayout.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        } else {
            stopsBlock.setVisibility(GONE);
        }
    }

    @Override
    public void onContentReady() {
        if (isReadyToUpdate()) {
            if (ordersHistoryItem != null || updatedOrder != null) {
                updateCombinedOrderVisibility();
                updateBackground();
                updateOrderHeader();
                updateDriverMove();
                updateDepartureAddress();
                updateStops();
                updateArrivalAddress();
                updateIcons();
                updateTotalAmount();
            }
        }
    }

    /**
     * Only stores the mode. Nothing is redrawn until onContentReady runs again.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setOrdersHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        this.ordersHistoryItem = ordersHistoryItem;
    }

    /**
     * Unlike the other setters, this one changes the UI immediately by painting the root white. It
     * does not clear ordersHistoryItem, which still takes precedence if set.
     */
    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;

        rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    /**
     * LIST shows the header, driver move, price and combined banner with tinted icons. DETAIL uses
     * the rounded background, tinted icons and driver move. STATUS uses a white padded background,
     * hides an empty destination icon and collapses missing stop times.
     */
    public enum DisplayType {
        LIST,
        DETAIL,
        STATUS
    }
}
