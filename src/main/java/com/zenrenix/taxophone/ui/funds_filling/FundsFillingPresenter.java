/*
 * Runs the funds-filling screen: start fills in the top bar, a suggested amount and the client's
 * balance, loadCards builds the list of ways to pay, and submitFunds sends the top-up and follows
 * the transaction until it succeeds, fails or is cancelled. The activity must call
 * setFundsListener and setOrderStage, then attachView, before start, because start reads the stage
 * and every step writes to the view. Each callback checks for a null view, so results that arrive
 * after detachView leave the UI alone. The filled flag divides the screen's life: before a
 * successful top-up the button pays, and afterwards it only closes the screen through the
 * listener.
 */
package com.zenrenix.taxophone.ui.funds_filling;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import client.ClientManager;
import funds.payment.options.FundsFillingView;
import funds.payment.options.PaymentItem;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import logging.ErrorLogger;
import orders.OrderManager2;
import payment.PaymentManager;
import presenter.ScreenPresenter;

/**
 * Drives the funds-filling screen: shows the account and its balance, offers the ways to top up
 * (Google Pay, the stored cards, a new card, SberPay, SBP), and tops the account up by the amount
 * typed, following the transaction until it ends.
 */
public class FundsFillingPresenter implements FundsFillingScreen {

    // Set by FundsFillingDependencies.
    public Analytics analytics;
    public ClientManager clientManager;
    public ErrorLogger errorLogger;
    public OrderManager2 orderManager;
    public PaymentManager paymentManager;

    private final Context context;
    /**
     * Holds the client loads, the card loads and the card registrations. The payment chain is kept
     * apart in paymentSubscription, so a new payment or poll can drop the old one without cutting
     * off a reload still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private FundsFillingView view;
    private FundsFillingListener fundsListener;
    private OrderStage orderStage = OrderStage.UNCREATED_ORDER;
    private PaymentOptions.GpayCardInfo gpayCard;
    /**
     * At most one payment chain runs at a time, because submitFunds and pollTransaction dispose
     * the previous one before they assign a new one.
     */
    private Disposable paymentSubscription;
    /**
     * Once true, updateActionButton stops changing the button and submitFunds only reports
     * onFinish. Nothing here sets it back, so one presenter tops up the account once.
     */
    private boolean filled;

    public FundsFillingPresenter(Context context) {
        this.context = context;
    }

    public void attachView(FundsFillingView view) {
        this.view = view;
    }

    public void detachView() {
        // clear disposes the subscriptions but keeps the composite usable, so a later attach and
        // refresh can add to it again.
        disposables.clear();
        disposePayment();
        view = null;
    }

    /**
     * Sets the screen up: the top bar (its back cancels the screen), the amount the stage
     * suggests, the account.
     */
    public void start(TopBarView topBarView) {
        view.setupTopBar(topBarView, () -> {
            if (fundsListener != null) {
                fundsListener.onCancel();
            }
        });
        view.setActionButtonText(context.getString(R.string.funds_filling_action_top_up));
        view.setActionButtonEnabled(false);
        view.showPaymentData(this::onAmountTyped);
        // Reads orderStage, so setOrderStage has to come before start.
        view.getCurrentValueEditText().setText(suggestedAmount());
        refresh();
    }

    @Override
    public ScreenPresenter getPresenter() {
        return analytics;
    }

    @Override
    public void setFundsListener(FundsFillingListener listener) {
        fundsListener = listener;
    }

    @Override
    public void setOrderStage(OrderStage stage) {
        orderStage = stage;
    }

    /** The amount to top up by, as the user would type it. */
    @Override
    public void setAmount(String amount) {
        if (view != null) {
            view.getCurrentValueEditText().setText(amount);
        }
    }

