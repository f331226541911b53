/*
 * Static setters that assign a UserInfoActivity's panel and handler fields from outside the
 * activity.
 */
package userinfo.binding;

import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import com.zenrenix.taxophone.ui.user_info.UserInfoPanel;

public abstract class UserInfoActivityBinder {
    public static void setPanel(UserInfoActivity userInfoActivity, UserInfoPanel panel) {
        userInfoActivity.panel = panel;
    }

    /**
     * The activity's handler field receives a UserInfoView implementation.
     */
    public static void setHandler(UserInfoActivity userInfoActivity, UserInfoView view) {
        userInfoActivity.handler = view;
    }
}
