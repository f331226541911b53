package base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.StringRes;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import location.LocationProvider;

/**
 * Base of the screens built from one content view that a presenter drives (the view is put into
 * the screen's container), with the keyboard and short-message helpers those views ask for.
 */
public abstract class BaseActivity2 extends BaseActivity {

    /** The listener this screen follows positions with (obtainLocation with followUpdates), kept across pauses. */
    private LocationProvider.Listener followedListener;

    @Override
    protected void obtainLocation(LocationProvider.Listener listener, boolean followUpdates) {
        super.obtainLocation(listener, followUpdates);
        if (followUpdates) {
            followedListener = listener;
        }
    }

    /** The position updates the screen follows come again (after pauseUpdates). */
    protected void resumeUpdates() {
        if (followedListener != null) {
            LocationProvider.getInstance().setLocationListener(followedListener);
        }
    }

    /** The position updates the screen follows stop while the screen is paused. */
    protected void pauseUpdates() {
        if (followedListener != null) {
            LocationProvider.getInstance().setLocationListener(null);
        }
    }

    /** Puts the view into the container with the id, in place of what the container held. */
    protected void showContentView(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (container == null) {
            throw new IllegalStateException("no container " + getResources().getResourceName(containerId));
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The root of the screen's content. */
    public View getRootView() {
        return findViewById(android.R.id.content);
    }

    /** Shows the text over the view for a short (or long) while; no view or no text shows nothing. */
    protected void showMessage(View view, @StringRes int messageId, boolean longDuration) {
        if (view == null || messageId == 0) {
            return;
        }
        Snackbar.make(view, messageId, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /** Focuses the view and opens the soft keyboard for it. */
    protected void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Closes the soft keyboard of the view (null: of the focused view). */
    protected void hideKeyboard(View view) {
        View target = view != null ? view : getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (target != null && imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * The profile photo file was removed: pictures kept in memory are dropped, so no screen shows
     * the old photo again.
     */
    public void onPhotoDeleted() {
        Glide.get(this).clearMemory();
    }
}
