/*
 * Operations through which the user-info screen is driven. Each field method takes a visibility
 * flag, a label, an icon, the value and a Callback. Other methods toggle refreshing and load
 * progress and show a message, the avatar or the top bar. UserInfoActivityBinder.setHandler stores
 * an implementation in the activity.
 */
package userinfo.binding;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import callbacks.Callback;
import actions.Action;

public interface UserInfoView {
    void showDriverField(boolean isDriverVisible, String driverFieldName, Drawable icon, String nick, Callback callback);

    void showPassengerField(boolean isPassengerVisible, String passengerFieldName, Drawable icon, String fullName, Callback callback);

    void setRefreshing(boolean value);

    void setTopBar(TopBarView topBarView, Action leftAction, TopBarView.TopBarActionListener actionListener);

    /**
     * Only visibility and callbacks are passed here; no label, icon or value is given for the
     * email and phone pair.
     */
    void showFieldPair(boolean isEmailVisible,
                       boolean isPhoneVisible,
                       Callback callbackEmail,
                       Callback callbackPhone);

    void showCompanyField(boolean isCompanyVisible, String companyFieldName, Drawable icon, String compName, Callback callback);

    void showMessage(String message);

    void showPhoneField(boolean isVisible, String fieldName, Drawable icon, String phone, Callback callback);

    void showEmailField(boolean isVisible, String fieldName, Drawable icon, String email, Callback callback);

    void setCommonLoadProgress(boolean load);

    void showAvatar(Bitmap bitmap, String name, String text, Callback callback);
}
