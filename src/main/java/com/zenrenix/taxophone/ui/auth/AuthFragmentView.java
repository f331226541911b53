/*
 * Declares the view side of an authorization screen: state queries (code input, email
 * confirmation, whether a profile update is allowed), loading and submit toggles, and keyboard
 * control. It also covers profile-image handling through camera permission, capture, picking and a
 * stored Uri. Menu selections, dismissal and photo deletion travel back through one AuthListener.
 */
package com.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.Analytics;
import actions.Action;
import mvp.BasePresenterView;

public interface AuthFragmentView extends BasePresenterView {

    boolean isCodeInputEnabled();

    boolean isEmailConfirmed();

    void hideKeyboard();

    boolean isProfileUpdateAllowed();

    void setLoading(boolean loading);

    void showDialog(AppCompatActivity dialog);

    void setProfileImage(Bitmap image);

    void clearProfileImage();

    void setProfileImageUri(Uri imageUri);

    void onPhotoCaptured();

    void onImageSelected(Uri uri);

    void onCameraDenied();

    void pickImage();

    Uri getProfileImageUri();

    void requestCameraPermission();

    void setListener(AuthListener listener);

    void setSubmitEnabled(boolean enabled);

    void onBackPressed();

    void setupTopBar(TopBarView topBar, Action onBackAction);

    Analytics getRouter();

    void showKeyboard();

    void showPhoneNumber(String formattedNumber);

    interface AuthListener {
        void onMenuItemSelected(int id);
        void onDismiss();
        void onPhotoDeleted();

    }
}
