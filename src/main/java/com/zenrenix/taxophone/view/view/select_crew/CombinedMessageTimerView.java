/*
 * Counts up from startTimer, showing the elapsed time as minutes and seconds. One Runnable reposts
 * itself on the main thread every second until stopTimer or detaching from the window.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.zenrenix.taxophone.R;

/**
 * Shows how long the combined order has been waiting for its partner order, as minutes and
 * seconds, ticking once a second while the timer runs.
 */
public class CombinedMessageTimerView extends AppCompatTextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onTick;
    private long startedAt;
    private boolean running;

    public CombinedMessageTimerView(Context context) {
        this(context, null);
    }

    public CombinedMessageTimerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isTimerRunning() {
        return running;
    }

    public void startTimer() {
        // elapsedRealtime keeps counting when the wall clock is changed, so the shown time cannot
        // jump.
        startedAt = SystemClock.elapsedRealtime();
        running = true;
        // Ticks at once, so the text shows 0 seconds right away instead of after the first second.
        onTick();
    }

    public void stopTimer() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private void onTick() {
        if (!running) {
            return;
        }
        // Example: 125 000 ms elapsed gives 125 s, shown as 2 minutes and 5 seconds.
        long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000L;
        setText(getResources().getString(R.string.select_crew_combined_timer_format, seconds / 60, seconds % 60));
        // The running check above is what ends the chain once stopTimer clears the flag.
        handler.postDelayed(tick, 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending tick so the handler stops updating a view that is no longer shown.
        stopTimer();
        super.onDetachedFromWindow();
    }
}
