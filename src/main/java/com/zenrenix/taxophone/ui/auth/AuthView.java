/*
 * Builds the sign-in screen from its layout and switches its widgets between steps by
 * DisplayState: the phone field with a phone-number mask, then the code field with a change-phone
 * link and a resend countdown, then an avatar for the profile step. The submit button pushes the
 * trimmed text of the phone field (phone step) or the code field (any other step) into a
 * PublishSubject that getAuthPresenter hands out, so whoever subscribes to it receives the
 * submissions. The other AuthViewState methods are called from outside to set messages, errors,
 * progress, button states and modal AlertDialogs. Those dialogs report back through Callback or
 * BooleanCallback, and each callback is null-checked before it runs. At most one CountDownTimer
 * runs at a time, and it is cancelled whenever the step leaves code entry or the view detaches.
 */
package com.zenrenix.taxophone.ui.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import callbacks.BooleanCallback;
import callbacks.Callback;
import io.reactivex.rxjava3.subjects.PublishSubject;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

/**
 * The sign-in screen's content: the phone number, then the SMS code, then the profile fields the
 * server still needs. What the user submits goes out through {@link #getAuthPresenter()}.
 */
public class AuthView extends FrameLayout implements AuthViewState {

    /** The step of sign-in the screen shows. */
    public enum DisplayState {
        INPUT_PHONE,
        CHECK_CODE,
        INPUT_INFO,
        /**
         * applyDisplayState treats CHECK_MAIL and MAIL_CONFIRMED like INPUT_INFO without the
         * avatar: both inputs and the avatar are hidden, and the button shows the sign-in label.
         */
        CHECK_MAIL,
        MAIL_CONFIRMED
    }

    /** Where the progress shows: nowhere else than the bar (NONE), or on the submit button. */
    public enum ProgressBarMode {
        /**
         * With NONE, setProgressBar only toggles the bar and leaves the submit button's enabled
         * state as it was.
         */
        NONE,
        SUBMIT
    }

    /**
     * As an RxJava PublishSubject, it delivers a submission only to observers subscribed at the
     * moment submit runs; text sent earlier is not replayed.
     */
    private final PublishSubject<String> submissions = PublishSubject.create();
    private final TextView messageView;
    private final TextView errorView;
    private final EditText phoneInput;
    private final EditText codeInput;
    private final ImageView avatarView;
    private final TextView countdownView;
    private final Button submitButton;
    private final TextView changePhoneView;
    private final ProgressBar progressBar;
    private TopBarView topBarView;
    /**
     * Starts at INPUT_PHONE so that the constructor's applyDisplayState shows the phone step
     * first.
     */
    private DisplayState displayState = DisplayState.INPUT_PHONE;
    /**
     * Null whenever no countdown is running; hideCountdown and onFinish both reset it so a new
     * countdown can start cleanly.
     */
    private CountDownTimer countDownTimer;
    /**
     * Stays null until setProfileImage runs; while null, showAvatar falls back to the initials
     * drawable.
     */
    private Bitmap profileImage;

