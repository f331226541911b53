/*
 * Declares display operations for an authorization flow: progress and button states, a countdown
 * to the next request, and top-bar setup. It also declares a family of dialogs for name, phone,
 * code, photo, avatar, email and confirmations, each taking either a BooleanCallback or a plain
 * Callback. The current AuthView.DisplayState is both read and written here, and getAuthPresenter
 * exposes an untyped PublishSubject. AuthViewDefaults supplies static helpers that fill in default
 * arguments for two of these methods before delegating to them.
 */
package com.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import callbacks.BooleanCallback;
import callbacks.Callback;
import io.reactivex.rxjava3.subjects.PublishSubject;

public interface AuthViewState {
    void hideKeyboard();

    void hideProgress();

    void setSubmitVisible(boolean visible);

    void clearInputs();

    void setupTopBar(TopBarView topBar, int titleRes, boolean isCodeEnabled, Action onBackAction);

    AuthView.DisplayState getDisplayState();

    PublishSubject getAuthPresenter();

    void showConfirmDialog(String title, int titleRes, String message, BooleanCallback okCallback);

    void showErrorMessage(String error);

    void showMessage(String message);

    void showNameDialog(String name, boolean isCancelable, BooleanCallback okCallback);

    void showPhotoDialog(Bitmap photo, Callback cancelCallback);

    void showPhoneDialog(String phoneNumber, boolean isCancelable, BooleanCallback okCallback);

    void showAvatarDialog(Drawable initialsAvatar, boolean isCancelable, Callback cancelCallback);

    void showCodeDialog(int phoneNumber, boolean isCancelable, Callback cancelCallback);

    void showCodeSentDialog(int phoneNumber, boolean isCancelable, Callback cancelCallback);

    void showFullDialog(String title, int titleRes, String warning, BooleanCallback okCallback, String ok);

    void showDeleteDialog(int phoneNumber, boolean isCancelable, Callback cancelCallback);

    void setDisplayState(AuthView.DisplayState displayState);

    void setCodeSendMessage(String code);
    void setConfirmationCode(String code);

    void showAvatar(BooleanCallback avatarDrawable, Drawable initialsAvatar);

    void showPhoneSent(BooleanCallback cancel);

    void showEmailConfirm(String cancel, boolean isCancelable, BooleanCallback ok);

    void showEmailDialog(String email, boolean isCancelable, Callback cancelCallback);

    void showTextDialog(String text, boolean isCancelable, Callback cancelCallback);

    void showAuthError();

    void showCancel();

    void setButtonsEnabled(boolean enabled, boolean enablePrev);

    /**
     * Takes an explicit mode; AuthViewDefaults.setProgressBar lets callers leave it out.
     */
    void setProgressBar(boolean isLoading, AuthView.ProgressBarMode mode);
    void setTopBarTitle(String title);

    void showToast(String error);

    void showMailDialog(String phone, boolean isCancelable, BooleanCallback cancelCallback);

    void setNextRequestProgressState(boolean enabled);

    void setStartAuthProgressState(boolean enabled);

    void setProfileUpdateProgressState(boolean enabled);

    void setMailConfirmedButtonState(boolean enabled);

    void setUpdateProfileButtonState(boolean enabled);

    void setCodeInputButtonsState(boolean enabled);

    void setTimeToNextRequest(String timeToNextRequest);

    void hideCountdown();

    void showCountdown(int time, Callback tick);
    void clearFields();
    Bitmap getProfileImage();

    // Applies default arguments for the parameters flagged in the bit mask.
    abstract class AuthViewDefaults {

        /**
         * Bit 2 of mask replaces mode with ProgressBarMode.NONE, while isLoading is always passed
         * through because no bit covers it. For example, mask 2 with any mode calls
         * setProgressBar(isLoading, NONE), and mask 0 keeps the given mode. A non-null superCall
         * throws UnsupportedOperationException before anything is delegated.
         */
        public static void setProgressBar(AuthViewState authViewState, boolean isLoading, AuthView.ProgressBarMode mode, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
            }
            if ((mask & 2) != 0) {
                mode = AuthView.ProgressBarMode.NONE;
            }

            authViewState.setProgressBar(isLoading, mode);
        }

        /**
         * Each mask bit resets one argument: 1 sets cancel to null, 2 sets isCancelable to false,
         * and 4 sets okCallback to null. For example, mask 6 keeps cancel and passes (cancel,
         * false, null) to showEmailDialog, while mask 7 passes (null, false, null). A non-null
         * superCall throws before any of this.
         */
        public static void showEmailDialog(AuthViewState authViewState, String cancel, boolean isCancelable, Callback okCallback, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCityResetBlock");
            }
            if ((mask & 1) != 0) {
                cancel = null;
            }

            if ((mask & 2) != 0) {
                isCancelable = false;
            }

            if ((mask & 4) != 0) {
                okCallback = null;
            }

            authViewState.showEmailDialog(cancel, isCancelable, okCallback);
        }
    }
}
