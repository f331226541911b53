/*
 * Shows a WebView that either loads a remote page from startUrl or renders an HTML fragment from
 * htmlContent. setListener fills one of those fields, depending on the listener's runtime type,
 * and must run before onCreateView, which reads them once when the view is built. Link navigation
 * goes through UrlOverrideClient.handleUrl, which hands http, mailto, tel, app-scheme and "bank"
 * links to other activities or helpers instead of letting the WebView load them. Which schemes are
 * intercepted depends on whether htmlContent is set. Page completion and load errors are passed
 * back to the PageListener.
 */
package com.zenrenix.taxophone.view.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.auth.AuthView;
import com.zenrenix.taxophone.view.activities.AgreementActivity;
import com.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import com.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;

import company.cache.TaxiCompanyCache;

import logging.ErrorLogger;

import text.IntentLauncher;
import text.PhoneUtils;
import text.ThemeUtils;

import payment.PaymentManager;

import java.net.URISyntaxException;

public class WebFragment extends BaseFragment {

    /**
     * Receives the page-finished and load-error callbacks, and its runtime type decides in
     * setListener which content is shown.
     */
    private PageListener listener;
    private WebView webView;
    /**
     * Non-null whenever onCreateView took the HTML branch, because that branch assigns a
     * concatenated string to it; handleUrl uses this to choose its link rules.
     */
    private String htmlContent;
    /**
     * Takes priority over htmlContent in onCreateView when both are set.
     */
    private String startUrl;

    @Keep
    public WebFragment() { }

    private boolean hasHtmlContent() {
        return htmlContent != null;
    }

    private boolean hasStartUrl() {
        return startUrl != null;
    }

    /**
     * Intent.parseUri with URI_INTENT_SCHEME accepts both "intent:" URIs and plain URIs; a plain
     * URI becomes an ACTION_VIEW intent. Clearing the component and selector and adding BROWSABLE
     * means the result is resolved only to activities that accept browsable intents, never to a
     * component named by the page. Removing the grant flags keeps the link from passing URI
     * read/write permissions. A malformed URI throws URISyntaxException.
     */
    private static Intent parseBrowsableIntent(String url) throws URISyntaxException {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        return intent;
    }

