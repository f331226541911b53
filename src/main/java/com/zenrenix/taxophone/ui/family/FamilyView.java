package com.zenrenix.taxophone.ui.family;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

import members.FamilyMember;

import actions.Action;

public interface FamilyView {

    public enum DisplayMode {
        MAIN, INVITE, EDIT, REQUEST;

        /**
         * entries is built once from values(), so it follows declaration order; reordering the
         * constants changes their ordinals and that order.
         */
        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    void setProgressVisible(boolean value);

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

    void showInviteResult(Function1 callback, String message);

    void showNoInternet();

    void clearErrors();

    void showError(String text);

    void showConfirmDialog(String text, boolean noText, Function0 callback);

    void setInviteMemberSendHandler(Function0 value);

    void setSaveButtonEnabled(boolean value);

    /**
     * getSelectedItems returns an ArrayList, while setSelectedItems accepts any List. Both are
     * raw, so element types are never checked here.
     */
    ArrayList getSelectedItems();
    void setSelectedItems(List value);
    void resetSelection();

    void setupTopBar(TopBarView topBar, Action backAction);

    void updateFamilyList();

    void setRefreshing(boolean refreshing);

    void setSwipeEnabled(boolean value);

    void showEmptyState();

    void showMembersList(List familyList, Function1 removeCallback, Function1 editMode);

    void showMemberDetails(Function1 removeCallback, boolean editMode);

    /**
     * This method takes thirteen positional parameters, with runs of adjacent booleans and
     * Strings. Swapped arguments still compile, so keep call sites in declaration order.
     */
    void showMemberEditor(Function1 callback, Function0 removeCallback,
                          boolean disableMode, String title, String validationText, String subtitle,
                          boolean canRemove, boolean hidePayment, boolean hideRemoveButton, List cards,
                          boolean selectPayment, String paymentTitle, String paymentActionText);

    void showRequestDetails(Function1 callback, boolean removeCallback);
}