    public AuthView(Context context) {
        super(context);
        // Inflates with attachToRoot true, so the layout's views become children of this
        // FrameLayout and findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_auth_view, this, true);
        messageView = findViewById(R.id.auth_message);
        errorView = findViewById(R.id.auth_error);
        phoneInput = findViewById(R.id.auth_phone_input);
        codeInput = findViewById(R.id.auth_code_input);
        avatarView = findViewById(R.id.auth_avatar);
        countdownView = findViewById(R.id.auth_countdown);
        submitButton = findViewById(R.id.auth_submit_button);
        changePhoneView = findViewById(R.id.auth_change_phone);
        progressBar = findViewById(R.id.auth_progress);
        // The watcher reformats the phone field while the user types, so the field holds the
        // masked text.
        new MaskFormatWatcher(MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER)).installOn(phoneInput);
        submitButton.setOnClickListener(v -> submit());
        // Runs last, once every widget field is set, because it touches most of them.
        applyDisplayState();
    }

    private void submit() {
        errorView.setVisibility(GONE);
        // Only the phone step reads the phone field; every other step, including INPUT_INFO and
        // the mail steps, submits the code field's text.
        String text = displayState == DisplayState.INPUT_PHONE
                ? phoneInput.getText().toString()
                : codeInput.getText().toString();
        submissions.onNext(text.trim());
    }

    private void applyDisplayState() {
        boolean phoneStep = displayState == DisplayState.INPUT_PHONE;
        boolean codeStep = displayState == DisplayState.CHECK_CODE;
        phoneInput.setVisibility(phoneStep ? VISIBLE : GONE);
        codeInput.setVisibility(codeStep ? VISIBLE : GONE);
        // On the code step the link keeps whatever visibility showPhoneSent or showCancel gave it;
        // on every other step it is hidden.
        changePhoneView.setVisibility(codeStep ? changePhoneView.getVisibility() : GONE);
        avatarView.setVisibility(displayState == DisplayState.INPUT_INFO ? VISIBLE : GONE);
        submitButton.setText(phoneStep ? R.string.auth_get_code : R.string.auth_sign_in);
        if (phoneStep) {
            // Only the phone step resets the message; on other steps the text set by showMessage
            // or setCodeSendMessage stays.
            messageView.setText(R.string.auth_enter_phone);
        }
        if (!codeStep) {
            // Leaving code entry stops any running resend timer, so its ticks never update a
            // hidden view.
            hideCountdown();
        }
    }

    private String text(String value, int res) {
        // A given string wins over the resource; with a null string and resource 0 the result is
        // empty.
        return value != null ? value : (res != 0 ? getContext().getString(res) : "");
    }

    private AlertDialog.Builder dialog(boolean isCancelable) {
        return new AlertDialog.Builder(getContext()).setCancelable(isCancelable);
    }

    private static void run(Callback callback) {
        if (callback != null) {
            callback.invoke();
        }
    }

    private static void run(BooleanCallback callback, String value) {
        if (callback != null) {
            callback.invoke(value);
        }
    }

    /**
     * Builds the single-line input used by the name and mail dialogs, prefilled and with the
     * cursor after the last character.
     */
    private EditText dialogInput(String value, int inputType) {
        EditText input = new EditText(getContext());
        input.setInputType(inputType);
        if (value != null) {
            input.setText(value);
            input.setSelection(value.length());
        }
        return input;
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 hides the keyboard for this view's window, whichever field has focus.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(GONE);
        // Re-enables submit whatever mode turned the progress on.
        submitButton.setEnabled(true);
    }

    @Override
    public void setSubmitVisible(boolean visible) {
        submitButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void clearInputs() {
        phoneInput.setText("");
        codeInput.setText("");
    }

    @Override
    public void setupTopBar(TopBarView topBar, int titleRes, boolean isCodeEnabled, Action onBackAction) {
        topBarView = topBar;
        topBar.setTitle(titleRes != 0 ? getContext().getString(titleRes) : "");
        topBar.setShouldShowTitle(true);
        // The two flags are opposites: one is true exactly when the other is false.
        topBar.setBackButtonVisibility(isCodeEnabled, !isCodeEnabled);
        topBar.setClickListener(v -> {
            if (onBackAction != null) {
                onBackAction.call();
            }
        });
        // Called last so the bar is told it is ready only after title, back button and listener
        // are set.
        topBar.onContentReady();
    }

    @Override
    public DisplayState getDisplayState() {
        return displayState;
    }

    @Override
    public PublishSubject getAuthPresenter() {
        // The subject itself, not a presenter: subscribers receive every trimmed submission.
        return submissions;
    }

    @Override
    public void showConfirmDialog(String title, int titleRes, String message, BooleanCallback okCallback) {
        dialog(true)
                .setTitle(text(title, titleRes))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> run(okCallback, message))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showErrorMessage(String error) {
        errorView.setText(error);
        // Null or empty text hides the error line instead of showing an empty one.
        errorView.setVisibility(error == null || error.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void showMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public void showNameDialog(String name, boolean isCancelable, BooleanCallback okCallback) {
        EditText input = dialogInput(name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        dialog(isCancelable)
                .setTitle(R.string.auth_name_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> run(okCallback, input.getText().toString().trim()))
                .show();
    }

    @Override
    public void showPhotoDialog(Bitmap photo, Callback cancelCallback) {
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(photo);
        dialog(true)
                .setView(image)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.auth_photo_delete, (d, w) -> run(cancelCallback))
                .show();
    }

    @Override
    public void showPhoneDialog(String phoneNumber, boolean isCancelable, BooleanCallback okCallback) {
        dialog(isCancelable)
                .setTitle(R.string.auth_phone_confirm_title)
                .setMessage(phoneNumber)
                .setPositiveButton(android.R.string.ok, (d, w) -> run(okCallback, phoneNumber))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showAvatarDialog(Drawable initialsAvatar, boolean isCancelable, Callback cancelCallback) {
        ImageView image = new ImageView(getContext());
        // The initials drawable is shown as passed; OK closes, cancel runs cancelCallback.
        image.setImageDrawable(initialsAvatar);
        dialog(isCancelable)
                .setView(image)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, w) -> run(cancelCallback))
                .show();
    }

    @Override
    public void showCodeDialog(int phoneNumber, boolean isCancelable, Callback cancelCallback) {
        dialog(isCancelable)
                .setMessage(phoneNumber)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> run(cancelCallback))
                .show();
    }

    @Override
    public void showCodeSentDialog(int phoneNumber, boolean isCancelable, Callback cancelCallback) {
        dialog(isCancelable)
                .setTitle(R.string.auth_code_sent_title)
                .setMessage(phoneNumber)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> run(cancelCallback))
                .show();
    }

    @Override
    public void showFullDialog(String title, int titleRes, String warning, BooleanCallback okCallback, String ok) {
        dialog(true)
                .setTitle(text(title, titleRes))
                .setMessage(warning)
                .setPositiveButton(ok != null ? ok : getContext().getString(android.R.string.ok), (d, w) -> run(okCallback, warning))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showDeleteDialog(int phoneNumber, boolean isCancelable, Callback cancelCallback) {
        dialog(isCancelable)
                .setMessage(phoneNumber)
                .setPositiveButton(R.string.auth_photo_delete, (d, w) -> run(cancelCallback))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
        // Re-applies visibility right away, so callers change steps through this setter and not
        // through the field.
        applyDisplayState();
    }

    @Override
    public void setCodeSendMessage(String code) {
        messageView.setText(getContext().getString(R.string.auth_code_sent_to, code));
    }

    @Override
    public void setConfirmationCode(String code) {
        codeInput.setText(code);
        // Puts the cursor after the filled code, for example after 4 for the code "1234".
        codeInput.setSelection(codeInput.getText().length());
    }

    @Override
    public void showAvatar(BooleanCallback avatarDrawable, Drawable initialsAvatar) {
        // A photo the user picked wins over the initials drawable; each call builds a fresh
        // BitmapDrawable from the current photo.
        avatarView.setImageDrawable(profileImage != null ? new BitmapDrawable(getResources(), profileImage) : initialsAvatar);
        // The avatar click reports through a BooleanCallback with a null value.
        avatarView.setOnClickListener(v -> run(avatarDrawable, null));
    }

    @Override
    public void showPhoneSent(BooleanCallback cancel) {
        changePhoneView.setVisibility(VISIBLE);
        // Reads the phone field at click time, so the callback gets the number as it is then.
        changePhoneView.setOnClickListener(v -> run(cancel, phoneInput.getText().toString()));
    }

    @Override
    public void showEmailConfirm(String cancel, boolean isCancelable, BooleanCallback ok) {
        dialog(isCancelable)
                .setTitle(R.string.auth_email_confirm_title)
                .setMessage(cancel)
                .setPositiveButton(android.R.string.ok, (d, w) -> run(ok, cancel))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showEmailDialog(String email, boolean isCancelable, Callback cancelCallback) {
        dialog(isCancelable)
                .setTitle(R.string.auth_email_title)
                .setMessage(email)
                .setPositiveButton(android.R.string.ok, null)
                .setOnCancelListener(d -> run(cancelCallback))
                .show();
    }

    @Override
    public void showTextDialog(String text, boolean isCancelable, Callback cancelCallback) {
        dialog(isCancelable)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> run(cancelCallback))
                .show();
    }

    @Override
    public void showAuthError() {
        showErrorMessage(getContext().getString(R.string.auth_error));
    }

    @Override
    public void showCancel() {
        changePhoneView.setVisibility(VISIBLE);
    }

    @Override
    public void setButtonsEnabled(boolean enabled, boolean enablePrev) {
        submitButton.setEnabled(enabled);
        changePhoneView.setEnabled(enablePrev);
    }

    @Override
    public void setProgressBar(boolean isLoading, ProgressBarMode mode) {
        progressBar.setVisibility(isLoading ? VISIBLE : GONE);
        if (mode == ProgressBarMode.SUBMIT) {
            // Only SUBMIT ties the button to loading: the button is disabled while loading and
            // enabled again when loading stops.
            submitButton.setEnabled(!isLoading);
        }
    }

    @Override
    public void setTopBarTitle(String title) {
        // Does nothing until setupTopBar has stored the bar.
        if (topBarView != null) {
            topBarView.setTitle(title);
            topBarView.onContentReady();
        }
    }

    @Override
    public void showToast(String error) {
        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMailDialog(String phone, boolean isCancelable, BooleanCallback cancelCallback) {
        EditText input = dialogInput(phone, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        dialog(isCancelable)
                .setTitle(R.string.auth_email_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> run(cancelCallback, input.getText().toString().trim()))
                .show();
    }

    @Override
    public void setNextRequestProgressState(boolean enabled) {
        // While the next request is loading, the change-phone link is disabled; progress true
        // means link false.
        changePhoneView.setEnabled(!enabled);
        progressBar.setVisibility(enabled ? VISIBLE : GONE);
    }

    @Override
    public void setStartAuthProgressState(boolean enabled) {
        setProgressBar(enabled, ProgressBarMode.SUBMIT);
        // Also locks the phone field so the number can't change while the code request is in
        // flight.
        phoneInput.setEnabled(!enabled);
    }

    @Override
    public void setProfileUpdateProgressState(boolean enabled) {
        setProgressBar(enabled, ProgressBarMode.SUBMIT);
    }

    @Override
    public void setMailConfirmedButtonState(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    @Override
    public void setUpdateProfileButtonState(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    @Override
    public void setCodeInputButtonsState(boolean enabled) {
        codeInput.setEnabled(enabled);
        submitButton.setEnabled(enabled);
    }

    @Override
    public void setTimeToNextRequest(String timeToNextRequest) {
        countdownView.setText(getContext().getString(R.string.auth_next_request_in, timeToNextRequest));
        countdownView.setVisibility(VISIBLE);
    }

    @Override
    public void hideCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countdownView.setVisibility(GONE);
    }

    /** Counts down time seconds on screen, then runs tick. */
    @Override
    public void showCountdown(int time, Callback tick) {
        hideCountdown();
        // Shows the full time at once, before the first tick.
        setTimeToNextRequest(String.valueOf(time));
        // Multiplying by 1000L makes the product long, so large second counts don't overflow int;
        // ticks come once a second.
        countDownTimer = new CountDownTimer(time * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: 4,300 ms left gives (4300 + 999) / 1000 = 5, so the
                // display never shows 0 while time remains.
                setTimeToNextRequest(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                // Clears the field before running tick, so a tick that starts a new countdown does
                // not cancel a finished timer.
                countDownTimer = null;
                countdownView.setVisibility(GONE);
                run(tick);
            }
        }.start();
    }

    @Override
    public void clearFields() {
        clearInputs();
        errorView.setText("");
        errorView.setVisibility(GONE);
        // Dropping the picked photo makes a later showAvatar fall back to the initials.
        profileImage = null;
        avatarView.setImageDrawable(null);
    }

    @Override
    public Bitmap getProfileImage() {
        return profileImage;
    }

    /** Keeps the photo the user picked as the profile image and shows it. */
    void setProfileImage(Bitmap image) {
        profileImage = image;
        avatarView.setImageBitmap(image);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the timer before detaching so its callbacks stop touching this view.
        hideCountdown();
        super.onDetachedFromWindow();
    }
}
