/*
 * Declares what a family screen's view must offer so a presenter can drive it. A display mode
 * picks the main, invite, edit or request layout, and setters and show methods fill in titles,
 * progress, errors, member lists and the payment editor. The view sends user input back in two
 * ways: through Kotlin function objects passed to the show methods, and through getters for the
 * invite fields and the selected payment options.
 */
package com.zenrenix.taxophone.ui.family;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

import members.FamilyMember;
import models.PaymentOption;

import actions.Action;

public interface FamilyView {

    /**
     * The four layouts the view can be in; setDisplayMode switches between them and getDisplayMode
     * reports the current one.
     */
    public enum DisplayMode {
        MAIN, INVITE, EDIT, REQUEST;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    void setAddCardOptionEnabled(boolean value);

    void setDisplayMode(DisplayMode value);
    DisplayMode getDisplayMode();

    void setCommonLoadProgress(boolean value);
    boolean isEditMode();

    void setInviteMemberSendState(boolean value);
    void setInviteMemberButtonState(boolean value);

    FamilyMember getFamilyMember();
    void setFamilyMember(FamilyMember value);

    void setTopBarTitle(String value);

    void setPaymentSubtitle(String value);

    void setSendInviteButtonText(String value);

    String getFamilyMemberName();
    String getFamilyMemberPhone();

    void clearInviteFields();

    boolean isInviteValid();

    void showInviteResult(Function1<FamilyMember, Unit> validator, String maskTemplate);

    void showNoInternet();

    void clearErrors();

    void showError(String text);

    void showConfirmDialog(String text, boolean noText, Function0<Unit> callback);

    void setInviteMemberSendHandler(Function0<Unit> value);

    void setSaveButtonEnabled(boolean value);

    /**
     * getSelectedItems returns an ArrayList, while setSelectedItems accepts any List.
     */
    ArrayList<PaymentOption> getSelectedItems();
    void setSelectedItems(List<PaymentOption> value);
    void resetSelection();

    void setupTopBar(TopBarView topBar, Action backAction);

    void updateFamilyList();

    void setRefreshing(boolean refreshing);

    void setSwipeEnabled(boolean value);

    void showEmptyState();

    /**
     * Each employee row gets two callbacks: editListener receives an Integer and removeListener
     * receives the Employee itself.
     */
    void showMembersList(List<ClientInfo.Employee> employees, Function1<Integer, Unit> editListener, Function1<ClientInfo.Employee, Unit> removeListener);

    void showMemberDetails(Function1<Boolean, Unit> onChangeState, boolean checked);

    /**
     * After the two handlers come eleven positional arguments, and neighbours often share a type,
     * such as three Strings in a row and runs of booleans, so swapping two of them still compiles.
     */
    void showMemberEditor(Function1<PaymentOption, Unit> listener, Function0<Unit> addFundsClickHandler,
                          boolean showCashLess, String workPlaceTitle, String balanceNameTitle, String balanceAmountTitle,
                          boolean canAddCard, boolean showSberPay, boolean hasStoredCards, List<CardForStorage> cardList,
                          boolean bonusBalanceIsUsable, String bonusBalance, String cardDealFeeAmountTitle);

    void showRequestDetails(Function1<Boolean, Unit> onChangeState, boolean checked);
}
