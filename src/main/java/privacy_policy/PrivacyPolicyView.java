/*
 * Screen contract for the privacy policy: show the policy text, show text with an accept callback,
 * and set up the top bar.
 */
package privacy_policy;

import android.text.Spanned;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import callbacks.Callback;

import actions.Action;

public interface PrivacyPolicyView {
    void showText(Spanned privacyPolicyText);

    void showTextWithAction(Spanned title, Callback onAccept);

    void showTopBar(
            TopBarView topBarView,
            Action onMainMenuClicked,
            String title,
            boolean isNeedToShowTaxiCompanyName
    );
}
