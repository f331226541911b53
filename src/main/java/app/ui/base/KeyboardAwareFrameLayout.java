/*
 * Abstract frame layout with helpers that show, hide or toggle the soft keyboard through the
 * system InputMethodManager.
 */
package app.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class KeyboardAwareFrameLayout extends FrameLayout {

    public KeyboardAwareFrameLayout(@NonNull Context context) {
        super(context);
    }

    public KeyboardAwareFrameLayout(@NonNull Context context,
                                    @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    protected void toggleKeyboard() {
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Shows the keyboard when it is hidden and hides it when it is shown.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so the view must be attached to a window for the
            // keyboard to be hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void showKeyboard(View view) {
       if (getContext() != null) {
           InputMethodManager imm = (InputMethodManager)
                   getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
           if (imm != null) {
               // The view should be the focused input view; no extra flags are passed.
               imm.showSoftInput(view, 0);
           }
       }
    }

}