    /**
     * Does nothing unless the host context is a PermissionsActivity. It is used as the
     * user-visible reaction when launching an external activity throws.
     */
    private void showUnableToCancelMessage() {
        if(getContext() instanceof PermissionsActivity) {
            PermissionsActivity activity = ((PermissionsActivity) getContext());
            activity.showLayoutMessage(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * Fields are only set, never cleared, so a second call with a listener of another type keeps
     * values from the first call. Example: a TaxiCompanyActivity or AuthView listener gets the
     * cache's default text as HTML, and a PaymentAuthActivity gets startUrl from PaymentManager.
     */
    public void setListener(PageListener listener){
        this.listener = listener;

        if (this.listener instanceof AgreementActivity) {
            this.htmlContent = PaymentManager.getInstance().getPaymentToken();
        }

        if (this.listener instanceof TaxiCompanyActivity || this.listener instanceof AuthView) {
            this.htmlContent = TaxiCompanyCache.getInstance().getDefaultText();
        }

        if (this.listener instanceof PaymentAuthActivity) {
            this.startUrl = PaymentManager.getInstance().getLastCardId();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if(getContext() != null) {
                // Asks Google Play services to update the security provider before any page loads;
                // both failure exceptions are swallowed, so the WebView still works with the
                // existing provider. This is skipped while the fragment has no context.
                ProviderInstaller.installIfNeeded(getContext());
            }
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ignored) { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        // The cast requires the root element of fragment_web to be the WebView itself.
        webView = (WebView) rootView;
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new UrlOverrideClient());
        webView.getSettings().setSafeBrowsingEnabled(false);


        // Если задан startUrl, загружаем его, иначе показываем html
        if (this.hasStartUrl()) {
            // JavaScript and DOM storage are enabled only for remote pages; the HTML branch keeps
            // the WebView defaults.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Pinch zoom is allowed without on-screen zoom buttons, and the wide viewport honours
            // the page's viewport meta tag.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            // LOAD_NO_CACHE makes every load of the payment page go to the network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            // A scale of 0 leaves the initial zoom to the WebView's default behaviour.
            webView.setInitialScale(0);

            webView.loadUrl(this.startUrl);

        } else {
            String theme;
            // Wrapping the HTML in a font tag gives unstyled text a colour that matches the
            // current light or dark theme.
            if (ThemeUtils.isDarkTheme()) {
                theme = "<font color='#e0e0e0'>";
            } else {
                theme = "<font color='#3e4446'>";
            }
            this.htmlContent = theme + this.htmlContent + "</font>";

            // An alpha of 1 out of 255 makes the background almost transparent, so the host layout
            // shows behind the text.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));

            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");
            // With a null base URL, relative links have no origin; any link that is clicked still
            // goes through handleUrl.
            webView.loadDataWithBaseURL(null, this.htmlContent,"text/html", "utf-8",null);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Passing true also removes the cache files on disk, not just the in-memory cache.
            webView.clearCache(true);
        }

        super.onDestroy();
    }

    /**
     * Returning true from the override callbacks tells the WebView not to load the URL; false lets
     * it load the URL itself.
     */
    private class UrlOverrideClient extends WebViewClient {

        /**
         * This is the overload older Android versions call; both overloads share handleUrl.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        /**
         * In HTML mode, a recognised scheme always returns true, even when the launch fails or
         * finds no app. Unrecognised URLs return false and load in the WebView. In URL mode, only
         * a successful launch or an unresolvable "sberpay:" link returns true.
         */
        private boolean handleUrl(String url) {
            PackageManager pm = null;
            if (getContext() != null) {
                pm = getContext().getPackageManager();
            }
            Intent intent;
            if (hasHtmlContent()) {
                // The "http" prefix also matches "https". A failed launch is logged and reported,
                // but true is still returned, so the page stays where it is.
                if (url.startsWith("http")) { // Адреса в браузере
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        showUnableToCancelMessage();
                        ErrorLogger.getInstance().log(e);
                    }
                    return true;
                } else if (url.startsWith("mailto")) {
                    if (getContext() != null) {
                        IntentLauncher.sendEmail(getContext(), url);
                    }
                    return true;
                } else if (url.startsWith("tel:")) {
                    // Example: "tel: +7 999 " gives indexOf 0, plus 4, which trims to "+7 999". An
                    // empty number is ignored.
                    String mPhone = url.substring(url.indexOf("tel:") + 4).trim();
                    if (getContext() instanceof AppCompatActivity && !mPhone.isEmpty()) {
                        PhoneUtils.dialPhone((AppCompatActivity) getContext(), mPhone);
                    }
                    return true;
                } else if (url.startsWith("intent")
                        || url.startsWith("market")
                        || url.startsWith("callto:")
                        || url.startsWith("sberpay:")
                ) { // Adresy pro přechod do aplikací

                    try {
                        // A malformed link is logged and swallowed; true keeps the WebView from
                        // trying to load it.
                        intent = parseBrowsableIntent(url);
                    } catch (URISyntaxException e) {
                        ErrorLogger.getInstance().log(e);
                        return true;
                    }
                    if (intent != null && getContext() != null && getContext().getApplicationContext() != null) {
                        // MATCH_DEFAULT_ONLY only finds activities that accept implicit intents.
                        // If no app handles the link, nothing happens and true is still returned.
                        if (pm != null && pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            if (getContext() instanceof AppCompatActivity) {
                                try {
                                    getContext().startActivity(intent);
                                } catch (Exception e) {
                                    showUnableToCancelMessage();
                                    ErrorLogger.getInstance().log(e);
                                }
                            }
                        }
                    } else {
                        String mPhone = url.replace("callto:", "tel:");
                        if (mPhone != null && !mPhone.isEmpty() && mPhone.startsWith("tel:")) {
                            mPhone = mPhone.substring(url.indexOf("tel:") + 5).trim();
                            if (getContext() instanceof AppCompatActivity && !mPhone.isEmpty()) {
                                PhoneUtils.dialPhone((AppCompatActivity) getContext(), mPhone);
                            }
                        }
                    }
                    return true;
                } else if (url.indexOf("bank") == 0) {
                    try {
                        intent = new Intent("android.intent.action.VIEW",
                                Uri.parse(url));
                        PaymentManager.getInstance().setPromoApplied(true);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        showUnableToCancelMessage();
                        ErrorLogger.getInstance().log(e);
                        return false;
                    }
                }
            } else {

                // An unresolvable sberpay link is dropped with true. Only a parse failure falls
                // through to false.
                if (url.startsWith("sberpay:")) {
                    try {
                        intent = parseBrowsableIntent(url);
                        if (intent != null && getContext() != null && getContext().getApplicationContext() != null) {
                            if (pm != null && pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                if (getContext() instanceof AppCompatActivity) {
                                    getContext().startActivity(intent);
                                }
                            }
                        }
                        return true;
                    } catch (URISyntaxException ex) {
                        ErrorLogger.getInstance().log(ex);
                    }
                } else if (url.indexOf("bank") == 0) {
                    try {
                        intent = new Intent("android.intent.action.VIEW",
                                Uri.parse(url));
                        // Same handling as the "bank" case in HTML mode, including setting the
                        // flag before the launch.
                        PaymentManager.getInstance().setPromoApplied(true);
                        startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        showUnableToCancelMessage();
                        ErrorLogger.getInstance().log(ex);
                    }
                } else {
                    try {
                        // For an ordinary https link, parseUri yields an ACTION_VIEW intent, so
                        // when a browser resolves it the link opens outside the WebView. If
                        // nothing resolves, false keeps it inside.
                        intent = parseBrowsableIntent(url);
                        if (pm != null && pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            startActivity(intent);
                            return true;
                        }
                    } catch (URISyntaxException ex) {
                        ErrorLogger.getInstance().log(ex);
                    }
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Called on the main thread after each page finishes, so the listener may update UI
            // directly.
            super.onPageFinished(view, url);
            if (listener != null) {
                listener.onPageLoaded();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The listener only learns that some load failed; the request and error details are
            // not passed on.
            super.onReceivedError(view, request, error);
            if (listener != null) {
                listener.onLoadError();
            }
        }
    }

    /**
     * Implemented by the host screen; setListener also checks its concrete class to pick the
     * content.
     */
    public interface PageListener {
        void onPageLoaded();
        void onLoadError();
    }

}
