package com.zenrenix.taxophone.ui.add_card;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import config.ConfigManager;
import dialogs.CardAuthDialog;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import payment.PaymentManager;
import text.IntentLauncher;

/**
 * Binds a card to the client: the card's data goes to the server, which saves the card or asks
 * for the bank's authorization (its page, shown in place of the form, or the bank's app, or a
 * held amount to confirm). The screen is opened either on a fresh form or right on the bank's
 * page of a card being bound.
 */
public class AddCardPresenter implements AddCardView {

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private addcard.AddCardView view;
    private CardActionListener cardListener;
    private AppCompatActivity hostActivity;
    private String authorizationPath;
    private boolean loading;
    private boolean cardAdded;
    private boolean handedToBankApp;

    public AddCardPresenter(Context context) {
        this.context = context;
    }

    public void attachView(addcard.AddCardView view) {
        this.view = view;
        view.setFormListener(new addcard.AddCardView.FormListener() {
            @Override
            public void onSubmit(String number, String expiry, String cvv, String holder) {
                submitCard(number, expiry, cvv, holder);
            }

            @Override
            public void onPageReturned(String url) {
                onAuthorizationPassed();
            }
        }, context.getString(R.string.sber_deeplink));
    }

    public void detachView() {
        disposables.clear();
        view = null;
        hostActivity = null;
    }

    /**
     * The text the screen was opened with: the bank's authorization page of a card being bound
     * (its path or address), shown at start; null or empty opens the card form.
     */
    @Override
    public void showError(String error) {
        authorizationPath = error;
    }

    @Override
    public void setCardListener(CardActionListener listener) {
        cardListener = listener;
    }

    @Override
    public void setupTopBar(TopBarView topBar, Action onBackAction) {
        if (view != null) {
            view.setupTopBar(topBar, onBackAction);
        }
    }

    /** Drops what an earlier visit left running, so the screen starts afresh. */
    @Override
    public void close() {
        disposables.clear();
        loading = false;
        cardAdded = false;
        handedToBankApp = false;
    }

    /** The bank's page when the screen was opened with one, else the card form. */
    public void start() {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(authorizationPath)) {
            view.showForm();
        } else {
            openAuthorization(authorizationPath);
        }
    }

    /** The screen is in front: the activity is kept to open the bank's app from. */
    @Override
    public void openScreen(AppCompatActivity activity, Class clazz) {
        hostActivity = activity;
    }

    /** The card went to the bank's app to be confirmed; coming back closes the screen. */
    @Override
    public boolean isFormFilled() {
        return handedToBankApp;
    }

    /** The card is bound. */
    @Override
    public boolean isValid() {
        return cardAdded;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void showProgress() {
        if (view != null) {
            view.setLoading(true);
        }
    }

    /** SberPay when the card is bound for SberPay, else a bank card. */
    @Override
    public CardAuthDialog.PaymentType getPaymentType() {
        return PaymentManager.getInstance().isBankCardEnabled() ? CardAuthDialog.PaymentType.SBER
                : CardAuthDialog.PaymentType.CARD;
    }

    // ==================== Binding ====================

    private void submitCard(String number, String expiry, String cvv, String holder) {
        if (view == null || loading) {
            return;
        }
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() < 12 || digits.length() > 19 || !expiry.matches("\\d{2}/?\\d{2}") || !cvv.matches("\\d{3,4}")) {
            view.showError(context.getString(R.string.add_card_form_invalid));
            return;
        }
        view.showError(null);
        setLoading(true);
        CardForGate card = new CardForGate(digits, holder, expiry.replace("/", ""), cvv);
        disposables.add(PaymentManager.getInstance().registerSberCard(card)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onRegistered((CommonCard) result), error -> onBindError((Throwable) error)));
    }

    /**
     * A saved card ends the screen; a card that needs authorization goes to the bank: its app,
     * its page, or the held amount to confirm.
     */
    private void onRegistered(CommonCard result) {
        setLoading(false);
        if (result instanceof CardForStorage) {
            onCardBound();
            return;
        }
        CardForGate gate = (CardForGate) result;
        if (gate.needToOpenSBOL() && !TextUtils.isEmpty(gate.getAuthorizationPath())) {
            handedToBankApp = true;
            IntentLauncher.openUrl(hostActivity != null ? hostActivity : context, gate.getAuthorizationPath(),
                    ErrorLogger.getInstance());
        } else if (!TextUtils.isEmpty(gate.getAuthorizationPath())) {
            openAuthorization(gate.getAuthorizationPath());
        } else if (cardListener != null) {
            cardListener.onCancel();
        }
    }

    private void openAuthorization(String path) {
        if (view != null) {
            view.showPage(absoluteUrl(path));
        }
    }

    /** A path of the taxi server's is made a full address on it. */
    private String absoluteUrl(String path) {
        if (path.startsWith("/")) {
            return "https://" + ConfigManager.getInstance().getServerAddress() + ":"
                    + context.getString(R.string.service_port) + path;
        }
        return path;
    }

    /** The bank's page led back to the app: the cards are read again to pick the new one up. */
    private void onAuthorizationPassed() {
        setLoading(true);
        disposables.add(PaymentManager.getInstance().loadStoredCards(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cards -> {
                    setLoading(false);
                    onCardBound();
                }, error -> onBindError((Throwable) error)));
    }

    private void onCardBound() {
        cardAdded = true;
        if (cardListener != null) {
            cardListener.onCardAdded();
        }
    }

    private void onBindError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        setLoading(false);
        if (view != null) {
            view.showError(context.getString(R.string.activity_add_card_error));
        }
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
        if (view != null) {
            view.setLoading(loading);
        }
    }
}
