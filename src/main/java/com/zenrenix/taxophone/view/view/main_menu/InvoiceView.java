/*
 * Shows a form of title, e-mail line and amount field with a send button, progress indicator and
 * result line, all taken from an inflated layout. resetState fills the form from the client and
 * payment managers; sendInvoice checks the amount through CreateInvoiceParam, locks the form and
 * runs the request on an io thread, then reports the outcome on the main thread. A single
 * subscription field holds the running request, and it is dropped on reset, on a new send and on
 * detach. Changing the display mode also resets the form.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import client.ClientManager;
import invoice.InvoiceSender;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import payment.PaymentManager;

/**
 * The sheet that asks the company for an invoice to top up the client's cashless account: the
 * amount (prefilled with what the order needs from the account), a send button, and the
 * outcome. The invoice goes to the client's e-mail.
 */
public class InvoiceView extends FrameLayout {

    /** Where the sheet is shown; it decides the amount the field starts with. */
    public enum DisplayMode {
        /** Over the finish-order payment: the order's cashless part. */
        PAYMENT_SCREEN
    }

    private final TextView titleView;
    private final TextView emailView;
    private final EditText amountView;
    private final Button sendButton;
    private final ProgressBar progressView;
    private final TextView resultView;

    /**
     * PAYMENT_SCREEN is the only mode, so by default the amount is prefilled from the order's
     * cashless sum.
     */
    private DisplayMode displayMode = DisplayMode.PAYMENT_SCREEN;
    /**
     * The running invoice request, or null when none is in flight.
     */
    private Disposable sendSubscription;

    public InvoiceView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_invoice_view, this, true);
        titleView = findViewById(R.id.invoice_title);
        emailView = findViewById(R.id.invoice_email);
        amountView = findViewById(R.id.invoice_amount);
        sendButton = findViewById(R.id.invoice_send_button);
        progressView = findViewById(R.id.invoice_progress);
        resultView = findViewById(R.id.invoice_result);
        sendButton.setOnClickListener(v -> sendInvoice());
        resetState();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        // The prefilled amount depends on the mode, so the form is refilled; a running request is
        // dropped as well.
        resetState();
    }

    /**
     * Back to the form: the amount as the mode gives it, no outcome, no progress, keyboard closed.
     * A request still running is dropped.
     */
    public void resetState() {
        // Dropping the request first keeps a late result from overwriting the freshly reset form.
        disposeSend();
        titleView.setText(R.string.invoice_view_title);
        String email = ClientManager.getInstance().getEmail();
        emailView.setText(TextUtils.isEmpty(email)
                ? getContext().getString(R.string.invoice_view_no_email)
                : getContext().getString(R.string.invoice_view_email, email));
        amountView.setText(initialAmount());
        amountView.setEnabled(true);
        sendButton.setEnabled(true);
        progressView.setVisibility(GONE);
        resultView.setVisibility(GONE);
        hideKeyboard();
    }

    private String initialAmount() {
        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            PaymentOptions options = PaymentManager.getInstance().getOptions();
            if (options != null && options.getCashlessSum() > 0.0) {
                // Rounds up to whole units: 249.10 becomes 250.0 after ceil, and Math.round gives
                // the long 250, so the text is "250" with no decimal point.
                return String.valueOf(Math.round(Math.ceil(options.getCashlessSum())));
            }
        }
        // Empty when there are no options, the cashless sum is zero or less, or the mode is
        // another one.
        return "";
    }

    private void sendInvoice() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        // Text that is not a number becomes 0.0, and CreateInvoiceParam then decides whether that
        // amount is valid.
        double amount = parseAmount(amountView.getText().toString());
        // Without client info the request carries client id 0.
        CreateInvoiceParam param = new CreateInvoiceParam(client != null ? client.getId() : 0, amount);
        // An invalid amount stops here, before any request, and the form stays editable.
        if (!param.isValid()) {
            showResult(R.string.invoice_view_amount_invalid);
            return;
        }
        hideKeyboard();
        // Any earlier request is dropped so only one runs and only its result reaches the form.
        disposeSend();
        progressView.setVisibility(VISIBLE);
        resultView.setVisibility(GONE);
        // Field and button stay locked while the request runs; they unlock on failure or reset.
        sendButton.setEnabled(false);
        amountView.setEnabled(false);
        sendSubscription = PaymentManager.getInstance().createInvoiceCompletable(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onInvoiceSent((Boolean) result), error -> onInvoiceError((Throwable) error));
    }

    private void onInvoiceSent(boolean sent) {
        progressView.setVisibility(GONE);
        // On success the field and button stay disabled, so a second invoice needs resetState
        // first; on false they unlock for a retry.
        if (sent) {
            showResult(R.string.invoice_view_sent);
        } else {
            sendButton.setEnabled(true);
            amountView.setEnabled(true);
            showResult(R.string.invoice_view_error);
        }
    }

    private void onInvoiceError(Throwable error) {
        // The error is logged, then the form is unlocked so the client can try again.
        ErrorLogger.getInstance().log(error);
        progressView.setVisibility(GONE);
        sendButton.setEnabled(true);
        amountView.setEnabled(true);
        // The server refuses an invoice when the client has no e-mail to send it to.
        showResult(error instanceof InvoiceSender.InvoiceRejectedException
                ? R.string.invoice_view_no_email : R.string.invoice_view_error);
    }

    /**
     * A new message replaces the previous one in the same line.
     */
    private void showResult(int messageId) {
        resultView.setText(messageId);
        resultView.setVisibility(VISIBLE);
    }

    private static double parseAmount(String text) {
        try {
            // A comma is taken as the decimal separator: " 1500,50 " becomes 1500.5. Empty text
            // throws NumberFormatException and so yields 0.0.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, so the keyboard is hidden only when the manager
        // exists.
        if (imm != null) {
            imm.hideSoftInputFromWindow(amountView.getWindowToken(), 0);
        }
    }

    private void disposeSend() {
        if (sendSubscription != null) {
            sendSubscription.dispose();
            sendSubscription = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing on detach stops the result callbacks from touching a view that has left the
        // window.
        disposeSend();
        super.onDetachedFromWindow();
    }
}
