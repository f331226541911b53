package app.ui.base;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public abstract class OverscrollDisabledLayout extends AnimatedContentLayout {

    private static final long ACTION_INTERVAL_MS = 1000L;

    private long lastActionTime;

    public OverscrollDisabledLayout(@NonNull Context context) {
        super(context);
    }

    public OverscrollDisabledLayout(@NonNull Context context,
                                    @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets a user action through at most once a second: a second tap within 1000 ms of the last
     * accepted one is dropped, so a double tap opens one screen only.
     */
    protected boolean isActionAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (lastActionTime == 0L || now - lastActionTime > ACTION_INTERVAL_MS) {
            lastActionTime = now;
            return true;
        }
        return false;
    }

    /** Whether the layout is open: attached to a window and shown there with all its parents. */
    protected boolean isOpened() {
        return isShown();
    }

    /**
     * Called as the layout leaves the window: the list gives up its adapter, so its rows and the
     * adapter's observers are let go, and takes the same adapter back when it is attached again
     * (unless another one was set meanwhile).
     */
    protected void detachRecyclerView(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        recyclerView.setAdapter(null);
        recyclerView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                recyclerView.removeOnAttachStateChangeListener(this);
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(adapter);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Only the next attach matters: the adapter was taken off already.
            }
        });
    }

    /**
     * Null views are ignored. Only API 30 and below get OVER_SCROLL_NEVER; above 30 the mode is
     * set to OVER_SCROLL_ALWAYS.
     */
    protected void disableOverScroll(View view) {
        if (view != null) {
            if (Build.VERSION.SDK_INT > 30) {//Android 12 and higher
                view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            } else {
                view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
    }
}
