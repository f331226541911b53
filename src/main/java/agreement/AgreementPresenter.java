/*
 * Loads the client agreement for the order that OrderManager2 holds as created and puts it in the
 * attached AgreementView. start() reads that order on the calling thread and fetches the agreement
 * on an IO thread with the saved auth token. It then hands the text, or a notice, to the view on
 * the main thread. attachView must come before start, and detachView disposes a pending fetch so
 * no result reaches a dropped view.
 */
package agreement;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import analytics.Analytics;
import config.ConfigManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import orders.OrderManager2;

/**
 * Shows the client agreement of the followed order, as the server words it for that order, or a
 * notice when there is no order or the agreement could not be loaded.
 */
public class AgreementPresenter {
    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private AgreementView view;

    public AgreementPresenter(Context context) {
        this.context = context;
    }

    public void attachView(AgreementView view) {
        this.view = view;
    }

    public void detachView() {
        // Clearing disposes a running fetch. Without this, its callbacks would later call
        // showAgreement on the view field after it has been set to null.
        disposables.clear();
        view = null;
    }

    public void start() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        // With no created order nothing is requested, and the empty-agreement string is shown at
        // once.
        if (order == null) {
            view.showAgreement(context.getString(R.string.agreement_empty));
            return;
        }
        String token = ConfigManager.getInstance().getAuthToken();
        // The token and order id are read before the switch to the IO thread. Any exception from
        // the call lands in the error branch, which logs it and shows the load-error string
        // instead.
        disposables.add(Single.fromCallable(() -> new OrderManager().getClientAgreement(token, order.getOrderId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(agreement -> view.showAgreement(agreement), error -> {
                    ErrorLogger.getInstance().log(error);
                    view.showAgreement(context.getString(R.string.download_agreement_error));
                }));
    }

    public Analytics getScreenTracker() {
        return Analytics.getInstance();
    }
}
