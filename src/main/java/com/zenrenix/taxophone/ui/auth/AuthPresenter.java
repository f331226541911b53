/*
 * Runs SMS sign-in as a chain of background requests whose answers come back on the main thread
 * and move the view between INPUT_PHONE, CHECK_CODE and INPUT_INFO. Submitted text arrives through
 * the view's stream, and onSubmitted routes it by the current state. Every server answer passes
 * through checked, which turns a failed response or a non-zero code into an IOException, so each
 * step has a single error path. After the token is stored, the empty profile fields are asked for
 * one at a time into enteredFields and sent in one update. attachView must come first and
 * detachView last, since they hold the subscriptions and the SMS receiver.
 */
package com.zenrenix.taxophone.ui.auth;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import actions.Action;
import analytics.Analytics;
import api.PaymentApiClient;
import city.CityRepository;
import config.ConfigManager;
import dialogs.PaymentAuthListener;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.text.MatchResult;
import logging.ErrorLogger;
import retrofit2.Response;
import rf.PaymentAuthHelper;

/**
 * Drives sign-in by SMS: the phone number is sent to the server (startAuth), which texts a code;
 * the code is checked (endAuth), which gives the auth token; then the profile fields the server
 * still lacks (name, email) are asked for and sent with the photo picked from the gallery, if any
 * (updateClientFields). The code may also be read from the SMS with the user's consent (fast auth).
 */
public class AuthPresenter implements AuthFragmentView {

    /** Seconds before another code may be requested. */
    static final int NEXT_REQUEST_SECONDS = 60;
    /**
     * File name in the app's private files directory; saveProfileImage overwrites it and
     * clearProfileImage deletes it.
     */
    private static final String PROFILE_PHOTO = "profile.jpg";

    private final AppCompatActivity activity;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Supplies the support phone read by isEmailContact, and is handed out through
     * supportContactsHelper.
     */
    private final PaymentAuthHelper helper = DefaultHelperProvider.INSTANCE.invoke();
    private AuthViewState view;
    private AuthListener listener;
    private String phone;
    /** True when an action (an order, an expired session) needs sign-in first; false when the user opened the screen. */
    private boolean startMode;
    private boolean codeInputEnabled;
    private boolean emailConfirmed;
    private boolean profileUpdateAllowed;
    /**
     * Profile fields still empty, in server order; askNextField always asks for the first one, and
     * onFieldEntered removes it once a non-blank value arrives.
     */
    private final List<UserField3> missingFields = new ArrayList<>();
    /**
     * Values typed so far, keyed by field key, plus "photo" when sendUserData adds one; it is kept
     * after a failed send, so a retry sends the same values.
     */
    private final JsonObject enteredFields = new JsonObject();
    private Uri profileImageUri;

