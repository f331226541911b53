package payment;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The state of the payment of the order being finished, on this screen visit and the next: what
 * was started (card, QR, SBP, Google Pay), which bank app the client was sent to, and whether the
 * cancellation asked during payment went through. Cleared when the order is done with.
 */
final class PaymentSession {
    static boolean cardPaymentStarted;
    static boolean sbpSession;
    static boolean sbpCompleted;
    static boolean bankAppOpened;
    static boolean sbolOpened;
    /** The number of cards when the client last saw the card list (-1: not yet). */
    static int seenCardCount = -1;
    static BehaviorSubject<Boolean> cancelState = BehaviorSubject.createDefault(Boolean.FALSE);

    private PaymentSession() {
    }

    /** Forgets what was started: the flags of the payment in progress. */
    static void resetFlags() {
        cardPaymentStarted = false;
    }

    static void clear() {
        resetFlags();
        sbpSession = false;
        sbpCompleted = false;
        bankAppOpened = false;
        sbolOpened = false;
        cancelState = BehaviorSubject.createDefault(Boolean.FALSE);
    }
}
