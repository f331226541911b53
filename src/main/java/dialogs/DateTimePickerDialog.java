package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import java.util.Calendar;

import sf.DialogHelper;

/**
 * Picks a date, or a date and a time, with the framework's date and time pickers. The picked value
 * goes to the {@link DateTimePickerListener}; a clearable picker also offers to clear the value.
 */
public class DateTimePickerDialog extends DialogHelper {

    public enum PickerMode {
        /** Only the day. */
        DATE,
        /** The day and the time of day. */
        DATE_TIME
    }

    public interface DateTimePickerListener {
        /** The user picked this moment (seconds dropped; midnight in DATE mode). */
        void onDateSelected(java.util.Date date);

        /** The user cleared the value (a clearable picker's "clear" button). */
        void onDateCleared();
    }

    @Nullable
    private DateTimePickerListener listener;
    private PickerMode pickerMode = PickerMode.DATE_TIME;
    private boolean clearable;
    private boolean pastDatesLimited = true;
    private boolean futureDatesLimited = true;
    private boolean hostVisible = true;
    private boolean dataLoaded = true;
    @Nullable
    private Calendar calendar;

    public void setListener(@Nullable DateTimePickerListener listener) {
        this.listener = listener;
    }

    public void setPickerMode(@Nullable PickerMode pickerMode) {
        this.pickerMode = pickerMode != null ? pickerMode : PickerMode.DATE_TIME;
    }

    /** Whether the picker offers to clear the value (then the listener hears onDateCleared). */
    public void setClearable(boolean clearable) {
        this.clearable = clearable;
    }

    /** Whether moments before the earliest pre-order time are refused (default: yes). */
    public void setPastDatesLimited(boolean pastDatesLimited) {
        this.pastDatesLimited = pastDatesLimited;
    }

    /** Whether moments after the latest pre-order time are refused (default: yes). */
    public void setFutureDatesLimited(boolean futureDatesLimited) {
        this.futureDatesLimited = futureDatesLimited;
    }

    /** The moment shown when the picker opens (now when not set). */
    public void setCalendar(@Nullable Calendar calendar) {
        this.calendar = calendar;
    }

    /** Whether the view that opens the picker is on screen; a hidden host opens no picker. */
    public void setHostVisible(boolean hostVisible) {
        this.hostVisible = hostVisible;
    }

    /**
     * Whether what the picked time depends on (the order's time zone) is known; until it is, the
     * picked value cannot be confirmed.
     */
    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        if (!hostVisible || manager.isStateSaved()) {
            return;
        }
        super.show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View content = getLayoutInflater().inflate(R.layout.dialog_date_time_picker, null);
        DatePicker datePicker = content.findViewById(R.id.date_picker);
        TimePicker timePicker = content.findViewById(R.id.time_picker);

        Calendar start = calendar != null ? (Calendar) calendar.clone() : Calendar.getInstance();
        if (pastDatesLimited) {
            datePicker.setMinDate(MenuSelectPreOrderView.PreOrderDateRange.getMinDate().getTimeInMillis());
        }
        if (futureDatesLimited) {
            datePicker.setMaxDate(MenuSelectPreOrderView.PreOrderDateRange.getMaxDate(false).getTimeInMillis());
        }
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        timePicker.setHour(start.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(start.get(Calendar.MINUTE));
        timePicker.setVisibility(pickerMode == PickerMode.DATE_TIME ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(content)
                .setPositiveButton(R.string.date_time_picker_ok, (d, which) -> {
                    if (listener != null) {
                        listener.onDateSelected(readPicked(datePicker, timePicker));
                    }
                })
                .setNegativeButton(R.string.date_time_picker_cancel, null);
        if (clearable) {
            builder.setNeutralButton(R.string.date_time_picker_clear, (d, which) -> {
                if (listener != null) {
                    listener.onDateCleared();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(dataLoaded));
        return dialog;
    }

    private java.util.Date readPicked(DatePicker datePicker, TimePicker timePicker) {
        Calendar picked = calendar != null ? (Calendar) calendar.clone() : Calendar.getInstance();
        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if (pickerMode == PickerMode.DATE_TIME) {
            picked.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            picked.set(Calendar.MINUTE, timePicker.getMinute());
        } else {
            picked.set(Calendar.HOUR_OF_DAY, 0);
            picked.set(Calendar.MINUTE, 0);
        }
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        if (pastDatesLimited && pickerMode == PickerMode.DATE_TIME) {
            Calendar min = MenuSelectPreOrderView.PreOrderDateRange.getMinDate();
            if (picked.before(min)) picked = min;
        }
        if (futureDatesLimited && pickerMode == PickerMode.DATE_TIME) {
            Calendar max = MenuSelectPreOrderView.PreOrderDateRange.getMaxDate(false);
            if (picked.after(max)) picked = max;
        }
        return picked.getTime();
    }
}
