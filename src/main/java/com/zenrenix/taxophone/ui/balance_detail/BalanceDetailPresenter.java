/*
 * Loads and shows one balance of a client together with that balance's operation history.
 * initialize picks the starting tab from the BalanceType, showing tabs only for USUAL; tab and
 * refresh events from the view then reach load through setSelectedPosition and refresh. load
 * fetches the current client, swaps in the client named by clientId when one is set and known, and
 * fetches that client's history for the chosen balance on an io thread. The result goes to the
 * main thread, where the balance label, the amount and the list are set. Each load clears earlier
 * subscriptions so only the latest result reaches the view, and detachView drops them all.
 */
package com.zenrenix.taxophone.ui.balance_detail;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentAnswers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import api.PaymentApiClient;
import balance.BalanceListItem;
import client.ClientManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import payment.PaymentManager;
import pd.BalanceDetailView;

/**
 * Shows a client's balance and its operations: the cashless account, the bonus account, or (for
 * USUAL) both behind tabs. The operations come from the taxi server.
 */
public class BalanceDetailPresenter implements BalanceDetailScreen, BalanceDetailView.Listener {

    private final Context context;
    private final Gson gson = new Gson();
    /**
     * Holds at most the one running load, since load clears it before adding.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private BalanceDetailView view;
    private BalanceType balanceType = BalanceType.USUAL;
    /**
     * -1 means no client was chosen, so the current client is shown.
     */
    private int clientId = -1;
    /**
     * Decides which balance load fetches; only TAB_BONUS means the bonus account.
     */
    private int selectedPosition = BalanceDetailView.TAB_CASHLESS;

    public BalanceDetailPresenter(Context context) {
        this.context = context;
    }

    @Override
    public void setBalanceType(BalanceType value) {
        balanceType = value;
    }

    @Override
    public BalanceType getBalanceType() {
        return balanceType;
    }

    @Override
    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    @Override
    public int getClientId() {
        return clientId;
    }

    @Override
    public void attachView(BalanceDetailView view) {
        this.view = view;
        // Registers this presenter for tab and refresh events, which come back through
        // onTabSelected and onRefresh.
        view.setListener(this);
    }

    @Override
    public void detachView() {
        disposables.clear();
        view = null;
    }

    @Override
    public void initialize() {
        // BONUS opens on the bonus tab; USUAL and any other type open on cashless. This does not
        // load; a later setSelectedPosition or load does.
        selectedPosition = balanceType == BalanceType.BONUS ? BalanceDetailView.TAB_BONUS : BalanceDetailView.TAB_CASHLESS;
        if (view != null) {
            view.setTabsVisible(balanceType == BalanceType.USUAL);
            view.setSelectedTab(selectedPosition);
        }
    }

    /** Switches to the tab's balance and loads it. */
    @Override
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        if (view != null) {
            view.setSelectedTab(position);
        }
        load();
    }

    @Override
    public void load() {
        if (view == null) {
            return;
        }
        // Disposes the previous request first, so a slower older answer can't overwrite the newer
        // tab's data.
        disposables.clear();
        view.setLoading(true);
        // Read once so the fetch and the label in show use the same balance even if the selection
        // changes meanwhile.
        boolean bonus = selectedPosition == BalanceDetailView.TAB_BONUS;
        // The client lookup, the history request and the parsing all run on the io scheduler; only
        // show and onError run on the main thread.
        disposables.add(ClientManager.getInstance().loadClient()
                .map(current -> shownClient(current))
                .flatMap(client -> Single.fromCallable(() -> fetchOperations(client, bonus))
                        .map(operations -> new Loaded(client, operations)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> show(loaded, bonus), this::onError));
    }

    @Override
    public void refresh() {
        load();
    }

    @Override
    public int getItemCount() {
        return view != null ? view.getItemCount() : 0;
    }

    @Override
    public Analytics getPresenter() {
        return Analytics.getInstance();
    }

    @Override
    public void onTabSelected(int position) {
        setSelectedPosition(position);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Pairs the client with its history so show reads the balance from the same client whose
     * operations it lists.
     */
    private static final class Loaded {
        final ClientInfo client;
        final List<AccountHistoryItem> operations;

        Loaded(ClientInfo client, List<AccountHistoryItem> operations) {
            this.client = client;
            this.operations = operations;
        }
    }

    /** The client asked for, else the current one. */
    private ClientInfo shownClient(ClientInfo current) {
        // An unknown clientId, like -1, falls back to the current client.
        if (clientId != -1) {
            ClientInfo client = ClientManager.getInstance().getClientInfo(clientId);
            if (client != null) {
                return client;
            }
        }
        return current;
    }

    private List<AccountHistoryItem> fetchOperations(ClientInfo client, boolean bonus) throws IOException {
        JsonObject data = PaymentAnswers.object(PaymentApiClient.getService().getAccountHistory(PaymentAnswers.token(),
                PaymentAnswers.params("client_id", client.getId(), "balance_type", bonus ? "bonus" : "cashless")));
        List<AccountHistoryItem> operations = new ArrayList<>();
        JsonElement items = data.get("items");
        // A missing "items" key, or one that isn't an array, gives an empty list rather than an
        // error.
        if (items != null && items.isJsonArray()) {
            for (JsonElement item : items.getAsJsonArray()) {
                operations.add(gson.fromJson(item, AccountHistoryItem.class));
            }
        }
        return operations;
    }

    private void show(Loaded loaded, boolean bonus) {
        // The view may have gone between the request and its answer; the result is then dropped.
        if (view == null) {
            return;
        }
        view.setLoading(false);
        PaymentManager paymentManager = PaymentManager.getInstance();
        view.setBalance(context.getString(bonus ? R.string.balance_detail_bonus : R.string.balance_detail_cashless),
                paymentManager.formatPriceLabel(bonus ? loaded.client.getBonusValue() : loaded.client.getCashlessValue()));
        view.setItems(BalanceListItem.fromOperations(loaded.operations));
    }

    private void onError(Throwable error) {
        // Errors are logged and the spinner stops; the list keeps what it showed before.
        ErrorLogger.getInstance().log(error);
        if (view != null) {
            view.setLoading(false);
        }
    }
}
