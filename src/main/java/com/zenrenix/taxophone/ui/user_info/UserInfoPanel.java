/*
 * Android view for the profile screen: it inflates its own layout, then fills and toggles the rows
 * and avatar at the presenter's request. The per-field methods (name, driver, company, phone,
 * email) all go through showRow, which either hides a row or sets its label, value, icon and tap
 * action. showFieldPair sets email and phone visibility and clicks again on its own, so whichever
 * of it and showEmailField or showPhoneField runs last decides those rows. setTopBar also sets up
 * the shared top bar, putting the logout icon on the listener the caller passes.
 */
package com.zenrenix.taxophone.ui.user_info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import callbacks.Callback;
import userinfo.binding.UserInfoView;

/**
 * The profile screen's content: the photo (or the initials), then one row a field: the name, the
 * driver's nick, the company, the phone and the email, each shown or hidden by its own call.
 */
public class UserInfoPanel extends FrameLayout implements UserInfoView {
    private final ImageView avatar;
    private final TextView initials;
    private final TextView avatarName;
    private final ProgressBar refreshProgress;
    private final View loadOverlay;

    public UserInfoPanel(Context context) {
        super(context);
        // attachToRoot is true, so the layout's views become children of this FrameLayout; the
        // findViewById calls below rely on that.
        LayoutInflater.from(context).inflate(R.layout.layout_user_info_panel, this, true);
        avatar = findViewById(R.id.user_info_avatar);
        initials = findViewById(R.id.user_info_initials);
        avatarName = findViewById(R.id.user_info_avatar_name);
        refreshProgress = findViewById(R.id.user_info_refresh_progress);
        loadOverlay = findViewById(R.id.user_info_load_overlay);
    }

    /** Fills one row (label, value, icon, click) and shows or hides it. */
    private void showRow(int rowId, boolean visible, String label, Drawable icon, String value, Callback callback) {
        // Every row holds views with the same inner ids (label, value, icon), so one method serves
        // all rows; the row is looked up again on each call.
        View row = findViewById(rowId);
        row.setVisibility(visible ? VISIBLE : GONE);
        // A hidden row keeps the text, icon and listener from its last visible fill; nothing is
        // cleared.
        if (!visible) {
            return;
        }
        ((TextView) row.findViewById(R.id.user_info_row_label)).setText(label);
        ((TextView) row.findViewById(R.id.user_info_row_value)).setText(value);
        ImageView iconView = row.findViewById(R.id.user_info_row_icon);
        iconView.setImageDrawable(icon);
        // A null icon hides the image view instead of leaving an empty image in the row.
        iconView.setVisibility(icon != null ? VISIBLE : GONE);
        // A null callback removes any listener set by an earlier call, and setClickable(false)
        // then stops the row from taking taps.
        row.setOnClickListener(callback != null ? v -> callback.invoke() : null);
        row.setClickable(callback != null);
    }

    @Override
    public void showDriverField(boolean isDriverVisible, String driverFieldName, Drawable icon, String nick, Callback callback) {
        showRow(R.id.user_info_driver_row, isDriverVisible, driverFieldName, icon, nick, callback);
    }

    @Override
    public void showPassengerField(boolean isPassengerVisible, String passengerFieldName, Drawable icon, String fullName, Callback callback) {
        showRow(R.id.user_info_passenger_row, isPassengerVisible, passengerFieldName, icon, fullName, callback);
    }

    @Override
    public void setRefreshing(boolean value) {
        // The presenter turns this on when a profile load starts and off when it succeeds or
        // fails.
        refreshProgress.setVisibility(value ? VISIBLE : GONE);
    }

    @Override
    public void setTopBar(TopBarView topBarView, Action leftAction, TopBarView.TopBarActionListener actionListener) {
        topBarView.setTitle(getContext().getString(R.string.user_info_title));
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonVisibility(true, false);
        // The listener ignores the clicked view and does nothing when no leftAction was given.
        topBarView.setClickListener(v -> {
            if (leftAction != null) {
                leftAction.call();
            }
        });
        // The logout icon fires the listener handed in by the caller; the presenter passes its
        // sign-out here.
        topBarView.setActionButton(getContext().getDrawable(R.drawable.ic_user_info_logout), actionListener);
        topBarView.onContentReady();
    }

    /** The email row is the one shown or hidden here; the phone row follows isPhoneVisible too. */
    @Override
    public void showFieldPair(boolean isEmailVisible, boolean isPhoneVisible, Callback callbackEmail, Callback callbackPhone) {
        View email = findViewById(R.id.user_info_email_row);
        email.setVisibility(isEmailVisible ? VISIBLE : GONE);
        // The email listener is replaced on every call, and a null callback removes it.
        email.setOnClickListener(callbackEmail != null ? v -> callbackEmail.invoke() : null);
        View phone = findViewById(R.id.user_info_phone_row);
        phone.setVisibility(isPhoneVisible ? VISIBLE : GONE);
        // A null phone callback leaves the row's current listener in place, so any listener set
        // earlier, for example by showRow, stays.
        if (callbackPhone != null) {
            phone.setOnClickListener(v -> callbackPhone.invoke());
        }
    }

    @Override
    public void showCompanyField(boolean isCompanyVisible, String companyFieldName, Drawable icon, String compName, Callback callback) {
        showRow(R.id.user_info_company_row, isCompanyVisible, companyFieldName, icon, compName, callback);
    }

    @Override
    public void showMessage(String message) {
        // Toast.LENGTH_LONG keeps the message on screen longer than LENGTH_SHORT would.
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showPhoneField(boolean isVisible, String fieldName, Drawable icon, String phone, Callback callback) {
        showRow(R.id.user_info_phone_row, isVisible, fieldName, icon, phone, callback);
    }

    @Override
    public void showEmailField(boolean isVisible, String fieldName, Drawable icon, String email, Callback callback) {
        showRow(R.id.user_info_email_row, isVisible, fieldName, icon, email, callback);
    }

    @Override
    public void setCommonLoadProgress(boolean load) {
        // The presenter shows this overlay only while sign-out is in progress.
        loadOverlay.setVisibility(load ? VISIBLE : GONE);
    }

    /** The photo when there is one, else the initials; text under it is the name. */
    @Override
    public void showAvatar(Bitmap bitmap, String name, String text, Callback callback) {
        if (bitmap != null) {
            avatar.setImageBitmap(bitmap);
            initials.setVisibility(GONE);
        } else {
            // Clearing the image stops a previous photo from staying visible behind the initials.
            avatar.setImageDrawable(null);
            initials.setText(text);
            initials.setVisibility(VISIBLE);
        }
        avatarName.setText(name);
        // A null callback removes the avatar's tap action.
        avatar.setOnClickListener(callback != null ? v -> callback.invoke() : null);
    }
}
