/*
 * Keeps one balance detail activity and hands it to a new presenter or a new view on every call,
 * so repeated calls give distinct objects and no call order is needed.
 */
package aa;

import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailScreen;

import pd.BalanceDetailView;

/** Makes the balance detail screen's presenter and view for its activity. */
public class BalanceDetailModule {

    private final BalanceDetailActivity activity;

    public BalanceDetailModule(BalanceDetailActivity activity) {
        this.activity = activity;
    }

    public BalanceDetailScreen providePresenter() {
        return new BalanceDetailPresenter(activity);
    }

    public BalanceDetailView provideView() {
        return new BalanceDetailView(activity);
    }
}
