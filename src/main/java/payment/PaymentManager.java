/*
 * Keeps the app's payment state in one shared instance and wraps payment work in RxJava streams.
 * The client's current choice lives in a PaymentOptions object that resetState and resetOptions
 * replace. Per-client and per-order facts go to PaymentPrefs, card lists to CardStorageCache, and
 * short-lived flags to PaymentSession. Card lists come from CardManager and pass through
 * applyCardDefaults or applyOwnerCards, which settle the default choice before the list is cached.
 * Google Pay, SberPay, card, cashless and tips calls are built as Single or Flowable, so a request
 * runs on subscription, and several poll every 3 seconds until disposed. Many queries combine
 * PaymentConfig and PaymentSettings flags with the client from ClientManager and the order from
 * OrderManager2.
 */
package payment;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.client_info_provider.models.FakeClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.internal.card.CardLoader;
import com.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.GooglePaymentManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentTextFormatter;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentRequests;
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

import paymentstore.CardStorageCache;
import paymentstore.PaymentConfig;
import paymentstore.PaymentPrefs;
import paymentstore.PaymentSettings;

import city.CityRepository;

import config.ConfigManager;

import crewtypes.CrewTypeManager;

import logging.ErrorReporter;

import features.OrderFeatureFlags;

import googlepay.PaymentsClientConfig;
import googlepay.PaymentsClientFactory;

import invoices.InvoiceApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import locale.LocaleManager;

import promo.PromoCodeManager;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.ReplaySubject;

import client.ClientManager;

import orders.OrderManager2;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.reactivestreams.Publisher;
import androidx.core.util.Pair;

/**
 * Менеджер управления платежами
 */
public class PaymentManager {

    /**
     * Saved payment-type value for cash; resetCashPayment compares the current saved type with it,
     * ignoring case.
     */
    public static final String PAYMENT_TYPE_CASH = "cash";
    /**
     * Saved payment-type value for a card; applyCardDefaults compares with equals and
     * applyOwnerCards compares ignoring case, so a stored "Card" matches only the second.
     */
    public static final String PAYMENT_TYPE_CARD = "card";
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a reference to a
     * half-built object.
     */
    private static volatile PaymentManager instance;
    /**
     * Handed out by getPaymentDisposable and replaced by resetState; anyone who subscribed before
     * a reset keeps listening to the old subject.
     */
    private PublishSubject paymentDisposable = PublishSubject.create();
    /**
     * Static, so resetState leaves it as it is; isPaymentAllowed returns false while it is false.
     */
    private static boolean forceRefresh;

    /**
     * Source of getCardCount; it counts on its own and is separate from the card count kept in
     * CardStorageCache.
     */
    private final PaymentTextFormatter cardCounter = new PaymentTextFormatter();
    /**
     * Plain flag; each call to setBonusSelected also drops orderNote.
     */
    private boolean bonusSelected;
    /**
     * The live payment selection; callers that kept the object from getOptions before resetState
     * or resetOptions still hold the replaced one.
     */
    private PaymentOptions options = new PaymentOptions();
    private boolean cashlessSelected;

    private String paymentToken;

    /**
     * A non-empty value makes isSberActivationPending true; resetState clears it.
     */
    private String sberDeeplink;

    /**
     * Only stored and returned here, and cleared by resetState.
     */
    private String lastCardId;

    /**
     * Set by loadCardsAsync and cleared in onCardsLoaded, which runs only once the fetch has
     * returned a result.
     */
    private boolean cardsLoading;
    /**
     * A new subject is made by each loadCardsAsync call, so callers must read
     * getCardsLoadDisposable after starting the load; a PublishSubject gives nothing to a
     * subscriber who arrives after the emission.
     */
    private PublishSubject cardsLoadDisposable;

    /**
     * True from the start of removeCard until onCardRemoved runs.
     */
    private boolean cardRemoving;
    /**
     * A ReplaySubject, so a subscriber who attaches after the delete has finished still gets the
     * result or the error.
     */
    private ReplaySubject cardRemoveDisposable;

    /**
     * Built with the gateway name and merchant id in the constructor and again in resetState;
     * getClientBuilder exposes it.
     */
    private PaymentsClientFactory clientBuilder;
    /**
     * isDeviceCompatible checks only that this object exists and that Google Pay is not switched
     * off in config.
     */
    private PaymentsClient googlePayClient;

    /**
     * Cleared by setBonusSelected, whatever the new flag value is.
     */
    private String orderNote;


    /**
     * In applyCardDefaults, with cash enabled and an empty card list, a true value skips the
     * cashless-or-cash default and falls through to selectDefaultCard.
     */
    private boolean cashOnlyMode;
    private boolean bonusApplied;

    private boolean promoApplied;

    /**
     * ANDed into the bank-card flag that registerCard sends, and required by canPayByCard in
     * deeplink mode.
     */
    private boolean bankCardEnabled;
    /**
     * ANDed with the webform flag to make the SBP flag that registerCard sends.
     */
    private boolean sbpEnabled;

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock stops two threads from each building one.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to create an instance.
     */
    private PaymentManager() {
        // Gateway name and merchant id are read here to build the Google Pay client; later
        // config changes rebuild it only through resetState.
        clientBuilder = new PaymentsClientFactory();
        clientBuilder.setConfig(buildPaymentClientConfig());
        googlePayClient = clientBuilder.createClient();
    }

    private PaymentsClientConfig buildPaymentClientConfig() {
        // Config has the gateway name and merchant id read at call time, with null as its third
        // value.
        return new PaymentsClientConfig(getGatewayName(), getMerchantId(), null);
    }

    // === Card storage sync ===

    private static Pair fetchCardsResult(int cardCount, Boolean withFamily) throws IOException {
        // The card count is read from the cache on the caller's thread; the returned Pair is
        // unpacked by onCardsLoaded as cards first and replace flag second.
        return CardManager.loadCards(cardCount, 40000L, withFamily);
    }

