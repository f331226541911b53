/*
 * Base activity that requests runtime permissions through a PermissionHelper and reports denials
 * as snackbars on rootLayout. The helper is built in onCreate, so the request methods must be
 * subscribed after that. Each request stream hands every result to a handler that stays silent on
 * a grant. On a denial it picks a "denied" text or a "never ask again" text, depending on whether
 * a rationale would be shown. All messages pass through showSnackbar, which holds at most one
 * snackbar and replaces any shown one; while rootLayout is null, these messages are dropped.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;

import permissions.PermissionHelper;
import permissions.PermissionResult;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Completable;

public class PermissionsActivity extends MenuActivity {

    private PermissionHelper permissionHelper;
    protected Snackbar snackbar;
    protected ConstraintLayout rootLayout;

    /**
     * Picks the permission set by API level. From 33 up it asks for location, notifications and
     * biometrics. From 28 to 32 it asks for location, both storage permissions and biometrics, so
     * SDK 30 asks for five. Below 28 it asks only for location and storage.
     */
    private Observable permissionsForSdk() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            return permissionHelper.requestEach(
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.POST_NOTIFICATIONS",
                    "android.permission.USE_BIOMETRIC");
        }
        if (sdk >= 28) {
            return permissionHelper.requestEach(
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.USE_BIOMETRIC");
        }
        return permissionHelper.requestEach(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * Only the two location permissions produce a message; any other name is ignored.
     */
    private void handleLocationResult(PermissionResult result) {
        if (result.name.equals("android.permission.ACCESS_FINE_LOCATION")
                || result.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            showLocationPermissionMessage(result);
        }
    }

    /**
     * The routing follows the set built in permissionsForSdk for the same API level. Biometric
     * results get no message at any level.
     */
    private void handlePermissionResult(PermissionResult result) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (result.name.equals("android.permission.ACCESS_FINE_LOCATION")
                    || result.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
                showLocationPermissionMessage(result);
            } else if (result.name.equals("android.permission.POST_NOTIFICATIONS")) {
                showNotificationPermissionMessage(result);
            }
        } else {
            if (result.name.equals("android.permission.ACCESS_FINE_LOCATION")
                    || result.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
                showLocationPermissionMessage(result);
            } else if (result.name.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || result.name.equals("android.permission.READ_EXTERNAL_STORAGE")) {
                showStoragePermissionMessage(result);
            }
        }
    }

    /**
     * The snackbar's action button does nothing but close it.
     */
    private void onSnackbarAction(View v) {
        snackbar.dismiss();
    }

    /**
     * The rationale state for READ_CONTACTS is read when the result arrives. If a rationale is
     * possible, the plain denial text is shown; otherwise the never-ask-again text.
     */
    private void handleContactsResult(boolean granted) {
        if (granted) return;
        if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionsActivity.this, Manifest.permission.READ_CONTACTS)) {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_contacts_denied, getString(R.string.app_name)), true);
        } else {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_contacts_never_ask_again, getString(R.string.app_name)), true);
        }
    }

    /**
     * Asks only for location and shows a message for each denied result. ignoreElements drops the
     * results, so the caller sees only completion or an error.
     */
    protected Completable createLocationPermissionRequest() {
        return permissionHelper.requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .doOnNext(result -> handleLocationResult((PermissionResult) result)).ignoreElements();
    }

    /**
     * Unlike the location and contacts requests, each result is still emitted to the subscriber
     * after its message handler runs.
     */
    protected Observable createPermissionsRequest() {
        return permissionsForSdk().doOnNext(result -> handlePermissionResult((PermissionResult) result));
    }

    @Override
    @Keep
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every request method reads this field, so none may be subscribed before onCreate has
        // run, or it would dereference null.
        permissionHelper = new PermissionHelper(this);
    }

    /**
     * Granted results show nothing. shouldShowRationale chooses between the denied text and the
     * never-ask-again text, and each is formatted with the app name.
     */
    protected void showLocationPermissionMessage(PermissionResult result) {
        if (result.granted) return;
        if (result.shouldShowRationale) {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_location_denied, getString(R.string.app_name)), true);
        } else {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_location_never_ask_again, getString(R.string.app_name)), true);
        }
    }

    /**
     * Same rule as for location, using the notification strings.
     */
    protected void showNotificationPermissionMessage(PermissionResult result) {
        if (result.granted) return;
        if (result.shouldShowRationale) {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_notification_denied, getString(R.string.app_name)), true);
        } else {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_notification_never_ask_again, getString(R.string.app_name)), true);
        }
    }

    /**
     * Same rule as for location, using the storage strings.
     */
    protected void showStoragePermissionMessage(PermissionResult result) {
        if (result.granted) return;
        if (result.shouldShowRationale) {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_storage_denied, getString(R.string.app_name)), true);
        } else {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_storage_never_ask_again, getString(R.string.app_name)), true);
        }
    }

    /**
     * The handler receives a Boolean granted flag. ignoreElements leaves only completion or an
     * error for the caller.
     */
    public Completable createContactsPermissionRequest() {
        return permissionHelper.request(Manifest.permission.READ_CONTACTS)
                .doOnNext(granted -> handleContactsResult((Boolean) granted)).ignoreElements();
    }

    /**
     * Always uses the short duration; the message is dropped while rootLayout is unset.
     */
    public void showLayoutMessage(@StringRes int msgId) {
        if (rootLayout != null) {
            showViewMessage(rootLayout, msgId, false);
        }
    }

    /**
     * A zero resource ID means no message, so nothing is shown instead of getString throwing for
     * an unknown resource.
     */
    protected void showViewMessage(View view, @StringRes int msgId, boolean longDuration) {
        if (msgId == 0) {
            return;
        }

        if (view == null) {
            return;
        }

        String msg = getString(msgId);

        showSnackbar(view, msg, longDuration);
    }

    /**
     * Null or empty text, or a null view, shows nothing and leaves any current snackbar in place.
     */
    protected void showSnackbar(View view, String msg, boolean longDuration) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (view == null) {
            return;
        }

        // The previous snackbar is passed to dismiss() and dropped before a new one is made, so the
        // field never refers to more than one.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // For long messages, LENGTH_LONG is replaced below by an explicit 4000 ms; short messages
        // keep LENGTH_SHORT.
        snackbar = Snackbar.make(view, msg, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        if (longDuration) {
            snackbar.setDuration(4000);
        }
        snackbar.setAction(R.string.app_error_dialog_btn, v -> onSnackbarAction(v));
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.accent));

        View v = snackbar.getView();
        v.setBackgroundColor(Color.BLACK);

        // The text view is found by the Material library's own ID so that up to seven lines can
        // show; without this, long messages would be clipped sooner.
        TextView textView = v.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(7);
        textView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        snackbar.show();
    }

    /**
     * Short-duration text message, dropped while rootLayout is unset.
     */
    public void showTextMessage(String msg) {
        if (rootLayout != null) {
            showSnackbar(rootLayout, msg, false);
        }
    }
}
