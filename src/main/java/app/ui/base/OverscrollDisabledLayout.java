package app.ui.base;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class OverscrollDisabledLayout extends AnimatedContentLayout {

    public OverscrollDisabledLayout(@NonNull Context context) {
        super(context);
    }

    public OverscrollDisabledLayout(@NonNull Context context,
                                    @Nullable AttributeSet attrs) {
        super(context, attrs);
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
