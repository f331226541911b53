/*
 * Builds and keeps current a scrolling list of payment choices for the current client: balance
 * rows, cash, QR, Google Pay, stored cards, rows for adding a card or family account, and bonus
 * and promo links. On attach it subscribes to the manager's payment stream, starts a delayed
 * background card load and loads promo codes; the card and promo loads each rebuild the whole list
 * through onContentReady when they finish. A tap goes through usePaymentType, which writes either
 * the global PaymentManager options or the per-order PaymentOptionsForEdit depending on viewState.
 * onPaymentOptionChanged then restyles every row and notifies the host listener. The cards and
 * cardItems lists are kept in step, viewState and the per-order options are set by the host, and
 * subscriptions end on detach.
 */
package com.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.LinkItemView;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;

import promo.PromoCodeManager;

import payment.PaymentManager;

import client.ClientManager;

import dialogs.AlertDialogs;

import text.ArrayUtils;
import text.ThemeUtils;

import states.ViewState;

import orders.OrderManager2;

import config.ConfigManager;

import analytics.Analytics;

import logging.ErrorLogger;

import dialogs.CardAgreementDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A LinearLayout-based list whose rows are always rebuilt from scratch by onContentReady rather
 * than updated in place. Overrides getSelectedClientInfo so balance and card logic follow the
 * order's client on order screens. Relies on helpers from BaseSberPaymentView for messages,
 * dialogs and family and availability checks.
 */
public class PaymentOptionsListView extends BaseSberPaymentView {

    private TextView titleView;
    private PaymentOptionsForEdit paymentOptionsForEdit;
    private PaymentOptionsListener listener;
    /**
     * Views of stored-card rows, in the same order as cards. refreshCards fills both lists
     * together so updateCardItems can pair them by index. removeCardViews empties this list but
     * not cards, and updateCardItems then does nothing until the next rebuild.
     */
    private final List cardItems = new ArrayList<>();
    private LinearLayout container;
    private NestedScrollView scrollView;
    /**
     * Kept apart from disposables. It is created on each attach and disposed by
     * cancelBalanceSubscription on detach, so disposables.clear() does not touch it.
     */
    private io.reactivex.rxjava3.disposables.Disposable balanceSubscription;
    private io.reactivex.rxjava3.disposables.Disposable cardsSubscription;
    /**
     * Collects the card loading, card add and remove, and promo subscriptions.
     * onDetachedFromWindow calls clear(), which disposes them but leaves the composite usable, so
     * a later attach can add new ones.
     */
    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();
    /**
     * The row fields below are recreated on the builds that show them and are null until the first
     * such build. Every set...ItemState helper checks for null before touching its row.
     */
    private PaymentOptionsItemView addCardItem;
    private PaymentOptionsItemView sberPayItem;
    private PaymentOptionsItemView qrItem;
    private PaymentOptionsItemView sbpItem;
    private PaymentOptionsItemView cashItem;
    private PaymentOptionsItemView loadingItem;
    private PaymentOptionsItemView familyItem;
    private PaymentOptionsItemView googlePayItem;
    private LinkItemView bonusItem;
    private LinkItemView promoItem;
    /**
     * Re-entrancy flag for refreshCards. It is set while the card rows are rebuilt, so a nested
     * call returns at once instead of adding the same rows twice.
     */
    private boolean updatingCards;
    /**
     * Card picked in the remove dialog. It is stored here because the dialog's positive button
     * calls deleteSelectedCard, which takes no argument.
     */
    private CardForStorage selectedCard;
    private ProgressDialog progressDialog;
    /**
     * Gates the scroll callbacks sent from onScrollChanged. The host sets it through setActive,
     * and detach resets it to false.
     */
    private boolean active;
    /**
     * Latest stored-card snapshot from getCards. refreshCards replaces it and detach reads it
     * again for analytics.
     */
    private List<CardForStorage> cards = new ArrayList<>();

    private BalanceItemView entityBalanceItem;
    private BalanceItemView individualBalanceItem;
    /**
     * Chooses which rows are built and where a choice is written. The card and promo loads started
     * in onAttachedToWindow run only for MAIN_SCREEN, so the host must set the state before
     * attaching.
     */
    private ViewState viewState = ViewState.MAIN_SCREEN;
    /**
     * Once true, startBalanceProgress no longer puts balance rows into their loading state. It is
     * reset on each attach and set by updateBalanceProgress or setUserDataLoadComplete.
     */
    private boolean userDataLoadComplete;
    /**
     * Payment type read once in init. isPaymentTypeChanged compares the live type against this
     * snapshot.
     */
    private String currentPaymentType;

    /**
     * Inflation constructor. All child lookup and one-time setup happen in init; the rows
     * themselves are built later by onContentReady.
     */
    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * On the finish-order and order-edit screens the client is the one attached to the created
     * order: its id is searched in the client list and the first match is returned. Example: order
     * client id 42 and clients with ids 7 and 42 give the second entry. A missing order, an id of
     * 0 or less, an empty list or no match falls back to the current client, as do all other view
     * states.
     */
    @Override
    protected ClientInfo getSelectedClientInfo() {
        if (viewState == ViewState.FINISH_ORDER_SCREEN || viewState == ViewState.ORDER_EDIT) {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if (order != null) {
                int clientId = order.getClientId();
                if (clientId > 0) {
                    List clientInfoList = ClientManager.getInstance().getClients();
                    if (clientInfoList != null && !clientInfoList.isEmpty()) {
                        for (ClientInfo clientInfo : (List<ClientInfo>) clientInfoList) {
                            if (clientInfo != null && clientInfo.getId() == clientId) {
                                return clientInfo;
                            }
                        }
                    }
                }
            }
        }
        return ClientManager.getInstance().getClientInfo();
    }

    /**
     * Payment choices a row can select. usePaymentType routes each constant and
     * isPaymentTypeAvailable tests it. SBP and SBER rows are stored cards and share the card
     * checks.
     */
    public enum PaymentType {
        CASH, CASHLESS, CARD, QR, GP, SBER, SBP
    }

    /**
     * Runs once from the constructor. The scroll view must be found before addScrollListener and
     * configureOverScroll, which both dereference it. The progress dialog is created here but only
     * shown by loadCards.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view, this, true);
        titleView = findViewById(R.id.payments_view_title);
        container = findViewById(R.id.payment_options_list_layout);
        scrollView = findViewById(R.id.scroller);
        currentPaymentType = PaymentManager.getInstance().getOptions().getCurrentPaymentType();
        Analytics.getInstance().onScreenOpened();

        initProgressDialog();
        addScrollListener();
        configureOverScroll();
    }

    /**
     * Skips the cash row when isFamilyAccount(false) holds and clears cashItem, so updateCashItem
     * skips it too. The row's icon, radio mark and dimming are applied later by updateCashItem.
     */
    private void addCashItem() {
        if (isFamilyAccount(false)) {
            cashItem = null;
            return;
        }
        if (isCashAvailable()) {
            cashItem = new PaymentOptionsItemView(getContext());
            cashItem.setTitle(R.string.statistics_cash_text);
            cashItem.setClickListener(v -> onCashClick(v));
            container.addView(cashItem);
            cashItem.setRemoveCardImageVisibility(false);
        }
    }

    private void onCashClick(View v) {
        usePaymentType(PaymentType.CASH, null);
    }

