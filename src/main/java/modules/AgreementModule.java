package modules;

import com.zenrenix.taxophone.ui.agreement.AgreementActivity;

import agreement.AgreementPresenter;
import agreement.AgreementView;

/**
 * Provides the agreement screen's presenter and view, both bound to the activity.
 */
public class AgreementModule {
    private final AgreementActivity activity;

    public AgreementModule(AgreementActivity activity) {
        this.activity = activity;
    }

    public AgreementPresenter providePresenter() {
        return new AgreementPresenter(activity);
    }

    public AgreementView provideView() {
        return new AgreementView(activity);
    }
}
