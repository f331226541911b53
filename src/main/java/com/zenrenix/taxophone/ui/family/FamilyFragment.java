/*
 * Runs the family account screen. It reads the family's members and settings from the payment API,
 * loads the stored cards and draws members, ways to pay and push switches onto the attached
 * FamilyView. attachView must come before anything else. Each request runs on the io scheduler,
 * returns to the main thread and is kept in one CompositeDisposable, and its result is dropped
 * once detachView has cleared the view. A switch change or a removal first locks the screen with
 * setSwipeEnabled(true), saves one thing on the server and then reloads through loadMembers.
 * Inviting or editing puts the view in a form mode, sends the member, shows the result for
 * RESULT_DELAY_MS through a main-thread Handler and then goes back to the list.
 */
package com.zenrenix.taxophone.ui.family;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentAnswers;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import api.PaymentApiClient;
import client.ClientManager;
import config.ConfigManager;
import dialogs.AlertDialogs;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import logging.ErrorLogger;
import members.FamilyMember;
import models.PaymentOption;
import orders.OrderManager;
import payment.PaymentManager;
import prefs.AppPrefs;
import presenter.ScreenPresenter;

/**
 * The family account screen's presenter (for the account's owner): the members (invite, edit,
 * remove), the ways members may pay (the cashless account, bonus, the owner's cards, each with a
 * family switch) and the owner's push settings for members' orders. The family lives on the taxi
 * server; the cards' family switches go through the payment manager.
 */
public class FamilyFragment implements FamilyScreen {

    /** How long the invite result shows before the list comes back. */
    private static final long RESULT_DELAY_MS = 2000L;

    // Set by FamilyFragmentInjector.
    public Analytics analytics;
    public AppPrefs appPrefs;
    public ConfigManager configManager;
    public ClientManager clientManager;
    public ErrorLogger errorLogger;
    public OrderManager orderManager;
    public PaymentManager paymentManager;

    private final Context context;
    private final Gson gson = new Gson();
    /**
     * Holds every running request. detachView clears it so no callback reaches a view that is
     * gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Runs the delayed return to the list on the main thread. detachView removes whatever is still
     * pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FamilyView view;
    private CardSelectionListener cardListener;
    /**
     * The removal confirmation currently shown, or null when there is none.
     */
    private AlertDialogs dialog;
    /**
     * Null until the first successful load. isMemberListEmpty depends on this.
     */
    private Family family;
    /**
     * The id of the member in the edit form, or null while inviting. sendMember uses it to choose
     * between the update and the invite request.
     */
    private Integer editedMemberId;
    /**
     * Ensures the form's validation callback is given to the view only once per attach. detachView
     * resets it.
     */
    private boolean inviteWatched;

    /** The family as the server has it. */
    private static final class Family {
        /**
         * Anything missing from the server's answer keeps these defaults: an empty list and false
         * flags.
         */
        List<ClientInfo.Employee> members = new ArrayList<>();
        boolean useCashless;
        boolean useBonus;
        boolean pushOrderCreate;
        boolean pushOrderFinish;
    }

    public FamilyFragment(Context context) {
        this.context = context;
    }

    @Override
    public void attachView(FamilyView view) {
        this.view = view;
        view.updateFamilyList();
        view.setTopBarTitle(context.getString(R.string.family_title));
    }

    @Override
    public void detachView() {
        // Requests and the delayed return are stopped before the view is dropped. inviteWatched is
        // reset so the next attach registers the validator again.
        disposables.clear();
        handler.removeCallbacksAndMessages(null);
        dismissDialog();
        inviteWatched = false;
        view = null;
    }

    @Override
    public void setCardListener(CardSelectionListener value) {
        cardListener = value;
    }

