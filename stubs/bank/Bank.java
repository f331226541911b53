package bank;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bank behind the app's SberPay, which can't be had here. The taxi server asks it
 * to have the client confirm, in the bank's own app (by push), a SberPay binding or a payment; the
 * client's answers are what a run gives here, nothing else answers:
 * <ul>
 * <li>a payment, each time the server asks about it, is answered UNPAID (the client has not paid
 * it; the server keeps it in progress) unless a test's own call ({@link #payNext()}) said the client
 * pays: the next ask is answered PAID;</li>
 * <li>a binding waits until the client confirms it ({@link #confirmBindings()}, the start
 * command's {@code bank:bind} step); it pays nothing.</li>
 * </ul>
 */
public final class Bank {
    /** The bank's answer to a payment it was asked for. */
    public enum Answer { PAID, UNPAID }

    private static boolean payNext;
    private static final List<Runnable> bindings = new ArrayList<>();

    private Bank() {
    }

    /** For tests: the client pays the next payment the bank is asked for (that one only). */
    public static synchronized void payNext() {
        payNext = true;
    }

    /** The client's answer about a payment the taxi server asks after. */
    public static synchronized Answer pay() {
        Answer answer = payNext ? Answer.PAID : Answer.UNPAID;
        payNext = false;
        return answer;
    }

    /** The taxi server asks the client to confirm a binding; confirmed runs once the client does. */
    public static synchronized void askBinding(Runnable confirmed) {
        bindings.add(confirmed);
    }

    /** The client confirms, in the bank's app, the bindings asked for so far. */
    public static synchronized void confirmBindings() {
        bindings.forEach(Runnable::run);
        bindings.clear();
    }
}