    /**
     * Chooses the default payment for a freshly fetched card list, caches the list and returns it.
     * With cash payment disabled the list is emptied first, and the cache then holds no cards.
     * With cash enabled, an empty list and cashOnlyMode off, cashless is chosen if it is the
     * default, otherwise cash when no payment type is saved for the selected client. In every
     * other case selectDefaultCard runs when a client is known, or cash is chosen when none is.
     */
    private List applyCardDefaults(List list) {
        if (!isCashPaymentEnabled()) {
            list.clear();
            if (isCashlessDefault()) {
                options.setUseCashless();
            } else {
                int clientId = ClientManager.getInstance().getSelectedClientId();
                // getSelectedCardId returns the client's saved payment type, so cash is forced
                // only when nothing is saved for that client.
                if (getSelectedCardId(clientId) == null || getSelectedCardId(clientId).isEmpty()) {
                    options.setUseCash();
                }
            }
        } else if (list.isEmpty() && !cashOnlyMode) {
            if (isCashlessDefault()) {
                options.setUseCashless();
            } else {
                int clientId2 = ClientManager.getInstance().getSelectedClientId();
                if (getSelectedCardId(clientId2) == null || getSelectedCardId(clientId2).isEmpty()) {
                    options.setUseCash();
                }
            }
        } else {
            // Reached with cash enabled and either a non-empty list or cashOnlyMode on.
            if (ClientManager.getInstance().getClientInfo() != null) {
                selectDefaultCard(list);
            } else {
                options.setUseCash();
            }
        }
        // Written after the branches above, so with cash disabled the cleared, empty list is what
        // gets cached.
        CardStorageCache.saveCards(list);

        // Second pass: any client whose saved type is card but who has no saved card id gets the
        // list's first card.
        List<ClientInfo> clients = ClientManager.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            for (ClientInfo client: clients) {
                if (client != null) {
                    String savedType = PaymentPrefs.getSavedPaymentType(client.getId());
                    // The card id is keyed by the client id as a string, made here by
                    // concatenation.
                    String savedCardId = PaymentPrefs.getClientCardId("" + client.getId());
                    if (savedType.equals(PAYMENT_TYPE_CARD) && TextUtils.isEmpty(savedCardId)) {
                        if (!list.isEmpty()) {
                            CardForStorage firstCard = (CardForStorage) list.get(0);
                            if (firstCard != null) {
                                // This writes to the shared options, not to a per-client store, so
                                // any matching client switches the current selection to the list's
                                // first card.
                                getInstance().getOptions().setUseCard(firstCard.getCardId());
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Field first of the result holds the card list and field second holds the replace flag. A null flag
     * counts as false.
     */
    private Boolean onCardsLoaded(Pair result) throws IOException {
        // An unchecked cast; the list from CardManager is taken as it comes.
        List cards = (List) result.first;
        Object replaceFlag = result.second;
        boolean replaceCache;
        if (replaceFlag != null) {
            replaceCache = (Boolean) replaceFlag;
        } else {
            replaceCache = false;
        }
        // Cleared before the null check, so a failed load also ends the loading state before the
        // error reaches cardsLoadDisposable.
        cardsLoading = false;
        if (cards == null) {
            // Subscribers of cardsLoadDisposable receive this IOException as the stream's error.
            throw new IOException();
        }
        // The cache is overwritten only when the replace flag is true; the default card is still
        // chosen from the fresh list either way.
        if (replaceCache) {
            CardStorageCache.saveCards(cards);
        }
        selectDefaultCard(cards);
        // The emitted value tells subscribers whether the cache was replaced.
        return replaceCache;
    }

    public void loadCardsAsync() {
        // The flag and the new subject are set before the work starts, so isCardsLoading and
        // getCardsLoadDisposable are consistent as soon as this returns.
        this.cardsLoading = true;
        cardsLoadDisposable = PublishSubject.create();
        int cardCount = CardStorageCache.getCardCount();
        // Either TRUE or null, never FALSE, so the family parameter is omitted rather than sent as
        // false when webform is off.
        Boolean withFamily = isWebformEnabled() ? Boolean.TRUE : null;
        // Fetch and post-processing both run on the io scheduler; the subject receives the replace
        // flag from onCardsLoaded or the error, and the work is not tied to any caller's
        // lifecycle.
        Observable.fromCallable(() -> fetchCardsResult(cardCount, withFamily)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(result -> onCardsLoaded((Pair) result)).subscribe(cardsLoadDisposable);
    }

    private static List fetchOwnerCards(boolean saveToStorage, String ownerId, Boolean withFamily) throws IOException {
        // Third argument to loadOwnerCards is always false here.
        return CardManager.loadOwnerCards(saveToStorage, ownerId, false, withFamily);
    }

    private static List fetchCardList(boolean saveToStorage, Boolean withFamily) throws IOException {
        // Second argument to loadCardList is always true here.
        return CardManager.loadCardList(saveToStorage, true, withFamily);
    }

    /**
     * Caches one gate owner's cards and repairs the saved card choice of the client tied to that
     * owner. With cash payment disabled the list is emptied, cached empty, and
     * dropMissingClientCards then clears saved cards that no cache holds any more. Otherwise, if
     * the saved type is card but the saved card id is absent from the list, the type is treated as
     * unset. For example, saved card A with list [B, C] ends the search without a match, so B
     * becomes the client's card with type card. An empty list clears the client's saved card.
     */
    private List applyOwnerCards(String ownerId, List list) {
        if (!isCashPaymentEnabled()) {
            list.clear();
            CardStorageCache.saveOwnerCards(ownerId, list);
            dropMissingClientCards();
        } else {
            CardStorageCache.saveOwnerCards(ownerId, list);
            ClientInfo clientInfo = ClientManager.getInstance().getClientByGateOwnerId(ownerId);
            int selectedClientId = ClientManager.getInstance().getSelectedClientId();
            if (clientInfo != null && !list.isEmpty()) {
                // The client's saved card id; it may be null, and equalsIgnoreCase(null) is false,
                // so a null id never matches.
                String savedCardId = getInstance().getCardId2(clientInfo.getId());
                // Despite the getter's name this holds the saved payment type; cash or any
                // non-card value keeps the choice as it is.
                String savedType = getSelectedCardId(clientInfo.getId());
                if (PAYMENT_TYPE_CARD.equalsIgnoreCase(savedType)) {
                    // A saved card that is no longer in the list is treated as no selection
                    Iterator iterator = list.iterator();
                    CardForStorage card;
                    // Null elements are skipped; the loop ends either on a matching id or with the
                    // type set to null when the list runs out.
                    do {
                        if (!iterator.hasNext()) {
                            savedType = null;
                            break;
                        }
                        card = (CardForStorage) iterator.next();
                    } while (card == null || !card.getCardId().equalsIgnoreCase(savedCardId));
                }
                if (savedType == null || savedType.isEmpty()) {
                    CardForStorage firstCard = (CardForStorage) list.get(0);
                    if (firstCard != null) {
                        // Both the card id and the type are written, so later reads see a
                        // consistent card choice for this client.
                        saveClientCardId(firstCard.getCardId(), clientInfo.getId());
                        savePaymentType(PAYMENT_TYPE_CARD, clientInfo.getId());
                        // Only the selected client's choice is pushed into the live options, and
                        // only when ClientManager still knows that client.
                        if (selectedClientId > 0 && clientInfo.getId() == selectedClientId
                                && ClientManager.getInstance().getClientInfo(selectedClientId) != null) {
                            options.setSelectedCardId(firstCard.getCardId());
                        }
                    }
                }
            } else if (clientInfo != null && list.isEmpty()) {
                // The owner has no cards, so a saved card id for this client would point at
                // nothing.
                clearClientCard(clientInfo.getId());
            }
        }
        return list;
    }

    /**
     * For every individual client with a saved card id, checks that the card still exists and
     * otherwise clears both the saved card and the saved payment type. A client with a gate owner
     * id is checked against that owner's cached cards only; any other client is checked against
     * the general card cache.
     */
    private void dropMissingClientCards() {
        List clients = ClientManager.getInstance().getClients();
        List storedCards = getStoredCards();
        if (clients != null) {
            for (ClientInfo client : (List<ClientInfo>) clients) {
                if (client != null) {
                    String cardId = getCardId2(client.getId());
                    if (cardId != null && !cardId.isEmpty() && client.isIndividualClientType()) {
                        if (client.getPaymentGateOwnerId() != null && !client.getPaymentGateOwnerId().isEmpty()) {
                            if (!containsCard(cardId, getCardsForOwner(client.getPaymentGateOwnerId()))) {
                                clearClientCard(client.getId());
                                clearClientBonus(client.getId());
                            }
                            // Skips the general-cache check, so an owner-linked card is never kept
                            // just because the same id is in the general cache.
                            continue;
                        }
                        if (!containsCard(cardId, storedCards)) {
                            clearClientCard(client.getId());
                            clearClientBonus(client.getId());
                        }
                    }
                }
            }
        }
    }

    // === Config queries ===

    private String getGatewayName() {
        // Read from config each time; the Google Pay client gets it only when built in the
        // constructor or resetState.
        return PaymentConfig.getGatewayName();
    }

    private int currentCrewTypeId() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        // 0 stands for no selected crew type and is the key used for auction options then.
        return crewType != null ? crewType.getCrewTypeId().intValue() : 0;
    }

    public int getStoredCardCount() {
        // Count kept by CardStorageCache; loadCardsAsync passes it to CardManager.loadCards.
        return CardStorageCache.getCardCount();
    }

    public boolean hasStoredCards(ClientInfo clientInfo) {
        // A family account of a simple user is judged by the owner's cached cards, any other
        // client by the general cache; a null client has none.
        if (clientInfo != null) {
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                List familyCards = getCardsForOwner(clientInfo.getPaymentGateOwnerId());
                return familyCards != null && !familyCards.isEmpty();
            } else {
                List cards = getStoredCards();
                return cards != null && !cards.isEmpty();
            }
        }
        return false;
    }

    public boolean hasPaymentOptions(ClientInfo clientInfo) {
        // A null client counts as having options.
        if (clientInfo == null) {
            return true;
        }
        boolean cashPaymentEnabled = isCashPaymentEnabled();
        boolean useCashlessAccount = clientInfo.isUseCashlessAccount();
        boolean cashlessDisabled = isCashlessDisabled();
        // With cash payment disabled, a client without a cashless account and cashless allowed,
        // the answer is true without looking at cards.
        if (!cashPaymentEnabled && !useCashlessAccount && !cashlessDisabled) {
            return true;
        }
        // Otherwise true only with stored cards, a cashless account or cashless disabled; for
        // example cash on, no cards, no cashless account and cashless allowed gives false.
        return hasStoredCards(clientInfo) || clientInfo.isUseCashlessAccount() || isCashlessDisabled();
    }

    public boolean isPaymentEnabled() {
        return PaymentConfig.isPaymentEnabled();
    }

    public boolean isPaymentAvailable() {
        // With bonus write-off off, isBonusAllowed reads the same PaymentSettings flag that is
        // ANDed next, so the result is that flag alone.
        boolean bonusOk = PaymentConfig.isBonusWriteOffEnabled() ? isBonusSpendAllowed() : isBonusAllowed();
        return bonusOk && PaymentSettings.isBonusAllowed();
    }

    public boolean isPaymentAllowed() {
        boolean paymentsAllowed = ConfigManager.getInstance().isPaymentsAllowed();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        PaymentManager paymentManager = getInstance();
        // All four must hold: payments allowed in ConfigManager, bonus supported, the static
        // forceRefresh set, and either no client or an individual client.
        return paymentsAllowed && paymentManager.isBonusSupported() && paymentManager.isForceRefresh() && (clientInfo == null || clientInfo.getClientType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    public boolean isPaymentReady() {
        // Currently the same as isPaymentEnabled.
        return isPaymentEnabled();
    }

    public boolean isCardPaymentEnabled() {
        return !PaymentConfig.isCardPaymentDisabled();
    }

    public boolean isCashOnlyMode() {
        return cashOnlyMode;
    }

    public double getCommissionRate() {
        return PaymentSettings.getCommissionRate();
    }

    public double getMinAmount() {
        return PaymentSettings.getMinAmount();
    }

    public double getMaxAmount() {
        return PaymentSettings.getMaxAmount();
    }

    private String getMerchantId() {
        return PaymentConfig.getMerchantId();
    }

    public boolean isBonusSpendAllowed() {
        return PaymentSettings.isBonusSpendAllowed();
    }

    public boolean isPrepaymentEnabled() {
        return PaymentSettings.isPrepaymentEnabled();
    }

    public int getPaymentGateCode() {
        return PaymentConfig.getPaymentGateCode();
    }

    // === Payment state queries ===

    public boolean isCashlessEnabled() {
        // Needs both the cashless config flag and card payment not disabled.
        return PaymentConfig.isCashlessEnabled() && isCardPaymentEnabled();
    }

    /**
     * False whenever ConfigManager disallows payments or the client is null. An individual client
     * needs auto-pay on, must not be a simple user's family account, and must not be denied cash;
     * an entity client needs auto-pay on and must not be denied cash. Any other client type gives
     * false.
     */
    public boolean isCashlessAvailable(ClientInfo clientInfo) {
        boolean paymentsAllowed = ConfigManager.getInstance().isPaymentsAllowed();
        if (paymentsAllowed) {
            PaymentManager paymentManager = getInstance();
            if (clientInfo != null) {
                if (clientInfo.isIndividualClientType()) {
                    return paymentManager.isAutoPayEnabled() && !clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isCashDenied();
                } else if (clientInfo.isEntityClientType() && paymentManager.isAutoPayEnabled()) {
                    return !clientInfo.isCashDenied();
                }
            }
        }
        return false;
    }

    public boolean isCashlessAllowedForClient() {
        return isCashlessAvailable(ClientManager.getInstance().getClientInfo());
    }

    public boolean isCashlessAccountUsed() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        // True only when the option chosen is cashless and the current client has a cashless
        // account.
        return clientInfo != null && options.useCashless() && clientInfo.isUseCashlessAccount();
    }

    public boolean isBonusSupported() {
        return PaymentConfig.isBonusSupported();
    }

    public boolean isBonusUsable() {
        // For a simple user's family account the family bonus flag must be on; for other clients
        // that check passes.
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        boolean familyCheck = true;
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser()) {
            familyCheck = clientInfo.isFamilyAccountUseBonus();
        }
        if (!familyCheck) return false;
        // Also false once bonuses are already chosen in options, so it answers whether bonuses can
        // still be added.
        return PaymentConfig.isBonusWriteOffEnabled() && isBonusAllowed() && !options.useBonus();
    }

    public boolean isSbpEnabled() {
        return PaymentConfig.isSbpEnabled();
    }

    public boolean isBankCardUsed() {
        // With the client using a bank card, exactly one of this and isBankCardWithGpay is true,
        // split by whether card payment is external.
        return options.isClientUseBankCard() && !PaymentConfig.isCardPaymentExternal();
    }

    public boolean isCardPaymentOnly() {
        // Like isBankCardUsed but excludes QR, Sber and SBP payment systems and an order whose
        // saved card is a SberPay card.
        return options.isClientUseBankCard() && !PaymentConfig.isCardPaymentExternal()
                && !options.isQrPaymentSystem()
                && !options.isSberPaymentSystem()
                && !options.isSbpPaymentSystem()
                && !isSberPayCardSelected();
    }

    public boolean isBankCardWithGpay() {
        return options.isClientUseBankCard() && PaymentConfig.isCardPaymentExternal();
    }

    public boolean isCardSelected() {
        return  getOptions().useCard() && !PaymentConfig.isCardPaymentExternal();
    }

    public boolean isCashlessPaymentSelectable() {
        // False while any card path or Google Pay is chosen; otherwise follows the cashless
        // setting.
        return !isBankCardWithGpay() && !options.useGooglePay() && !options.useCard() && PaymentSettings.isCashlessPaymentAllowed();
    }

    public boolean isErrorCode158(Throwable error) {
        // Compares the whole error message ignoring case; a null error or message gives false.
        return error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("158");
    }

    // === Session / cache management ===

    public void resetState() {
        // Everything tied to the current session's choice is dropped here, while bonusSelected,
        // orderNote and the static forceRefresh keep their values.
        options = new PaymentOptions();
        paymentToken = null;
        sberDeeplink = null;
        lastCardId = null;

        cardsLoading = false;
        // A load or delete still running keeps emitting into the subject it was given; callers now
        // get null from the getters until a new load or delete starts.
        this.cardsLoadDisposable = null;

        cardRemoving = false;
        this.cardRemoveDisposable = null;

        // These are rebuilt from the current config, as the constructor does.
        clientBuilder = new PaymentsClientFactory();
        clientBuilder.setConfig(buildPaymentClientConfig());
        googlePayClient = clientBuilder.createClient();

        cashOnlyMode = false;
        // Subscribers of the previous subject are not moved to this one.
        paymentDisposable = PublishSubject.create();
        bonusApplied = false;
        bankCardEnabled = false;
        sbpEnabled = false;
        promoApplied = false;
        cashlessSelected = false;
    }

    public void clearSession() {
        // Only PaymentSession is cleared; options and the prefs stay.
        PaymentSession.clear();
    }

    public void clearCardCache() {
        CardStorageCache.clear();
    }

    public void clearCardCacheAll() {
        // Unlike clearCardCache this also drops every owner's card list.
        CardStorageCache.clear();
        CardStorageCache.clearOwnerCards();
    }

    public void clearClientPayments() {
        // Only the current client is affected; without one nothing happens.
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            clearClientCard(clientInfo.getId());
            clearClientBonus(clientInfo.getId());
        }
    }

    public void clearClientCard(int clientId) {
        // Ids of 0 or below are ignored; the prefs key is the id as a string.
        if (clientId > 0) {
            PaymentPrefs.clearClientCard(String.valueOf(clientId));
        }
    }

    public void clearClientBonus(int clientId) {
        // Clears the client's saved payment type, the value getSelectedCardId returns; ids of 0 or
        // below are ignored.
        if (clientId > 0) {
            PaymentPrefs.clearClientPaymentType(clientId);
        }
    }

    public void clearOrderCardData() {
        // Without a current order nothing is cleared.
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            PaymentPrefs.clearOrderCardData(currentOrder.getOrderId());
        }
    }

    public void clearOrderCache(long orderId) {
        PaymentPrefs.clearOrderCache(orderId);
    }

    public void clearOrderCompleted(CreatedOrder order) {
        if (order != null) {
            PaymentPrefs.removeOrderPayment(order.getOrderId());
        }
    }

    public void clearOrderTransaction(String transactionId) {
        PaymentPrefs.clearOrderTransaction(transactionId);
    }

    public void clearOrderBonusData() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            PaymentPrefs.clearOrderBonusData(currentOrder.getOrderId());
        }
    }

    public void clearOrderPayment() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            // Keyed by order id and city code, as isOrderPaymentSaved and setOrderPaymentSaved
            // read it.
            String cityCode = CityRepository.getInstance().getCityCode();
            PaymentPrefs.clearOrderPayment(String.valueOf(currentOrder.getOrderId()), cityCode);
        }
    }

    public void clearOrderPayment(long orderId, String city) {
        // Skipped for a null or empty city or an order id of 0 or below.
        if (city != null && !city.isEmpty() && orderId > 0L) {
            PaymentPrefs.clearOrderPayment(String.valueOf(orderId), city);
        }
    }

    public void clearOrderStatus(long orderId) {
        PaymentPrefs.clearOrderStatus(orderId);
    }

    public void clearOrderTotals(long orderId) {
        // Ids of 0 or below are ignored.
        if (orderId > 0) {
            PaymentPrefs.clearOrderTotals(orderId);
        }
    }

    public void clearCurrentOrderCache() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            // Keyed by order id and the current city code; clearOrderCacheFor does the same for a
            // given order and city.
            String city = CityRepository.getInstance().getCityCode();
            PaymentPrefs.clearOrderCityCache(String.valueOf(currentOrder.getOrderId()), city);
        }
    }

    public void clearOrderCacheFor(long orderId, String city) {
        PaymentPrefs.clearOrderCityCache(String.valueOf(orderId), city);
    }

    public void clearOrderBonusStatus(long orderId) {
        PaymentPrefs.clearOrderBonusStatus(orderId);
    }

    public void clearOrderCardStorage(long orderId) {
        PaymentPrefs.removeOrderCard(orderId);
    }

    public void clearPaymentData(long orderId) {
        // Ids of 0 or below are ignored.
        if (orderId > 0) {
            PaymentPrefs.clearPaymentData(orderId);
        }
    }

    public void clearOrderData(String orderId) {
        // Runs with the string id before parsing, so it happens even when the id is not a number.
        PaymentPrefs.clearOrderData(orderId);
        // A non-numeric id throws on the first parse, is reported, and none of the three numeric
        // clears run; any throwable from one clear also stops the ones after it.
        try {
            clearOrderStatus(Long.parseLong(orderId));
            clearOrderBonusStatus(Long.parseLong(orderId));
            clearOrderCache(Long.parseLong(orderId));
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public void clearBonusOptions() {
        // The selection object is not replaced; only its bonus parameters are cleared.
        if (options != null) {
            options.clearBonusOptionsParams();
        }
    }

    public void clearAllPaymentOptions() {
        // Nothing is touched when nobody is logged in or the client list is empty.
        if (!ClientManager.getInstance().isLoggedIn()) {
            return;
        }

        List<ClientInfo> clients = ClientManager.getInstance().getClients();
        if (clients == null || clients.isEmpty()) {
            return;
        }

        for (ClientInfo client : clients) {
            int clientId = client.getId();
            // Both the saved payment type in prefs and the per-client options in memory are
            // cleared for each client.
            PaymentPrefs.clearClientPaymentType(clientId);
            options.clearAllPaymentOptions(clientId);
        }
    }

    public void dropChangeFlags() {
        if (options != null) {
            options.dropChangeFlags();
        }
    }

    public void resetOptions() {
        // Unlike resetState, only the selection is replaced; tokens, subjects and the Google Pay
        // client stay.
        options = new PaymentOptions();
    }

    public void resetPartialOptions() {
        if (options != null) {
            options.partialReInit();
        }
    }

    public void resetBonusOptions() {
        resetBonuses();
    }

    public void resetAllOptions() {
        // The order matters: cash is reset first, a mixed cash and cashless choice becomes
        // cashless, bonuses are reset, and the cashless default is applied last so it wins.
        resetCashPayment();
        switchToCashlessIfMixed();
        resetBonuses();
        applyCashlessIfDefault();
    }

    private void resetCashPayment() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        String selectedType = PaymentPrefs.getCurrentPaymentType();
        // Acts only when the current saved type is cash, ignoring case, a client exists and
        // cashless is not disabled.
        if (clientInfo != null && selectedType.equalsIgnoreCase(PAYMENT_TYPE_CASH) && !isCashlessDisabled()) {
            PaymentPrefs.clearClientPaymentType(clientInfo.getId());
        }
    }

    public void reInitAuctionOptions() {
        if (options != null) {
            options.reInitAuctionOptions();
        }
    }

    public void reSaveSelectedPaymentTypes() {
        options.reSaveSelectedPaymentTypes();
    }

    public void updateFromEditState(PaymentOptionsForEdit state) {
        // A null state or null options leaves everything as it is.
        if (state != null) {
            if (options != null) {
                options.updateFromEditState(state);
            }
        }
    }

    // === Options / fields ===

    public DeviceInfo getDeviceInfo() {
        // Null when there are no options.
        return options != null ? options.getDeviceInfo() : null;
    }


    public PublishSubject getPaymentDisposable() {
        // Replaced by resetState, so read it again after a reset.
        return paymentDisposable;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public void setSberDeeplink(String sberDeeplink) {
        this.sberDeeplink = sberDeeplink;
    }

    public String getCardId2(int clientId) {
        // Null for ids of 0 or below; otherwise the card id saved for the client, keyed by the id
        // as a string.
        return clientId > 0 ? PaymentPrefs.getClientCardId(String.valueOf(clientId)) : null;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        // Writes the static field, so the value outlives resetState and is shared with
        // isPaymentAllowed.
        PaymentManager.forceRefresh = forceRefresh;
    }

    public PublishSubject getCardsLoadDisposable() {
        // Null before the first loadCardsAsync and after resetState.
        return cardsLoadDisposable;
    }

    public boolean isCardsLoading() {
        return cardsLoading;
    }

    public ReplaySubject getCardRemoveDisposable() {
        // Null before the first removeCard and after resetState.
        return cardRemoveDisposable;
    }

    public boolean isCardRemoving() {
        return cardRemoving;
    }

    public String getLastCardId() {
        return lastCardId;
    }

    public void setLastCardId(String lastCardId) {
        this.lastCardId = lastCardId;
    }

    public PaymentOptions getOptions() {
        return options;
    }

    public void setCashOnlyMode(boolean cashOnlyMode) {
        this.cashOnlyMode = cashOnlyMode;
    }

    public int getCardCount() {
        // Counts from cardCounter, not from CardStorageCache; getStoredCardCount reads the cache.
        return cardCounter.getCount();
    }

    public PaymentsClient getGooglePayClient() {
        return googlePayClient;
    }

    public PaymentsClientFactory getClientBuilder() {
        return clientBuilder;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public boolean isPromoApplied() {
        return promoApplied;
    }

    public void setPromoApplied(boolean promoApplied) {
        this.promoApplied = promoApplied;
    }

    // === PaymentOptions key accessors ===

    public void setBonusSelected(boolean bonusSelected) {
        // Each call also drops the order note, even when the flag does not change.
        this.bonusSelected = bonusSelected;
        this.orderNote = null;
    }

    public boolean isBonusSelected() {
        return bonusSelected;
    }

    public void setCashlessSelected(boolean cashlessSelected) {
        this.cashlessSelected = cashlessSelected;
    }

    public boolean isCashlessSelected() {
        return cashlessSelected;
    }

    public boolean isBonusApplied() {
        return bonusApplied;
    }

    public void setBonusApplied(boolean bonusApplied) {
        this.bonusApplied = bonusApplied;
    }

    public boolean isBankCardEnabled() {
        return bankCardEnabled;
    }

    public void setBankCardEnabled(boolean bankCardEnabled) {
        this.bankCardEnabled = bankCardEnabled;
    }

    public void setSbpEnabled(boolean sbpEnabled) {
        this.sbpEnabled = sbpEnabled;
    }

    // === Formatting / helpers ===

    public String getPaymentDescription(Context context) {
        // Text comes from PaymentTextFormatter with the given context; no state here is read.
        return PaymentTextFormatter.getDescription(context);
    }

    public int getPaymentMethodHint() {
        // Parses the amount format from config into a code.
        return PaymentTextFormatter.parseCode(PaymentConfig.getAmountFormat());
    }

    public String formatPriceLabel(double price) {
        // Uses the app locale and getPriceFormat; for example 250.6 formats with no decimals as
        // 251 followed by a no-break space and the currency sign.
        return String.format(LocaleManager.getInstance().getLocale(), getPriceFormat(), Double.valueOf(price));
    }

    public String formatAmount(double price) {
        return PaymentTextFormatter.formatAmount(price);
    }

    // === Amount calculation ===

    public Double getTotalSum() {
        // Boxed; getTotalWithCommission unboxes it.
        return options.getTotalSum();
    }

    public double getTotalWithCommission() {
        // Adds the card commission that updateCommission may have changed after a card payment.
        return getTotalSum() + options.getCardCommission();
    }


    public double getFinalPrice(double totalPrice) {
        // A total of 0 or below, or no options, returns the input unchanged; otherwise the options
        // compute the final price.
        return options != null && totalPrice > 0 ? options.getFinalPrice(totalPrice) : totalPrice;
    }

    public double getFinalPriceForCrew(double totalPrice, double perKm) {
        // Same guard as getFinalPrice; the per-km value goes with the crew-type price calculation.
        return options != null && totalPrice > 0 ? options.getFinalPriceForCrewType(totalPrice, perKm) : totalPrice;
    }

    private static void sendSums(double bonus, double cash, double cashless, double card, boolean withPromo, boolean confirm) throws IOException {
        // Argument order is bonus, cash, cashless, card, then the promo and confirm flags.
        PaymentRequests.updateSums(bonus, cash, cashless, card, withPromo, confirm);
    }

    private static void updateSumsNoChange(double bonus, double cash, double cashless, double card, boolean withPromo) throws IOException {
        // Always sends confirm as true; updateSumsAndGpay passes its isGpay flag in the withPromo
        // position.
        PaymentRequests.updateSums(bonus, cash, cashless, card, withPromo, true);
    }

    /**
     * Argument order differs from sendSums: cash, cashless, card, then bonus.
     */
    private void setSums(double cash, double cashless, double card, double bonus) {
        options.setCashSum(cash);
        options.setCashlessSum(cashless);
        options.setCardSum(card);
        options.setBonusSum(bonus);
    }

    public Completable updateSumsAndGpay(double cash, double cashless, double card, double bonus, boolean isGpay) {
        // The sums go into options only after the request succeeds; a failed request leaves
        // options unchanged and skips the promo reload.
        return Completable
                .fromAction(() -> updateSumsNoChange(bonus, cash, cashless, card, isGpay))
                .doOnComplete(() -> setSums(cash, cashless, card, bonus))
                .andThen(limitBonusSumsOrDefault(isGpay));
    }

    public Completable updateSums(boolean withPromo, boolean confirm) {
        double bonusSum;
        double cashSum;
        double cashlessSum;
        double cardSum;
        // Neither flag set: the current sums are sent as they are.
        if (!options.isSumChanged() && !options.isBonusSumChanged()) {
            bonusSum = options.getBonusSum();
            cashSum = options.getCashSum();
            cashlessSum = options.getCashlessSum();
            cardSum = options.getCardSum();
        } else {
            // The bonus sum is kept in every changed case; only the rest of the total is
            // reassigned.
            bonusSum = options.getBonusSum();
            // The changed part takes the whole rest of the total after bonuses
            if (options.isCardSumChanged() && options.isClientUseBankCard()) {
                cardSum = options.getTotalSum() - bonusSum;
                cashSum = 0.0;
                cashlessSum = 0.0;
            } else if (options.isCashlessSumChanged()) {
                cashlessSum = options.getTotalSum() - bonusSum;
                cashSum = 0.0;
                cardSum = 0.0;
            } else if (options.isCashSumChanged()) {
                cashSum = options.getTotalSum() - bonusSum;
                cashlessSum = 0.0;
                cardSum = 0.0;
            } else {
                cashSum = options.getCashSum();
                cashlessSum = options.getCashlessSum();
                cardSum = options.getCardSum();
            }
        }
        // Copied into effectively final locals for the lambda; unlike updateSumsAndGpay, the
        // computed sums are only sent and never written back into options.
        double bonus = bonusSum;
        double cash = cashSum;
        double cashless = cashlessSum;
        double card = cardSum;
        // The sums are fixed when this is called, but the request runs only on subscription.
        return Completable.fromAction(() -> sendSums(bonus, cash, cashless, card, withPromo, confirm)).andThen(limitBonusSumsOrDefault(withPromo));
    }

    private Completable limitBonusSumsOrDefault(boolean withPromo) {
        // Reloads the client's promo codes when withPromo is true and the client can use them,
        // finishing when that load finishes; otherwise completes at once.
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null && withPromo && clientInfo.isCanUsePromoCodes()) {
            return PromoCodeManager.getInstance().loadPromoCodes(clientInfo.getId()).ignoreElement();
        }
        return Completable.complete();
    }

    public void markOrderPaid(CreatedOrder order) {
        // A null order is ignored; isOrderPaid reads this flag for the current order.
        if (order != null) {
            PaymentPrefs.markOrderPaid(order.getOrderId());
        }
    }

    public void saveUseCard(boolean value) {
        // Written only while there is a current order.
        if (OrderManager2.getInstance().getCreatedOrder() != null) {
            PaymentPrefs.saveUseCard(value);
        }
    }

    public boolean isOtpRequired() {
        return PaymentConfig.isOtpRequired();
    }

    // === Order status ===

    public boolean isOrderPaid() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            return PaymentPrefs.isOrderPaid(currentOrder.getOrderId());
        }
        return false;
    }

    public boolean isOrderCalculated() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        // Needs the feature flag on and the current order in the "calc_completed" state.
        return OrderFeatureFlags.isCalcCompletedEnabled() && currentOrder != null && "calc_completed".equals(currentOrder.getState());
    }

    public boolean isOrderPaymentCompleted() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            // Reads the flag that saveOrderIds and stopReceiptChecking set, keyed by the order id
            // as a string.
            return PaymentPrefs.isOrderPaymentCompleted(String.valueOf(currentOrder.getOrderId()));
        }
        return false;
    }

    public boolean isPaymentOptionChanged(PaymentOptionsForEdit state) {
        // False when either the state or options is null.
        if (state != null && options != null) {
            return options.isPaymentOptionChanged(state);
        }
        return false;
    }

    public boolean isOrderPaymentActive(long orderId) {
        // Ids of 0 or below give false.
        if (orderId > 0) {
            return PaymentPrefs.isOrderPaymentActive(orderId);
        }
        return false;
    }

    public boolean isOrderPaymentSaved() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            // Keyed by order id and the current city code.
            String city = CityRepository.getInstance().getCityCode();
            return PaymentPrefs.isOrderPaymentSaved(String.valueOf(currentOrder.getOrderId()), city);
        }
        return false;
    }

    public void setOrderPaymentSaved(boolean saved) {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            String city = CityRepository.getInstance().getCityCode();
            PaymentPrefs.setOrderPaymentSaved(String.valueOf(currentOrder.getOrderId()), city, saved);
        }
    }

    public boolean isOrderSberPaid() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            // Keyed by order id and city; isSberPayPending uses it.
            String city = CityRepository.getInstance().getCityCode();
            return PaymentPrefs.isOrderSberPaid(String.valueOf(currentOrder.getOrderId()), city);
        }
        return false;
    }

    public boolean isOrderAutoPay() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            // Reads the flag saveGooglePayUsed writes.
            return PaymentPrefs.isOrderAutoPay(currentOrder.getOrderId());
        }
        return false;
    }

    public boolean isOrderBonusApplied(CreatedOrder order) {
        if (order != null) {
            return PaymentPrefs.isOrderBonusApplied(order.getOrderId());
        }
        return false;
    }

    public boolean isOrderBonusUsed() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            return PaymentPrefs.isOrderBonusUsed(currentOrder.getOrderId());
        }
        return false;
    }

    public String getOrderPaymentInfo(long orderId) {
        // An empty string, not null, for ids of 0 or below.
        if (orderId > 0L) {
            return PaymentPrefs.getOrderPaymentInfo(orderId);
        }
        return "";
    }

    public void saveOrderPaymentInfo(long orderId, String value) {
        // Skipped for ids of 0 or below and for null or empty values.
        if (orderId > 0L && value != null && !value.isEmpty()) {
            PaymentPrefs.saveOrderPaymentInfo(orderId, value);
        }
    }

    public String getSavedOrderCard(long orderId) {
        // The card saveUsedCard stored; onPaymentFailed and a failed saveOrderPayment remove it.
        return PaymentPrefs.getOrderCard(orderId);
    }

    public void savePaymentState(String state) {
        PaymentPrefs.savePaymentState(state);
    }

    private void saveGpayTransaction(String json) {
        // Overwrites the single saved transaction; both the Google Pay and the SberPay handlers
        // write here.
        PaymentPrefs.saveGpayTransaction(json);
    }

    // === Bonus ===

    public double getCorrectedBonusSum() {
        if (options != null) {
            // Capped at the total: a corrected bonus of 500 on a 300 total gives 300. Without
            // options it is 0.
            return Math.min(options.getCorrectedBonusSum(), options.getTotalSum());
        }
        return 0.0;
    }

    public void setBonusSum(double sum) {
        if (options != null) {
            options.setBonusSum(sum);
        }
    }

    public double getBonusSum() {
        return options != null ? options.getBonusSum() : 0.0;
    }

    public void setBonusUsed(boolean used) {
        if (options != null) {
            options.setUseBonus(used);
        }
    }

    private void resetBonuses() {
        // Requires options to be non-null, unlike most bonus methods here.
        options.resetSelectedBonuses();
    }

    public void limitBonusSum(double maxSum) {
        if (options != null) {
            // Stores the smaller of the limit and the total: a limit of 500 on a 300 total stores
            // 300.
            options.setCorrectedBonusSum(Math.min(maxSum, options.getTotalSum()));
        }
    }

    public void correctBonusSum() {
        if (options != null) {
            // Same cap as limitBonusSum, using the chosen bonus sum as the limit.
            options.setCorrectedBonusSum(Math.min(options.getBonusSum(), options.getTotalSum()));
        }
    }

    public boolean hasBonusParams() {
        return options != null && options.isBonusParamExists();
    }

    public boolean hasSbpCard() {
        // False when webform is off; only the general card cache is searched, not owner lists.
        if (!isWebformEnabled()) return false;
        for (CardForStorage card : (List<CardForStorage>) getStoredCards()) {
            if (card != null && card.isSbp()) return true;
        }
        return false;
    }

    public boolean hasSberPayCard() {
        // Gated by isPaymentReady, then searches the general card cache only.
        if (!isPaymentReady()) return false;
        for (CardForStorage card : (List<CardForStorage>) getStoredCards()) {
            if (card != null && card.isSberPayCard()) return true;
        }
        return false;
    }

    public boolean isSberPayCardSelected() {
        // Looks up the card saved for the current order and city, then reports whether that card
        // in the general cache is a SberPay card; the first matching id decides.
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        String city = CityRepository.getInstance().getCityCode();
        if (currentOrder != null && city != null) {
            String cardId = getOrderCardId(String.valueOf(currentOrder.getOrderId()), city);
            if (cardId != null && !cardId.isEmpty()) {
                List cards = getStoredCards();
                if (cards != null && !cards.isEmpty()) {
                    for (CardForStorage card : (List<CardForStorage>) cards) {
                        if (card.getCardId().equalsIgnoreCase(cardId)) {
                            return card.isSberPayCard();
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isImplicitBonusEnabled() {
        // False without options; needs bonuses enabled in config and implicit bonuses in options.
        if (options == null) return false;
        return isBonusEnabled() && options.isUseImplicitBonuses();
    }

    public boolean isBonusAllowed() {
        return PaymentSettings.isBonusAllowed();
    }

    public void applyAutoBonus() {
        // When bonuses are chosen, records whether they cover the trip: true if the bonus sum or
        // the client's maximum bonus exactly equals the total. Example: total 300, bonus 300 gives
        // true; total 300, bonus 100, maximum 500 gives false. The comparison is exact double
        // equality.
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (options != null && clientInfo != null) {
            double totalSum = options.getTotalSum();
            boolean bonusUsed = options.useBonus();
            double bonusSum = options.getBonusSum();
            double maxBonus = clientInfo.getBonusMaxValue();
            if (bonusUsed) {
                saveBonusUsage(totalSum == bonusSum || totalSum == maxBonus);
            }
        }
    }

    public boolean isBonusEnabled() {
        return PaymentConfig.isBonusEnabled();
    }

    public void saveBonusUse(boolean isUsed) {
        // Keyed by the order id as a string and the city code; saveBonusUsage keys by the numeric
        // id instead.
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            String city = CityRepository.getInstance().getCityCode();
            PaymentPrefs.saveBonusUse(isUsed, String.valueOf(currentOrder.getOrderId()), city);
        }
    }

    public void saveBonusUsage(boolean isUsed) {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            PaymentPrefs.saveBonusUsage(currentOrder.getOrderId(), isUsed);
        }
    }

    public void saveBonusFlag(long orderId, boolean useBonus) {
        // Ids of 0 or below are ignored.
        if (orderId > 0) {
            PaymentPrefs.saveBonusFlag(orderId, useBonus);
        }
    }

    // === Auction ===

    public boolean isAuction() {
        // A FakeClientInfo stands in when no client is known, so the client check always has an
        // object to ask; the crew type key is 0 without a selection.
        return options != null && getCurrentClientOrFake().canUseAuctionOrders() && options.isAuction(currentCrewTypeId());
    }

    public void setAuction(boolean value) {
        if (options != null && getCurrentClientOrFake().canUseAuctionOrders()) {
            options.setAuction(value, currentCrewTypeId());
        }
    }

    public boolean isAuction(CrewType crewType) {
        // Same as isAuction but for the given crew type; a null crew type uses key 0.
        return options != null && getCurrentClientOrFake().canUseAuctionOrders() && options.isAuction(crewType != null ? crewType.getCrewTypeId().intValue() : 0);
    }

    public double getAuctionCost() {
        // Returns -1 when the auction is not usable; setAuctionCost never stores a negative cost,
        // so -1 cannot be a stored value.
        if (options != null && getCurrentClientOrFake().canUseAuctionOrders()) {
            return options.getAuctionCost(currentCrewTypeId());
        }
        return -1.0d;
    }

    public double getAuctionCost(CrewType crewType) {
        if (options != null && getCurrentClientOrFake().canUseAuctionOrders()) {
            return options.getAuctionCost(crewType != null ? crewType.getCrewTypeId().intValue() : 0);
        }
        return -1.0d;
    }

    public void setAuctionCost(double value) {
        if (options != null && getCurrentClientOrFake().canUseAuctionOrders()) {
            // Negative costs are stored as 0: -50 becomes 0.
            options.setAuctionCost(Math.max(value, 0.0d), currentCrewTypeId());
        }
    }

    public boolean isAuctionEnabled() {
        // Feature flag only; it does not check the client as isAuction does.
        return OrderFeatureFlags.isAuctionEnabled();
    }

    // === Config flags ===

    public boolean isBarcodeEnabled() {
        return OrderFeatureFlags.isBarcodeEnabled();
    }

    public boolean isWebformEnabled() {
        return PaymentConfig.isWebformEnabled();
    }

    public boolean isWebformPayment() {
        // Compares the config payment flow with "webform"; null gives false.
        String method = PaymentConfig.getPaymentFlow();
        return method != null && method.equals("webform");
    }

    public boolean isApplicationPayment() {
        String method = PaymentConfig.getPaymentFlow();
        return method != null && method.equals("application");
    }

    public boolean isPushPaymentAvailable() {
        // Needs payments enabled and the method "push"; canPayByCard relies on this.
        String method = getPaymentMethod();
        return isPaymentEnabled() && method != null && method.equals("push");
    }

    public boolean isDeeplinkPayment() {
        String method = getPaymentMethod();
        return isPaymentEnabled() && method != null && method.equals("deeplink");
    }

    public boolean isSberPaymentUsed() {
        return options.isSberPaymentSystem() && !PaymentConfig.isSberPayOff();
    }

    public boolean isBisysPayment() {
        // Gateway name compared exactly; null gives false.
        return PaymentConfig.getPaymentGateway() != null && PaymentConfig.getPaymentGateway().equals("bisys");
    }

    public boolean isStripePaymentSystem() {
        return PaymentConfig.getPaymentGateway() != null && PaymentConfig.getPaymentGateway().equals("stripe_pg");
    }

    public boolean isGooglePayEnabled() {
        // Gives the same result as isGooglePayOnly, since both read the same config flag.
        return options.useGooglePay() && !isGooglePayDisabled();
    }

    public boolean isGooglePayDisabled() {
        return PaymentConfig.isGooglePayDisabled();
    }

    public boolean isGooglePayOnly() {
        return options.useGooglePay() && !PaymentConfig.isGooglePayDisabled();
    }

    public boolean isSbpPaymentAvailable() {
        // Needs webform, SBP chosen in options and SBP payment enabled in config.
        return isWebformEnabled() && options.useSbpPay() && isSbpPaymentEnabled();
    }

    public boolean isSberPayEnabledNow() {
        // Requires SberPay to be chosen, unlike isSberPayAvailable.
        return isPaymentEnabled() && options.useSberPay() && !PaymentConfig.isSberPayOff();
    }

    public boolean isSberPayUnavailable() {
        return isPaymentEnabled() && PaymentConfig.isSberPayOff();
    }

    public boolean isSbpPaymentEnabled() {
        return PaymentConfig.isSbpPaymentEnabled();
    }

    public boolean isPollingEnabled() {
        return OrderFeatureFlags.isPollingEnabled();
    }

    public boolean isAutoPayEnabled() {
        return PaymentConfig.isAutoPayEnabled();
    }

    public boolean isSocketEnabled() {
        return OrderFeatureFlags.isSocketEnabled();
    }

    public boolean isCashDenied() {
        // False when nobody is logged in or no client is known; otherwise the client's cash denial
        // counts only when cashless is the default.
        if (!ClientManager.getInstance().isLoggedIn()) return false;
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo == null) return false;
        return clientInfo.isCashDenied() && isCashlessDefault();
    }

    public boolean isCashlessDefault() {
        int clientId = ClientManager.getInstance().getSelectedClientId();
        // -1 means no selected client and falls back to the global setting; any other id, 0
        // included, uses the per-client setting.
        if (clientId != -1) {
            return PaymentSettings.isCashlessDefault(clientId);
        }
        return PaymentSettings.isCashlessDefault();
    }

    public boolean isCashlessDisabled() {
        // Inverse of the config's cashless-allowed flag.
        return !PaymentConfig.isCashlessAllowed();
    }

    public boolean isCashPaymentEnabled() {
        return PaymentConfig.isCashPaymentEnabled();
    }

    private String getPaymentMethod() {
        return PaymentConfig.getPaymentMethod();
    }

    public String getMerchantDisplayName() {
        return PaymentConfig.getMerchantDisplayName();
    }

    public String getMerchantCode() {
        return PaymentConfig.getMerchantCode();
    }

    public String getAmountFormat() {
        return PaymentConfig.getAmountFormat();
    }

    public String getPaymentAuthKey() {
        return PaymentConfig.getPaymentAuthKey();
    }

    public boolean isDiscountVisible() {
        if (options != null) {
            return options.canShowDiscount();
        }
        return false;
    }

    public String getSberSubmitUrl() {
        return PaymentConfig.getSberSubmitUrl();
    }

    public String getSelectedCardId(int clientId) {
        // Returns the client's saved payment type; callers compare it with PAYMENT_TYPE_CARD.
        return PaymentPrefs.getPaymentType(clientId);
    }

    public String getOrderCardId(String orderId, String city) {
        return PaymentPrefs.getOrderCardId(orderId, city);
    }

    public void saveClientCardId(String cardId, int clientId) {
        // Null or empty ids are not saved; the client id is not checked here.
        if (cardId != null && !cardId.isEmpty()) {
            PaymentPrefs.saveClientCardId(cardId, clientId);
        }
    }

    public void savePaymentType(String type, int clientId) {
        PaymentPrefs.savePaymentType(type, clientId);
    }

    public List getStoredCards() {
        // Never null; when the cache has no list a new empty one is returned and not stored, so
        // adding to it does not reach the cache.
        List cards = CardStorageCache.getCards();
        return cards == null ? new ArrayList() : cards;
    }

    public List getCardsForOwner(String ownerId) {
        // An empty list for a null or empty owner id.
        if (ownerId != null && !ownerId.isEmpty()) {
            return CardStorageCache.getOwnerCards(ownerId);
        }
        return new ArrayList();
    }

    public String getPaymentSystem() {
        return PaymentSettings.getPaymentSystem();
    }

    private String getPromoName() {
        // Read once into a local so the null check and the call use the same object.
        PaymentOptions currentOptions = options;
        if (currentOptions != null) {
            return currentOptions.getPromoName();
        }
        return null;
    }

    // === Google Pay / SberPay transactions ===

    public Single getPaymentStatusSingle() {
        // Three cases: the order manager needs a Google Pay transaction, so one is created; else
        // SberPay is enabled and chosen, so a SberPay transaction is created; else the EMPTY_TRAN
        // sentinel is emitted.
        PaymentManager paymentManager = getInstance();
        if (OrderManager2.getInstance().needsGooglePayTransaction()) {
            return paymentManager.getGpayPaymentCompletable();
        } else if (!paymentManager.isSberPayUnavailable() && paymentManager.isSberPayEnabledNow() && paymentManager.isPaymentEnabled()) {
            return paymentManager.getGpayTransactionCompletable();
        }
        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    public Single getDeviceInfoSingle(String tranId) {
        // Only the bisys gateway has device info; the fetched value is stored in options before it
        // is emitted. Other gateways get the empty value at once.
        if (isBisysPayment()) {
            return Single
                    .fromCallable(() -> fetchDeviceInfo(tranId))
                    .map(info -> applyDeviceInfo((DeviceInfo) info));
        } else {
            return Single.just(DeviceInfo.getEmpty());
        }
    }

    private static DeviceInfo fetchDeviceInfo(String tranId) {
        return CardPaymentManager.getDeviceInfo(tranId);
    }

    private DeviceInfo applyDeviceInfo(DeviceInfo info) {
        setDeviceInfo(info);
        return info;
    }

    public Single getCardPaymentByIds(String orderId, String paymentId) {
        // Fetches the payment on subscription, then handlePayment turns it into the result.
        return Single
                .fromCallable(() -> fetchCardPayment(orderId, paymentId))
                .flatMap(tx -> CardPaymentManager.handlePayment((CardPayment) tx));
    }

    private static CardPayment fetchCardPayment(String orderId, String paymentId) throws IOException {
        return CardPaymentManager.getPayment(orderId, paymentId);
    }

    public Observable getCardStatusSingle(String paymentId) {
        // defer makes the status request on each subscription; the result is then emitted 3
        // seconds later. With this delay overload an error is not delayed.
        return Observable
                .defer(() -> fetchPaymentStatus(paymentId))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private static ObservableSource fetchPaymentStatus(String paymentId) throws IOException {
        // The network call happens inside defer's supplier, so its IOException reaches the
        // subscriber as an error.
        return Observable.just(CardPaymentManager.getPaymentStatus(paymentId));
    }

    public void setDeviceInfo(DeviceInfo info) {
        if (options != null) {
            options.setDeviceInfo(info);
        }
    }

    private GpayTransactionUpdateParams buildGpayUpdateParams() {
        return GooglePaymentManager.buildUpdateParams();
    }

    private GpayTransactionCreationParams buildGpayCreationParams() {
        return GooglePaymentManager.buildCreationParams();
    }

    private GpayTransactionCreationParams buildGpayCreationParamsAlt() {
        return GooglePaymentManager.buildOrderCreationParams();
    }

    private GpayTransactionUpdateParams buildGpayUpdateParamsAlt() {
        return GooglePaymentManager.buildConfirmParams();
    }

    private GpayTransactionCreationParams buildDefaultGpayParams() {
        return GooglePaymentManager.buildSberCreationParams();
    }

    private GpayTransactionCreationParams buildAltGpayParams() {
        return GooglePaymentManager.buildSberOrderCreationParams();
    }

    private static GpayTransaction createGpayTransaction(GpayTransactionCreationParams params) throws IOException {
        return GooglePaymentManager.createTransaction(params, true);
    }

    private static GpayTransaction createGpayTransactionNoAuto(GpayTransactionCreationParams params) throws IOException {
        return GooglePaymentManager.createTransaction(params, false);
    }

    private GpayTransaction handleGpayTransaction(GpayTransaction transaction) {
        // Stored only while Google Pay is the chosen option; the transaction is still returned
        // either way.
        if (options.useGooglePay() && transaction != null) {
            options.setGPayTransaction(transaction);
            // Fields with the modifiers passed to excludeFieldsWithModifiers are left out of the
            // saved JSON.
            saveGpayTransaction(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().toJson(transaction));
        }
        return transaction;
    }

    private GpayTransaction handleSberPayTransaction(GpayTransaction transaction) {
        // Writes the same options slot and the same saved JSON as the Google Pay handler, but only
        // while SberPay is chosen.
        if (options.useSberPay() && transaction != null) {
            options.setGPayTransaction(transaction);
            saveGpayTransaction(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().toJson(transaction));
        }
        return transaction;
    }

    private static Boolean updateGpayParams(GpayTransactionUpdateParams params) throws IOException {
        return GooglePaymentManager.updateTransaction(params);
    }

    private static Boolean verifyGpayUpdate(GpayTransactionUpdateParams params) throws IOException {
        return GooglePaymentManager.confirmTransaction(params);
    }

    private Boolean onOrderPaid(Boolean updated) {
        // On success the order's saved transaction is cleared, keyed by the order id as a string;
        // false passes through with nothing cleared.
        if (updated) {
            CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
            if (currentOrder != null) {
                clearOrderTransaction(String.valueOf(currentOrder.getOrderId()));
            }
        }
        return updated;
    }

    public Single getGpayPaymentCompletable() {
        // Parameters are chosen when this is called: one builder without a current order, another
        // with one; the transaction is created with the auto flag true.
        GpayTransactionCreationParams params = OrderManager2.getInstance().getCreatedOrder() == null
                ? buildGpayCreationParams()
                : buildGpayCreationParamsAlt();
        return Single
                .fromCallable(() -> createGpayTransaction(params))
                .map(tx -> handleGpayTransaction((GpayTransaction) tx));
    }

    public Single getGpayTransactionCompletable() {
        // SberPay creation params, chosen by whether a current order exists; the transaction is
        // created with the auto flag false.
        GpayTransactionCreationParams params = OrderManager2.getInstance().getCreatedOrder() == null
                ? buildDefaultGpayParams()
                : buildAltGpayParams();
        return Single
                .fromCallable(() -> createGpayTransactionNoAuto(params))
                .map(tx -> handleSberPayTransaction((GpayTransaction) tx));
    }

    private static CashlessTransaction createGpayRefillNoCard(GpayRefillTransactionParams params) throws IOException {
        // Passes no payment method to refillForOrder.
        return GooglePaymentManager.refillForOrder(params, null);
    }

    private static CashlessTransaction createGpayRefillWithSum(GpayRefillTransactionParams params, String paymentMethod) throws IOException {
        return GooglePaymentManager.refillForOrder(params, paymentMethod);
    }

    private static CashlessTransaction createGpayRefillTransaction(GpayRefillTransactionParams params) throws IOException {
        return GooglePaymentManager.refill(params);
    }

    public Single refillWithGpay(PaymentOptions.GpayCardInfo cardInfo, String paymentMethod, double amount) {
        // Without a current order the crew is null and the order id 0; the parameters are built
        // now, the request runs on subscription.
        GpayRefillTransactionParams params = GooglePaymentManager.buildOrderRefillParams(
                cardInfo,
                paymentMethod,
                amount,
                OrderManager2.getInstance().getCreatedOrder() != null ? OrderManager2.getInstance().getCreatedOrder().getAssignedCrew() : null,
                OrderManager2.getInstance().getCreatedOrder() != null ? OrderManager2.getInstance().getCreatedOrder().getOrderId() : 0L);
        return Single.fromCallable(() -> createGpayRefillNoCard(params));
    }

    public Single refillWithSberPay(PaymentOptions.GpayCardInfo cardInfo, String paymentMethod, double amount) {
        // The payment method is left out of the parameters and passed to refillForOrder instead,
        // and the payment system is set to the lower-case "SberPay".
        GpayRefillTransactionParams params = GooglePaymentManager.buildOrderRefillParams(
                cardInfo,
                null,
                amount,
                OrderManager2.getInstance().getCreatedOrder() != null ? OrderManager2.getInstance().getCreatedOrder().getAssignedCrew() : null,
                OrderManager2.getInstance().getCreatedOrder() != null ? OrderManager2.getInstance().getCreatedOrder().getOrderId() : 0L);
        params.setPaymentSystem("SberPay".toLowerCase());
        return Single.fromCallable(() -> createGpayRefillWithSum(params, paymentMethod));
    }

    public Single refillWithGpayTransaction(PaymentOptions.GpayCardInfo cardInfo, String paymentMethod, double amount) {
        // Refill with no order, crew or order id in the parameters.
        GpayRefillTransactionParams params = GooglePaymentManager.buildRefillParams(cardInfo, paymentMethod, amount);
        return Single.fromCallable(() -> createGpayRefillTransaction(params));
    }

    public Completable getPaymentCompletable() {
        PaymentManager paymentManager = getInstance();
        OrderManager2 orderManager = OrderManager2.getInstance();
        GpayTransaction tx = paymentManager.getOptions().getGPayTransaction();
        // Google Pay path: it is chosen, an order exists, Google Pay is on and a transaction is
        // stored; the update result is dropped.
        if (paymentManager.getOptions().useGooglePay() && orderManager.getCreatedOrder() != null && !paymentManager.isGooglePayDisabled() && tx != null) {
            return paymentManager.getGpayUpdateCompletable().ignoreElement();
        }
        // SberPay path uses the same update; with neither path the completable finishes at once.
        if (!paymentManager.isSberPayUnavailable() && paymentManager.isSberPayEnabledNow() && paymentManager.isPaymentEnabled()) {
            return paymentManager.getGpayUpdateCompletable().ignoreElement();
        }
        return Completable.complete();
    }

    public Single getGpayUpdateCompletable() {
        PaymentOptions options = getInstance().getOptions();
        // No stored transaction means nothing to update and counts as success, with no request.
        if (options == null || options.getGPayTransaction() == null) {
            return Single.just(Boolean.TRUE);
        }
        GpayTransactionUpdateParams params = buildGpayUpdateParams();
        return Single
                .fromCallable(() -> updateGpayParams(params))
                .map(ok -> onOrderPaid((Boolean) ok));
    }

    public Single getGpayTransactionUpdate() {
        // The confirm parameters are built now; the confirm request runs on subscription.
        GpayTransactionUpdateParams params = buildGpayUpdateParamsAlt();
        return Single.fromCallable(() -> verifyGpayUpdate(params));
    }

    public Single getGpayOrCardCompletable() {
        // Same conditions as getPaymentStatusSingle, but it confirms the transaction; with neither
        // path it emits TRUE without a request.
        PaymentManager paymentManager = getInstance();
        if (OrderManager2.getInstance().needsGooglePayTransaction()) {
            return getInstance().getGpayTransactionUpdate();
        }
        if (!paymentManager.isSberPayUnavailable() && paymentManager.isSberPayEnabledNow() && paymentManager.isPaymentEnabled()) {
            return getInstance().getGpayTransactionUpdate();
        }
        return Single.just(Boolean.TRUE);
    }

    // === Card payments ===

    private CardPayment createCardPayment(CreatedOrder order, boolean isList) throws IOException {
        // A null order gives null, which Single.fromCallable and Flowable.map report to the
        // subscriber as a NullPointerException. A simple user's family account pays through the
        // owner's gate id; an unknown client or an id of 0 or below falls back to a plain card
        // payment.
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo clientInfo = ClientManager.getInstance().getClientInfo(clientId);
                if (clientInfo != null) {
                    if (clientInfo.isFamilyAccountForSimpleUser()) {
                        return CardPaymentManager.createFamilyPayment(clientInfo.getPaymentGateOwnerId(), order, isList);
                    }
                    return CardPaymentManager.createCardPayment(order, isList);
                }
            }
            return CardPaymentManager.createCardPayment(order, isList);
        }
        return null;
    }

    private static CardPayment saveOrderPayment(CreatedOrder order, CardPayment payment) {
        // Fake payments leave the prefs untouched; a good payment saves its id for the order, and
        // a failed one removes the order's card and payment.
        if (!payment.isFake()) {
            if (!payment.isFailed()) {
                PaymentPrefs.saveOrderPayment(order.getOrderId(), payment.getPaymentId());
            } else {
                PaymentPrefs.removeOrderCard(order.getOrderId());
                PaymentPrefs.removeOrderPayment(order.getOrderId());
            }
        }
        return payment;
    }

    private Publisher createOrderPaymentSingle(CreatedOrder order, boolean isList) {
        // Tries at once and then every 3 seconds, each tick making a new payment request, until
        // the subscriber disposes or a request throws.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(tick -> createCardPayment(order, isList));
    }

    private Publisher createSavedOrderPaymentSingle(CreatedOrder order, boolean isList) {
        // Same polling as createOrderPaymentSingle, with each result recorded by saveOrderPayment
        // before it is emitted.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(tick -> createCardPayment(order, isList))
                .map(payment -> saveOrderPayment(order, (CardPayment) payment));
    }

    public Single createSberPayCompletable(CreatedOrder order, boolean isList) {
        // One attempt on subscription, with no handlePayment step.
        return Single.fromCallable(() -> createCardPayment(order, isList));
    }

    public Flowable getSavedCardPaymentSingle(CreatedOrder order, boolean isList) {
        // defer gives each subscriber its own interval, starting when it subscribes.
        return Flowable.defer(() -> createSavedOrderPaymentSingle(order, isList));
    }

    public Flowable getCardPaymentSingle(CreatedOrder order, boolean isList) {
        return Flowable.defer(() -> createOrderPaymentSingle(order, isList));
    }

    public Single getCardPaymentCompletable(CreatedOrder order, boolean isList) {
        // One attempt, then handlePayment turns the payment into the result.
        return Single
                .fromCallable(() -> createCardPayment(order, isList))
                .flatMap(tx -> CardPaymentManager.handlePayment((CardPayment) tx));
    }

    private CardPayment createOrderPayment(String cardId, double amount) {
        // The promo name is read when the call runs, not when the Single is built.
        return CardPaymentManager.payOrder(cardId, amount, getPromoName());
    }

    private static CreatedOrder updateCommission(CreatedOrder order, CardPayment payment) {
        // The commission text is parsed into a double, so "12.5" updates options to 12.5; a value
        // that will not parse is reported and skipped.
        if (payment.getCommission() != null) {
            PaymentOptions currentOptions = getInstance().options;
            if (currentOptions != null) {
                try {
                    currentOptions.updateCommission(Double.parseDouble(payment.getCommission()));
                } catch (NullPointerException | NumberFormatException e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        }
        // The order passes through unchanged, so payOrderByCard emits the order rather than the
        // payment.
        return order;
    }

    public Single payOrderByCard(CreatedOrder order, String cardId, double amount) {
        // Pays on subscription, then updates the commission from the payment.
        return Single.fromCallable(() -> createOrderPayment(cardId, amount)).map(payment -> updateCommission(order, (CardPayment) payment));
    }

    private Publisher createCardPaymentSingle(String orderId, double amount) throws IOException {
        // The payment is made inside defer's supplier, so on subscription, with the promo name
        // read then.
        return Flowable.just(CardPaymentManager.payByCard(orderId, amount, getPromoName()));
    }

    private Publisher createCardPaymentWithSumSingle(String orderId, String paymentId, double amount) throws IOException {
        // Split payment of part of an existing payment, made on subscription.
        return Flowable.just(CardPaymentManager.paySplit(orderId, paymentId, amount, getPromoName()));
    }

    public Flowable createCardPaymentSingleFor(String orderId, double amount) {
        return Flowable.defer(() -> createCardPaymentSingle(orderId, amount));
    }

    public Flowable createSplitPaymentSingle(String orderId, String paymentId, double amount) {
        return Flowable.defer(() -> createCardPaymentWithSumSingle(orderId, paymentId, amount));
    }

    private static CashlessTransaction createCashlessTransaction(String orderId, double amount) throws IOException {
        // Created on subscription of createCashlessCompletable.
        return CardPaymentManager.createCashlessTransaction(orderId, amount);
    }

    public Single createCashlessCompletable(String orderId, double amount) {
        return Single.fromCallable(() -> createCashlessTransaction(orderId, amount));
    }

    private static CashlessTransaction fetchCashlessTransaction(String transactionId, Long tick) throws IOException {
        // Only the transaction id is sent; the tick number plays no part in the request.
        return CardPaymentManager.getCashlessTransaction(transactionId);
    }

    private static Publisher pollCashless(String transactionId) {
        // Fetches at once and then every 3 seconds until disposed or a fetch throws.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(tick -> fetchCashlessTransaction(transactionId, (Long) tick));
    }

    public Flowable pollCashlessTransaction(String transactionId) {
        return Flowable.defer(() -> pollCashless(transactionId));
    }

    private static TipsTransaction createTipsTransaction(String orderId, double amount) throws IOException {
        // Created on subscription of createTipsCompletable.
        return CardPaymentManager.createTips(orderId, amount);
    }

    public Single createTipsCompletable(String orderId, double amount) {
        return Single.fromCallable(() -> createTipsTransaction(orderId, amount));
    }

    private static TipsTransaction fetchTipsTransaction(String transactionId, Long tick) throws IOException {
        return CardPaymentManager.getTipsTransaction(transactionId);
    }

    private static Publisher pollTipsTransaction(String transactionId) {
        // Same 3-second polling as the cashless transaction, for the tips transaction.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(tick -> fetchTipsTransaction(transactionId, (Long) tick));
    }

    public Flowable getTipsSingle(String transactionId) {
        return Flowable.defer(() -> pollTipsTransaction(transactionId));
    }

    private static Boolean createInvoice(CreateInvoiceParam params) throws Exception {
        // Declared with Exception, so any failure from InvoiceApi reaches the subscriber as an
        // error.
        return InvoiceApi.create(params);
    }

    public Single createInvoiceCompletable(CreateInvoiceParam params) {
        return Single.fromCallable(() -> createInvoice(params));
    }

    // === Cards ===

    public Single createCardLoadCompletable() {
        // CardLoader.load runs on subscription; its value is emitted.
        return Single.fromCallable(CardLoader::load);
    }

    /**
     * Once the client accounts are loaded: the company's payment setup and rules for them, then
     * the client's cards.
     */
    public Completable updatePaymentSettings(List clients) {
        // Completes once CardLoader.load returns, dropping its value.
        return createCardLoadCompletable().ignoreElement();
    }

    private ClientInfo getCurrentClientOrFake() {
        // A new FakeClientInfo is made on every call with no client.
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo == null ? new FakeClientInfo() : clientInfo;
    }

    public Single loadStoredCards(boolean saveToStorage) {
        // The family flag is read when this is called; the fetched list then passes through
        // applyCardDefaults, which may empty it and change the options.
        Boolean withFamily = isWebformEnabled() ? Boolean.TRUE : null;
        return Single.fromCallable(() -> fetchCardList(saveToStorage, withFamily)).map(cards -> applyCardDefaults((List) cards));
    }

    private Single fetchFamilyCardsFor(boolean saveToStorage, String ownerId) {
        // Same family flag rule as loadStoredCards; each owner's list passes through
        // applyOwnerCards.
        Boolean withFamily = isWebformEnabled() ? Boolean.TRUE : null;
        return Single.fromCallable(() -> fetchOwnerCards(saveToStorage, ownerId, withFamily)).map(cards -> applyOwnerCards(ownerId, (List) cards));
    }

    public Flowable getFamilyCardsSingle(boolean saveToStorage) {
        // One request per simple user's family account that uses a bank card and has a gate owner
        // id. Single.merge emits one list per request and ends with the first error. With no such
        // client, a single empty list is emitted.
        List<ClientInfo> clients = ClientManager.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            List<Single<?>> familyCardCompletables = new ArrayList<>();

            for (ClientInfo client : clients) {
                if (client != null
                        && client.isFamilyAccountForSimpleUser()
                        && client.isFamilyAccountUseBankCard()
                        && client.getPaymentGateOwnerId() != null
                        && !client.getPaymentGateOwnerId().isEmpty()) {
                    familyCardCompletables.add(
                            fetchFamilyCardsFor(saveToStorage, client.getPaymentGateOwnerId()));
                }
            }

            if (!familyCardCompletables.isEmpty()) {
                return Single.merge(familyCardCompletables);
            }
        }
        return Flowable.just(new ArrayList<>());
    }

    private static CardForStorage bindCard(CardForGate card, String cardToken) throws IOException {
        // Binds the card at the gateway with the token; storeCard then adds the result to the
        // cache.
        return CardManager.addCard(card, cardToken);
    }

    private static CardForStorage storeCard(CardForStorage card) throws IOException {
        // A null result becomes an IOException, so nothing is cached.
        if (card == null) {
            throw new IOException();
        }
        CardStorageCache.addCard(card);
        return card;
    }

    public Single addCard(CardForGate card, String cardToken) {
        return Single.fromCallable(() -> bindCard(card, cardToken)).map(stored -> storeCard((CardForStorage) stored));
    }

    private CommonCard registerCard(CardForGate card, String deeplink) throws IOException {
        // The bank-card flag needs canPayByCard and bankCardEnabled; the SBP flag needs webform
        // and sbpEnabled.
        return CardManager.registerCard(card, canPayByCard() && bankCardEnabled, isWebformEnabled() && sbpEnabled, deeplink);
    }

    private static CommonCard requireCard(CommonCard card) throws IOException {
        if (card == null) {
            throw new IOException();
        }
        return card;
    }

    public Single registerSberCard(CardForGate card) {
        // The deeplink is read from the app resources on the caller's thread; registration runs on
        // subscription and a null card becomes an error.
        String deeplink = TaxophoneApplication.getApplication().getString(R.string.sber_deeplink);
        return Single.fromCallable(() -> registerCard(card, deeplink)).map(registered -> requireCard((CommonCard) registered));
    }

    private static Boolean updateFamilyAvailability(String cardId, boolean available) throws IOException {
        return CardManager.setFamilyAvailability(cardId, available);
    }

    private Boolean applyFamilyAvailability(String cardId, boolean available, Boolean updated) {
        // On success every cached card with the same id, compared case-sensitively unlike
        // containsCard, gets the new flag; on false nothing changes.
        if (updated) {
            for (CardForStorage card : (List<CardForStorage>) getStoredCards()) {
                if (card.getCardId().equals(cardId)) {
                    card.setFamilyAvailable(available);
                }
            }
        }
        return updated;
    }

    public Single setCardFamilyAvailable(String cardId, boolean available) {
        // An empty or null id fails at once without a request.
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        }
        return Single.fromCallable(() -> updateFamilyAvailability(cardId, available))
                .map(updated -> applyFamilyAvailability(cardId, available, (Boolean) updated));
    }

    // === Card deletion ===

    private static Boolean deleteCard(CardForStorage card) {
        // Card id is sent as stored; the Boolean result decides what onCardRemoved does.
        return CardManager.deleteCard(card.getCardId());
    }

    private Boolean onCardRemoved(CardForStorage card, Boolean deleted) throws IOException {
        // Cleared first, so a failed delete also ends the removing state.
        cardRemoving = false;
        // False becomes an IOException for cardRemoveDisposable; on true the card leaves the cache
        // and prefs, and every client's payment options are cleared.
        if (!deleted) {
            throw new IOException();
        }
        CardStorageCache.removeCard(card);
        forgetCard(card.getCardId());
        clearAllPaymentOptions();
        return Boolean.TRUE;
    }

    public void removeCard(CardForStorage card) {
        // onCardRemoved clears this flag. Each call replaces the handle held in
        // cardRemoveDisposable, which keeps the result for the list that follows it after the call.
        cardRemoving = true;
        cardRemoveDisposable = ReplaySubject.create();
        // Runs on the io scheduler; the replay subject keeps the outcome for late subscribers.
        Observable.fromCallable(() -> deleteCard(card)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(deleted -> onCardRemoved(card, (Boolean) deleted)).subscribe(cardRemoveDisposable);
    }

    private void forgetCard(String cardId) {
        // Removes the card's data held in prefs.
        PaymentPrefs.forgetCard(cardId);
    }

    public void removeCardFromCache(String cardId) {
        // Acts on PaymentPrefs, not on CardStorageCache.
        PaymentPrefs.removeCardFromCache(cardId);
    }

    // === Internal helpers ===

    private void applyCashlessIfDefault() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        // Needs the cashless default, a known client, and that client set to use cashless by
        // default.
        if (isCashlessDefault() && clientInfo != null && clientInfo.useCashlessByDefault()) {
            options.setUseCashless();
        }
    }

    private void switchToCashlessIfMixed() {
        // A choice of cash and cashless together becomes cashless only.
        if (options.useCashlessAndCash()) {
            options.setUseCashless();
        }
    }

    private void selectDefaultCard(List cards) {
        // Acts only for a known client without a cashless account and with cashless allowed. The
        // braceless if makes the inner if its whole body.
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null)
            if (!clientInfo.isUseCashlessAccount() && !isCashlessDisabled()) {
                // Keeps the saved card when any card in the list has its id, ignoring case;
                // otherwise the first card is chosen. Example: saved X with list [A, B] chooses A.
                if (!cards.isEmpty() && cards.get(0) != null) {
                    String cardId = getCardId2(clientInfo.getId());
                    Iterator<CardForStorage> storedCards = cards.iterator();
                    while (storedCards.hasNext()) {
                        CardForStorage card = storedCards.next();
                        if (card.getCardId().equalsIgnoreCase(cardId)) {
                            return;
                        }
                    }
                    options.setUseCard(((CardForStorage) cards.get(0)).getCardId());
                }
            }
    }

    private boolean containsCard(String cardId, List cards) {
        // False for a null or empty list or id; null cards are skipped and ids compare ignoring
        // case.
        if (cards != null && !cards.isEmpty() && cardId != null && !cardId.isEmpty()) {
            Iterator<CardForStorage> storedCards = cards.iterator();
            while (storedCards.hasNext()) {
                CardForStorage card = storedCards.next();
                if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                    return true;
                }
            }
        }
        return false;
    }

    // === Payment state flags ===

    private boolean canPayByCard() {
        // Deeplink mode needs payment ready and bankCardEnabled, push mode needs payment ready,
        // and any other method gives false.
        if (isDeeplinkPayment()) {
            return isPaymentReady() && bankCardEnabled;
        } else if (isPushPaymentAvailable()) {
            return isPaymentReady();
        }
        return false;
    }
    // === Payment of the order being finished ===

    /** Cancels the order's card payment in progress at the gateway; the order's saved payment goes. */
    public void cancelPayment(String orderId) {
        // Runs on the io scheduler and is not returned, so callers cannot wait for it; on success
        // the saved payment is removed, and errors are only reported.
        Completable.fromCallable(() -> CardPaymentManager.cancelPayment(orderId))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> removeOrderPayment(orderId), error -> ErrorReporter.getInstance().report((Throwable) error));
    }

    /** The payment being made for the order: kept as the order's payment, or dropped with null. */
    public void setPendingPayment(CardPayment payment) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        // Nothing is written without a current order.
        if (order == null) {
            return;
        }
        // A fake payment is treated like null and removes the saved payment.
        if (payment == null || payment.isFake()) {
            PaymentPrefs.removeOrderPayment(order.getOrderId());
        } else {
            PaymentPrefs.saveOrderPayment(order.getOrderId(), payment.getPaymentId());
        }
    }

    public void removeOrderPayment(String orderId) {
        // A non-numeric id is reported and nothing is removed.
        try {
            PaymentPrefs.removeOrderPayment(Long.parseLong(orderId));
        } catch (NumberFormatException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /** The id of the order's card payment in progress, or null. */
    public String getOrderPaymentStatus(long orderId) {
        // Null for ids of 0 or below.
        return orderId > 0 ? PaymentPrefs.getOrderPayment(orderId) : null;
    }

    public boolean hasCardPayment(CreatedOrder order) {
        // True while a payment id is saved for the order; a null order gives false.
        return order != null && getOrderPaymentStatus(order.getOrderId()) != null;
    }

    public void saveUsedCard(long orderId, String cardId) {
        // Skipped for ids of 0 or below and for null or empty card ids; getSavedOrderCard reads it
        // back.
        if (orderId > 0 && cardId != null && !cardId.isEmpty()) {
            PaymentPrefs.saveOrderCard(orderId, cardId);
        }
    }

    public void saveGooglePayUsed(long orderId, boolean used) {
        // Writes the flag isOrderAutoPay reads for the current order; ids of 0 or below are
        // ignored.
        if (orderId > 0) {
            PaymentPrefs.setOrderAutoPay(orderId, used);
        }
    }

    public void saveLastPaidOrderId(long orderId) {
        if (orderId > 0) {
            // Sets the same flag as markOrderPaid, which isOrderPaid reads.
            PaymentPrefs.markOrderPaid(orderId);
        }
    }

    /** Keeps the finished order's payment state as done, by the server's order id. */
    public void saveOrderIds(String orderId) {
        // Same flag that stopReceiptChecking sets and isOrderPaymentCompleted reads; the id is
        // used as given, with no check.
        PaymentPrefs.setOrderPaymentCompleted(orderId, true);
    }

    /** The order's card payment failed: its payment and card are forgotten and the flags reset. */
    public void onPaymentFailed(long orderId) {
        // The saved payment and card go only for positive ids, but the session flags are reset in
        // every case.
        if (orderId > 0) {
            PaymentPrefs.removeOrderPayment(orderId);
            PaymentPrefs.removeOrderCard(orderId);
        }
        PaymentSession.resetFlags();
    }

    /** Drops the order's payment state: its payment, card, flags and the session's. */
    public void clearPaymentState(CreatedOrder order) {
        if (order != null) {
            // Order data is cleared first, then the status that may hold "in_progress"; session
            // flags are reset even for a null order.
            clearPaymentData(order.getOrderId());
            PaymentPrefs.clearOrderStatus(order.getOrderId());
        }
        PaymentSession.resetFlags();
    }

    public void markTransactionInProgress(CreatedOrder order) {
        if (order != null) {
            // isPaymentInProgress matches this exact string; resetPaymentErrors and
            // clearPaymentState clear it.
            PaymentPrefs.saveOrderStatus(order.getOrderId(), "in_progress");
        }
    }

    public boolean isPaymentInProgress() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null && "in_progress".equals(PaymentPrefs.getOrderStatus(order.getOrderId()));
    }

    /** The order's card payment, after the code the bank asked for is sent. */
    public Single confirmCardPayment(String paymentId, String code) {
        // The code is sent on subscription; handlePayment then turns the payment into the result.
        return Single.fromCallable(() -> CardPaymentManager.confirmPayment(paymentId, code))
                .flatMap(payment -> CardPaymentManager.handlePayment((CardPayment) payment));
    }

    /**
     * Pays the card part of the order with the card given: the card is kept as the order's card,
     * then the payment is made; the order comes back.
     */
    public Single prepareCardPayment(CreatedOrder order, String cardId, double cardSum) {
        // The card is saved and the session flag set right away, before and whether or not the
        // Single is subscribed; the order must not be null.
        saveUsedCard(order.getOrderId(), cardId);
        PaymentSession.cardPaymentStarted = true;
        return payOrderByCard(order, cardId, cardSum);
    }

    public boolean isCardPaymentStarted() {
        // Set by prepareCardPayment; PaymentSession.resetFlags is the path meant to clear it.
        return PaymentSession.cardPaymentStarted;
    }

    public boolean isCardPaymentPending() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        // Needs a card chosen, a current order and an active payment for it.
        return options.useCard() && order != null && PaymentPrefs.isOrderPaymentActive(order.getOrderId());
    }

    /** SberPay chosen and its payment under way for the order. */
    public boolean isSberPaySelected() {
        // Needs SberPay chosen and a saved payment id for the current order.
        return options.useSberPay() && hasCardPayment(OrderManager2.getInstance().getCreatedOrder());
    }

    public boolean isSberPayPending() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        // Also false once the order is marked as paid by SberPay for the current city.
        return options.useSberPay() && order != null && PaymentPrefs.isOrderPaymentActive(order.getOrderId())
                && !isOrderSberPaid();
    }

    /** A SberPay account is being bound and waits for the client in SBOL. */
    public boolean isSberActivationPending() {
        return sberDeeplink != null && !sberDeeplink.isEmpty();
    }

    public boolean isQrSelected() {
        return options.useQR();
    }

    private boolean isCurrentOrderPaymentActive() {
        // Active payment flag of the current order; false without an order.
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null && PaymentPrefs.isOrderPaymentActive(order.getOrderId());
    }

    /** QR payment chosen and its payment made for the order. */
    public boolean isQrPaymentStarted() {
        return options.useQR() && isCurrentOrderPaymentActive();
    }

    public boolean isQrPending() {
        // Stays true until the order is marked paid.
        return isQrPaymentStarted() && !isOrderPaid();
    }

    public boolean isSbpSession() {
        return PaymentSession.sbpSession;
    }

    public void restartSbpSession() {
        // Starting a session also clears any earlier completion.
        PaymentSession.sbpSession = true;
        PaymentSession.sbpCompleted = false;
    }

    public void finishSbpSession() {
        // Completed only if a session was running: restart then finish leaves completed true, and
        // a second finish then sets it false.
        PaymentSession.sbpCompleted = PaymentSession.sbpSession;
        PaymentSession.sbpSession = false;
    }

    /** SBP chosen and its payment made for the order. */
    public boolean isSbpStarted() {
        return options.useSbpPay() && isCurrentOrderPaymentActive();
    }

    public boolean isSbpCompleted() {
        return PaymentSession.sbpCompleted;
    }

    public boolean isSbpPending() {
        // Needs SBP chosen and a session started but not yet finished.
        return options.useSbpPay() && PaymentSession.sbpSession && !PaymentSession.sbpCompleted;
    }

    /** The Google Pay payment made for the order went through. */
    public boolean isGooglePaySucceeded() {
        GpayTransaction transaction = options.getGPayTransaction();
        // Needs Google Pay chosen and a stored transaction whose status is SUCCESS.
        return options.useGooglePay() && transaction != null && transaction.getStatus() == BaseTransaction.Status.SUCCESS;
    }

    /** A Google Pay payment was made ahead for the order (pre-authorized), to be tied to it. */
    public boolean isGpayAvailable() {
        // Compared by identity with EMPTY_TRAN, the sentinel getPaymentStatusSingle emits when no
        // transaction is made.
        return options.getGPayTransaction() != null && options.getGPayTransaction() != GpayTransaction.EMPTY_TRAN;
    }

    public boolean isBankAppOpened() {
        return PaymentSession.bankAppOpened;
    }

    public void setBankAppOpened(boolean opened) {
        // Both flags are set together.
        PaymentSession.bankAppOpened = opened;
        PaymentSession.sbolOpened = opened;
    }

    public boolean isSbolOpened() {
        return PaymentSession.sbolOpened;
    }

    /** The number of cards differs from when the change was last taken in. */
    public boolean isCardListChanged() {
        // Example: with 3 cards and setCardListChanged(false), the seen count is 3; after a fourth
        // card is added this reports true.
        return getStoredCardCount() != PaymentSession.seenCardCount;
    }

    public void setCardListChanged(boolean changed) {
        // True stores -1, so the next check reports a change unless the cached count is itself -1;
        // false stores the current count.
        PaymentSession.seenCardCount = changed ? -1 : getStoredCardCount();
    }

    public boolean isPaymentMethodChanged() {
        return options.isPaymentTypeChanged();
    }

    public void setPaymentMethodChanged(boolean changed) {
        // Only false acts; true leaves the flag as it is.
        if (!changed) {
            options.setPaymentTypeUnChanged();
        }
    }

    public void setCashSelected(boolean selected) {
        // Only true acts; false does not undo a cash choice.
        if (selected) {
            options.setUseCash();
        }
    }

    public void setOrderFinished(boolean finished) {
        // Only true resets the session flags.
        if (finished) {
            PaymentSession.resetFlags();
        }
    }

    public void resetPaymentFlags() {
        PaymentSession.resetFlags();
    }

    /** Forgets that the order's payment failed or is under way, so it may be paid again. */
    public void resetPaymentErrors() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            // Clears the order status, including an "in_progress" mark.
            PaymentPrefs.clearOrderStatus(order.getOrderId());
        }
    }

    /** The payment was rejected by the gateway (server code 162), not lost on the way. */
    public boolean isRejectedError(Throwable error) {
        // The message must equal the code exactly, unlike isErrorCode158, which ignores case.
        return error != null && "162".equals(error.getMessage());
    }

    public void resetCancelState() {
        // A new subject seeded with false; observers of the old one keep it and are not moved.
        PaymentSession.cancelState = io.reactivex.rxjava3.subjects.BehaviorSubject.createDefault(Boolean.FALSE);
    }

    /**
     * Whether the order has been cancelled: the state kept since resetCancelState, updated from
     * the order every 3 s, until it is cancelled.
     */
    public Observable observeCancelState() {
        // The subject is captured when this is called, so a later resetCancelState does not affect
        // this stream.
        io.reactivex.rxjava3.subjects.BehaviorSubject<Boolean> state = PaymentSession.cancelState;
        // Checks the current order every 3 seconds, starting at once, and pushes each answer into
        // the shared subject.
        Observable<Boolean> poll = Observable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> {
                    CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
                    return order != null && order.isStateCancelled();
                })
                .doOnNext(state::onNext);
        // Only the subject's values come out; the poll is subscribed for its side effect. Repeats
        // are dropped, and the first true is emitted and ends the stream, which also stops the
        // poll. Example: false, false, true gives false then true.
        return state.mergeWith(poll.ignoreElements())
                .distinctUntilChanged()
                .takeUntil(cancelled -> cancelled);
    }

    /** Stops the polls of the order's payment: its payment is no longer waited for. */
    public void stopPaymentChecking(long orderId) {
        if (orderId > 0) {
            // Ids of 0 or below are ignored.
            PaymentPrefs.removeOrderPayment(orderId);
        }
    }

    /** Stops waiting for the order's receipt: the order's payment state is done. */
    public void stopReceiptChecking(long orderId) {
        if (orderId > 0) {
            // Same completed flag as saveOrderIds, keyed by the id as a string.
            PaymentPrefs.setOrderPaymentCompleted(String.valueOf(orderId), true);
        }
    }

    private static void cancelNotification(String tag, long orderId) {
        // The notification id is the order id cast to int, so only its low 32 bits count; the tag
        // separates payment, receipt and tips notifications.
        android.app.NotificationManager manager = (android.app.NotificationManager) TaxophoneApplication.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(tag, (int) orderId);
        }
    }

    public void clearPaymentNotification(long orderId) {
        cancelNotification("payment", orderId);
    }

    public void clearReceiptNotification(long orderId) {
        cancelNotification("receipt", orderId);
    }

    public void clearTipsNotification(long orderId) {
        cancelNotification("tips", orderId);
    }

    /** The key the gateway knows the order's card payment by: client login and order id. */
    public String composeCardKey(String orderId, String clientLogin) {
        // Login first, then an underscore and the order id: login "u1" and order "42" give
        // "u1_42".
        return clientLogin + "_" + orderId;
    }

    /** The device's id the gateway ties card payments to. */
    public String getDeviceId(Context context) {
        // Reads ANDROID_ID from Settings.Secure through the context's content resolver.
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    // === Availability ===

    public boolean hasBonusPayment() {
        // Needs bonuses chosen and a bonus sum above 0.
        return options != null && options.useBonus() && options.getBonusSum() > 0;
    }

    public boolean isBonusOnlyPayment() {
        // False without options.
        return options != null && options.useBonusForTripWholeAmount();
    }

    /** The chosen card's payment (a purchase) is under way for the order; the finish screen follows it. */
    public boolean hasPurchaseTypeCard() {
        return options.useCard() && hasCardPayment(OrderManager2.getInstance().getCreatedOrder());
    }

    public boolean hasSberPayOrSbp() {
        // True when either kind of card is cached, each under its own config gate.
        return hasSberPayCard() || hasSbpCard();
    }

    public boolean isSberPayAvailable() {
        // Unlike isSberPayEnabledNow, it does not require SberPay to be chosen.
        return isPaymentEnabled() && !PaymentConfig.isSberPayOff();
    }

    public boolean isSbpAvailable() {
        // Needs both the SBP flag and webform.
        return isSbpEnabled() && isWebformEnabled();
    }

    public boolean isFamilyEnabled() {
        return PaymentConfig.isFamilyEnabled();
    }

    /** QR payment for the current client: auto-pay on and a client who pays for himself. */
    public boolean isQrAllowedForClient() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        // False with no client known.
        return isAutoPayEnabled() && clientInfo != null && !clientInfo.isFamilyAccountForSimpleUser();
    }

    /** Google Pay can be used on this device: its client is made and Google Pay is on. */
    public boolean isDeviceCompatible() {
        // Checks only that the client object exists; it does not ask Google Pay whether it is
        // ready to pay.
        return googlePayClient != null && !isGooglePayDisabled();
    }

    /** The most the client's cashless account may go into (0: no limit given). */
    public double getCashlessLimit() {
        // Read from PaymentSettings on every call.
        return PaymentSettings.getCashlessLimit();
    }

    /** How many cards the client may save. */
    public int getCardsLimit() {
        // Read from PaymentSettings on every call.
        return PaymentSettings.getCardsLimit();
    }

    /** The card commission as text, "2.5%", or null without one. */
    public String getCommissionRateText() {
        // Rates of 0 or below give null. At most two decimals in the app locale with half-even
        // rounding, so 3.125 gives "3.12%", or "3,12%" where the decimal mark is a comma.
        double rate = getCommissionRate();
        if (rate <= 0) {
            return null;
        }
        java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(LocaleManager.getInstance().getLocale());
        format.setMaximumFractionDigits(2);
        return format.format(rate) + "%";
    }

    /** The format of a price with the city's currency, for String.format with one number. */
    public String getPriceFormat() {
        // Rounds to a whole number, then a no-break space and the currency sign: 99.5 formats as
        // 100 followed by the sign.
        return "%1$.0f\u00a0" + PaymentTextFormatter.currencySign();
    }
}