    @Override
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }
    }

    // ==================== Loading ====================

    @Override
    public void loadMembers() {
        if (view == null) {
            return;
        }
        view.clearErrors();
        view.setCommonLoadProgress(true);
        // The empty state is shown while loading. showFamily or onError replaces it.
        view.showEmptyState();
        // The family is fetched first, then the stored cards are loaded and their result is
        // discarded so the family passes through. showFamily reads the cards from paymentManager.
        // A failure in either step goes to onError.
        disposables.add(Single.fromCallable(this::fetchFamily)
                .flatMap(loaded -> paymentManager.loadStoredCards(false).map(cards -> loaded))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> showFamily((Family) loaded), error -> onError((Throwable) error)));
    }

    @Override
    public void updateMembers() {
        loadMembers();
    }

    /** A card was added meanwhile: the choice starts over from what the server has. */
    @Override
    public void clearSelection() {
        // Clears the view's selection and reloads the checked ways from the server.
        if (view != null) {
            view.setSelectedItems(new ArrayList<>());
            view.resetSelection();
        }
        loadMembers();
    }

    /** The family has not been read yet. */
    @Override
    public boolean isMemberListEmpty() {
        // This is true only before the first load. A loaded family with no members returns false.
        return family == null;
    }

    private Family fetchFamily() throws IOException {
        // An IOException from the request propagates out of the callable and ends in onError.
        JsonObject data = PaymentAnswers.object(PaymentApiClient.getService().getFamily(PaymentAnswers.token(),
                PaymentAnswers.params()));
        Family loaded = new Family();
        JsonElement members = data.get("members");
        // When "members" is absent or not an array, the member list stays empty.
        if (members != null && members.isJsonArray()) {
            for (JsonElement member : members.getAsJsonArray()) {
                loaded.members.add(gson.fromJson(member, ClientInfo.Employee.class));
            }
        }
        JsonElement settings = data.get("settings");
        // When "settings" is absent or not an object, all four flags stay false.
        if (settings != null && settings.isJsonObject()) {
            JsonObject s = settings.getAsJsonObject();
            loaded.useCashless = flag(s, "use_cashless");
            loaded.useBonus = flag(s, "use_bonus");
            loaded.pushOrderCreate = flag(s, "push_order_create");
            loaded.pushOrderFinish = flag(s, "push_order_finish");
        }
        return loaded;
    }

    private static boolean flag(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // An absent key or a JSON null reads as false.
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private void showFamily(Family loaded) {
        // The family is stored before the view check, so isMemberListEmpty turns false even when
        // the view has gone.
        family = loaded;
        if (view == null) {
            return;
        }
        view.setCommonLoadProgress(false);

        view.showMembersList(loaded.members, id -> {
            editMember(id);
            return Unit.INSTANCE;
        }, member -> {
            confirmRemove(member);
            return Unit.INSTANCE;
        });
        // The subtitle is shown only when there are no members. Otherwise it is set to null.
        view.setPaymentSubtitle(loaded.members.isEmpty() ? context.getString(R.string.family_members_empty) : null);

        List<CardForStorage> cards = storedCards();
        // The checked ways are built in order. Example: useCashless true, one family card "c1" and
        // useBonus true give [cash_less, c1, bonus]. With useCashless false and no family cards,
        // bonus is dropped and the list is empty.
        ArrayList<PaymentOption> selected = new ArrayList<>();
        if (loaded.useCashless) {
            selected.add(new PaymentOption("cash_less"));
        }
        for (CardForStorage card : cards) {
            if (card.isFamilyAvailable()) {
                selected.add(new PaymentOption(card.getCardId()));
            }
        }
        // Bonus can't be used alone, so it counts only next to another way.
        if (loaded.useBonus && !selected.isEmpty()) {
            selected.add(new PaymentOption("bonus"));
        }
        view.setSelectedItems(selected);

        ClientInfo client = clientManager.getClientInfo();
        // A limit of 0 means there is no card limit. Example: limit 5 with 5 stored cards disables
        // adding; limit 5 with 4 cards allows it.
        int limit = paymentManager.getCardsLimit();
        view.showMemberEditor(option -> {
                    onOptionSelected(option);
                    return Unit.INSTANCE;
                },
                () -> {
                    // After a top-up finishes, the screen reloads through updateMembers.
                    FundsFillingActivity.start(context, this::updateMembers);
                    return Unit.INSTANCE;
                },
                client != null && client.isUseCashlessAccount(),
                client != null ? client.getName() : null,
                context.getString(R.string.family_cashless_balance),
                client != null ? paymentManager.formatPriceLabel(client.getCashlessValue()) : null,
                limit == 0 || paymentManager.getStoredCardCount() < limit,
                paymentManager.isSberPayAvailable() && !paymentManager.hasSberPayCard(),
                !cards.isEmpty(),
                cards,
                client != null && client.canWorkWithBonuses(),
                client != null ? paymentManager.formatPriceLabel(client.getBonusValue()) : "",
                paymentManager.getCommissionRateText());

        // Each push switch saves its own setting as soon as it is toggled.
        view.showRequestDetails(checked -> {
            saveSettings("push_order_create", checked);
            return Unit.INSTANCE;
        }, loaded.pushOrderCreate);
        view.showMemberDetails(checked -> {
            saveSettings("push_order_finish", checked);
            return Unit.INSTANCE;
        }, loaded.pushOrderFinish);

        // The invite button opens an empty form, which starts invite mode.
        view.showConfirmDialog(context.getString(R.string.family_invite_button), true, () -> {
            openInviteForm(null);
            return Unit.INSTANCE;
        });
        // A reload that finishes while the invite or edit form is open leaves the selection as it
        // is.
        if (view.getDisplayMode() == FamilyView.DisplayMode.MAIN) {
            view.resetSelection();
        }
    }

    private List<CardForStorage> storedCards() {
        List<CardForStorage> cards = new ArrayList<>();
        // Every stored card is cast to CardForStorage, so any other element type throws here.
        for (Object card : paymentManager.getStoredCards()) {
            cards.add((CardForStorage) card);
        }
        return cards;
    }

    private void onError(Throwable error) {
        errorLogger.log(error);
        if (view != null) {
            view.setCommonLoadProgress(false);
            // Unlocks the screen that a save had locked before the error is shown.
            view.setSwipeEnabled(false);
            view.showError(context.getString(R.string.family_load_error));
        }
    }

    // ==================== Ways to pay ====================

    /**
     * A new card goes to the card screen, SberPay to the bank; anything else is a switch of the
     * way members may pay, saved at once.
     */
    private void onOptionSelected(PaymentOption option) {
        String id = option.getId();
        // Marks a card addition as pending and asks the card listener with a null text.
        if ("add_card".equals(id)) {
            appPrefs.setCardAdditionPending(true);
            if (cardListener != null) {
                cardListener.onTextEntered(null);
            }
        } else if ("add_sber".equals(id)) {
            // Adding a card stays disabled until SberPay registration succeeds or fails. SBP is
            // switched off and bank cards on before registering.
            view.setAddCardOptionEnabled(false);
            paymentManager.setSbpEnabled(false);
            paymentManager.setBankCardEnabled(true);
            disposables.add(paymentManager.registerSberCard(CardForGate.getEmpty())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(card -> onCardRegistered((CommonCard) card), error -> {
                        if (view != null) {
                            view.setAddCardOptionEnabled(true);
                        }
                        onError((Throwable) error);
                    }));
        } else if ("cash_less".equals(id) || "bonus".equals(id)) {
            // Both settings are saved from the view's current selection as two separate requests,
            // and each one reloads on success. contains with a new PaymentOption finds a match
            // only if PaymentOption's equals compares contents.
            List<PaymentOption> selected = view.getSelectedItems();
            saveSettings("use_cashless", selected.contains(new PaymentOption("cash_less")));
            saveSettings("use_bonus", selected.contains(new PaymentOption("bonus")));
        } else {
            // Any other id is a stored card. It becomes available to the family exactly when it is
            // checked now.
            boolean available = view.getSelectedItems().contains(option);
            view.setSwipeEnabled(true);
            disposables.add(paymentManager.setCardFamilyAvailable(id, available)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(done -> onSaved(), error -> onError((Throwable) error)));
        }
    }

    /** A choice is saved: the screen is unlocked and drawn again from what the server keeps. */
    private void onSaved() {
        if (view != null) {
            // Unlocks the screen and reloads. Nothing happens if the view has gone.
            view.setSwipeEnabled(false);
            loadMembers();
        }
    }

    private void onCardRegistered(CommonCard card) {
        if (view != null) {
            view.setAddCardOptionEnabled(true);
        }
        appPrefs.setCardAdditionPending(true);
        if (cardListener != null) {
            cardListener.onCardSelected(card);
        }
    }

    /** One family setting saved on the server; the screen is locked meanwhile. */
    private void saveSettings(String name, boolean value) {
        if (view == null) {
            return;
        }
        // Locks the screen until onSaved or onError runs.
        view.setSwipeEnabled(true);
        disposables.add(Single.fromCallable(() -> PaymentAnswers.data(PaymentApiClient.getService()
                        .updateFamilySettings(PaymentAnswers.token(), PaymentAnswers.params(name, value))))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> onSaved(), error -> onError((Throwable) error)));
    }

    // ==================== Members ====================

    private void editMember(int memberId) {
        if (family == null) {
            return;
        }
        for (ClientInfo.Employee member : family.members) {
            // An id that matches no loaded member opens nothing.
            if (member.getId() == memberId) {
                openInviteForm(member);
                return;
            }
        }
    }

    /** The invite form: empty for a new member, filled for one being edited. */
    private void openInviteForm(ClientInfo.Employee member) {
        if (view == null) {
            return;
        }
        editedMemberId = member != null ? member.getId() : null;
        view.setDisplayMode(member != null ? FamilyView.DisplayMode.EDIT : FamilyView.DisplayMode.INVITE);
        FamilyMember familyMember = new FamilyMember();
        if (member != null) {
            familyMember.setName(member.getName());
            familyMember.setPhone(member.getPhone());
        }
        view.setFamilyMember(familyMember);
        view.setRefreshing(member != null);
        // The validation callback and the phone mask go to the view once per attach. An absent
        // mask is passed as an empty string.
        if (!inviteWatched) {
            inviteWatched = true;
            String mask = configManager.getPhoneMask();
            view.showInviteResult(this::validate, mask != null ? mask : "");
        }
        view.setSendInviteButtonText(context.getString(member != null ? R.string.family_save_member : R.string.family_invite_send));
        // A new member starts with sending disabled. An edited member can be sent at once if its
        // stored name and phone pass isValid.
        view.setInviteMemberSendState(member != null && isValid(familyMember));
        view.setInviteMemberSendHandler(() -> {
            sendMember();
            return Unit.INSTANCE;
        });
        view.setTopBarTitle(context.getString(member != null ? R.string.family_edit_title : R.string.family_invite_title));
    }

    private Unit validate(FamilyMember member) {
        if (view != null) {
            view.setInviteMemberSendState(isValid(member));
        }
        return Unit.INSTANCE;
    }

    private boolean isValid(FamilyMember member) {
        // Needs a non-empty name and a phone the config manager accepts.
        return !TextUtils.isEmpty(member.getName()) && configManager.isPhoneValid(member.getPhone());
    }

    /** Sends the invite (or the edited member) and shows how it went, then the list again. */
    private void sendMember() {
        if (view == null) {
            return;
        }
        String name = view.getFamilyMemberName();
        String phone = view.getFamilyMemberPhone();
        // Captured before the request, so a later change of editedMemberId does not change which
        // request is made.
        Integer memberId = editedMemberId;
        view.showNoInternet();
        view.setSwipeEnabled(true);
        disposables.add(Single.fromCallable(() -> memberId != null
                        ? PaymentAnswers.data(PaymentApiClient.getService().updateFamilyMember(PaymentAnswers.token(),
                                PaymentAnswers.params("member_id", memberId, "name", name, "phone", phone)))
                        : PaymentAnswers.data(PaymentApiClient.getService().inviteFamilyMember(PaymentAnswers.token(),
                                PaymentAnswers.params("name", name, "phone", phone))))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> showSendResult(true), error -> {
                    errorLogger.log((Throwable) error);
                    showSendResult(false);
                }));
    }

    private void showSendResult(boolean success) {
        if (view == null) {
            return;
        }
        view.setSwipeEnabled(false);
        view.setSaveButtonEnabled(success);
        // The list comes back RESULT_DELAY_MS later whether the send succeeded or failed.
        handler.postDelayed(this::backToList, RESULT_DELAY_MS);
    }

    private void backToList() {
        if (view == null) {
            return;
        }
        // Leaves edit mode, empties the form, returns to the main mode and title, and reloads the
        // family.
        editedMemberId = null;
        view.clearInviteFields();
        view.setDisplayMode(FamilyView.DisplayMode.MAIN);
        view.setTopBarTitle(context.getString(R.string.family_title));
        view.resetSelection();
        loadMembers();
    }

    private void confirmRemove(ClientInfo.Employee member) {
        // The dialog needs a FragmentActivity. With any other context, removal is not offered.
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        // Any earlier dialog is closed, so only one is ever held in the dialog field.
        dismissDialog();
        dialog = new AlertDialogs.Builder((FragmentActivity) context)
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(context.getString(R.string.family_remove_member_msg, member.getName()))
                .setPositiveButton(R.string.family_remove_member_btn, () -> removeMember(member))
                .setNegativeButton(R.string.card_agreement_dialog_cancel, null)
                .setCancelable(true)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    private void removeMember(ClientInfo.Employee member) {
        if (view == null) {
            return;
        }
        // Locks the screen, removes the member by id, then unlocks and reloads on success.
        view.setSwipeEnabled(true);
        disposables.add(Single.fromCallable(() -> PaymentAnswers.data(PaymentApiClient.getService()
                        .removeFamilyMember(PaymentAnswers.token(), PaymentAnswers.params("member_id", member.getId()))))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> {
                    if (view != null) {
                        view.setSwipeEnabled(false);
                    }
                    loadMembers();
                }, error -> onError((Throwable) error)));
    }

    // ==================== Providers ====================

    @Override
    public ScreenPresenter getPresenter() {
        // These accessors return the injected objects under the types the FamilyScreen interface
        // asks for.
        return analytics;
    }

    @Override
    public ErrorLogger getPaymentHelper() {
        return errorLogger;
    }

    @Override
    public PaymentManager getMemberProvider() {
        return paymentManager;
    }

    @Override
    public AppPrefs preferences() {
        return appPrefs;
    }
}
