package addcard;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import topbar.BackgroundType;

/**
 * The add-card screen's content: the card form (number, expiry, CVC, holder) and, in its place
 * when the bank asks for it, the bank's authorization page.
 */
public class AddCardView extends FrameLayout {

    /** Told when the form is sent and when the bank's page leads back to the app. */
    public interface FormListener {
        void onSubmit(String number, String expiry, String cvv, String holder);

        /** The bank's page went to the address given (the app's return link). */
        void onPageReturned(String url);
    }

    private final View formGroup;
    private final EditText numberView;
    private final EditText expiryView;
    private final EditText cvvView;
    private final EditText holderView;
    private final Button addButton;
    private final TextView errorView;
    private final ProgressBar progressView;
    private final WebView pageView;

    private FormListener formListener;
    private String returnPrefix;

    public AddCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_add_card_view, this, true);
        formGroup = findViewById(R.id.add_card_form);
        numberView = findViewById(R.id.add_card_number);
        expiryView = findViewById(R.id.add_card_expiry);
        cvvView = findViewById(R.id.add_card_cvv);
        holderView = findViewById(R.id.add_card_holder);
        addButton = findViewById(R.id.add_card_button);
        errorView = findViewById(R.id.add_card_error);
        progressView = findViewById(R.id.add_card_progress);
        pageView = findViewById(R.id.add_card_page);
        pageView.getSettings().setJavaScriptEnabled(true);
        pageView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setLoading(false);
            }
        });
        addButton.setOnClickListener(v -> {
            if (formListener != null) {
                formListener.onSubmit(numberView.getText().toString().trim(), expiryView.getText().toString().trim(),
                        cvvView.getText().toString().trim(), holderView.getText().toString().trim());
            }
        });
    }

    /**
     * The listener, and the start of the address the bank's page returns to (the app's link); a
     * page going there is not loaded but reported.
     */
    public void setFormListener(FormListener listener, String returnPrefix) {
        this.formListener = listener;
        this.returnPrefix = returnPrefix;
    }

    private boolean handleUrl(String url) {
        if (returnPrefix != null && url != null && url.startsWith(returnPrefix)) {
            if (formListener != null) {
                formListener.onPageReturned(url);
            }
            return true;
        }
        return false;
    }

    public void setupTopBar(TopBarView topBarView, Action onBack) {
        topBarView.setTitle(getContext().getString(R.string.add_card_title));
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setClickListener(v -> {
            if (onBack != null) {
                onBack.call();
            }
        });
        topBarView.onContentReady();
    }

    /** The card form, empty. */
    public void showForm() {
        pageView.setVisibility(GONE);
        formGroup.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
    }

    /** The bank's page at the address, in place of the form. */
    public void showPage(String url) {
        formGroup.setVisibility(GONE);
        pageView.setVisibility(VISIBLE);
        setLoading(true);
        pageView.loadUrl(url);
    }

    public void setLoading(boolean loading) {
        progressView.setVisibility(loading ? VISIBLE : GONE);
        addButton.setEnabled(!loading);
    }

    /** The message under the form; null or empty hides it. */
    public void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
    }
}
