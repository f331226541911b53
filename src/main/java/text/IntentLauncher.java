package text;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenrenix.taxophone.R;

import java.net.URISyntaxException;

import logging.ErrorLogger;

/**
 * Opens links with the apps meant for them: the dialer for "tel:" and "callto:", an e-mail app
 * for "mailto:", the browser for web pages, and the named app (or its store page) for
 * "intent:" and "market:" links. When no app can take a link, the user is told.
 */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    /** Opens the dialer with the number of a "tel:" link. */
    public static void dialPhone(Context context, String telUri) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse(telUri)),
                R.string.activity_taxi_company_no_phone_client, ErrorLogger.getInstance());
    }

    /** Opens the dialer with the number of a "callto:" link. */
    public static void openCallLink(Context context, String callToUri, ErrorLogger logger) {
        final String number = callToUri.substring(callToUri.indexOf(':') + 1).replaceFirst("^//", "");
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)),
                R.string.activity_taxi_company_no_phone_client, logger);
    }

    /** Writes an e-mail to the address of a "mailto:" link. */
    public static void sendEmail(Context context, String mailtoUri) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUri)),
                R.string.activity_taxi_company_no_email_client, ErrorLogger.getInstance());
    }

    /** Opens a web page (or any link a viewer app takes). */
    public static void openUrl(Context context, String url, ErrorLogger logger) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), R.string.activity_no_app_for_link, logger);
    }

    /**
     * Opens an "intent:" link's app (when it is missing: the link's fallback page, else the app's
     * store page) or a "market:" link.
     */
    public static void openIntentLink(Context context, String url, ErrorLogger logger) {
        final Intent intent;
        try {
            intent = url.startsWith("intent") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } catch (URISyntaxException e) {
            logger.log(e);
            showNoApp(context, R.string.activity_no_app_for_link);
            return;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            final String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null && !fallback.isEmpty()) {
                openUrl(context, fallback, logger);
            } else if (intent.getPackage() != null) {
                openUrl(context, "market://details?id=" + intent.getPackage(), logger);
            } else {
                logger.log(e);
                showNoApp(context, R.string.activity_no_app_for_link);
            }
        }
    }

    /**
     * A WebView client that shows the progress bar while a page loads and hands phone, e-mail
     * and other non-web links to their apps.
     */
    public static WebViewClient createWebViewClient(View progressBar, Context context) {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();
                final ErrorLogger logger = ErrorLogger.getInstance();
                if (url.startsWith("tel:")) {
                    dialPhone(context, url);
                } else if (url.startsWith("mailto:")) {
                    sendEmail(context, url);
                } else if (url.startsWith("callto:")) {
                    openCallLink(context, url, logger);
                } else if (url.startsWith("intent") || url.startsWith("market")) {
                    openIntentLink(context, url, logger);
                } else {
                    return false;
                }
                return true;
            }
        };
    }

    private static void start(Context context, Intent intent, int noAppMessage, ErrorLogger logger) {
        if (context == null) {
            return;
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.log(e);
            showNoApp(context, noAppMessage);
        }
    }

    private static void showNoApp(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
