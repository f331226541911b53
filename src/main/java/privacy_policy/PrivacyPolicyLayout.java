/*
 * Shows the policy text in a FrameLayout that inflates its own content, in one of two modes.
 * showText is for reading only, and showTextWithAction, used when the client must accept, reveals
 * the button and wires it to the callback. showTopBar sets up the shared top bar separately.
 */
package privacy_policy;

import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import callbacks.Callback;

/**
 * The privacy policy screen's content: the policy text, and an accept button shown only when the
 * policy was updated and must be accepted.
 */
public class PrivacyPolicyLayout extends FrameLayout implements PrivacyPolicyView {
    private final TextView textView;
    private final Button acceptButton;

    public PrivacyPolicyLayout(Context context) {
        super(context);
        // Attaching to this view makes the inflated children its own, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_privacy_policy, this, true);
        textView = findViewById(R.id.privacy_policy_text);
        acceptButton = findViewById(R.id.privacy_policy_accept_button);
        // Lets links inside the Spanned policy text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void showText(Spanned privacyPolicyText) {
        textView.setText(privacyPolicyText);
        // Removing the listener stops a callback left by an earlier showTextWithAction from
        // firing.
        acceptButton.setOnClickListener(null);
        acceptButton.setVisibility(View.GONE);
    }

    @Override
    public void showTextWithAction(Spanned title, Callback onAccept) {
        textView.setText(title);
        acceptButton.setVisibility(View.VISIBLE);
        acceptButton.setOnClickListener(v -> {
            // A null callback leaves the button visible but doing nothing.
            if (onAccept != null) {
                onAccept.invoke();
            }
        });
    }

    /**
     * The back button shows only when the screen may be left (isNeedToShowTaxiCompanyName is the
     * presenter's canGoBack) and runs onMainMenuClicked.
     */
    @Override
    public void showTopBar(TopBarView topBarView, Action onMainMenuClicked, String title, boolean isNeedToShowTaxiCompanyName) {
        topBarView.setTitle(title);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonVisibility(isNeedToShowTaxiCompanyName, !isNeedToShowTaxiCompanyName);
        topBarView.setClickListener(v -> {
            if (onMainMenuClicked != null) {
                onMainMenuClicked.call();
            }
        });
        topBarView.onContentReady();
    }
}
