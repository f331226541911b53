/*
 * Declares the order-history view. It sets up the list, the state-filter tabs, the top bar and the
 * adapter. It shows items, details, an order editor, item actions, repeat and cancel dialogs,
 * snackbars, and a feedback form with a rating and a comment. User actions return to the caller
 * through raw Kotlin function objects, and DefaultImpls supplies default arguments for
 * setTopBarTitle and showSnackbar.
 */
package com.zenrenix.taxophone.ui.orders_history;

import android.view.View;

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

import actions.Action;

public interface OrdersHistoryView {

    /**
     * These setup methods take raw Function0 and Function1, so the compiler does not check the
     * callbacks' argument and return types.
     */
    void setListView(Function0 callback);
    void setupStateFilterTabs(Function1 callback);
    void setupTopBarWithTitle(TopBarView topBar, Action action, String title);
    void setupOrdersAdapter(Function1 callback);

    void showFilteredItems(ArrayList filteredList);

    void updateStateFilter(boolean forceUpdate, Function1 callback);

    void showCancelDialog(OrdersHistoryItem cancelledItem);

    void setChatListener(ChatView.ChatViewListener chatViewListener);

    String getCommentValue();
    int getRatingValue();

    boolean isSendEnabled();

    View getCommentInput();

    void selectRating(int value);

    void showCommentEditor();
    void hideKeyboard();

    /**
     * Takes sixteen positional arguments, nine of them raw function objects and six of them
     * booleans, so swapping two arguments of the same type still compiles.
     */
    void showOrderEditor(OrdersHistoryItem item,
                         Function0 ratingCallback, Function0 cancelEditor, boolean showEditButton,
                         boolean showCancelButton, Function0 editOrderCallback,
                         Function1 deleteOrderCallback, Function0 repeatOrderCallback,
                         Function0 saveOrderCallback, Function0 saveFeedbackCallback,
                         boolean force, boolean visibility,
                         boolean orderRepeating, Function0 feedbackCallback, boolean enabled, Function0 callback1);

    void showItemActions(OrdersHistoryItem item, Function0 psx, Function0 psxx,
                         Function0 psxxx, Function1 isRating);

    void hideItemActions();

    void showItemDetails(OrdersHistoryItem showItem);

    void clearFeedbackForm();

    void setFavoriteKind(String kind);

    void showRepeatOrder(OrdersHistoryItem item);

    void showRepeatDialog(OrdersHistoryItem item);

    void resetFeedbackForm();

    void showFeedbackResult(String errorMessage, String buttonText, View view);

    void showSnackbar(String actionTitle, String actionText, Function0 callback);

    void clearHistory();

    void showHistoryItems(List orders);

    void setTopBarTitle(String source, String mainTitle);

    OrdersHistoryItem getEditedHistoryItem();

    String getFavoriteKind();

    void setFeedbackWasSent(boolean value);

    void setFeedbackEnabled(boolean value, boolean force);

    public abstract class DefaultImpls {
        /**
         * alertMessage is the view that receives the call. If bit 2 of cap is set, mainTitle
         * becomes null, so cap 2 passes only title, while cap 0 passes both titles as given. A
         * non-null last argument throws UnsupportedOperationException first.
         */
        public static void setTopBarTitle(OrdersHistoryView alertMessage, String title, String mainTitle, int cap, Object _filter) {
            if (_filter != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTopBarTitle");
            if ((cap & 2) != 0) mainTitle = null;
            alertMessage.setTopBarTitle(title, mainTitle);
        }

        /**
         * Bit 2 of cap nulls the second string and bit 4 nulls the callback, so cap 6 turns the
         * call into showSnackbar(orderId, null, null). The parameter names here differ from those
         * in the interface method, but the arguments pass through in the same order.
         */
        public static void showSnackbar(OrdersHistoryView bundleItem, String orderId, String cost, Function0 stateBadge, int cap, Object _filter) {
            if (_filter != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSnackbar");
            if ((cap & 2) != 0) cost = null;
            if ((cap & 4) != 0) stateBadge = null;
            bundleItem.showSnackbar(orderId, cost, stateBadge);
        }
    }
}
