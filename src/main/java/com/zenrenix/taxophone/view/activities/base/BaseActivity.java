package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Root of the app's screens: the one-method callbacks screens and views hand each other, and the keyboard
 * and back handling every screen shares.
 */
public class BaseActivity extends PromotionActivity {

    /** Told when a screen closed. */
    public interface CloseCallback {
        void onClosed();
    }

    /** Told when a screen finished its work. */
    public interface FinishListener {
        void onFinished();
    }

    /** Told when the user went back from a screen. */
    public interface BackCallback {
        void onBack();
    }

    /** Told when a screen was dismissed. */
    public interface DismissListener {
        void onDismissed();
    }

    /** A callback run once a screen is done. */
    public interface Callback {
        void invoke();
    }

    /** A piece of work to run later. */
    public interface Action {
        void execute();
    }

    /** Told when the user clicked a control a view offers. */
    public interface ClickListener {
        void onClick();
    }

    /**
     * The screen's own "back" (a top bar arrow): hides the soft keyboard, then goes back as the
     * system back does.
     */
    public void onNavigateBack() {
        View focused = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused != null && imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        onBackPressed();
    }
}
