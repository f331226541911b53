package dialogs;

/**
 * The choices of the "not enough funds" dialog the order screen shows while paying for or
 * cancelling an order.
 */
public interface FundsFlowListener {

    /** What the screen does for each button of the dialog. */
    interface Callback {
        /** The client goes to top up the balance. */
        void onFillFunds();

        /** The client declined to top up. */
        void onDecline();
    }
}