    /** Reloads the account (name, type, balance). */
    @Override
    public void refresh() {
        if (view == null) {
            return;
        }
        // Both showClient and onClientError turn the refreshing state off, so it does not stay on
        // after a failed load.
        view.setRefreshing(true);
        disposables.add(clientManager.loadClient()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showClient, this::onClientError));
    }

    private void showClient(ClientInfo client) {
        if (view == null) {
            return;
        }
        view.setRefreshing(false);
        view.setClientInfo(client);
        view.setAmount(paymentManager.formatPriceLabel(client.getCashlessValue()));
        view.setInputVisible(true);
    }

    private void onClientError(Throwable error) {
        errorLogger.log(error);
        if (view != null) {
            view.setRefreshing(false);
        }
    }

    /**
     * The amount the stage suggests: for an order being made or edited, what its total lacks on
     * the balance; otherwise none.
     */
    private String suggestedAmount() {
        // Example: an order being edited with a total of 350.4 and a balance of 200 lacks 150.4,
        // which rounds up to "151". With a balance of 400 the lack is negative and the result is
        // "". A CREATED_ORDER stage whose order is gone also gives "".
        if (orderStage == OrderStage.UNCREATED_ORDER
                || (orderStage == OrderStage.CREATED_ORDER && orderManager.getCreatedOrder() == null)) {
            return "";
        }
        PaymentOptions options = paymentManager.getOptions();
        ClientInfo client = clientManager.getClientInfo();
        if (options == null || client == null) {
            return "";
        }
        double lacking = options.getTotalSum() - client.getCashlessValue();
        // The cast to long drops the ".0" that String.valueOf(double) would add.
        return lacking > 0.0 ? String.valueOf((long) Math.ceil(lacking)) : "";
    }

    // ==================== Ways to top up ====================

    /**
     * Reloads the company's payment setup (which ways it takes) and the stored cards, and rebuilds
     * the list of ways to top up.
     */
    @Override
    public void loadCards() {
        if (view == null) {
            return;
        }
        view.hideProgress();
        // The list is rebuilt on success and on failure alike. After a failure it shows whatever
        // cards the payment manager still holds.
        disposables.add(paymentManager.createCardLoadCompletable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cards -> showOptions(), error -> onCardsError((Throwable) error)));
    }

    private void onCardsError(Throwable error) {
        errorLogger.log(error);
        showOptions();
    }

    private void showOptions() {
        if (view == null) {
            return;
        }
        ClientInfo client = clientManager.getClientInfo();
        // A client not loaded yet (null) does not block cards; only a client that refuses
        // bank-card top-ups does.
        boolean cardsAllowed = paymentManager.isCardPaymentEnabled() && !paymentManager.isCashlessDisabled()
                && (client == null || client.isCanRefillBalanceByBankCard());
        int limit = paymentManager.getCardsLimit();
        // A limit of 0 means no limit. With a limit of 3 and 3 cards stored, adding is refused and
        // the view runs the toast callback below.
        boolean canAddCard = limit == 0 || paymentManager.getStoredCardCount() < limit;
        List<CardForStorage> cards = new ArrayList<>();
        // getStoredCards yields plain objects, so each one is cast to CardForStorage.
        for (Object card : paymentManager.getStoredCards()) {
            cards.add((CardForStorage) card);
        }
        view.showFillingOptions(item -> {
                    onItemSelected(item);
                    return Unit.INSTANCE;
                },
                true,
                paymentManager.isGooglePayEnabled(),
                cardsAllowed,
                canAddCard,
                cardsAllowed && paymentManager.isSberPayAvailable() && !paymentManager.hasSberPayCard(),
                cardsAllowed && paymentManager.isSbpAvailable() && !paymentManager.hasSbpCard(),
                cards,
                paymentManager.getCommissionRateText(),
                () -> {
                    // A new card is refused: the stored cards reached the limit.
                    Toast.makeText(context, R.string.activity_add_card_limit, Toast.LENGTH_LONG).show();
                    return Unit.INSTANCE;
                });
        updateActionButton();
    }

    /**
     * A new card goes to the card screen, SberPay and SBP register a card with the bank first;
     * Google Pay and stored cards are simply chosen.
     */
    private void onItemSelected(PaymentItem item) {
        String id = item.getId();
        if ("add_card".equals(id)) {
            if (fundsListener != null) {
                fundsListener.onTextEntered(null);
            }
        } else if ("add_sber".equals(id) || "add_sbp".equals(id)) {
            // Exactly one of the two flags ends up true, depending on which item was picked,
            // before the card is registered with the bank.
            paymentManager.setSbpEnabled("add_sbp".equals(id));
            paymentManager.setBankCardEnabled("add_sber".equals(id));
            // Registers an empty gate card. The registered card goes to onCardSelected, where the
            // activity opens the bank's app or the card screen.
            disposables.add(paymentManager.registerSberCard(new CardForGate("", "", "", ""))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(card -> onCardRegistered((CommonCard) card), error -> onRegisterError((Throwable) error)));
        }
        // Any selection rechecks the button; the add items and "update" leave it disabled.
        updateActionButton();
    }

    private void onCardRegistered(CommonCard card) {
        if (fundsListener != null) {
            fundsListener.onCardSelected(card);
        }
    }

    private void onRegisterError(Throwable error) {
        errorLogger.log(error);
        Toast.makeText(context, R.string.activity_add_card_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setGpayCard(PaymentOptions.GpayCardInfo card) {
        gpayCard = card;
    }

    // ==================== Amount ====================

    private void onAmountTyped(String text) {
        updateActionButton();
    }

    /** The amount in the field; 0 when it is empty or not a number. */
    public double getTypedAmount() {
        if (view == null) {
            return 0.0;
        }
        // A comma becomes a point, so "150,5" reads as 150.5, while "abc" or an empty field gives
        // 0.
        String text = view.getCurrentValueEditText().getText().toString().trim().replace(',', '.');
        try {
            return TextUtils.isEmpty(text) ? 0.0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /** The button works with a positive amount and a way to pay that needs no new card. */
    private void updateActionButton() {
        if (view == null || filled) {
            return;
        }
        // Example: "0", an empty field, or no item chosen leaves the button disabled.
        view.setActionButtonEnabled(getTypedAmount() > 0.0 && isPayableItem(view.getSelectedPaymentItem()));
    }

    private static boolean isPayableItem(PaymentItem item) {
        String id = item != null ? item.getId() : null;
        // A null or empty id, "update" and the three add items can't pay; any other id, such as
        // google_pay or a stored card's id, can.
        return !TextUtils.isEmpty(id) && !"update".equals(id) && !"add_card".equals(id)
                && !"add_sber".equals(id) && !"add_sbp".equals(id);
    }

    // ==================== Top-up ====================

    @Override
    public void showPaymentProgress() {
        if (view == null) {
            return;
        }
        view.showProgress();
        view.setListElementClickable(false);
        view.setEditTextEnabled(false);
        view.setActionButtonEnabled(false);
    }

    @Override
    public void hideProgress() {
        if (view == null) {
            return;
        }
        // Hides the payment list, unlocks the list and the field, and then lets updateActionButton
        // set the button from the current amount and item instead of enabling it outright.
        view.setPaymentListVisible(false);
        view.setListElementClickable(true);
        view.setEditTextEnabled(true);
        updateActionButton();
    }

    /**
     * Tops the account up by the typed amount the way chosen: Google Pay (its token must be in
     * the payment options by now) or a stored card. A screen is done once the amount arrived.
     */
    @Override
    public void submitFunds() {
        if (view == null) {
            return;
        }
        // After a top-up the button reads "done", and pressing it lands here and closes the screen
        // through the listener.
        if (filled) {
            if (fundsListener != null) {
                fundsListener.onFinish();
            }
            return;
        }
        double amount = getTypedAmount();
        PaymentItem item = view.getSelectedPaymentItem();
        // Repeats the button's rule, because the activity also calls submitFunds directly after
        // the Google Pay result.
        if (amount <= 0.0 || !isPayableItem(item)) {
            return;
        }
        showPaymentProgress();
        // Drops any earlier payment or poll, so two chains can't both reach onTransaction.
        disposePayment();
        if ("google_pay".equals(item.getId())) {
            // The activity stores the token in the payment options before it calls submitFunds;
            // without options the token is null.
            String token = paymentManager.getOptions() != null ? paymentManager.getOptions().getgPayToken() : null;
            paymentSubscription = paymentManager.refillWithGpayTransaction(gpayCard, token, amount)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tx -> onTransaction((CashlessTransaction) tx, amount), error -> onPaymentError((Throwable) error));
        } else {
            paymentSubscription = paymentManager.createCashlessCompletable(item.getId(), amount)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tx -> onTransaction((CashlessTransaction) tx, amount), error -> onPaymentError((Throwable) error));
        }
    }

    private void onTransaction(CashlessTransaction transaction, double amount) {
        BaseTransaction.Status status = transaction.getStatus();
        // finishActivity needs an Activity, so another kind of context skips this step.
        if (isFinal(status) && context instanceof Activity) {
            // The bank's page, when it was opened, closes once the transaction has ended.
            ((Activity) context).finishActivity(525);
        }
        if (status == BaseTransaction.Status.SUCCESS) {
            onFilled(amount);
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            // A failed or cancelled status is treated as an error, which shows the error and
            // offers a retry.
            onPaymentError(new IllegalStateException("refill " + status));
        } else {
            // Every status that is not final leads to polling. WAITING_CONFIRM with a confirmation
            // path also stores the path through setLastCardId and opens PaymentAuthActivity first.
            if (status == BaseTransaction.Status.WAITING_CONFIRM && !TextUtils.isEmpty(transaction.getConfirmationPath())
                    && context instanceof Activity) {
                // The bank asks to confirm on its page; the transaction is followed meanwhile.
                paymentManager.setLastCardId(transaction.getConfirmationPath());
                PaymentAuthActivity.start((Activity) context);
            }
            // The poll passes on only final statuses, so the onTransaction call it makes always
            // takes the success or failure branch and never starts another poll.
            pollTransaction(transaction.getPaymentId(), amount);
        }
    }

    /** Asks for the transaction's state every few seconds until it ends. */
    private void pollTransaction(String transactionId, double amount) {
        disposePayment();
        // firstOrError turns a poll stream that ends without a final status into an error, which
        // onPaymentError handles.
        paymentSubscription = paymentManager.pollCashlessTransaction(transactionId)
                .filter(tx -> isFinal(((CashlessTransaction) tx).getStatus()))
                .firstOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tx -> onTransaction((CashlessTransaction) tx, amount), error -> onPaymentError((Throwable) error));
    }

    private static boolean isFinal(BaseTransaction.Status status) {
        return status == BaseTransaction.Status.SUCCESS || status == BaseTransaction.Status.FAILED
                || status == BaseTransaction.Status.CANCELLED;
    }

    private void onFilled(double amount) {
        // Set before the listener is told, so the activity's finish reports the top-up and later
        // presses of the button only close the screen.
        filled = true;
        if (view != null) {
            view.setPaymentListVisible(false);
            view.clearAmount();
            view.finishFilling();
            view.showKeyboard();
            view.setActionButtonText(context.getString(R.string.funds_filling_action_done));
            view.setActionButtonEnabled(true);
        }
        if (fundsListener != null) {
            // The amount is rounded to whole units: 150.5 becomes 151 and 150.4 becomes 150.
            fundsListener.onAmountSelected((int) Math.round(amount));
        }
        // Reloads the client so the new balance shows.
        refresh();
    }

    private void onPaymentError(Throwable error) {
        errorLogger.log(error);
        hideProgress();
        if (view != null) {
            // The retry runs submitFunds again with the amount and item chosen at that moment; for
            // Google Pay it reuses the token already stored.
            view.showPaymentError(() -> {
                submitFunds();
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Safe to call repeatedly, because the field is nulled after dispose.
     */
    private void disposePayment() {
        if (paymentSubscription != null) {
            paymentSubscription.dispose();
            paymentSubscription = null;
        }
    }

    @Override
    public ErrorLogger getPaymentHelper() {
        return errorLogger;
    }

    @Override
    public PaymentManager getAccountProvider() {
        return paymentManager;
    }
}