    /** Hands the texted code, read with the user's consent, to AuthActivity (its request 848). */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
            Intent consent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
            // Only a successful retrieval that carries a consent intent is acted on; a timeout or
            // any other status is dropped, leaving the code to be typed.
            if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS && consent != null) {
                activity.startActivityForResult(consent, 848);
            }
        }
    };

    public AuthPresenter(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void attachView(AuthViewState view) {
        this.view = view;
        // Every submit from the view goes through onSubmitted; the subscription sits in
        // disposables, so detachView ends it.
        disposables.add(view.getAuthPresenter().subscribe(o -> onSubmitted((String) o)));
        IntentFilter smsFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From API 33 the overload with flags is used and the receiver is marked exported, because
        // the retrieval broadcast comes from outside the app; SEND_PERMISSION limits which senders
        // may deliver it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(smsReceiver, smsFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(smsReceiver, smsFilter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    public void detachView() {
        disposables.clear();
        // Clearing disposables first stops pending callbacks from reaching the view; the receiver
        // must have been registered by attachView, as Android throws IllegalArgumentException for
        // an unknown receiver.
        activity.unregisterReceiver(smsReceiver);
        view.hideCountdown();
    }

    public void start() {
        view.setDisplayState(AuthView.DisplayState.INPUT_PHONE);
        view.setSubmitVisible(true);
    }

    public Analytics getScreenTracker() {
        return Analytics.getInstance();
    }

    @Override
    public Analytics getRouter() {
        return Analytics.getInstance();
    }

    /**
     * Text submitted in any other state, such as the mail states, is ignored.
     */
    private void onSubmitted(String text) {
        if (view.getDisplayState() == AuthView.DisplayState.INPUT_PHONE) {
            requestCode(text);
        } else if (view.getDisplayState() == AuthView.DisplayState.CHECK_CODE) {
            new AuthFinishRequestRef(this).invoke(text);
        } else if (view.getDisplayState() == AuthView.DisplayState.INPUT_INFO) {
            askNextField();
        }
    }

    /**
     * Keeps digits only; null becomes the empty string, so callers need only check the length.
     */
    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /**
     * Unwraps the server's envelope: a missing or unsuccessful HTTP answer throws, a non-zero code
     * throws with descr as the message, and data is returned as an object, or as an empty one when
     * absent or not an object. For example {"code":5} without descr throws "error 5", which the
     * error handlers show as it is.
     */
    private static JsonObject checked(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("no answer from the server");
        }
        JsonObject body = response.body();
        int code = body.get("code").getAsInt();
        if (code != 0) {
            String descr = body.has("descr") && !body.get("descr").isJsonNull() ? body.get("descr").getAsString() : "error " + code;
            throw new IOException(descr);
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    /** Asks the server to text a code to the number typed in. */
    private void requestCode(String typed) {
        // Separators and a leading plus are dropped before counting, and fewer than eleven digits
        // are refused; the kept digits become phone, shown later with a "+" in front.
        String number = digits(typed);
        if (number.length() < 11) {
            view.showErrorMessage(activity.getString(R.string.auth_wrong_phone));
            return;
        }
        phone = number;
        view.hideKeyboard();
        view.setStartAuthProgressState(true);
        // Runs on the io scheduler and answers on the main thread, as do all the requests below;
        // the result is always TRUE, since any failure throws inside checked.
        disposables.add(Single.fromCallable(() -> {
                    checked(PaymentApiClient.getApi().startAuth(phone));
                    return Boolean.TRUE;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> new StartAuthSuccessRef(this).invoke(result),
                        error -> new StartAuthErrorRef(this).invoke(error)));
    }

    public void onStartAuthSuccess(boolean sent) {
        view.setStartAuthProgressState(false);
        // A false result counts as a failed send and shows the general auth error.
        if (!sent) {
            view.showAuthError();
            return;
        }
        // Set before the consent request, so a code read from the SMS and passed to
        // showPhoneNumber is accepted; a null sender lets the SMS come from any number.
        codeInputEnabled = true;
        // The texted code may be read from the SMS (with the user's consent) instead of typed.
        SmsRetriever.getClient(activity).startSmsUserConsent(null);
        view.setDisplayState(AuthView.DisplayState.CHECK_CODE);
        view.setCodeSendMessage("+" + phone);
        view.setCodeInputButtonsState(true);
        // Tapping the sent-number notice returns to the phone step; the countdown runs
        // NEXT_REQUEST_SECONDS with view::showCancel as its callback.
        view.showPhoneSent(value -> cancelCodeInput());
        view.showCountdown(NEXT_REQUEST_SECONDS, view::showCancel);
    }

    public void onStartAuthError(Throwable error) {
        view.setStartAuthProgressState(false);
        // The message is the IOException text from checked, such as the server's descr.
        view.showErrorMessage(error.getMessage());
        ErrorLogger.getInstance().log(error);
    }

    /** Checks the code typed in against the server; on success the token is stored. */
    public void sendAuthFinishRequest(String code) {
        // Separators are dropped, and an input with no digits at all is refused before any request
        // is made.
        String typed = digits(code);
        if (typed.isEmpty()) {
            view.showErrorMessage(activity.getString(R.string.auth_enter_code));
            return;
        }
        view.hideKeyboard();
        view.setCodeInputButtonsState(false);
        view.setProgressBar(true, AuthView.ProgressBarMode.SUBMIT);
        disposables.add(Single.fromCallable(() -> checkCode(typed))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fields -> new EndAuthSuccessRef(this).invoke(fields),
                        error -> new EndAuthErrorRef(this).invoke(error)));
    }

    /** Sends the code; stores the token; returns the keys of the profile fields still empty. */
    private List<String> checkCode(String code) throws IOException {
        // The token is stored before missing_fields is read, so the user stays signed in even if a
        // later profile step fails; an answer without missing_fields gives an empty list.
        JsonObject data = checked(PaymentApiClient.getApi().endAuth(phone, code));
        ConfigManager.getInstance().setAuthToken(data.get("token").getAsString());
        List<String> missing = new ArrayList<>();
        if (data.has("missing_fields")) {
            for (JsonElement element : data.getAsJsonArray("missing_fields")) {
                missing.add(element.getAsString());
            }
        }
        return missing;
    }

    public void onEndAuthSuccess(List<String> missing) {
        view.setProgressBar(false, AuthView.ProgressBarMode.SUBMIT);
        // Code input is closed, so a late SMS can no longer start a second check.
        codeInputEnabled = false;
        view.hideCountdown();
        // The list only decides whether the profile is loaded; which fields are asked for comes
        // from getClientFields.
        if (missing == null || missing.isEmpty()) {
            finishAuth();
        } else {
            loadUserData();
        }
    }

    public void onEndAuthError(Throwable error) {
        view.setProgressBar(false, AuthView.ProgressBarMode.SUBMIT);
        view.setCodeInputButtonsState(true);
        view.showErrorMessage(error.getMessage());
        ErrorLogger.getInstance().log(error);
    }

    /** The code read from the SMS is checked right away, without the user pressing the button. */
    private void sendFastAuthRequest(String code) {
        // The code read from the SMS is put into the field so the user sees what is checked;
        // unlike the typed path, no progress bar is shown.
        view.setConfirmationCode(code);
        view.setCodeInputButtonsState(false);
        disposables.add(Single.fromCallable(() -> checkCode(code))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fields -> new FastAuthSuccessRef(this).invoke(fields),
                        error -> new FastAuthErrorRef(this).invoke(error)));
    }

    public void onFastAuthSuccess(List<String> missing) {
        onEndAuthSuccess(missing);
    }

    public void onFastAuthError(Throwable error) {
        // A failed fast check re-enables the buttons so the code can be typed, and shows the
        // general error instead of the server's message.
        view.setCodeInputButtonsState(true);
        view.showAuthError();
        ErrorLogger.getInstance().log(error);
    }

    private void loadUserData() {
        view.setProfileUpdateProgressState(true);
        // Fetches every client field with the stored token; a field without a value, or with a
        // JSON null, gets null, and required defaults to false when absent.
        disposables.add(Single.fromCallable(() -> {
                    JsonObject data = checked(PaymentApiClient.getApi().getClientFields(ConfigManager.getInstance().getAuthToken()));
                    List<UserField3> fields = new ArrayList<>();
                    JsonArray array = data.has("fields") ? data.getAsJsonArray("fields") : new JsonArray();
                    for (JsonElement element : array) {
                        JsonObject field = element.getAsJsonObject();
                        fields.add(new UserField3(field.get("key").getAsString(),
                                field.has("value") && !field.get("value").isJsonNull() ? field.get("value").getAsString() : null,
                                field.has("required") && field.get("required").getAsBoolean()));
                    }
                    return fields;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fields -> new UserDataLoadSuccessRef(this).invoke(fields),
                        error -> new UserDataLoadFailureRef(this).invoke(error)));
    }

    public void onUserDataLoadSuccess(List<UserField3> fields) {
        view.setProfileUpdateProgressState(false);
        // The list is rebuilt on each load so the questions never repeat, and only fields for
        // which isMissing holds are kept.
        missingFields.clear();
        if (fields != null) {
            for (UserField3 field : fields) {
                if (field.isMissing()) {
                    missingFields.add(field);
                }
            }
        }
        profileUpdateAllowed = !missingFields.isEmpty();
        if (missingFields.isEmpty()) {
            finishAuth();
        } else {
            view.setDisplayState(AuthView.DisplayState.INPUT_INFO);
            view.showMessage(activity.getString(R.string.auth_fill_profile));
            // Tapping the avatar opens the gallery picker.
            view.showAvatar(value -> pickImage(), null);
            askNextField();
        }
    }

    public void onUserDataLoadFailure(Throwable error) {
        view.setProfileUpdateProgressState(false);
        ErrorLogger.getInstance().log(error);
        // The token is stored already: the profile can be completed later.
        finishAuth();
    }

    /** Asks for the next missing field; once none is left, the submit button sends them all, with the photo. */
    private void askNextField() {
        if (missingFields.isEmpty()) {
            sendUserData();
            return;
        }
        UserField3 field = missingFields.get(0);
        // A field keyed "email" gets the mail dialog; every other key gets the name dialog,
        // prefilled with the field's current value.
        if ("email".equals(field.getKey())) {
            view.showMailDialog(field.getValue(), false, value -> onFieldEntered(field, value));
        } else {
            view.showNameDialog(field.getValue(), false, value -> onFieldEntered(field, value));
        }
    }

    private void onFieldEntered(UserField3 field, String value) {
        // A blank value keeps the field first in the list, so the next call asks for it again.
        if (value == null || value.trim().isEmpty()) {
            view.showErrorMessage(activity.getString(R.string.auth_field_required));
        } else {
            enteredFields.addProperty(field.getKey(), value.trim());
            missingFields.remove(field);
        }
        // Nothing is sent from here once the last field is entered; the next submit reaches
        // askNextField with an empty list, and that sends. Example: with name and email missing,
        // entering the name asks for the email, and entering the email empties the list and waits
        // for the submit.
        if (!missingFields.isEmpty()) {
            askNextField();
        }
    }

    private void sendUserData() {
        view.setProfileUpdateProgressState(true);
        Bitmap photo = view.getProfileImage();
        if (photo != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The photo goes as JPEG at quality 90, Base64 without line breaks, inside the same
            // JSON object as the fields.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            enteredFields.addProperty("photo", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        }
        disposables.add(Single.fromCallable(() -> {
                    checked(PaymentApiClient.getApi().updateClientFields(ConfigManager.getInstance().getAuthToken(), enteredFields));
                    return Boolean.TRUE;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                            view.setProfileUpdateProgressState(false);
                            profileUpdateAllowed = false;
                            finishAuth();
                        },
                        error -> new UserDataSendFailureRef(this).invoke(error)));
    }

    /**
     * The entered values stay in enteredFields and the list stays empty, so submitting again
     * repeats the update.
     */
    public void onUserDataSendFailure(Throwable error) {
        view.setProfileUpdateProgressState(false);
        view.showErrorMessage(error.getMessage());
        ErrorLogger.getInstance().log(error);
    }

    /** Signed in: the screen closes through the activity's back handling, which opens the main screen. */
    private void finishAuth() {
        // The photo is taken from the view and saved first; then the form is cleared and put back
        // on the phone step, so a later visit starts from the number.
        profileUpdateAllowed = false;
        saveProfileImage();
        view.clearFields();
        view.setDisplayState(AuthView.DisplayState.INPUT_PHONE);
        activity.onBackPressed();
    }

    private void saveProfileImage() {
        Bitmap image = view.getProfileImage();
        if (image == null) {
            return;
        }
        // Try-with-resources closes the stream; a write failure is only logged and does not undo
        // the sign-in.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), PROFILE_PHOTO))) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    public void clearInput() {
        view.clearInputs();
    }

    /** Leaves the code step for the phone step, so another number can be typed. */
    public void cancelCodeInput() {
        // With code input off, showPhoneNumber ignores any SMS read after this point.
        codeInputEnabled = false;
        view.hideCountdown();
        view.setDisplayState(AuthView.DisplayState.INPUT_PHONE);
    }

    /** One step back: from the profile or email steps to the code step, else to the phone step. */
    public void goBack() {
        // The two mail states return to INPUT_INFO; every other state, CHECK_CODE and INPUT_INFO
        // included, returns to INPUT_PHONE.
        AuthView.DisplayState state = view.getDisplayState();
        if (state == AuthView.DisplayState.MAIL_CONFIRMED || state == AuthView.DisplayState.CHECK_MAIL) {
            view.setDisplayState(AuthView.DisplayState.INPUT_INFO);
        } else {
            view.setDisplayState(AuthView.DisplayState.INPUT_PHONE);
        }
    }

    public boolean isEmailContact() {
        // Email is the contact when the current service has no support phone, whether null or
        // empty.
        String phoneNumber = helper.getSupportPhone(vtmGroupProvider().getCurrentVtm());
        return phoneNumber == null || phoneNumber.isEmpty();
    }

    public PaymentAuthHelper supportContactsHelper() {
        return helper;
    }

    public CityRepository vtmGroupProvider() {
        return CityRepository.getInstance();
    }

    public Context hostContext() {
        return activity;
    }

    @Override
    public boolean isCodeInputEnabled() {
        return codeInputEnabled;
    }

    @Override
    public boolean isEmailConfirmed() {
        return emailConfirmed;
    }

    @Override
    public void hideKeyboard() {
        view.hideKeyboard();
    }

    @Override
    public boolean isProfileUpdateAllowed() {
        return profileUpdateAllowed;
    }

    @Override
    public void setLoading(boolean loading) {
        // Uses mode NONE, unlike the SUBMIT mode of the code check.
        view.setProgressBar(loading, AuthView.ProgressBarMode.NONE);
    }

    /** The dialog offering to contact the taxi company's support. */
    @Override
    public void showDialog(AppCompatActivity dialog) {
        // The dialog is built on the activity passed in, with a ShareInfoDialogListener holding
        // both the dialog and this presenter.
        PaymentAuthListener contactDialog = new PaymentAuthListener(dialog);
        contactDialog.setListener(new ShareInfoDialogListener(contactDialog, this));
        contactDialog.show();
    }

    @Override
    public void setProfileImage(Bitmap image) {
        // Only a view that is also an AuthView can take the image; otherwise the call does
        // nothing.
        if (view instanceof AuthView) {
            ((AuthView) view).setProfileImage(image);
        }
    }

    @Override
    public void clearProfileImage() {
        profileImageUri = null;
        if (view instanceof AuthView) {
            ((AuthView) view).setProfileImage(null);
        }
        // File.delete returns false when no photo was saved; the listener hears of the removal
        // either way.
        new File(activity.getFilesDir(), PROFILE_PHOTO).delete();
        if (listener != null) {
            listener.onPhotoDeleted();
        }
    }

    @Override
    public void setProfileImageUri(Uri imageUri) {
        profileImageUri = imageUri;
    }

    /** A photo taken while the screen was away is shown once it comes back. */
    @Override
    public void onPhotoCaptured() {
        Bitmap image = view.getProfileImage();
        if (image != null && view instanceof AuthView) {
            ((AuthView) view).setProfileImage(image);
        }
    }

    /** Loads the picked image; a content URI repeated inside the string is cut down to one. */
    @Override
    public void onImageSelected(Uri uri) {
        // The regex from ContentUriRegexProvider is applied to the whole URI string, and its
        // matches are removed before parsing.
        String fixed = ContentUriRegexProvider.INSTANCE.invoke().replace(uri.toString(), "");
        Uri source = Uri.parse(fixed);
        // The URI is kept even if decoding fails afterwards.
        profileImageUri = source;
        // A stream that decodes to no bitmap leaves the image unchanged without a message; an
        // unreadable or forbidden URI shows a toast.
        try (InputStream in = activity.getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                setProfileImage(bitmap);
            }
        } catch (IOException | SecurityException e) {
            ErrorLogger.getInstance().log(e);
            view.showToast(activity.getString(R.string.auth_photo_error));
        }
    }

    /** Hides what the camera request left on screen (progress, keyboard) when the screen pauses. */
    @Override
    public void onCameraDenied() {
        view.hideProgress();
        view.hideKeyboard();
    }

    @Override
    public void pickImage() {
        // The picked content URI comes back to the activity's result under request 847.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, 847);
    }

    @Override
    public Uri getProfileImageUri() {
        return profileImageUri;
    }

    @Override
    public void requestCameraPermission() {
        // RxPermissions needs a FragmentActivity, so the activity is cast; requestEach emits one
        // Permission for the camera.
        disposables.add(new RxPermissions((FragmentActivity) activity)
                .requestEach(Manifest.permission.CAMERA)
                .subscribe(permission -> new PermissionSuccessRef(this).invoke(permission),
                        error -> new PermissionFailureRef(this).invoke(error)));
    }

    public void onPermissionProcessSuccess(com.tbruyelle.rxpermissions2.Permission permission) {
        if (permission.granted) {
            // The capture intent sets no output URI, so the camera returns only a small bitmap in
            // the result's data extra, under request 846.
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 846);
        } else if (listener != null) {
            // On denial the listener receives the camera-denied string id through
            // onMenuItemSelected.
            listener.onMenuItemSelected(R.string.auth_camera_denied);
        }
    }

    public void onPermissionProcessFailure(Throwable error) {
        ErrorLogger.getInstance().log(error);
        // A failed permission request is handled like a denial: progress and keyboard are hidden.
        onCameraDenied();
    }

    @Override
    public void setListener(AuthListener listener) {
        this.listener = listener;
    }

    /** Takes AuthActivity's start mode; the form and its submit button are the same in both modes. */
    @Override
    public void setSubmitEnabled(boolean enabled) {
        startMode = enabled;
    }

    @Override
    public void onBackPressed() {
        activity.onBackPressed();
    }

    @Override
    public void setupTopBar(TopBarView topBar, Action onBackAction) {
        view.setupTopBar(topBar, R.string.auth_title, true, onBackAction);
    }

    @Override
    public void showKeyboard() {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing is shown when no view has focus.
        if (focus != null && imm != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Takes the text of the SMS read for the screen: its four-digit code is checked at once. */
    @Override
    public void showPhoneNumber(String formattedNumber) {
        MatchResult match = FourDigitRegexProvider.INSTANCE.invoke().find(formattedNumber, 0);
        // The SMS text is searched from its start for the first match, which is checked only while
        // the code step is open, so an SMS arriving after success or cancel is ignored.
        if (match != null && codeInputEnabled) {
            sendFastAuthRequest(match.getValue());
        }
    }
}
