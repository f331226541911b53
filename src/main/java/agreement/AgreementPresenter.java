package agreement;

import android.content.Context;

import com.zenrenix.taxophone.R;

import analytics.Analytics;
import payment.PaymentManager;

/**
 * Shows the client agreement that the payment flow downloaded (kept by PaymentManager), or a
 * notice when there is none.
 */
public class AgreementPresenter {
    private final Context context;
    private AgreementView view;

    public AgreementPresenter(Context context) {
        this.context = context;
    }

    public void attachView(AgreementView view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public void start() {
        String agreement = PaymentManager.getInstance().getPaymentToken();
        if (agreement == null || agreement.isEmpty()) {
            agreement = "<p>" + context.getString(R.string.agreement_empty) + "</p>";
        }
        view.showAgreement(agreement);
    }

    public Analytics getScreenTracker() {
        return Analytics.getInstance();
    }
}