    /**
     * The add-card row is gated on isSberPayAvailable from the base class.
     * setCardAddItemState(true) runs before the row is added, so it appears already enabled. The
     * click handler reads the card limit at tap time, not at build time.
     */
    private void addCardItem() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (isSberPayAvailable()) {
            addCardItem = new PaymentOptionsItemView(getContext());
            setCardAddItemState(true);
            addCardItem.setClickListener(v -> onAddCardClick(paymentManager, v));
            addCardItem.setRemoveCardImageVisibility(false);
            addCardItem.setRippleNoShadow();
            container.addView(addCardItem);
        }
    }

    /**
     * The bank-card flag is cleared first, even when the limit then blocks the add. A limit of 0
     * means no limit. Example: limit 3 with 3 stored cards shows the limit message and stops
     * there. With 2 stored cards all three add rows become unclickable, so repeat taps are ignored
     * until a result handler re-enables them, and registration starts.
     */
    private void onAddCardClick(PaymentManager paymentManager, View v) {
        PaymentManager.getInstance().setBankCardEnabled(false);
        final int cardsLimit = paymentManager.getCardsLimit();
        if (cardsLimit != 0 && paymentManager.getStoredCardCount() >= cardsLimit) {
            notifyPermissionResult(R.string.activity_add_card_limit);
            return;
        }
        setCardAddItemState(false);
        setSberPayItemState(false);
        setSbpItemState(false);
        startAddCard();
    }

    /**
     * Shown only when the manager reports the method available, no such card is stored yet, the
     * base-class gate passes and checkCardAgreement returns true. A family-account user never sees
     * it, and sberPayItem is cleared in that case.
     */
    private void addSberPayItem() {
        if (isFamilyAccount(false)) {
            sberPayItem = null;
            return;
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isSberPayAvailable() && !paymentManager.hasSberPayCard() && isSberPayAvailable()
                && checkCardAgreement()) {
            sberPayItem = new PaymentOptionsItemView(getContext());
            setSberPayItemState(true);
            sberPayItem.setClickListener(v -> onSberPayClick(paymentManager, v));
            sberPayItem.setRemoveCardImageVisibility(false);
            sberPayItem.setRippleNoShadow();
            container.addView(sberPayItem);
        }
    }

    /**
     * The method flags are set before the limit check, so they stay changed even when the limit
     * blocks the add. After registration starts, the push-payment branch opens an agreement or
     * confirmation dialog. Its start listener calls startAddCard and its end listener re-enables
     * the add rows. Without push payment the bank-card flag is set again and the rows stay
     * disabled until a result handler restores them.
     */
    private void onSberPayClick(PaymentManager paymentManager, View v) {
        paymentManager.setSbpEnabled(false);
        paymentManager.setBankCardEnabled(true);
        final int cardsLimit = paymentManager.getCardsLimit();
        if (cardsLimit != 0 && paymentManager.getStoredCardCount() >= cardsLimit) {
            notifyPermissionResult(R.string.activity_add_card_limit);
            return;
        }
        setSberPayItemState(false);
        setCardAddItemState(false);
        setSbpItemState(false);
        startAddCard();
        if (paymentManager.isPushPaymentAvailable()) {
            setSberPayItemState(false);
            setCardAddItemState(false);
            if (paymentManager.isOtpRequired()) {
                showCardAgreementDialog(getStartListener(), getEndListener());
            } else {
                showSberConfirmationDialog(getStartListener(), getEndListener());
            }
        } else {
            paymentManager.setBankCardEnabled(true);
            setSberPayItemState(false);
            setCardAddItemState(false);
        }
    }

    /**
     * Same gating as the sberPayItem row, but it uses the SBP availability and stored-card checks
     * and has no agreement check.
     */
    private void addSbpItem() {
        if (isFamilyAccount(false)) {
            sbpItem = null;
            return;
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isSbpAvailable() && !paymentManager.hasSbpCard() && isSberPayAvailable()) {
            sbpItem = new PaymentOptionsItemView(getContext());
            setSbpItemState(true);
            sbpItem.setClickListener(v -> onSbpClick(paymentManager, v));
            sbpItem.setRemoveCardImageVisibility(false);
            sbpItem.setRippleNoShadow();
            container.addView(sbpItem);
        }
    }

    /**
     * Switches the manager to SBP mode (bank card off, SBP on) before the limit check. The SBP
     * flag is turned off again by onCardAddError, and by handleCardResult outside its push-payment
     * branch.
     */
    private void onSbpClick(PaymentManager paymentManager, View v) {
        paymentManager.setBankCardEnabled(false);
        paymentManager.setSbpEnabled(true);
        final int cardsLimit = paymentManager.getCardsLimit();
        if (cardsLimit != 0 && paymentManager.getStoredCardCount() >= cardsLimit) {
            notifyPermissionResult(R.string.activity_add_card_limit);
            return;
        }
        setSberPayItemState(false);
        setCardAddItemState(false);
        setSbpItemState(false);
        startAddCard();
    }

    /**
     * Skipped for family accounts (checked with the true argument) and in order-edit mode, where
     * isPaymentTypeAvailable has no GP case. The title is a fixed literal rather than a string
     * resource. The initial active state comes straight from the global options.
     */
    private void addGooglePayItem() {
        if (isFamilyAccount(true)) {
            googlePayItem = null;
            return;
        }
        if (isOrderEditMode()) {
            return;
        }
        if (isGooglePayAvailable()) {
            googlePayItem = new PaymentOptionsItemView(getContext());
            googlePayItem.setTitle("Google Pay");
            googlePayItem.setRemoveCardImageVisibility(false);
            googlePayItem.setClickListener(v -> onGooglePayClick(v));
            container.addView(googlePayItem);
            boolean useGooglePay = PaymentManager.getInstance().getOptions().useGooglePay();
            googlePayItem.setActiveTitle(useGooglePay);
        }
    }

    /**
     * The QR row depends only on the client permission. Unlike the cash row, it is added even for
     * family accounts.
     */
    private void addQrItem() {
        if (!PaymentManager.getInstance().isQrAllowedForClient()) {
            qrItem = null;
            return;
        }
        qrItem = new PaymentOptionsItemView(getContext());
        qrItem.setTitle(R.string.select_payment_options_qr);
        qrItem.setClickListener(v -> onQrClick(v));
        container.addView(qrItem);
        qrItem.setRemoveCardImageVisibility(false);
    }

    /**
     * Puts visible balance rows into their loading state while client data is still pending. It
     * runs near the end of onContentReady, after updatePaymentItems has set visibility, so hidden
     * rows never get a spinner. updateBalanceProgress later turns the spinner off and fills in the
     * amounts.
     */
    private void startBalanceProgress() {
        ClientInfo clientInfo = getSelectedClientInfo();
        if (!userDataLoadComplete && clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
            if (viewState == ViewState.MAIN_SCREEN || viewState == ViewState.ORDER_EDIT) {
                if (entityBalanceItem != null && entityBalanceItem.getVisibility() == View.VISIBLE) {
                    entityBalanceItem.setProgress(true);
                }
                if (individualBalanceItem != null && individualBalanceItem.getVisibility() == View.VISIBLE) {
                    individualBalanceItem.setProgress(true);
                }
            }
        }
    }

    /**
     * Builds one card row and appends it to both cardItems and the container, so rows appear in
     * card order. The remove control is wired only outside family accounts and order editing. The
     * icon, radio mark and dimming are left to bindCardItem.
     */
    private void addStoredCardItem(CardForStorage card) {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptionsItemView item = new PaymentOptionsItemView(getContext());
        item.setClickListener(v -> onStoredCardClick(card, paymentManager, v));
        final boolean removeCardVisibility = !isFamilyAccount(false) && viewState != ViewState.ORDER_EDIT;
        if (removeCardVisibility) {
            item.setRemoveCardClickListener(v -> onRemoveCardClick(card, v));
        }
        // SBP entries use a formatted title with the card number inserted. trim removes any
        // leading or trailing whitespace from the formatted result.
        if (card.isSbp()) {
            item.setTitle(String.format(getContext().getString(R.string.sbp_payment_option_title), card.getNumber()).trim());
        } else {
            item.setTitle(card.getNumber());
        }
        // A commission note is added unless the text is empty or exactly "0". Example: "2" adds
        // the note and "0" does not; only that exact string counts as zero.
        final String commissionRateText = PaymentManager.getInstance().getCommissionRateText();
        if (!TextUtils.isEmpty(commissionRateText) && !commissionRateText.equals("0")) {
            item.setComment(getContext().getString(R.string.select_payment_options_card_commission, commissionRateText));
        }
        item.setRemoveCardImageVisibility(removeCardVisibility);
        cardItems.add(item);
        container.addView(item);
    }

    /**
     * Picks the payment type from the card's flags, each checked against current availability.
     * Example: a card whose isSberPayCard is true while isSberPayAvailable is false fails the
     * first test; unless it is also an SBP card with SBP available, it is used as a plain CARD.
     */
    private void onStoredCardClick(CardForStorage card, PaymentManager paymentManager, View v) {
        if (card.isSberPayCard() && paymentManager.isSberPayAvailable()) {
            usePaymentType(PaymentType.SBER, card.getCardId());
        } else if (card.isSbp() && paymentManager.isSbpAvailable()) {
            usePaymentType(PaymentType.SBP, card.getCardId());
        } else {
            usePaymentType(PaymentType.CARD, card.getCardId());
        }
    }

    private void onQrClick(View v) {
        usePaymentType(PaymentType.QR, null);
    }

    private void onGooglePayClick(View v) {
        usePaymentType(PaymentType.GP, null);
    }

    /**
     * Remembers the card in selectedCard and asks for confirmation, with a different message for
     * isSberPayCard cards. The context must be an AppCompatActivity for the cast. Declining leaves
     * the card alone; confirming runs deleteSelectedCard.
     */
    private void onRemoveCardClick(CardForStorage card, View v) {
        this.selectedCard = card;
        int alertText = card.isSberPayCard() ? R.string.dialog_sber_delete_msg : R.string.dialog_card_delete_msg;

        new AlertDialogs.Builder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(alertText)
                .setPositiveButton(R.string.app_yes, this::deleteSelectedCard)
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    /**
     * Re-enables the card and sberPay add rows. It is returned by getEndListener and run when the
     * dialogs opened during card registration finish.
     */
    private void enableAddItems() {
        setSberPayItemState(true);
        setCardAddItemState(true);
    }

    /**
     * Chooses how the card section is drawn. Nothing is drawn when cash payment is disabled or
     * denied. A loading row plus an update subscription is shown while a card add or a removal is
     * in progress; otherwise the stored cards are listed. onContentReady calls it after the QR and
     * Google Pay rows, so cards sit below them and above the add rows.
     */
    private void onCardsUpdated() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isCashPaymentEnabled() || paymentManager.isCashDenied()) {
            return;
        }
        if (paymentManager.isCardsLoading()) {
            showUpdatingCardsItem();
            getAddingCardUpdates();
        } else if (paymentManager.isCardRemoving()) {
            showUpdatingCardsItem();
            getDeletingCardUpdates();
        } else {
            refreshCards();
        }
    }

    /**
     * Defers the family-account edit callback by 100 ms. A Handler built without arguments uses
     * the calling thread's looper, which here is the UI thread that delivered the click.
     */
    private void scheduleListenerUpdate() {
        new Handler().postDelayed(this::notifyFamilyAccountEdit, 100);
    }

    /**
     * The analytics event is logged only when a listener actually received the callback.
     */
    private void notifyFamilyAccountEdit() {
        if (listener != null) {
            listener.onFamilyAccountEdit();
            logEditFamilyEvent();
        }
    }

    /**
     * Both link rows forward to the listener and log an event only when a listener is set; without
     * one a tap does nothing.
     */
    private void onBonusClick() {
        if (listener != null) {
            listener.onBonusClick();
            Analytics.getInstance().logEvent("on_bonus_opened", new Bundle());
        }
    }

    private void onPromoClick() {
        if (listener != null) {
            listener.onCodesClick();
            Analytics.getInstance().logEvent("on_codes_opened", new Bundle());
        }
    }

    /**
     * Uses the same delayed listener as the balance rows' family edit control, then logs the add
     * event at once.
     */
    private void onAddFamilyClick(View v) {
        getFamilyEditClickListener().onClick();
        logAddFamilyEvent();
    }

    /**
     * Top-up for the entity balance: refills the balance when the row reports payment available,
     * otherwise asks the host to add a card. clientInfo is captured when the row is built, so a
     * null client there disables the button for the life of that row.
     */
    private void onAddFundsClick(ClientInfo clientInfo, View v) {
        if (listener == null || clientInfo == null) {
            return;
        }
        if (entityBalanceItem.isPaymentAvailable()) {
            listener.onRefillBalance();
        } else {
            listener.onAddCard();
        }
    }

    /**
     * The entity and individual balance rows both select CASHLESS through separate but identical
     * handlers.
     */
    private void onCashlessClick(View v) {
        usePaymentType(PaymentType.CASHLESS, null);
    }

    /**
     * For individual clients the top-up only leads to adding a card, and only when the client may
     * refill by bank card; otherwise the tap has no effect.
     */
    private void onIndividualAddFundsClick(ClientInfo clientInfo, View v) {
        if (listener == null || clientInfo == null) {
            return;
        }
        boolean isCanRefillBalanceByBankCard = clientInfo.isCanRefillBalanceByBankCard();
        if (isCanRefillBalanceByBankCard) {
            listener.onAddCard();
        }
    }

    private void onIndividualCashlessClick(View v) {
        usePaymentType(PaymentType.CASHLESS, null);
    }

    /**
     * Always creates and adds the entity row; updateBalanceItems decides later whether it shows.
     * updatePaymentItems dereferences both balance rows, so it must run after this method and
     * addIndividualBalanceItem. The subtitle names the client only when there are several clients.
     */
    private void addEntityBalanceItem() {
        entityBalanceItem = new BalanceItemView(getContext());
        final ClientManager clientManager = ClientManager.getInstance();
        final ClientInfo clientInfo = getSelectedClientInfo();
        entityBalanceItem.setTitle(R.string.activity_balance_item_client_type_entity);
        if (clientManager.hasMultipleClients() && clientInfo != null) {
            entityBalanceItem.setSubTitle(clientInfo.getName());
        }
        entityBalanceItem.setAddFundsClickListener(v -> onAddFundsClick(clientInfo, v));
        entityBalanceItem.setClickListener(v -> onCashlessClick(v));
        container.addView(entityBalanceItem);
        String comment = getCashLessComment();
        // The cashless comment is shown only when it is non-empty and the client may see balances;
        // otherwise any earlier comment is cleared with null.
        if (!comment.isEmpty() && clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
            entityBalanceItem.setComment(comment);
        } else {
            entityBalanceItem.setComment(null);
        }
        // The family edit control appears only on the main screen and only while
        // canShowFamilyBalance holds.
        final boolean familyEditVisibility = canShowFamilyBalance() && viewState == ViewState.MAIN_SCREEN;
        entityBalanceItem.setFamilyEditable(familyEditVisibility, getFamilyEditClickListener());
    }

    /**
     * Built like the entity row, with a title chosen by client type. With several clients it gets
     * the family wording when the client has employees or is a family-account user, and the
     * individual wording otherwise. With a single client the row keeps its layout default title
     * and has no subtitle.
     */
    private void addIndividualBalanceItem() {
        individualBalanceItem = new BalanceItemView(getContext());
        final ClientManager clientManager = ClientManager.getInstance();
        final ClientInfo clientInfo = getSelectedClientInfo();
        if (clientManager.hasMultipleClients() && clientInfo != null) {
            if (clientInfo.hasEmployees() || clientInfo.isFamilyAccountForSimpleUser()) {
                individualBalanceItem.setTitle(R.string.nav_item_favorites_family_msg);
            } else {
                individualBalanceItem.setTitle(R.string.activity_balance_item_client_type_individual);
            }
            individualBalanceItem.setSubTitle(clientInfo.getName());
        }
        individualBalanceItem.setClickListener(v -> onIndividualCashlessClick(v));
        individualBalanceItem.setAddFundsClickListener(v -> onIndividualAddFundsClick(clientInfo, v));
        container.addView(individualBalanceItem);
        String comment = getCashLessComment();
        if (!comment.isEmpty() && clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
            individualBalanceItem.setComment(comment);
        } else {
            individualBalanceItem.setComment(null);
        }
        // On the finish-order screen amounts are filled at once, because startBalanceProgress does
        // nothing in that state and no later step would fill them. Both rows exist by now, so the
        // entity amount is filled here too.
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            updateIndividualBalanceAmount();
            updateEntityBalanceAmount();
        }
        final boolean familyEditVisibility = canShowFamilyBalance() && viewState == ViewState.MAIN_SCREEN;
        individualBalanceItem.setFamilyEditable(familyEditVisibility, getFamilyEditClickListener());
    }

    /**
     * Returns early when the current client is an entity or not a family super user. Otherwise &&
     * binds tighter than ||. The result is true when the current client is a super user with
     * employees and the client list has exactly one entry, or when the linked client is a super
     * user with employees. Example: a null current client skips the early exit and can still
     * qualify through the linked client.
     */
    private boolean canShowFamilyBalance() {
        final ClientInfo currentClient = ClientManager.getInstance().getClientInfo();
        if (currentClient != null && (currentClient.isEntityClientType() || !currentClient.isFamilyAccountForSuperUser())) {
            return false;
        }

        final List clientInfoList = ClientManager.getInstance().getClients();
        final ClientInfo linkedClientInfo = ClientManager.getInstance().getLinkedClientInfo();

        return currentClient != null && currentClient.isFamilyAccountForSuperUser()
                && clientInfoList != null && clientInfoList.size() == 1
                && currentClient.hasEmployees()
                || linkedClientInfo != null && linkedClientInfo.isFamilyAccountForSuperUser()
                && linkedClientInfo.hasEmployees();
    }

    /**
     * Builds up to two lines. The first appears when a payment system is configured and the client
     * uses the cashless minimum limit. The second appears when the client uses a cashless-left
     * value; it always begins with a newline, even when the first line was skipped. A null client
     * gives an empty string, which the callers test with isEmpty.
     */
    private String getCashLessComment() {
        final ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        final PaymentManager paymentManager = PaymentManager.getInstance();

        final String paymentSystem = paymentManager.getPaymentSystem();
        if (!TextUtils.isEmpty(paymentSystem) && clientInfo.useCashlessMinLimit()) {
            // With amount formatting the first line shows the formatted commission rate instead of
            // the payment system name.
            if (OrderManager2.getInstance().useAmountFormat()) {
                sb.append(getContext().getString(R.string.activity_balance_cashless_available,
                        paymentManager.formatAmount(paymentManager.getCommissionRate())));
            } else {
                sb.append(getContext().getString(R.string.activity_balance_cashless_available, paymentSystem));
            }
        }
        if (clientInfo.useCashlessLeft()) {
            // getPriceFormat supplies the format pattern for the cashless-left value; the line is
            // skipped when the result is empty.
            final String value = String.format(paymentManager.getPriceFormat(), clientInfo.getCashlessLeft());
            if (!TextUtils.isEmpty(value)) {
                sb.append("\n");
                // With amount formatting the second line shows the formatted minimum amount;
                // otherwise it shows the cashless-left value formatted above.
                if (OrderManager2.getInstance().useAmountFormat()) {
                    sb.append(getContext().getString(R.string.activity_balance_cashless_min_limit,
                            PaymentManager.getInstance().formatAmount(PaymentManager.getInstance().getMinAmount())));
                } else {
                    sb.append(getContext().getString(R.string.activity_balance_cashless_min_limit, value));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Selects the first entry of getCards after a card was added. In ORDER_EDIT it writes to the
     * per-order options, elsewhere to the global ones. It returns without change when the list is
     * empty, its first element is null, or there is no current client; that client test uses the
     * current client, not getSelectedClientInfo.
     */
    private void useFirstCard() {
        final List<CardForStorage> cards = getCards();
        if (cards == null || cards.isEmpty()) {
            return;
        }
        CardForStorage card = cards.get(0);
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (card == null || clientInfo == null) {
            return;
        }
        if (viewState == ViewState.ORDER_EDIT) {
            if (paymentOptionsForEdit != null) {
                paymentOptionsForEdit.setUseCard(card.getCardId());
            }
        } else {
            PaymentManager.getInstance().getOptions().setUseCard(card.getCardId());
        }
        onPaymentOptionChanged();
    }

    /**
     * The bonus row is dropped for family users without bonus access, and when editing an order
     * for clients with no positive bonus balance. Otherwise it appears in three cases: cashless
     * accounts are used on the main or edit screen; they are used on the finish screen with order
     * bonus used and bonuses enabled; or implicit bonuses are on. A null client never gets the
     * row.
     */
    private void addBonusItem() {
        final ClientInfo clientInfo = getSelectedClientInfo();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // Bonus state comes from the per-order options when editing and from the global options
        // elsewhere; either may be null, which the useBonus test below handles.
        PaymentOptions paymentOptions = viewState == ViewState.ORDER_EDIT ? paymentOptionsForEdit : paymentManager.getOptions();
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBonus()) {
            bonusItem = null;
        } else if (clientInfo != null && viewState == ViewState.ORDER_EDIT && clientInfo.getBonusValue() <= 0) {
            bonusItem = null;
        } else if (clientInfo != null
                && (paymentManager.isCashlessAccountUsed() && (viewState == ViewState.MAIN_SCREEN || viewState == ViewState.ORDER_EDIT)
                || paymentManager.isCashlessAccountUsed() && viewState == ViewState.FINISH_ORDER_SCREEN
                && paymentManager.isOrderBonusUsed() && paymentManager.isBonusEnabled()
                || paymentManager.isImplicitBonusEnabled())) {
            bonusItem = new LinkItemView(getContext());
            bonusItem.setTitle(R.string.select_payment_options_bonus);
            bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusItem.setVisibility(VISIBLE);
            bonusItem.setIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bonus, R.color.accent));
            bonusItem.setIconPadding(R.dimen.smallest_margin);
            bonusItem.setLinkIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_attrs_more, R.color.accent));
            // The subtitle marks bonuses used when the flag is on or the integer part of the sum
            // is positive. Example: sum 0.5 with the flag off passes the outer test (0.5 > 0) but
            // truncates to 0 in the inner one, so the unused subtitle is shown. Sum 120 shows the
            // used subtitle in bold.
            final boolean useBonus = paymentOptions != null && (paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0);
            if (useBonus) {
                if ((int) paymentOptions.getBonusSum() > 0 || paymentOptions.useBonus()) {
                    bonusItem.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
                    bonusItem.setSubtitleTypeFaceBold(true);
                } else {
                    bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                    bonusItem.setSubtitleTypeFaceBold(false);
                }
            } else {
                bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusItem.setSubtitleTypeFaceBold(false);
            }
            bonusItem.setClickListener(this::onBonusClick);
            container.addView(bonusItem);

            // Margins can only be set after addView, once the container has given the row its
            // LinearLayout params. A top margin is added when the promo row sits above it on the
            // main screen, and requestLayout applies the change.
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bonusItem.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                if (PromoCodeManager.getInstance().isReferralEnabled() && viewState == ViewState.MAIN_SCREEN) {
                    layoutParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                }
                bonusItem.setLayoutParams(layoutParams);
                requestLayout();
            }
        }
    }

    /**
     * No current client means cash is shown. If the cash option, the client's cashless account or
     * the manager's cashless-disabled flag is set, cash shows only when cashless is disabled and
     * the client is not cash-denied; with all three false it shows. Example: cash option on and
     * cashless not disabled gives false.
     */
    private boolean isCashAvailable() {
        final ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return true;
        }
        final boolean isCashOptionEnabled = PaymentManager.getInstance().isCashPaymentEnabled();
        final boolean isClientGroupsUseCashlessAccount = clientInfo.isUseCashlessAccount();
        final boolean isCashlessDisabled = PaymentManager.getInstance().isCashlessDisabled();
        if (isCashOptionEnabled || isClientGroupsUseCashlessAccount || isCashlessDisabled) {
            return !clientInfo.isCashDenied() && isCashlessDisabled;
        }
        return true;
    }

    /**
     * Family-account users need both the family cashless permission and a cashless account; other
     * clients need only the account; a null client gives false.
     */
    public static boolean isCashlessAvailable(ClientInfo clientInfo) {
        if (clientInfo != null) {
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                return clientInfo.isFamilyAccountUseCashless() && clientInfo.isUseCashlessAccount();
            }
            return clientInfo.isUseCashlessAccount();
        }
        return false;
    }

    /**
     * Requires a current client that is not cash-denied, Google Pay enabled in the manager, and
     * isCashOnlyMode returning true.
     */
    private boolean isGooglePayAvailable() {
        final ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return false;
        }
        if (clientInfo.isCashDenied()) {
            return false;
        }
        return PaymentManager.getInstance().isGooglePayEnabled() && PaymentManager.getInstance().isCashOnlyMode();
    }

    /**
     * The promo row appears only on the main screen, with referrals enabled, for a client that is
     * not a family-account user. Its title and subtitle come from PromoCodeManager state. Without
     * a cashless account it gets a bottom margin, set after addView as with the bonus row.
     */
    private void addPromoItem() {
        if (isOrderEditMode()) {
            return;
        }
        final ClientInfo clientInfo = getSelectedClientInfo();
        if (PromoCodeManager.getInstance().isReferralEnabled()
                && viewState == ViewState.MAIN_SCREEN
                && clientInfo != null && !clientInfo.isFamilyAccountForSimpleUser()) {
            promoItem = new LinkItemView(getContext());
            updatePromoTitle();
            updatePromoSubtitle();
            promoItem.setVisibility(VISIBLE);
            promoItem.setIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_referral_code, R.color.accent));
            promoItem.setIconPadding(R.dimen.smallest_margin);
            promoItem.setLinkIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_attrs_more, R.color.accent));
            promoItem.setClickListener(this::onPromoClick);
            container.addView(promoItem);
            if (!PaymentManager.getInstance().isCashlessAccountUsed()) {
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) promoItem.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                    promoItem.setLayoutParams(layoutParams);
                    requestLayout();
                }
            }
        }
    }

    /**
     * True only when the state is ORDER_EDIT and per-order options were supplied. ORDER_EDIT
     * without options falls back to the global options in usePaymentType and
     * isPaymentTypeAvailable.
     */
    private boolean isOrderEditMode() {
        return paymentOptionsForEdit != null && viewState == ViewState.ORDER_EDIT;
    }

    /**
     * Shared by CARD, SBER and SBP outside order editing. On the finish-order screen it also marks
     * the card sum changed and reports CARD to the listener, whichever of the three was picked.
     * That report comes after onPaymentOptionChanged has already restyled the rows.
     */
    private void setUseCard(String cardId) {
        PaymentManager.getInstance().getOptions().setUseCard(cardId);
        onPaymentOptionChanged();
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getOptions().setCardSumChanged();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        }
    }

    /**
     * In order editing the listener is told every time, not only on the finish screen. SBP cards
     * come through here too and are reported as CARD.
     */
    private void setUseCardForOrderEdit(String cardId) {
        if (isOrderEditMode()) {
            paymentOptionsForEdit.setUseCard(cardId);
            onPaymentOptionChanged();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        }
    }

    /**
     * SBER cards in order editing use the options' dedicated setter and are reported as SBER.
     */
    private void setUseSberForOrderEdit(String cardId) {
        if (isOrderEditMode()) {
            paymentOptionsForEdit.setUseSber(cardId);
            onPaymentOptionChanged();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.SBER);
            }
        }
    }

    /**
     * Receives each emission of the stream subscribed in subscribeCashlessUpdates and re-enables
     * all three add rows; the emitted value is not read.
     */
    private void resetAddItems(final Boolean scrollVisibility) {
        setCardAddItemState(true);
        setSberPayItemState(true);
        setSbpItemState(true);
    }

    /**
     * Offered only on the main screen, when canAddFamilyAccount holds and isFamilyItemHidden is
     * false.
     */
    private void addFamilyItem() {
        if (viewState == ViewState.MAIN_SCREEN && canAddFamilyAccount() && !isFamilyItemHidden()) {
            familyItem = new PaymentOptionsItemView(getContext());
            setFamilyAddItemState(true);
            familyItem.setClickListener(this::onAddFamilyClick);
            familyItem.setRemoveCardImageVisibility(false);
            familyItem.setRippleNoShadow();
            container.addView(familyItem);
        }
    }

    /**
     * Because && binds tighter than ||, the row is hidden for a null client, or when the client
     * has no cashless account and cash payment is disabled or denied. Example: a client with a
     * cashless account is never hidden by the cash flags. The method is protected, so a subclass
     * may change the rule.
     */
    protected boolean isFamilyItemHidden() {
        ClientInfo currentClientInfo = ClientManager.getInstance().getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (currentClientInfo == null
                || !currentClientInfo.isUseCashlessAccount()
                && (!paymentManager.isCashPaymentEnabled() || paymentManager.isCashDenied())) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors canShowFamilyBalance with the employee test inverted and no client-count test. A
     * super user may add a family account only while it has no employees, and the linked client
     * can qualify when the current one is null.
     */
    private boolean canAddFamilyAccount() {
        final ClientInfo currentClientInfo = ClientManager.getInstance().getClientInfo();
        if (currentClientInfo != null && (currentClientInfo.isEntityClientType() || !currentClientInfo.isFamilyAccountForSuperUser())) {
            return false;
        }

        final ClientInfo linkedClientInfo = ClientManager.getInstance().getLinkedClientInfo();
        return currentClientInfo != null && currentClientInfo.isFamilyAccountForSuperUser() && !currentClientInfo.hasEmployees()
                || linkedClientInfo != null && linkedClientInfo.isFamilyAccountForSuperUser() && !linkedClientInfo.hasEmployees();
    }

    /**
     * Shows at most one balance row. For entity clients the entity row is visible on compatible
     * devices; for individual clients the individual row is visible when isCashlessAvailable
     * holds. Whether the options currently use CASHLESS sets the icon tint, title, radio icon and
     * 0.3 alpha, so an unchosen row stays visible but dimmed. Both rows must already exist.
     */
    private void updateBalanceItems() {
        if (isEntityClient()) {
            individualBalanceItem.setVisibility(GONE);
            individualBalanceItem.setClickable(false);
            final boolean isDeviceCompatible = PaymentManager.getInstance().isDeviceCompatible();
            final boolean isCashlessAvailable = isPaymentTypeAvailable(PaymentType.CASHLESS, null);
            entityBalanceItem.setVisibility(isDeviceCompatible ? VISIBLE : GONE);
            entityBalanceItem.setIcon(isCashlessAvailable
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large)
                    : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_acc_business_large, R.color.icon_disabled_color));
            entityBalanceItem.setActiveTitle(isCashlessAvailable);
            entityBalanceItem.setCheckIcon(isCashlessAvailable
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            entityBalanceItem.setAlpha(isCashlessAvailable ? 1.0f : 0.3f);
        } else if (isIndividualClient()) {
            entityBalanceItem.setVisibility(GONE);
            entityBalanceItem.setClickable(false);
            final boolean isCashlessAvailable = PaymentOptionsListView.isCashlessAvailable(getSelectedClientInfo());
            final boolean isPaymentTypeAvailable = isPaymentTypeAvailable(PaymentType.CASHLESS, null);
            individualBalanceItem.setVisibility(isCashlessAvailable ? VISIBLE : GONE);
            individualBalanceItem.setIcon(isPaymentTypeAvailable
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual)
                    : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_individual, R.color.icon_disabled_color));
            individualBalanceItem.setActiveTitle(isPaymentTypeAvailable);
            individualBalanceItem.setCheckIcon(isPaymentTypeAvailable
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            individualBalanceItem.setAlpha(isPaymentTypeAvailable ? 1.0f : 0.3f);
        } else {
            individualBalanceItem.setVisibility(GONE);
            entityBalanceItem.setVisibility(GONE);
        }
    }

    /**
     * Called from onViewResumed to end the loading state and fill amounts on visible rows.
     * userDataLoadComplete is set whenever the individual row exists, visible or not, so later
     * rebuilds skip startBalanceProgress.
     */
    private void updateBalanceProgress() {
        if (entityBalanceItem != null) {
            if (entityBalanceItem.getVisibility() == View.VISIBLE) {
                entityBalanceItem.setProgress(false);
                updateEntityBalanceAmount();
            }
        }
        if (individualBalanceItem != null) {
            userDataLoadComplete = true;
            if (individualBalanceItem.getVisibility() == View.VISIBLE) {
                individualBalanceItem.setProgress(false);
                updateIndividualBalanceAmount();
            }
        }
    }

    /**
     * Restyles the cash row by whether the options currently use cash. When chosen it gets the
     * normal icon, active title and filled radio; otherwise a tinted icon, empty radio and 0.3
     * alpha.
     */
    private void updateCashItem() {
        if (isCashAvailable() && cashItem != null) {
            final boolean isCashAvailable = isPaymentTypeAvailable(PaymentType.CASH, null);
            cashItem.setIconDrawable(isCashAvailable
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash)
                    : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_cash, R.color.icon_disabled_color), true, false);
            cashItem.setActiveTitle(isCashAvailable);
            cashItem.setCheckIcon(isCashAvailable
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            cashItem.setAlpha(isCashAvailable ? 1.0f : 0.3f);
        }
    }

    /**
     * Same chosen/unchosen styling as the cash row, keyed on the QR option.
     */
    private void updateQrItem() {
        if (PaymentManager.getInstance().isQrAllowedForClient() && qrItem != null) {
            final boolean isAvailable = isPaymentTypeAvailable(PaymentType.QR, null);
            qrItem.setIconDrawable(isAvailable
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr)
                    : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_qr, R.color.icon_disabled_color), false, false);
            qrItem.setActiveTitle(isAvailable);
            qrItem.setCheckIcon(isAvailable
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            qrItem.setAlpha(isAvailable ? 1.0f : 0.3f);
        }
    }

    /**
     * Returns early when Google Pay is disabled. When unchosen, the mark is recolored with white
     * as the second color instead of simply tinted as the other rows are.
     */
    private void updateGooglePayItem() {
        if (!PaymentManager.getInstance().isGooglePayEnabled()) {
            return;
        }
        if (googlePayItem != null) {
            final boolean isAvailable = isPaymentTypeAvailable(PaymentType.GP, null);
            googlePayItem.setActiveTitle(isAvailable);
            googlePayItem.setCheckIcon(isAvailable
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            googlePayItem.setIconDrawable(isAvailable
                    ? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray)
                    : BitmapUtils.getRecoloredDrawable(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color,
                    Color.parseColor("#FFFFFF")), true, false);
            googlePayItem.setAlpha(isAvailable ? 1.0f : 0.3f);
        }
    }

    /**
     * Restyles the fixed rows; card rows are restyled separately by updateCardItems. Both balance
     * rows must already exist, since updateBalanceItems dereferences them.
     */
    private void updatePaymentItems() {
        updateBalanceItems();
        updateCashItem();
        updateQrItem();
        updateGooglePayItem();
    }

    /**
     * Answers whether the given type is the one the options currently select: the per-order
     * options when editing, the global ones otherwise. CASHLESS also counts the mixed
     * cashless-and-cash choice. CARD, SBP and SBER all ask useCard with the card id. GP has no
     * edit-mode case, and a null type or null global options gives false.
     */
    private boolean isPaymentTypeAvailable(PaymentType type, String cardId) {
        if (type != null) {
            if (isOrderEditMode()) {
                switch (type) {
                    case CASH:
                        return paymentOptionsForEdit.useCash();
                    case CASHLESS:
                        return paymentOptionsForEdit.useCashless() || paymentOptionsForEdit.useCashlessAndCash();
                    case CARD:
                    case SBP:
                    case SBER:
                        return paymentOptionsForEdit.useCard(cardId);
                    case QR:
                        return paymentOptionsForEdit.useQR();
                }
            } else {
                PaymentOptions options = PaymentManager.getInstance().getOptions();
                if (options != null) {
                    switch (type) {
                        case CASH:
                            return options.useCash();
                        case CASHLESS:
                            return options.useCashless() || options.useCashlessAndCash();
                        case CARD:
                        case SBP:
                        case SBER:
                            return options.useCard(cardId);
                        case QR:
                            return options.useQR();
                        case GP:
                            return options.useGooglePay();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Fills the entity amount only for entity clients who may see balances; those who may not get
     * a null amount. With amount formatting the value is shown bare, otherwise inside the funds
     * title format. A missing row or a non-entity client leaves the row untouched.
     */
    private void updateEntityBalanceAmount() {
        if (entityBalanceItem != null) {
            final ClientInfo clientInfo = getSelectedClientInfo();
            if (clientInfo == null || !clientInfo.isEntityClientType()) {
                return;
            }
            if (clientInfo.isTaxophoneCanViewBalance()) {
                if (OrderManager2.getInstance().useAmountFormat()) {
                    final String amountFormatted = PaymentManager.getInstance().formatAmount(clientInfo.getCashlessValue());
                    entityBalanceItem.setAmount(amountFormatted);
                } else {
                    final String formatFullPrice = PaymentManager.getInstance().formatPriceLabel(clientInfo.getCashlessValue());
                    final String title = getResources().getString(R.string.funds_filling_screen_amount_title);
                    entityBalanceItem.setAmount(String.format(title, formatFullPrice));
                }
            } else {
                entityBalanceItem.setAmount(null);
            }
        }
    }

    /**
     * Same steps as updateEntityBalanceAmount, but only for individual clients.
     */
    private void updateIndividualBalanceAmount() {
        if (individualBalanceItem != null) {
            final ClientInfo clientInfo = getSelectedClientInfo();
            if (clientInfo == null || !clientInfo.isIndividualClientType()) {
                return;
            }
            if (clientInfo.isTaxophoneCanViewBalance()) {
                if (OrderManager2.getInstance().useAmountFormat()) {
                    final String amountFormatted = PaymentManager.getInstance().formatAmount(clientInfo.getCashlessValue());
                    individualBalanceItem.setAmount(amountFormatted);
                } else {
                    final String formatFullPrice = PaymentManager.getInstance().formatPriceLabel(clientInfo.getCashlessValue());
                    final String title = getResources().getString(R.string.funds_filling_screen_amount_title);
                    individualBalanceItem.setAmount(String.format(title, formatFullPrice));
                }
            } else {
                individualBalanceItem.setAmount(null);
            }
        }
    }

    /**
     * Central dispatch for row taps. In order editing each type updates the per-order options and
     * GP is ignored. Elsewhere the global options change, with SBER and SBP sharing the card path.
     * A null type does nothing.
     */
    private void usePaymentType(PaymentType paymentType, String cardId) {
        if (paymentType != null) {
            if (isOrderEditMode()) {
                switch (paymentType) {
                    case CASH:
                        useCashForOrderEdit();
                        break;
                    case CASHLESS:
                        useCashlessForOrderEdit();
                        break;
                    case CARD:
                    case SBP:
                        setUseCardForOrderEdit(cardId);
                        break;
                    case SBER:
                        setUseSberForOrderEdit(cardId);
                        break;
                    case QR:
                        useQrForOrderEdit();
                        break;
                }
            } else {
                switch (paymentType) {
                    case CASH:
                        useCashPayment();
                        break;
                    case CASHLESS:
                        useCashless();
                        break;
                    case CARD:
                    case SBER:
                    case SBP:
                        setUseCard(cardId);
                        break;
                    case QR:
                        useQr();
                        break;
                    case GP:
                        useGooglePayment();
                        break;
                }

            }
        }
    }

    /**
     * Requires authorization; without it a message is shown and the options stay unchanged. flush
     * sends the selection event immediately instead of waiting for the next batch.
     */
    private void useGooglePayment() {
        if (!ConfigManager.getInstance().isAuthorized()) {
            notifyPermissionResult(R.string.auth_required);
            return;
        }
        PaymentManager.getInstance().getOptions().setUseGooglePay();
        Analytics.getInstance().logEvent("on_gpay_select", new Bundle());
        Analytics.getInstance().flush();
        onPaymentOptionChanged();
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getOptions().setCardSumChanged();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.GP);
            }
        }
    }

    /**
     * Like the global cashless path, but it always marks the cashless sum changed and always tells
     * the listener, since editing has no separate finish step.
     */
    private void useCashlessForOrderEdit() {
        if (isOrderEditMode()) {
            paymentOptionsForEdit.setUseCashless();
            paymentOptionsForEdit.setCashlessSumChanged();
            onPaymentOptionChanged();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    /**
     * The sum-changed marker and listener call happen only on the finish-order screen; on the main
     * screen only the options and rows change.
     */
    private void useCashPayment() {
        PaymentManager.getInstance().getOptions().setUseCash();
        onPaymentOptionChanged();
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getOptions().setCashSumChanged();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    /**
     * The options object is read once and reused, so the sum-changed marker lands on the same
     * instance that was switched to cashless.
     */
    private void useCashless() {
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
        paymentOptions.setUseCashless();
        onPaymentOptionChanged();
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            paymentOptions.setCashlessSumChanged();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    private void useCashForOrderEdit() {
        if (isOrderEditMode()) {
            paymentOptionsForEdit.setUseCash();
            paymentOptionsForEdit.setCashSumChanged();
            onPaymentOptionChanged();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    /**
     * QR marks the cash sum as changed, as the cash path does, rather than a QR-specific sum.
     */
    private void useQr() {
        PaymentManager.getInstance().getOptions().setUseQR();
        onPaymentOptionChanged();
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getOptions().setCashSumChanged();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    /**
     * Unlike the other edit-mode setters, it marks no sum as changed before notifying.
     */
    private void useQrForOrderEdit() {
        if (isOrderEditMode()) {
            paymentOptionsForEdit.setUseQR();
            onPaymentOptionChanged();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    /**
     * Common follow-up after any selection. Outside order editing, and unless the hold is
     * insufficient, the whole trip sum moves to the new type. The finish-order callback comes
     * before the rows are restyled, onOptionsChanged after, and the analytics event last, only on
     * the finish screen. The global options are read even in edit mode, so they must exist.
     */
    private void onPaymentOptionChanged() {
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
        if (!paymentOptions.isHoldInsufficient() && viewState != ViewState.ORDER_EDIT) {
            paymentOptions.setWholeTripSumForCurrentPaymentType();
        }
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            if (listener != null) {
                listener.onFinishOrderChanged();
            }
        }
        updatePaymentItems();
        updateCardItems();
        if (listener != null) {
            listener.onOptionsChanged();
        }
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            logPaymentOptionChange();
        }
    }

    /**
     * Shows the maximum bonus amount as the row value only when there are several clients, the
     * client may see balances, and no bonus is in use in either the global or per-order options.
     * Example: a maximum of 250 is shown through the amount format. In every other case the value
     * is cleared.
     */
    private void updateBonusItem() {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo != null) {
            if (bonusItem == null || !clientInfo.isTaxophoneCanViewBalance()) {
                if (bonusItem != null) {
                    bonusItem.setValue(null);
                }
                return;
            }

            if (ClientManager.getInstance().hasMultipleClients()) {
                final PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
                final PaymentOptions currentPaymentOptions = getPaymentOptions();
                final boolean bonusUsed = paymentOptions != null && paymentOptions.useBonus()
                        || (currentPaymentOptions != null
                        && (currentPaymentOptions.useBonus() || currentPaymentOptions.getBonusSum() > 0));
                if (bonusUsed) {
                    bonusItem.setValue(null);
                } else {
                    final double maxAmount = PaymentManager.getInstance().getMaxAmount();
                    if (maxAmount > 0) {
                        // getAmountFormat supplies the format pattern for the maximum amount. With
                        // no positive maximum the value is cleared and the subtitle says there is
                        // no bonus.
                        final String bonusValue = String.format(PaymentManager.getInstance().getAmountFormat(), maxAmount);
                        bonusItem.setValue(bonusValue);
                    } else {
                        bonusItem.setValue(null);
                        bonusItem.setSubtitle(R.string.no_bonus_str);
                    }
                }
            } else {
                bonusItem.setValue(null);
            }
        }
    }

    /**
     * Only the order-edit screen shows a title; other states clear the text and hide the view.
     */
    private void updateTitleView() {
        if (viewState == ViewState.ORDER_EDIT) {
            titleView.setText(R.string.nav_item_payments_methods);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Both client-type checks go through getSelectedClientInfo, so on order screens they describe
     * the order's client, not the current one.
     */
    public boolean isEntityClient() {
        ClientInfo clientInfo = getSelectedClientInfo();
        return clientInfo != null && clientInfo.isEntityClientType();
    }

    public boolean isIndividualClient() {
        ClientInfo clientInfo = getSelectedClientInfo();
        return clientInfo != null && clientInfo.isIndividualClientType();
    }

    /**
     * Pairs cards and cardItems by index; refreshCards builds them in step, so the counts match.
     * Empty cardItems, for example while a loading row replaces them, means there is nothing to
     * restyle.
     */
    private void updateCardItems() {
        if (ArrayUtils.isEmptyList(cardItems)) {
            return;
        }
        for (int index = 0; index < cards.size(); index++) {
            CardForStorage card = cards.get(index);
            PaymentOptionsItemView itemView = (PaymentOptionsItemView) cardItems.get(index);
            bindCardItem(card, itemView);
        }
    }

    /**
     * Brand checks run in order Visa, MasterCard, isSberPayCard, SBP, then a generic bank card;
     * the first match picks the icon. The chosen state comes from the CARD check with this card's
     * id, the same test the SBP and SBER cases use.
     */
    private void bindCardItem(CardForStorage card, PaymentOptionsItemView itemView) {
        final boolean isCardTypeAvailable = isPaymentTypeAvailable(PaymentType.CARD, card.getCardId());
        if (card.isBrandVisa()) {
            itemView.setIconDrawable(isCardTypeAvailable
                    ? getResources().getDrawable(R.drawable.ic_visa)
                    : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_visa, R.color.icon_disabled_color), true, false);
        } else if (card.isBrandMasterCard()) {
            itemView.setIconDrawable(isCardTypeAvailable
                    ? getResources().getDrawable(R.drawable.ic_mastercard)
                    : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_mastercard, R.color.icon_disabled_color), true, false);
        } else if (card.isSberPayCard()) {
            itemView.setIconDrawable(isCardTypeAvailable
                    ? getResources().getDrawable(R.drawable.ic_sberpay_logo_04)
                    : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sberpay_logo_04, R.color.icon_disabled_color), true, false);
        } else if (card.isSbp()) {
            itemView.setIconDrawable(isCardTypeAvailable
                    ? getResources().getDrawable(R.drawable.ic_sbp)
                    : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sbp, R.color.icon_disabled_color), true, false);
        } else {
            itemView.setIconDrawable(isCardTypeAvailable
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card)
                    : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false);
        }
        itemView.setActiveTitle(isCardTypeAvailable);
        itemView.setCheckIcon(isCardTypeAvailable
                ? BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        itemView.setAlpha(isCardTypeAvailable ? 1.0f : 0.3f);
    }

    /**
     * Replaces the card rows with one disabled row carrying a progress indicator. The next
     * removeCardViews takes it away again. Because cardItems is emptied, updateCardItems does
     * nothing meanwhile.
     */
    private void showUpdatingCardsItem() {
        removeCardViews();

        loadingItem = new PaymentOptionsItemView(getContext());
        loadingItem.setIconDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false);
        loadingItem.setTitle(R.string.select_payment_options_updating_cards);
        loadingItem.setActiveTitle(false);
        loadingItem.setCardProgress(true);
        loadingItem.setRemoveCardImageVisibility(false);
        container.addView(loadingItem);
    }

    /**
     * The emitted value is not checked; any emission rebuilds the list and reports a successful
     * removal.
     */
    private void onCardsDeleted(Boolean value) {
        onCardsChanged();
    }

    /**
     * Redraws the stored cards so the loading row disappears, then shows the failure message and
     * logs the error.
     */
    private void onCardDeleteFailed(Throwable error) {
        refreshCards();
        notifyPermissionResult(R.string.activity_delete_card_error);
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Once the background load completes, the whole list is rebuilt so new cards and availability
     * show.
     */
    private void onCardsLoaded() {
        dismissProgressDialog();
        onContentReady();
    }

    /**
     * Rebuilds anyway, then hides the add-card row that onContentReady has just recreated. A
     * failed load therefore leaves no add-card entry until the next rebuild.
     */
    private void onCardsLoadError(Throwable error) {
        dismissProgressDialog();
        ErrorLogger.getInstance().log(error);
        onContentReady();
        if (addCardItem != null && addCardItem.getVisibility() == VISIBLE) {
            addCardItem.setVisibility(GONE);
        }
    }

    /**
     * Without authorization, the add rows the caller disabled are re-enabled and a message is
     * shown instead of starting registration.
     */
    private void startAddCard() {
        if (!ConfigManager.getInstance().isAuthorized()) {
            notifyPermissionResult(R.string.auth_required);
            setCardAddItemState(true);
            setSberPayItemState(true);
            setSbpItemState(true);
            return;
        }
        startCardAddition();
    }

    /**
     * On a true emission the first card is selected through useFirstCard; a false one only
     * rebuilds. onContentReady runs in both cases, after useFirstCard, so the rebuilt rows show
     * the new selection.
     */
    private void onCardAdded(boolean value) {
        if (value) {
            notifyPermissionResult(R.string.activity_add_card_success);
            setCardAddItemState(true);
            setSberPayItemState(true);
            setSbpItemState(true);
            Analytics.getInstance().logEvent("on_card_add", new Bundle());
            Analytics.getInstance().flush();
            useFirstCard();
        }
        onContentReady();
    }

    /**
     * Redraws the stored cards in place of the loading row, reports and logs the failure, and
     * makes all three add rows tappable again.
     */
    private void onCardAddFailed(Throwable error) {
        refreshCards();
        notifyPermissionResult(R.string.activity_add_card_error);
        ErrorLogger.getInstance().log(error);
        setCardAddItemState(true);
        setSberPayItemState(true);
        setSbpItemState(true);
    }

    /**
     * The progress dialog is cancelable, so dismissing it by hand also disposes the pending card
     * load. onCardsLoaded and onCardsLoadError dismiss it as well.
     */
    private void onProgressDismiss(DialogInterface dialog) {
        dismissProgressDialog();
        cancelCardsSubscription();
    }

    /**
     * Enabled and disabled looks differ in icon tint, title, check icon and clickability.
     * setClickable(false) is what blocks repeat taps while a card is being registered.
     */
    private void setCardAddItemState(boolean state) {
        if (addCardItem != null) {
            addCardItem.setTitle(R.string.select_payment_options_add_card);
            if (state) {
                addCardItem.setIconDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_card), false, false);
                addCardItem.setActiveTitle(true);
                addCardItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
                addCardItem.setClickable(true);
            } else {
                final Drawable drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_add_card, R.color.icon_disabled_color);
                addCardItem.setIconDrawable(drawable, false, false);
                addCardItem.setActiveTitle(false);
                final Drawable checkDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color);
                addCardItem.setCheckIcon(checkDrawable);
                addCardItem.setClickable(false);
            }
        }
    }

    /**
     * The boolean parameter named addCardItem shadows the field of the same name; here it means
     * enabled. The logo is drawn at alpha 255 when enabled and at 75 of 255, about 29%, when
     * disabled.
     */
    private void setSberPayItemState(boolean addCardItem) {
        if (sberPayItem != null) {
            sberPayItem.setTitle(R.string.add_sber_pay);
            final Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);

            if (addCardItem) {
                if (drawable != null) {
                    drawable.setAlpha(255);
                }
                sberPayItem.setIconDrawable(drawable, true, true);
                sberPayItem.setActiveTitle(true);
                sberPayItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
                sberPayItem.setClickable(true);
            } else {
                if (drawable != null) {
                    drawable.setAlpha(75);
                }
                sberPayItem.setIconDrawable(drawable, true, true);
                sberPayItem.setActiveTitle(false);
                final Drawable checkDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sberpay_logo_04, R.color.footer_button_view_disabled_color);
                sberPayItem.setCheckIcon(checkDrawable);
                sberPayItem.setClickable(false);
            }
        }
    }

    /**
     * Same pattern as setSberPayItemState, applied to the SBP row and its logo.
     */
    private void setSbpItemState(boolean state) {
        if (sbpItem != null) {
            sbpItem.setTitle(R.string.add_sbp_pay);
            final Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_sbp);

            if (state) {
                if (drawable != null) {
                    drawable.setAlpha(255);
                }
                sbpItem.setIconDrawable(drawable, true, true);
                sbpItem.setActiveTitle(true);
                sbpItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
                sbpItem.setClickable(true);
            } else {
                if (drawable != null) {
                    drawable.setAlpha(75);
                }
                sbpItem.setIconDrawable(drawable, true, true);
                sbpItem.setActiveTitle(false);
                final Drawable checkDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sbp, R.color.footer_button_view_disabled_color);
                sbpItem.setCheckIcon(checkDrawable);
                sbpItem.setClickable(false);
            }
        }
    }

    /**
     * Guards against showing the dialog twice or before initProgressDialog has run.
     */
    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The reference is cleared only when the subscription was still live; an already disposed one
     * keeps its reference.
     */
    private void cancelCardsSubscription() {
        if (cardsSubscription != null && !cardsSubscription.isDisposed()) {
            cardsSubscription.dispose();
            cardsSubscription = null;
        }
    }

    /**
     * Disposes and clears unconditionally; called on detach so the next attach starts a fresh
     * stream.
     */
    private void cancelBalanceSubscription() {
        if (balanceSubscription != null) {
            balanceSubscription.dispose();
            balanceSubscription = null;
        }
    }

    /**
     * fullScroll with FOCUS_DOWN jumps to the end of the list, where the loading card row sits.
     */
    private void scrollToBottom() {
        if (scrollView != null) {
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Bonus values are refreshed on resume only on the main and edit screens; the spinner set by
     * refreshBalances is turned off first.
     */
    private void updateBonusItemIfVisible() {
        if (bonusItem != null) {
            if (viewState == ViewState.MAIN_SCREEN || viewState == ViewState.ORDER_EDIT) {
                bonusItem.setProgress(false);
                updateBonusItem();
            }
        }
    }

    /**
     * When the client has no referral code from users but a promo title is pending, the pending
     * code is cleared and the list rebuilt, so the promo row no longer shows it.
     */
    private void checkReferralCode() {
        final ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            String code = PromoCodeManager.getInstance().getPromoTitle();
            String referralCode = clientInfo.getRefCodeFromUsers();
            if (referralCode == null || referralCode.isEmpty()) {
                if (code != null && !code.isEmpty()) {
                    PromoCodeManager.getInstance().clearPendingReferralCode();
                    onContentReady();
                }
            }
        }
    }

    /**
     * Created once, themed to match dark or light mode. Its dismiss listener cancels the card
     * load.
     */
    private void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(),
                    ThemeUtils.isDarkTheme() ? ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener(this::onProgressDismiss);
        }
    }

    /**
     * Runs only on the main screen, for an authorized user, with cash payment enabled and not in
     * cash-only mode. Only the order owner sees the progress dialog. The chain waits getTimeOut
     * milliseconds, loads stored cards, then family cards whose values are discarded. It runs on
     * the io scheduler and reports completion on the main thread.
     */
    private void loadCards() {
        if (viewState != ViewState.MAIN_SCREEN) {
            return;
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isCashOnlyMode() || !paymentManager.isCashPaymentEnabled() || !ConfigManager.getInstance().isAuthorized()) {
            return;
        }
        if (isOrderOwner()) {
            showProgressDialog();
        }
        // The card request starts after a short delay that depends on the hosting screen
        cardsSubscription = io.reactivex.rxjava3.core.Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                .andThen(paymentManager.loadStoredCards(false))
                .flatMapCompletable(loadedCards -> PaymentOptionsListView.loadCardsSingle(paymentManager, (List) loadedCards))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> onCardsLoaded(), error -> onCardsLoadError((Throwable) error));
        disposables.add(cardsSubscription);
    }

    /**
     * Registers a card through the manager, starting from a gate card with four blank fields. A
     * phone held as the order note is copied in and the note cleared, so it is used for one
     * attempt only. The host stays in loading state until handleCardResult or onCardAddError ends
     * it.
     */
    private void startCardAddition() {

        final PaymentManager paymentManager = PaymentManager.getInstance();
        final String phone = paymentManager.getOrderNote();
        final CardForGate card = new CardForGate("", "", "", "");
        if (phone != null && !phone.isEmpty()) {
            card.setCardPhone(phone);
            paymentManager.setOrderNote(null);
        }
        if (listener != null) {
            listener.setLoading(true);
        }
        final io.reactivex.rxjava3.disposables.Disposable disposable = paymentManager.registerSberCard(card)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(value -> handleCardResult(paymentManager, (CommonCard) value),
                        error -> onCardAddError(paymentManager, (Throwable) error));
        disposables.add(disposable);
    }

    /**
     * With push payment, a CardForGate shows a wait dialog when an authorization id came back and
     * a message otherwise, then ends loading and returns, leaving the SBP flag set. Without push
     * payment, OTP without needToOpenSBOL opens the agreement dialog with the path, needToOpenSBOL
     * shows an error with the path, and otherwise the host opens the path. A CardForStorage opens
     * the agreement dialog only when OTP is required. All later paths clear SBP and end loading.
     */
    private void handleCardResult(PaymentManager paymentManager, CommonCard card) {

        if (card instanceof CardForGate) {
            CardForGate cardForGate = (CardForGate) card;
            if (paymentManager.isPushPaymentAvailable()) {
                if (cardForGate.getAuthorizationId() != null) {
                    showWaitDialog(getEndListener());
                } else {
                    notifyPermissionResult(R.string.dialog_about_unable_to_cancel_order_title);
                }
                if (listener != null) {
                    listener.setLoading(false);
                }
                return;
            }
            if (paymentManager.isOtpRequired() && !(cardForGate.needToOpenSBOL())) {
                showCardAgreementDialog(cardForGate.getAuthorizationPath());
            } else if (cardForGate.needToOpenSBOL()) {
                showErrorMessage(cardForGate.getAuthorizationPath());
            } else {
                if (listener != null) {
                    listener.openAuthorization(cardForGate.getAuthorizationPath());
                }
            }
        } else if (card instanceof CardForStorage) {
            if (paymentManager.isOtpRequired()) {
                showCardAgreementDialog(null);
            }
        }
        paymentManager.setSbpEnabled(false);
        if (listener != null) {
            listener.setLoading(false);
        }
    }

    /**
     * Restores all add rows and ends loading first. If a card payment is still pending, the
     * agreement dialog opens when OTP is required; otherwise the host is asked to open
     * authorization with a null path. The SBP flag is then cleared and the error logged.
     */
    private void onCardAddError(PaymentManager paymentManager, Throwable error) {
        setSberPayItemState(true);
        setCardAddItemState(true);
        setSbpItemState(true);
        if (paymentManager.isPushPaymentAvailable()) {
            notifyPermissionResult(R.string.dialog_about_unable_to_cancel_order_title);
        }
        if (listener != null) {
            listener.setLoading(false);
        }
        if (paymentManager.isCardPaymentPending()) {
            if (PaymentManager.getInstance().isOtpRequired()) {
                showCardAgreementDialog(null);
            } else if (listener != null) {
                listener.openAuthorization(null);
            }
        }
        paymentManager.setSbpEnabled(false);
        ErrorLogger.getInstance().log(error);
    }

    private void logAddFamilyEvent() {
        Analytics.getInstance().logEvent("on_add_family_account", new Bundle());
    }

    private void logEditFamilyEvent() {
        Analytics.getInstance().logEvent("on_edit_family_account", new Bundle());
    }

    /**
     * Each call returns a fresh listener bound to this view, so a dialog that outlives a rebuild
     * still re-enables the current add rows.
     */
    private PropertyAnimator.AnimationEndListener getEndListener() {
        return () -> enableAddItems();
    }

    private PropertyAnimator.AnimationEndListener getStartListener() {
        return () -> startAddCard();
    }

    /**
     * Shared by both balance rows and the add-family row, so every family entry point goes through
     * the 100 ms delay.
     */
    private BaseActivity.ClickListener getFamilyEditClickListener() {
        return () -> scheduleListenerUpdate();
    }

    /**
     * Family-account users see the owner's cards only when allowed to use a bank card, otherwise
     * an empty list. Other clients see the stored cards, and no client gives an empty list. Its
     * own fallback branches return a new list rather than null.
     */
    private List<CardForStorage> getCards() {
        final ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo != null) {
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                if (clientInfo.isFamilyAccountUseBankCard()) {
                    final String cardOwner = clientInfo.getPaymentGateOwnerId();
                    return PaymentManager.getInstance().getCardsForOwner(cardOwner);
                }
                return new ArrayList<>();
            } else {
                return PaymentManager.getInstance().getStoredCards();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Removes the loading row and every card row, then empties cardItems; cards itself is left as
     * it was.
     */
    private void removeCardViews() {
        container.removeView(loadingItem);
        for (View view : (List<View>) cardItems) {
            container.removeView(view);
        }
        cardItems.clear();
    }

    /**
     * Picks a default after a card removal, in priority order. Cash wins if cashless is disabled,
     * then cashless if the client has an account, then QR if auto-pay is on, then the first card.
     * With no cards, all options are cleared. Family users take the owner's cards here without the
     * bank-card permission check that getCards applies.
     */
    private void selectDefaultPayment() {
        final ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo == null) {
            return;
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final List<CardForStorage> cards;
        if (clientInfo.isFamilyAccountForSimpleUser()) {
            String cardOwner = clientInfo.getPaymentGateOwnerId();
            cards = paymentManager.getCardsForOwner(cardOwner);
        } else {
            cards = paymentManager.getStoredCards();
        }

        if (paymentManager.isCashlessDisabled()) {
            paymentManager.getOptions().setUseCash();
        } else if (clientInfo.isUseCashlessAccount()) {
            paymentManager.getOptions().setUseCashless();
        } else if (paymentManager.isAutoPayEnabled()) {
            paymentManager.getOptions().setUseQR();
        } else {
            if (cards != null && !cards.isEmpty()) {
                final CardForStorage card = cards.get(0);
                if (card != null) {
                    paymentManager.getOptions().setUseCard(card.getCardId());
                }
            } else {
                paymentManager.clearAllPaymentOptions();
            }
        }
    }

    /**
     * Registered on the view tree observer, so it fires for any scroll in the window.
     */
    private void addScrollListener() {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this::onScrollChanged);
    }

    // Reports to the listener which scroll directions are still available
    private void onScrollChanged() {
        // canScrollVertically(1) is true while content remains below and (-1) while content lies
        // above. When neither holds, the first argument is forced to true; otherwise it equals the
        // downward result. Example: content that fits gives (true, false), the top of a long list
        // also (true, false), and the bottom (false, true).
        final boolean scrolledDown = scrollView.canScrollVertically(1);
        final boolean scrolledUp = scrollView.canScrollVertically(-1);
        if (listener != null && active) {
            listener.onScrollStateChanged(scrolledDown || scrolledUp
                    ? scrolledDown
                    : true, scrolledUp);
        }
    }

    private void logPaymentOptionChange() {
        Analytics.getInstance().logEvent("on_payment_option_change", new Bundle());
    }

    /**
     * The stored-card list from the previous step is ignored; only completion of the family-card
     * request matters.
     */
    private static io.reactivex.rxjava3.core.CompletableSource loadCardsSingle(PaymentManager paymentManager, List ignored) {
        return paymentManager.getFamilyCardsSingle(true).ignoreElements();
    }

    /**
     * Subscribes only while attached and only when the manager has a load in progress. Each
     * emission goes to onCardAdded; an error rebuilds the cards and re-enables the add rows.
     */
    private void getAddingCardUpdates() {
        final io.reactivex.rxjava3.core.Observable cardsObservable = PaymentManager.getInstance().getCardsLoadDisposable();
        if (isAttachedToWindow() && cardsObservable != null) {
            final io.reactivex.rxjava3.disposables.Disposable disposable = cardsObservable
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(value -> onCardAdded((Boolean) value), error -> onCardAddFailed((Throwable) error));
            disposables.add(disposable);
        }
    }

    /**
     * Follows the manager's removal stream. Success rebuilds everything through onCardsChanged;
     * failure redraws the old cards and shows an error.
     */
    private void getDeletingCardUpdates() {
        final io.reactivex.rxjava3.disposables.Disposable disposable = PaymentManager.getInstance().getCardRemoveDisposable()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(value -> onCardsDeleted((Boolean) value), error -> onCardDeleteFailed((Throwable) error));
        disposables.add(disposable);
    }

    /**
     * Each attach creates a new subscription that cancelBalanceSubscription disposes on detach;
     * errors are only logged.
     */
    private void subscribeCashlessUpdates() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        balanceSubscription = paymentManager.getPaymentDisposable()
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(value -> resetAddItems((Boolean) value), error -> logError((Throwable) error));
    }

    private static void logError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * SDK_INT above R means API level 31 or later, where over-scroll is always on; older levels
     * disable it.
     */
    private void configureOverScroll() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            scrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Same enabled and disabled styling scheme as the add-card row, with the family icon.
     */
    private void setFamilyAddItemState(boolean state) {
        if (familyItem != null) {
            familyItem.setTitle(R.string.add_family_acc_item_title);
            if (state) {
                familyItem.setIconDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_family_item), false, false);
                familyItem.setActiveTitle(true);
                familyItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
                familyItem.setClickable(true);
            } else {
                familyItem.setIconDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_add_family_item, R.color.icon_disabled_color), false, false);
                familyItem.setActiveTitle(false);
                familyItem.setCheckIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color));
                familyItem.setClickable(false);
            }
        }
    }

    /**
     * Posts scrollToBottom 500 ms later on the scroll view's queue, after the loading row has been
     * added to the container.
     */
    private void scrollDelayed() {
        if (scrollView != null) {
            scrollView.postDelayed(this::scrollToBottom, 500);
        }
    }

    /**
     * The initial card load waits 1000 ms, or 2000 ms when the view is hosted in
     * FinishOrderActivity.
     */
    private long getTimeOut() {
        long timeOut = 1000L;
        if (getContext() instanceof FinishOrderActivity) {
            timeOut = 2000L;
        }
        return timeOut;
    }

    /**
     * onAgreementAccepted re-enables all three add rows; onDismiss re-enables only the card and
     * sberPay rows. Authorization requests go to the host, and error codes become user messages.
     */
    private CardAgreementDialog.Listener getCardAgreementDialogListener() {
        return new CardAgreementDialog.Listener() {

            @Override
            public void onAgreementAccepted() {
                setCardAddItemState(true);
                setSberPayItemState(true);
                setSbpItemState(true);
            }

            @Override
            public void onAuthorizationRequested(String message) {
                if (listener != null) {
                    listener.openAuthorization(message);
                }
            }

            @Override
            public void onError(int message) {
                notifyPermissionResult(message);
            }

            @Override
            public void onDismiss() {
                setCardAddItemState(true);
                setSberPayItemState(true);
            }
        };
    }

    /**
     * The context must be a FragmentActivity. The dialog cannot be cancelled, so it closes only
     * through its own buttons. A null path is passed when no authorization link exists.
     */
    private void showCardAgreementDialog(String value) {
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setAuthorizationPath(value);
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListener());
        dialog.show(((FragmentActivity) this.getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * Example: a view created while the type was cash that now sees card returns true. A null live
     * type returns false whatever the snapshot was.
     */
    public boolean isPaymentTypeChanged() {
        final PaymentOptions options = PaymentManager.getInstance().getOptions();
        String newPaymentType = options.getCurrentPaymentType();
        if (newPaymentType != null) {
            return !newPaymentType.equals(currentPaymentType);
        }
        return false;
    }

    /**
     * Marks rows as loading before fresh data arrives. The bonus value is cleared only when no
     * bonus is in use, and the entity amount is cleared while the individual amount is kept.
     */
    public void refreshBalances() {
        final PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (bonusItem != null && options != null) {
            if (!options.useBonus() && options.getBonusSum() == 0) {
                bonusItem.setValue(null);
                bonusItem.setProgress(true);
            }
        }
        final ClientInfo clientInfo = getSelectedClientInfo();
        if (entityBalanceItem != null) {
            if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
                entityBalanceItem.setAmount(null);
                if (entityBalanceItem.getVisibility() == View.VISIBLE) {
                    entityBalanceItem.setProgress(true);
                }
            }
        }

        if (individualBalanceItem != null) {
            if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
                if (individualBalanceItem.getVisibility() == View.VISIBLE) {
                    individualBalanceItem.setProgress(true);
                }
            }
        }
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        return paymentOptionsForEdit;
    }

    /**
     * Asks the manager to reload cards, shows the loading row, follows the load through
     * getAddingCardUpdates, and scrolls down so the loading row is visible.
     */
    public void startAddingCard() {
        PaymentManager.getInstance().loadCardsAsync();
        showUpdatingCardsItem();
        getAddingCardUpdates();
        scrollDelayed();
    }

    /**
     * Acts on the card remembered by onRemoveCardClick, replacing the card rows with the loading
     * row until the removal stream reports.
     */
    public void deleteSelectedCard() {
        PaymentManager.getInstance().removeCard(selectedCard);
        showUpdatingCardsItem();
        getDeletingCardUpdates();
    }

    /**
     * Rebuilds the list from scratch, and the call order fixes the on-screen order: promo, bonus,
     * balances, family, cash, QR, Google Pay, stored cards, then the add rows. updatePaymentItems
     * must come after the balance rows it dereferences, and startBalanceProgress follows it so
     * visibility is already settled.
     */
    @Override
    public void onContentReady() {
        updateTitleView();
        container.removeAllViews();
        addPromoItem();
        addBonusItem();
        addEntityBalanceItem();
        addIndividualBalanceItem();
        addFamilyItem();
        addCashItem();
        addQrItem();
        addGooglePayItem();
        onCardsUpdated();
        addCardItem();
        addSberPayItem();
        addSbpItem();
        updatePaymentItems();
        startBalanceProgress();
        refreshParentMenu();
        hideKeyboard(this);
    }

    /**
     * Looks two levels up the hierarchy. The view must have a parent when this runs, because
     * getParent() is called on it directly.
     */
    private void refreshParentMenu() {
        final ViewParent parent = getParent().getParent();
        if (parent instanceof MainMenuView) {
            ((MainMenuView) parent).updateMenu();
        }
    }

    /**
     * Takes a fresh getCards snapshot, drops the old card views and adds one row per card, then
     * restyles them. An empty snapshot leaves no card rows.
     */
    private void refreshCards() {
        if (updatingCards) {
            return;
        }
        updatingCards = true;
        cards = getCards();
        removeCardViews();
        for (CardForStorage card : cards) {
            addStoredCardItem(card);
        }
        updateCardItems();
        updatingCards = false;
    }

    /**
     * Called by the host on resume: refreshes the bonus value, ends balance loading, and clears a
     * pending referral code that no longer applies.
     */
    public void onViewResumed() {
        updateBonusItemIfVisible();
        updateBalanceProgress();
        checkReferralCode();
    }

    /**
     * Order matters here. The loading flag is reset before anything reads it. Then the payment
     * stream is subscribed, cards load in the background, and promo codes load before
     * onContentReady rebuilds the list. Both loads run only on the main screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        userDataLoadComplete = false;
        subscribeCashlessUpdates();
        loadCards();
        loadClientInfoAndRefresh();
    }

    /**
     * Takes a fresh getCards snapshot to record the card count for analytics before the view goes
     * away.
     */
    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        dismissProgressDialog();
        cards = getCards();
        Analytics.getInstance().setCardsCount(cards.size());
        cancelBalanceSubscription();
        setActive(false);
        super.onDetachedFromWindow();
    }

    /**
     * After a removal, a default payment is chosen from the remaining cards before the list is
     * rebuilt and the success message is shown.
     */
    private void onCardsChanged() {
        addSberPayItem();
        addSbpItem();
        refreshCards();
        selectDefaultPayment();
        onPaymentOptionChanged();
        onContentReady();
        notifyPermissionResult(R.string.activity_delete_card_success);
    }

    /**
     * Refreshes the promo state, then rebuilds the list once the promo codes load; errors are only
     * logged and leave the list as it was.
     */
    private void loadClientInfoAndRefresh() {
        if (viewState != ViewState.MAIN_SCREEN) {
            return;
        }
        PromoCodeManager.getInstance().refreshPromo();
        final io.reactivex.rxjava3.disposables.Disposable disposable = loadClientInfoSingle()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onContentReady, ErrorLogger.getInstance()::log);
        disposables.add(disposable);
    }

    /**
     * Completes at once when there is no current client, so the rebuild still happens.
     */
    private io.reactivex.rxjava3.core.Completable loadClientInfoSingle() {
        final ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            return PromoCodeManager.getInstance()
                    .loadPromoCodes(clientInfo.getId()).ignoreElement();
        }
        return io.reactivex.rxjava3.core.Completable.complete();
    }

    /**
     * Applied and not limited with a code, or expired, shows the used subtitle in bold; anything
     * else shows the plain default subtitle.
     */
    private void updatePromoSubtitle() {
        if (promoItem != null) {
            PromoCodeManager promoCodeManager = PromoCodeManager.getInstance();
            String promoCode = promoCodeManager.getPromoCode();
            if (promoCodeManager.isPromoApplied() && !promoCodeManager.isPromoLimitReached()
                    && !TextUtils.isEmpty(promoCode)) {
                promoItem.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
                promoItem.setSubtitleTypeFaceBold(true);
            } else if (promoCodeManager.isPromoExpired()) {
                promoItem.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
                promoItem.setSubtitleTypeFaceBold(true);
            } else {
                promoItem.setSubtitle(R.string.menu_payment_item_subtitle);
                promoItem.setSubtitleTypeFaceBold(false);
            }
        }
    }

    /**
     * No created order counts as ownership, so the progress dialog is shown.
     */
    private boolean isOrderOwner() {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        return currentOrder == null ? true : currentOrder.isOrderOwner();
    }

    /**
     * Title priority: a stored promo title first, then the expired subtitle, then the applied
     * state (the default title once the limit is reached), and otherwise the default title. Texts
     * from the manager are upper-cased.
     */
    private void updatePromoTitle() {
        if (promoItem != null) {
            PromoCodeManager promoCodeManager = PromoCodeManager.getInstance();
            if (promoCodeManager.hasPromoTitle()) {
                promoItem.setTitle(promoCodeManager.getPromoTitle().toUpperCase());
            } else if (promoCodeManager.isPromoExpired()) {
                promoItem.setTitle(promoCodeManager.getPromoSubtitle().toUpperCase());
            } else if (promoCodeManager.isPromoApplied()) {
                if (promoCodeManager.isPromoLimitReached()) {
                    promoItem.setTitle(R.string.link_to_payment_option_promo_title);
                } else {
                    promoItem.setTitle(promoCodeManager.getPromoTitle().toUpperCase());
                }
            } else {
                promoItem.setTitle(R.string.link_to_payment_option_promo_title);
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptions(PaymentOptionsForEdit paymentOptions) {
        this.paymentOptionsForEdit = paymentOptions;
    }

    public void setUserDataLoadComplete(boolean userDataLoadComplete) {
        this.userDataLoadComplete = userDataLoadComplete;
    }

    /**
     * Read throughout the build and click paths, so it must be set before attaching and before
     * onContentReady.
     */
    public void setViewState(ViewState viewState) {
        this.viewState = viewState;
    }

    /**
     * Host callbacks. onScrollStateChanged receives the two values computed in onScrollChanged,
     * and openAuthorization may receive null from the pending-payment path in onCardAddError.
     */
    public interface PaymentOptionsListener {
        void onOptionsChanged();

        void setLoading(boolean state);

        void onBonusClick();

        void onScrollStateChanged(boolean top, boolean bottom);

        void openAuthorization(String url);

        void onAddCard();

        void onCodesClick();

        void onFamilyAccountEdit();

        void onPaymentTypeSelected(PaymentType type);

        void onFinishOrderChanged();

        void onRefillBalance();
    }
}
