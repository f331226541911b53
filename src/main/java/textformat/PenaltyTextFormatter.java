/*
 * Writes the penalty as a price label through PaymentManager and puts that label into the dialog's
 * string resource, using the application instance for the lookup.
 */
package textformat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import payment.PaymentManager;

/**
 * Text of the cancel-with-penalty question.
 */
public final class PenaltyTextFormatter {

    private PenaltyTextFormatter() {
    }

    public static String format(double penalty) {
        return TaxophoneApplication.getInstance().getString(R.string.select_crew_penalty_dialog_msg,
                PaymentManager.getInstance().formatPriceLabel(penalty));
    }
}
