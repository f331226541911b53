package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import text.DateUtils;

import dialogs.DateTimePickerDialog;
import orders.OrderManager2;

/**
 * The main menu page for the departure time: as soon as possible, or a pre-order time picked within
 * {@link PreOrderDateRange}. For the order being made the choice goes straight into it; for an order
 * already made (work mode CREATED_ORDER) it goes into the order copy being edited, which the host
 * reads back with {@link #getUpdatedOrder()}.
 */
public class MenuSelectPreOrderView extends MenuPage {

    /** Told when the user is done choosing the time. */
    public interface PreOrderListener {
        void onFinishClicked();
    }

    /** The times a pre-order may be set for. */
    public static final class PreOrderDateRange {

        /** How far ahead a pre-order may be made. */
        private static final int MAX_DAYS_AHEAD = 30;

        private PreOrderDateRange() {
        }

        /** The earliest pre-order time: now plus the company's minimum lead time, whole minutes. */
        public static Calendar getMinDate() {
            Calendar min = Calendar.getInstance();
            min.add(Calendar.MINUTE, Math.max(0, OrderManager2.getInstance().getNearestPreOrderTime()));
            min.set(Calendar.SECOND, 0);
            min.set(Calendar.MILLISECOND, 0);
            return min;
        }

        /**
         * The latest pre-order time: {@value #MAX_DAYS_AHEAD} days from now; with wholeLastDay, the
         * end of that last day.
         */
        public static Calendar getMaxDate(boolean wholeLastDay) {
            Calendar max = Calendar.getInstance();
            max.add(Calendar.DAY_OF_YEAR, MAX_DAYS_AHEAD);
            if (wholeLastDay) {
                max.set(Calendar.HOUR_OF_DAY, 23);
                max.set(Calendar.MINUTE, 59);
            }
            max.set(Calendar.SECOND, 0);
            max.set(Calendar.MILLISECOND, 0);
            return max;
        }
    }

    private final RadioButton nowButton;
    private final RadioButton laterButton;
    private final TextView timeView;

    @Nullable
    private PreOrderListener listener;
    @Nullable
    private UpdatedOrder updatedOrder;
    private boolean createdOrderMode;
    /** The pre-order time chosen on this page, null for "as soon as possible". */
    @Nullable
    private Date selectedTime;

    public MenuSelectPreOrderView(@NonNull Context context) {
        this(context, null);
    }

    public MenuSelectPreOrderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_select_pre_order_view, this, true);
        nowButton = findViewById(R.id.pre_order_now);
        laterButton = findViewById(R.id.pre_order_later);
        timeView = findViewById(R.id.pre_order_time);

        nowButton.setOnClickListener(v -> applyTime(null));
        laterButton.setOnClickListener(v -> openPicker());
        timeView.setOnClickListener(v -> openPicker());
        findViewById(R.id.pre_order_done).setOnClickListener(v -> {
            if (listener != null) listener.onFinishClicked();
        });
    }

    public void setListener(@Nullable PreOrderListener listener) {
        this.listener = listener;
    }

    /** CREATED_ORDER edits the copy given with {@link #setUpdatedOrder}; otherwise the order being made. */
    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        this.createdOrderMode = workMode == MenuCommentView.WorkMode.CREATED_ORDER;
        // A made order's time is sent with the footer's Done; the page's own Done is the main menu's.
        findViewById(R.id.pre_order_done).setVisibility(createdOrderMode ? GONE : VISIBLE);
    }

    public void setUpdatedOrder(@Nullable UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    @Nullable
    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /** Starts from "as soon as possible" with nothing chosen on the page yet. */
    public void initDefaults() {
        selectedTime = null;
        showSelection();
    }

    /** Reads the order's time again and shows it. */
    @Override
    public void onContentReady() {
        selectedTime = readOrderTime();
        showSelection();
    }

    /** Shows the order's current time (e.g. after it changed elsewhere). */
    public void refreshView() {
        onContentReady();
    }

    /** Puts the order back to "as soon as possible". */
    public void resetSelection() {
        applyTime(null);
    }

    /** The page goes away: no more reports. */
    public void release() {
        listener = null;
        updatedOrder = null;
    }

    @Nullable
    private Date readOrderTime() {
        if (createdOrderMode) {
            return updatedOrder != null && updatedOrder.isPrior() ? updatedOrder.getDepartureTimeInDateFormat() : null;
        }
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        return order != null ? order.getDepartureTimeInDateFormat() : null;
    }

    private void openPicker() {
        if (!(getContext() instanceof AppCompatActivity)) {
            return;
        }
        Calendar start = PreOrderDateRange.getMinDate();
        if (selectedTime != null && selectedTime.after(start.getTime())) {
            start.setTime(selectedTime);
        }
        DateTimePickerDialog dialog = new DateTimePickerDialog();
        dialog.setPickerMode(DateTimePickerDialog.PickerMode.DATE_TIME);
        dialog.setCalendar(start);
        dialog.setHostVisible(isShown());
        dialog.setListener(new DateTimePickerDialog.DateTimePickerListener() {
            @Override
            public void onDateSelected(Date date) {
                applyTime(date);
            }

            @Override
            public void onDateCleared() {
                applyTime(null);
            }
        });
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "PRE_ORDER_TIME_PICKER_DIALOG_TAG");
    }

    /** Sets the departure time (null: as soon as possible) in the order this page edits. */
    private void applyTime(@Nullable Date time) {
        selectedTime = time;
        if (createdOrderMode) {
            if (updatedOrder != null) {
                updatedOrder.setPrior(time != null);
                updatedOrder.setSourceTimeIsNow(time == null);
                updatedOrder.setSourceTime(time != null
                        ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(time) : null);
                // The update is built from the ISO time (OrderManager.buildUpdateOrderJson).
                if (time != null) {
                    updatedOrder.setSourceTimeIso(DateUtils.formatIso8601(time, updatedOrder.getDepartureTimezone()));
                }
            }
        } else {
            OrderManager2 orderManager = OrderManager2.getInstance();
            orderManager.setDepartureTimeNow(time == null);
            if (time != null && orderManager.getUncreatedOrder() != null) {
                orderManager.getUncreatedOrder().setDepartureTime(time);
            }
        }
        showSelection();
    }

    private void showSelection() {
        nowButton.setChecked(selectedTime == null);
        laterButton.setChecked(selectedTime != null);
        timeView.setText(selectedTime != null
                ? new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(selectedTime)
                : getContext().getString(R.string.pre_order_view_pick_time));
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            onContentReady();
        }
    }

    @Override
    public void rebuild() {
        onContentReady();
    }
}
