package agreement;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;

/**
 * The agreement screen's content: the agreement's HTML in a web view, under the top bar.
 */
public class AgreementView extends FrameLayout {
    private final WebView webView;

    public AgreementView(Context context) {
        super(context);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setupTopBar(TopBarView topBarView, Action onBack) {
        topBarView.setTitle(getContext().getString(com.zenrenix.taxophone.R.string.agreement_title));
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setClickListener(v -> {
            if (onBack != null) {
                onBack.call();
            }
        });
        topBarView.onContentReady();
    }

    public void showAgreement(String html) {
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
