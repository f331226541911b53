package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Date;

/**
 * Stand-in for florent37's SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker,
 * not served by Maven Central): the date-and-time wheel view, with the listener the app implements
 * to hear the date picked.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    /** Told the date picked and its text as displayed. */
    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
