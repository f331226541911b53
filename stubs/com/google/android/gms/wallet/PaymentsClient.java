package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Google Pay's PaymentsClient (play-services-wallet is not served by Maven Central).
 * There is no Google Pay here: every request ends unpaid (the task fails as a cancelled payment)
 * unless a test's own call has given the answer Google Pay should return, with
 * {@link #setNextPaymentData(PaymentData)}; that answer serves one request.
 */
public class PaymentsClient {
    private static PaymentData nextPaymentData;

    private final int environment;

    PaymentsClient(int environment) {
        this.environment = environment;
    }

    /** For tests: the payment data the next request answers with (null: the next one ends unpaid). */
    public static synchronized void setNextPaymentData(PaymentData data) {
        nextPaymentData = data;
    }

    private static synchronized PaymentData takeNextPaymentData() {
        PaymentData data = nextPaymentData;
        nextPaymentData = null;
        return data;
    }

    public int getEnvironment() {
        return environment;
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        TaskCompletionSource<PaymentData> source = new TaskCompletionSource<>();
        PaymentData data = request == null ? null : takeNextPaymentData();
        if (data != null) {
            source.setResult(data);
        } else {
            source.setException(new WalletCancelledException());
        }
        return source.getTask();
    }

    /** The failure of a request nobody paid. */
    public static final class WalletCancelledException extends Exception {
        public WalletCancelledException() {
            super("payment cancelled");
        }
    }
}
