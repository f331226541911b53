package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import dialogs.AlertDialogs;
import intents.IntentHandler;
import location.LocationProvider;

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

    /**
     * Hands a chosen departure address (AddressBeforeCreating as JSON) to the start-up screen,
     * which opens the order with it; this screen and those below it are closed.
     */
    protected void submitAddress(String addressJson) {
        Intent intent = new Intent(this, InitialActivity.class);
        intent.putExtra(IntentHandler.EXTRA_DEPARTURE, addressJson);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The intent a launcher shortcut of a saved address starts: the start-up screen, which puts
     * the address with this id into a new order.
     */
    protected Intent createAddressIntent(int addressId) {
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(IntentHandler.EXTRA_FAVORITE_ID, (long) addressId);
        return intent;
    }

    private boolean locationListenerSet;

    /** The screen whose listener the provider was last given; only it takes that listener away. */
    private static BaseActivity listenerOwner;

    /**
     * Gives the listener the last known position at once (when there is one); with followUpdates
     * it also gets every new position until this screen goes or the updates are stopped.
     */
    protected void obtainLocation(LocationProvider.Listener listener, boolean followUpdates) {
        LocationProvider provider = LocationProvider.getInstance();
        if (followUpdates) {
            provider.setLocationListener(listener);
            locationListenerSet = true;
            listenerOwner = this;
        }
        Location last = provider.getLastLocation();
        if (last != null) {
            listener.onLocationChanged(last);
        }
    }

    /**
     * Asks whether to go on with a city change while orders are running; the action runs only
     * when the user agrees.
     */
    protected void showChangeConfirmation(Runnable onConfirmed) {
        new AlertDialogs.Builder(this)
                .setTitle(R.string.select_city_change_confirmation_title)
                .setMessage(R.string.select_city_change_confirmation_message)
                .setPositiveButton(R.string.select_city_change_confirmation_ok, onConfirmed)
                .setNegativeButton(R.string.app_cancel, null)
                .setCancelable(true)
                .show(null);
    }

    /** Shows the text at the bottom of the screen for a short while; 0 shows nothing. */
    public void showMessage(@StringRes int messageId) {
        View root = findViewById(android.R.id.content);
        if (root == null || messageId == 0) {
            return;
        }
        Snackbar.make(root, messageId, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        if (locationListenerSet) {
            if (listenerOwner == this) {
                LocationProvider.getInstance().setLocationListener(null);
                listenerOwner = null;
            }
            locationListenerSet = false;
        }
        super.onDestroy();
    }
}
