/*
 * Declares the contract for an order-history screen's controller. It binds an OrdersHistoryView
 * and an OrdersHistoryListener, sets up the top bar, filters orders by state, and shows loading or
 * empty state. It also tracks the current OrderScreen and whether feedback is visible. The
 * listener hears rating, feedback, filter, tab, selection and keyboard events, and opens the media
 * viewer.
 */
package com.zenrenix.taxophone.ui.orders_history;

import android.view.View;

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import mvp.BasePresenterView;

import orderdialogs.FiscalOperationsDialog;
import orderdialogs.OrderOptionsDialog;

import orderscreen.OrderScreen;

import presenter.ScreenPresenter;

public interface OrdersHistoryScreen extends BasePresenterView {

    /**
     * There are fourteen abstract methods, so this cannot be a lambda. DefaultImpls supplies default
     * arguments only for onOpenMediaViewer.
     */
    public interface OrdersHistoryListener {
        void onRatingChanged();
        void onClose();
        View getFeedbackView();
        void onOpenMediaViewer(String url, boolean forceLandscapeMode, OrdersHistoryActivity.CloseCallback closeCallback);
        void onItemAction(OrdersHistoryItem item, FiscalOperationsDialog.Listener callback);
        void onItemSelected(OrdersHistoryItem item);
        void onFeedbackSent();
        void onFilterChanged();
        void onTabChanged();
        void onFeedbackSendFailed();
        void onHideKeyboard(View view);
        void onShowKeyboard(View view);
        void handleStartMode();
        void handleListMode();

        /**
         * Fills in the defaulted parameters of onOpenMediaViewer from a bitmask, then calls the
         * listener.
         */
        public abstract class DefaultImpls {
            /**
             * cap marks which trailing arguments to replace: bit 2 sets forceLandscapeMode to
             * false, bit 4 sets closeCallback to null, and url always passes through as given. For
             * example, cap 6 turns the call into onOpenMediaViewer(url, false, null), while cap 0
             * passes every argument through unchanged.
             */
            public static void onOpenMediaViewer(OrdersHistoryListener listener, String url, boolean forceLandscapeMode, OrdersHistoryActivity.CloseCallback closeCallback, int cap, Object _filter) {
                // A non-null last argument throws UnsupportedOperationException before any default
                // is applied.
                if (_filter != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onOpenMediaViewer");
                if ((cap & 2) != 0) forceLandscapeMode = false;
                if ((cap & 4) != 0) closeCallback = null;
                listener.onOpenMediaViewer(url, forceLandscapeMode, closeCallback);
            }
        }
    }

    void setListener(OrdersHistoryListener value);

    void setView(OrdersHistoryView view);

    void start();

    void setupTopBar(TopBarView topBar, Action action);

    boolean isFeedbackRequired();
    void setFeedbackVisible(boolean value);

    OrderOptionsDialog.StateFilter getStateFilter();

    void refreshOrders();
    void resetFilters();

    void showLoading();
    void showEmptyState();
    void hideLoading();

    void setCurrentItem(OrderScreen value);
    OrderScreen getCurrentItem();

    void closeFeedback();

    ScreenPresenter getPresenter();
}
