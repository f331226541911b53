/*
 * Shows the combined-trip description for the selected crew type in a web view, with one button
 * that places the order or moves to the next order step and another that cancels. User actions and
 * scroll state go out through a single Listener, and this view does not change the order itself.
 * The description loads when onContentReady is called. Scroll reports are sent only while the view
 * is attached and setActive(true) has been called. Links tapped in the page go through
 * UrlHandlingClient, which hands the schemes it knows to other apps instead of loading them in the
 * web view.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.utils.BitmapUtils;

import text.IntentLauncher;
import text.SpanUtils;
import text.PhoneUtils;

import java.net.URISyntaxException;

import crewtypes.CrewTypeManager;

import app.ui.base.OverscrollDisabledLayout;

import orders.OrderManager2;

import logging.ErrorLogger;

public class CombinedOrderInfoView extends OverscrollDisabledLayout {

    private WebView contentWebView;
    private Button cancelButton;
    private Button createOrderButton;
    private ProgressBar progressBar;

    /**
     * May stay null; every click, back press and scroll report checks it first and does nothing
     * without it.
     */
    private @Nullable Listener listener;
    /**
     * Gates scroll reports to the listener; it starts false and is reset to false on detach.
     */
    private boolean active;
    /**
     * Kept in a field so that the same instance that was added can later be removed, because a new
     * method reference would not match it.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::onScrollChanged;

    public CombinedOrderInfoView(Context context) {
        super(context);
        init();
    }

    private void attachScrollListener() {
        contentWebView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    private void init() {
        // Attaching to this view makes the layout's children its own, so findViews must run after
        // this and before any setup step that uses the found views.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_combined_order_info_view, this, true);
        findViews();
        setupHeader();
        setupCreateOrderButton();
        setupCancelButton();
        setupWebView();
        disableOverScroll(contentWebView);
    }

    private void setupCancelButton() {
        cancelButton.setText(R.string.app_error_dialog_btn);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    private void setupCreateOrderButton() {
        final OrderManager2 lOrderManager = OrderManager2.getInstance();
        // The label reads "create order" on the last step or whenever the order is not
        // step-by-step, and "next" when another step follows; in any other state the label is left
        // unchanged.
        if (lOrderManager.isLastStep() || !lOrderManager.isStepByStep()) {
            createOrderButton.setText(R.string.create_order_btn_text);
        } else if (lOrderManager.hasNextStep()) {
            createOrderButton.setText(R.string.button_next);
        }
        createOrderButton.setOnClickListener(view -> onCreateOrderClick(lOrderManager, view));
    }

    private void setupWebView() {
        contentWebView.setWebChromeClient(new WebChromeClient());
        contentWebView.setWebViewClient(new UrlHandlingClient());
        contentWebView.getSettings().setSafeBrowsingEnabled(false);
    }

    private void findViews() {
        contentWebView = findViewById(R.id.combined_content);
        createOrderButton = findViewById(R.id.combined_create_order);
        cancelButton = findViewById(R.id.combined_cancel);
        progressBar = findViewById(R.id.create_order_progress);
    }

    private void onCancelClick(View aView) {
        if (listener != null) {
            listener.onCancelRequested();
        }
    }

    /**
     * The click is routed by the order manager's state at click time, not by the button's label:
     * last step requests the order, a following step requests continuing, and any other state does
     * nothing.
     */
    private void onCreateOrderClick(OrderManager2 orderManager, View aView) {
        if (listener != null) {
            if (orderManager.isLastStep()) {
                listener.onOrderRequested();
            } else if (orderManager.hasNextStep()) {
                listener.onContinueRequested();
            }
        }
    }

    private void setupHeader() {
        ((ImageView) findViewById(R.id.view_icon)).setImageDrawable(
                BitmapUtils.getDrawable(getContext(), R.drawable.ic_combined));
        ((TextView) findViewById(R.id.view_title)).setText(R.string.combined_trip_view_title);
    }

    private void loadDescription() {
        final CrewType lCrewTypeType = CrewTypeManager.getInstance().getSelectedCrewType();

        // When no crew type is selected or it does not use combined orders, nothing is loaded and
        // the web view keeps whatever it showed before.
        if (lCrewTypeType != null && lCrewTypeType.isUseCombinedOrders()) {
            final String lDescription = SpanUtils.prepareText(lCrewTypeType.getCombinedOrdersClientDescription());
            contentWebView.loadDataWithBaseURL(null, SpanUtils.prepareText(lDescription), "text/html", "utf-8", null);
        }
    }

    @Override
    public void onContentReady() {
        loadDescription();
    }

    /**
     * Web view scroll events reach this method through the listener added in onAttachedToWindow.
     */
    public void onScrollChanged() {
        final boolean lCanScrollDown = contentWebView.canScrollVertically(1);
        final boolean lCanScrollUp = contentWebView.canScrollVertically(-1);

        if (listener != null && active) {
            // When the page fits and neither direction can scroll, canScrollDown is reported as
            // true; for example, down=false and up=false gives (true, false), while down=false and
            // up=true gives (false, true).
            listener.onScrollStateChanged(lCanScrollDown || lCanScrollUp ? lCanScrollDown : true, lCanScrollUp);
        }
    }

    /**
     * The back press is consumed only when a listener is set and the view has been laid out, and
     * it is then treated like the cancel button.
     */
    public boolean handleBackPressed() {
        if (listener != null && isViewLaidOut()) {
            listener.onCancelRequested();
            return true;
        }

        return false;
    }

    /**
     * Applies the same label rule as setupCreateOrderButton, for callers to use when the order
     * step changes after construction.
     */
    public void updateOrderButtonText() {
        final OrderManager2 lOrderManager = OrderManager2.getInstance();

        if (lOrderManager.isLastStep() || !lOrderManager.isStepByStep()) {
            createOrderButton.setText(R.string.create_order_btn_text);
        } else if (lOrderManager.hasNextStep()) {
            createOrderButton.setText(R.string.button_next);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach adds the scroll listener again and restores the button from any loading
        // state left from before.
        attachScrollListener();
        setOrderButtonStateEnabled(true);
    }

    @Override protected void onDetachedFromWindow() {
        // After a detach, scroll reports stay off until setActive(true) is called again.
        // The web view is detached before this view, so its own observer is no longer the
        // window's one that holds the listener; this view's still is.
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        active = false;
        setOrderButtonStateEnabled(true);
        super.onDetachedFromWindow();
    }

    public void setActive(boolean activeFlag) {
        active = activeFlag;
    }

    public void setListener(@Nullable Listener aListener) {
        listener = aListener;
    }

    /**
     * Disabling hides the button while keeping its space, and shows the progress bar in its place;
     * enabling does the reverse.
     */
    public void setOrderButtonStateEnabled(boolean aIsEnabled) {
        createOrderButton.setEnabled(aIsEnabled);
        createOrderButton.setClickable(aIsEnabled);
        createOrderButton.setFocusable(aIsEnabled);
        createOrderButton.setVisibility(aIsEnabled ? VISIBLE : INVISIBLE);
        progressBar.setVisibility(aIsEnabled ? GONE : VISIBLE);
    }

    public interface Listener {
        void onOrderRequested();
        void onContinueRequested();
        void onCancelRequested();
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
    }

    /**
     * Returning true tells the web view the URL was consumed and must not load in the page; false
     * lets the web view load it itself.
     */
    private class UrlHandlingClient extends WebViewClient {

        @Override public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return handleUrl(url);
        }

        @Override public boolean shouldOverrideUrlLoading(final WebView view,
                                                          final WebResourceRequest request) {
            // The request-based overload is the one newer platform versions call; both overloads
            // share handleUrl.
            return handleUrl(request.getUrl().toString());
        }

        private boolean handleUrl(final String url) {
            // Web links open in an external app only when the context is an
            // androidx.appcompat.app.AppCompatActivity. Launch failures are logged, and the link is consumed
            // either way.
            if (url.startsWith("http")) {
                // The "http" prefix also matches "https" links.
                final Intent lOpenLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
                    try {
                        getContext().startActivity(lOpenLinkIntent);
                    } catch (Exception lException) {
                        ErrorLogger.getInstance().log(lException);
                    }
                }

                return true;
            }

            // Mail links are always consumed, and sending is left to IntentLauncher.
            if (url.startsWith("mailto")) {
                IntentLauncher.sendEmail(getContext(), url);
                return true;
            }

            if (url.startsWith("tel:")) {
                final int lIndexTel = url.indexOf("tel:");
                // The prefix was just matched, so the index is 0; for example "tel: 123" becomes
                // "123" after the substring and trim.
                final String lPhoneNumber = url.substring(lIndexTel + 4).trim();
                if (getContext() instanceof androidx.appcompat.app.AppCompatActivity && !lPhoneNumber.isEmpty()) {
                    PhoneUtils.dialPhone(getContext(), lPhoneNumber);
                }
                return true;
            }

            // These schemes are parsed as Android intent URIs; any of them that cannot be parsed
            // or started is still consumed, so the web view never tries to load it.
            if (url.startsWith("intent")||url.startsWith("market")||url.startsWith("callto:")||url.startsWith("sberpay:")) {
                Intent lIntent;
                try {
                    lIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (lIntent == null || getContext() == null || getContext().getApplicationContext() == null) {
                        // Fall back to dialing when the link cannot be turned into an intent
                        String thisUrl = url.replace("callto:", "tel:");
                        if (thisUrl != null && thisUrl.startsWith("tel:")) {
                            int indexTel = url.indexOf("tel:");
                            String phoneNumber = thisUrl.substring(indexTel + 5).trim();
                            if (getContext() instanceof androidx.appcompat.app.AppCompatActivity && !phoneNumber.isEmpty()) {
                                PhoneUtils.dialPhone(getContext(), phoneNumber);
                                return true;
                            }
                        }
                        return true;
                    }
                    // The browsable category, together with a cleared component and selector,
                    // means the intent can reach only activities whose intent filters accept
                    // browsable links, not a named class.
                    lIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    lIntent.setComponent(null);
                    lIntent.setSelector(null);
                    // When no activity resolves, the link is dropped without notice to the user.
                    if (getContext().getApplicationContext().getPackageManager().resolveActivity(lIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                        return true;
                    }
                    if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
                        try {
                            getContext().startActivity(lIntent);
                        } catch (Exception lException) {
                            ErrorLogger.getInstance().log(lException);
                        }
                        return true;
                    }
                } catch (URISyntaxException lException) {
                    // A malformed intent URI is logged and the link is still consumed by the
                    // return below.
                    ErrorLogger.getInstance().log(lException);
                }

                return true;
            }
            // Any other scheme, including relative or data links, is left to the web view.
            return false;
        }
    }
}
