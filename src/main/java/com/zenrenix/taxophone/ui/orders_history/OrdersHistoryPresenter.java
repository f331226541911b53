/*
 * Runs all the orders history screens from one presenter: the list, an order's details, the
 * feedback form, the comment editor, the repeat-order track and the chat. The presenter keeps the
 * state: the loaded orders, the filtered subset the list shows, the selected order and the current
 * screen. Every change of screen is a setCurrentItem followed by resetFilters, which switches on
 * the current screen and loads an order's details first where they are needed. Loads and the
 * feedback send run on the io scheduler and report on the main thread, all held in one
 * CompositeDisposable.
 */
package com.zenrenix.taxophone.ui.orders_history;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrderHistoryApplier;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryLoader;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import actions.Action;
import analytics.Analytics;
import history.OrderFormatter;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import logging.ErrorLogger;
import orderdialogs.FiscalOperationsDialog;
import orderdialogs.OrderOptionsDialog;
import orders.OrderManager2;
import orderscreen.OrderScreen;
import photos.PhotoSelection;
import presenter.ScreenPresenter;
import types.MapMode;

/**
 * Drives the orders history screen: loads the client's finished and canceled orders, shows the
 * list (filtered by the tabs and the family chips), one order's details with its actions (repeat,
 * return trip, receipts, track, chat), and the feedback form, and sends the feedback. The screen
 * shown is {@link #getCurrentItem()}; the activity moves between screens and then calls
 * {@link #resetFilters()}, which shows the current one.
 */
public class OrdersHistoryPresenter implements OrdersHistoryScreen, ChatView.ChatViewListener {

    /**
     * Ownership chip values as the view reports them: all orders, orders that are not a family
     * member's, and only family members' orders.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_OWN = 1;
    private static final int FILTER_FAMILY = 2;

    private final Context context;
    private final OrderHistoryApplier applier = new OrderHistoryApplier();
    private final OrdersHistoryLoader loader = new OrdersHistoryLoader();
    private final CompositeDisposable disposables = new CompositeDisposable();

    private OrdersHistoryView view;
    private OrdersHistoryListener listener;
    private TopBarView topBar;
    private Action backAction;

    private final List<OrdersHistoryItem> orders = new ArrayList<>();
    /**
     * The list as last shown. Click positions index into this list, not into orders.
     */
    private List<OrdersHistoryItem> shownOrders = new ArrayList<>();
    private OrdersHistoryItem selected;
    private OrderScreen currentItem = OrderScreen.ORDERS_LIST;
    /**
     * Starts on the finished tab; the canceled tab is tab 1.
     */
    private OrderOptionsDialog.StateFilter stateFilter = OrderOptionsDialog.StateFilter.FINISHED;
    private int ownershipFilter = FILTER_ALL;
    /**
     * When set, a load with no selection picks the first finished order, and the details screen
     * moves on to the feedback form while feedback is still required.
     */
    private boolean feedbackVisible;
    private boolean feedbackSent;
    /**
     * True while a load runs. resetFilters then keeps a detail screen that has no selection
     * instead of falling back to the list.
     */
    private boolean loading;

    public OrdersHistoryPresenter(Context context) {
        this.context = context;
    }

    @Override
    public void setListener(OrdersHistoryListener value) {
        listener = value;
    }

    @Override
    public void setView(OrdersHistoryView view) {
        this.view = view;
    }

    /** Wires the view's list, tabs and chat to this presenter and loads the orders. */
    @Override
    public void start() {
        // Pull-to-refresh on the list reloads the whole history.
        view.setListView(() -> {
            refreshOrders();
            return Unit.INSTANCE;
        });
        view.setupStateFilterTabs(tab -> {
            // Tab 1 is the canceled tab; any other value, including null, means the finished tab.
            stateFilter = Integer.valueOf(1).equals(tab)
                    ? OrderOptionsDialog.StateFilter.CANCELED : OrderOptionsDialog.StateFilter.FINISHED;
            showList();
            return Unit.INSTANCE;
        });
        view.setupOrdersAdapter(position -> {
            // The view's positions refer to shownOrders.
            onOrderClicked((Integer) position);
            return Unit.INSTANCE;
        });
        view.setChatListener(this);
        refreshOrders();
    }

    @Override
    public void setupTopBar(TopBarView topBar, Action action) {
        this.topBar = topBar;
        this.backAction = action;
        view.setupTopBarWithTitle(topBar, action, titleOf(currentItem));
    }

    /** In start mode the finished order waits for its feedback until it is sent. */
    @Override
    public boolean isFeedbackRequired() {
        // Feedback is required only in rating mode, only before it has been sent from this screen,
        // and only for a selected finished order that has no given feedback.
        if (!feedbackVisible || feedbackSent || selected == null || !selected.isFinished()) {
            return false;
        }
        Feedback feedback = selected.getFeedback();
        return feedback == null || !feedback.isGiven();
    }

    @Override
    public void setFeedbackVisible(boolean value) {
        feedbackVisible = value;
    }

    @Override
    public OrderOptionsDialog.StateFilter getStateFilter() {
        return stateFilter;
    }

    /** Loads the history again; the screen shown is refreshed when it arrives. */
    @Override
    public void refreshOrders() {
        showLoading();
        disposables.add(((Single<?>) OrderFormatter.getInstance().loadHistory())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> onOrdersLoaded((List<?>) items), this::onLoadError));
    }

    private void onOrdersLoaded(List<?> items) {
        hideLoading();
        orders.clear();
        for (Object item : items) {
            if (item instanceof OrdersHistoryItem) {
                orders.add((OrdersHistoryItem) item);
            }
        }
        // The selection is swapped for the equal order from the new load, so later screens use the
        // fresh item; a selection missing from the new load is dropped.
        if (selected != null) {
            int index = orders.indexOf(selected);
            selected = index >= 0 ? orders.get(index) : null;
        }
        if (selected == null && feedbackVisible) {
            // Opened after an order finished: the newest finished order is the one to rate.
            for (OrdersHistoryItem item : orders) {
                if (item.isFinished()) {
                    selected = item;
                    break;
                }
            }
        }
        // Redraws whichever screen is current with the new data.
        resetFilters();
    }

    private void onLoadError(Throwable error) {
        hideLoading();
        ErrorLogger.getInstance().log(error);
        view.showSnackbar(context.getString(R.string.orders_history_load_error),
                context.getString(R.string.orders_history_retry), () -> {
                    refreshOrders();
                    return Unit.INSTANCE;
                });
        // After a failed load, only the list is redrawn; other screens keep what they show, and
        // the snackbar's retry reloads.
        if (currentItem == OrderScreen.ORDERS_LIST) {
            showList();
        }
    }

    /** Shows the current screen again, with the list's filters applied anew. */
    @Override
    public void resetFilters() {
        if (view == null) {
            return;
        }
        if (topBar != null) {
            view.setTopBarTitle(titleOf(currentItem), null);
        }
        // Every screen except the list needs a selection. While a load runs, the screen is kept
        // until onOrdersLoaded calls this again; otherwise the list is shown instead.
        if (selected == null && currentItem != OrderScreen.ORDERS_LIST) {
            if (loading) {
                return;
            }
            currentItem = OrderScreen.ORDERS_LIST;
        }
        switch (currentItem) {
            case ORDERS_LIST:
                view.hideItemActions();
                if (listener != null) {
                    listener.handleListMode();
                }
                showList();
                break;
            case ORDER_DETAIL:
                // withDetails may load the details first, so the details appear once the load
                // ends, or a snackbar appears if it fails.
                withDetails(selected, this::showDetail);
                break;
            case ORDER_FEEDBACK:
                // In rating mode, the listener is told to switch to its start layout before the
                // form shows.
                if (feedbackVisible && listener != null) {
                    listener.handleStartMode();
                }
                withDetails(selected, this::showFeedback);
                break;
            case ORDER_COMMENT:
                view.showCommentEditor();
                break;
            case ORDER_TRACK:
                view.showRepeatOrder(selected);
                break;
            case ORDER_CHAT:
            case ORDER_CHAT_MAP:
                // Only OrdersHistoryViewImpl can show the chat, with or without the map; any other
                // view shows the order's details instead.
                if (view instanceof OrdersHistoryViewImpl) {
                    ((OrdersHistoryViewImpl) view).showChat(selected, currentItem == OrderScreen.ORDER_CHAT_MAP);
                } else {
                    view.showItemDetails(selected);
                }
                break;
        }
    }

    private void showList() {
        // The filtered list is stored before it is shown so that click positions match it; the
        // view gets a copy.
        shownOrders = filter(orders);
        view.showFilteredItems(new ArrayList<>(shownOrders));
        boolean familyOrders = false;
        // The family chips are offered only when at least one order belongs to a family owner or a
        // family member.
        for (OrdersHistoryItem item : orders) {
            familyOrders |= item.isFamilyMemberOrder() || item.isFamilyOwnerOrder();
        }
        view.updateStateFilter(familyOrders, chip -> {
            // The chip's value becomes the ownership filter, and the list is redrawn.
            ownershipFilter = (Integer) chip;
            showList();
            return Unit.INSTANCE;
        });
    }

    private List<OrdersHistoryItem> filter(List<OrdersHistoryItem> source) {
        List<OrdersHistoryItem> result = new ArrayList<>();
        for (OrdersHistoryItem item : source) {
            // On the canceled tab only aborted orders pass the state check; on the finished tab
            // every other order passes. FILTER_OWN excludes only family member orders, so a family
            // owner's orders count as the client's own. Example: an aborted member order shows
            // only on the canceled tab, and only with the all or family chip.
            boolean stateMatches = stateFilter == OrderOptionsDialog.StateFilter.CANCELED ? item.isAborted() : !item.isAborted();
            boolean ownerMatches = ownershipFilter == FILTER_ALL
                    || (ownershipFilter == FILTER_OWN && !item.isFamilyMemberOrder())
                    || (ownershipFilter == FILTER_FAMILY && item.isFamilyMemberOrder());
            if (stateMatches && ownerMatches) {
                result.add(item);
            }
        }
        return result;
    }

    private void onOrderClicked(int position) {
        // A position outside the list shown, for example one from an older list, is ignored.
        if (position < 0 || position >= shownOrders.size()) {
            return;
        }
        selected = shownOrders.get(position);
        // A newly opened order starts with its feedback not yet sent.
        feedbackSent = false;
        setCurrentItem(OrderScreen.ORDER_DETAIL);
        resetFilters();
    }

    /** Runs the action once the order's details are loaded, loading them first when needed. */
    private void withDetails(OrdersHistoryItem item, Runnable action) {
        // resetFilters calls this only when there is a selection. If the details are already
        // loaded, the action runs at once; otherwise it runs on the main thread after the load. On
        // failure the action is skipped, and the snackbar's retry redraws the current screen,
        // which asks again.
        if (item.isDetailsLoaded()) {
            action.run();
            return;
        }
        showLoading();
        // The loaded value itself is not read; the action works on the order it captured.
        disposables.add(Single.fromCallable(() -> loader.loadDetails(item))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    hideLoading();
                    action.run();
                }, error -> {
                    hideLoading();
                    ErrorLogger.getInstance().log(error);
                    view.showSnackbar(context.getString(R.string.orders_history_details_error),
                            context.getString(R.string.orders_history_retry), () -> {
                                resetFilters();
                                return Unit.INSTANCE;
                            });
                }));
    }

    private void showDetail() {
        // Captured once, so the action callbacks keep this order even if the selection changes
        // later.
        OrdersHistoryItem item = selected;
        view.setTopBarTitle(context.getString(R.string.orders_history_order_title, item.getOrderId()), null);
        view.showItemDetails(item);
        // The callbacks are repeat, return trip, receipts and a screen switch; a null screen asks
        // the listener for the order's summary instead.
        view.showItemActions(item,
                () -> {
                    repeatOrder(item, true);
                    return Unit.INSTANCE;
                },
                () -> {
                    repeatOrder(item, false);
                    return Unit.INSTANCE;
                },
                () -> {
                    if (listener != null) {
                        listener.onItemAction(item, this::openReceipt);
                    }
                    return Unit.INSTANCE;
                },
                screen -> {
                    if (screen == null) {
                        // No screen: the order's summary (OrderOptionsDialog) is asked for.
                        if (listener != null) {
                            listener.onItemSelected(item);
                        }
                        return Unit.INSTANCE;
                    }
                    OrderScreen target = (OrderScreen) screen;
                    if (target == OrderScreen.ORDER_FEEDBACK) {
                        // Opening the form afresh allows a new send.
                        feedbackSent = false;
                    }
                    setCurrentItem(target);
                    resetFilters();
                    return Unit.INSTANCE;
                });
        // In rating mode, while feedback is still required, the details move straight on to the
        // feedback form, so the form's back action comes back to it until feedback has been sent.
        if (isFeedbackRequired()) {
            setCurrentItem(OrderScreen.ORDER_FEEDBACK);
            resetFilters();
        }
    }

    private void showFeedback() {
        OrdersHistoryItem item = selected;
        Feedback given = item.getFeedback();
        // The form is editable only if nothing was sent on this visit and the order has no given
        // feedback.
        boolean editable = !feedbackSent && (given == null || !given.isGiven());
        // The form is cleared only when a different order is edited, so returning from the comment
        // editor keeps the rating and the text.
        if (editable && !item.equals(view.getEditedHistoryItem())) {
            view.clearFeedbackForm();
        }
        // The callbacks are, in order: send, back to details, comment editor, remove photo,
        // repeat, open the media viewer, reset the form, hide the keyboard, and restore a given
        // rating. Sending starts enabled only for an editable form that already has a rating.
        view.showOrderEditor(item,
                () -> {
                    closeFeedback();
                    return Unit.INSTANCE;
                },
                () -> {
                    setCurrentItem(OrderScreen.ORDER_DETAIL);
                    resetFilters();
                    return Unit.INSTANCE;
                },
                true,
                OrderManager2.getInstance().isPhotosAllowed(),
                () -> {
                    setCurrentItem(OrderScreen.ORDER_COMMENT);
                    resetFilters();
                    return Unit.INSTANCE;
                },
                index -> {
                    int i = (Integer) index;
                    // Indexes outside the selected images are ignored.
                    if (i >= 0 && i < PhotoSelection.getInstance().getSelectedImages().size()) {
                        PhotoSelection.getInstance().removeImage(i);
                    }
                    return Unit.INSTANCE;
                },
                () -> {
                    repeatOrder(item, true);
                    return Unit.INSTANCE;
                },
                () -> {
                    if (listener != null) {
                        listener.onOpenMediaViewer(null, false, null);
                    }
                    return Unit.INSTANCE;
                },
                () -> {
                    view.resetFeedbackForm();
                    return Unit.INSTANCE;
                },
                false,
                editable,
                item.isFinished(),
                () -> {
                    if (listener != null) {
                        listener.onHideKeyboard(view.getCommentInput());
                    }
                    return Unit.INSTANCE;
                },
                editable && view.getRatingValue() > 0,
                () -> {
                    if (given != null && given.isGiven()) {
                        view.selectRating(given.getRating());
                    }
                    return Unit.INSTANCE;
                });
        // Feedback that was sent or already given shows as sent and read-only.
        view.setFeedbackWasSent(!editable);
        view.setFeedbackEnabled(editable, true);
    }

    /**
     * Sends the feedback on the order shown. A low rating (1 or 2 stars) needs a comment: the
     * listener asks for one instead. While it is sent the listener shows the sending state.
     */
    @Override
    public void closeFeedback() {
        OrdersHistoryItem item = selected;
        // Nothing is sent after a successful send, nor while the view has sending disabled.
        if (item == null || feedbackSent || !view.isSendEnabled()) {
            return;
        }
        int rating = view.getRatingValue();
        String comment = view.getCommentValue() != null ? view.getCommentValue().trim() : "";
        // The comment is trimmed first, so spaces alone count as blank. Example: 2 stars with a
        // blank comment goes to the listener's close path instead of being sent, while 2 stars
        // with text, or 3 stars alone, are sent.
        if (rating <= 2 && comment.isEmpty()) {
            if (listener != null) {
                listener.onClose();
            }
            return;
        }
        String favoriteKind = view.getFavoriteKind();
        List<String> answers = new ArrayList<>();
        // The picked answers are sent as their display titles in the current language.
        List<FinishOrderAnswer> picked = OrderManager2.getInstance().getSelectedFeedback(true);
        if (picked != null) {
            for (FinishOrderAnswer answer : picked) {
                answers.add(context.getString(answer.getTitle()));
            }
        }
        // The photos are copied now, before the background send, so later changes to the selection
        // do not change what is sent.
        List<String> photos = new ArrayList<>(PhotoSelection.getInstance().getSelectedImagesStubs());
        view.hideKeyboard();
        if (listener != null) {
            listener.onRatingChanged();
        }
        // Sends the feedback and then reloads the details in one background call; a failure in
        // either step goes to the error handler.
        disposables.add(Single.fromCallable(() -> {
                    loader.sendFeedback(item, rating, comment, favoriteKind, answers, photos);
                    return loader.loadDetails(item);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updated -> {
                    // Only on success is the order marked as sent and the photo selection cleared.
                    feedbackSent = true;
                    view.setFeedbackWasSent(true);
                    view.setFeedbackEnabled(false, true);
                    if (listener != null) {
                        listener.onFeedbackSent();
                    }
                    View anchor = listener != null ? listener.getFeedbackView() : null;
                    view.showFeedbackResult(null, context.getString(R.string.feedback_sent_msg), anchor);
                    PhotoSelection.getInstance().clear();
                }, error -> {
                    ErrorLogger.getInstance().log(error);
                    if (listener != null) {
                        // On failure, the listener first ends its sending state and then reports
                        // the failure; feedbackSent stays false, so the form can send again.
                        listener.onFeedbackSent();
                        listener.onFeedbackSendFailed();
                    }
                }));
    }

    /**
     * Puts the order's route (forward, or back for the return trip), crew type, payment and
     * requirements into the new order, then leaves for the main screen.
     */
    private void repeatOrder(OrdersHistoryItem item, boolean forward) {
        // The route and options come from the order's details, so those are loaded first if they
        // are missing.
        withDetails(item, () -> {
            applier.applyClientInfo(item);
            applier.applyCrewType(item);
            applier.applyPaymentOptions(item);
            applier.applyBonusOption(item);
            applier.applyRequirements(item);
            applier.restoreAddressesFromHistory(item, forward);
            if (forward) {
                // Only the forward trip takes the departure details parsed from the title.
                applier.parseDepartureDetailsFromTitle(item);
            }
            Analytics.getInstance().logEvent(forward ? "on_history_repeat_order" : "on_history_return_order", new android.os.Bundle());
            if (listener != null) {
                // The listener is told only after every field has been applied.
                listener.onTabChanged();
            }
        });
    }

    /** Opens the receipt's page, when it has one. */
    private void openReceipt(Map<String, Object> operation) {
        // Only a non-empty "url" entry counts as a link; otherwise the no-link message shows.
        Object url = operation != null ? operation.get("url") : null;
        if (url == null || url.toString().isEmpty()) {
            view.showFeedbackResult(context.getString(R.string.fiscal_operation_no_link), null, null);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
            // NEW_TASK lets the start work from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            view.showFeedbackResult(context.getString(R.string.fiscal_operation_no_browser), null, null);
        }
    }

    @Override
    public void showLoading() {
        // The flag is kept for any view, but only OrdersHistoryViewImpl shows a progress.
        loading = true;
        if (view instanceof OrdersHistoryViewImpl) {
            ((OrdersHistoryViewImpl) view).setLoading(true);
        }
    }

    /** Nothing to show for now: the list is emptied and pending loads are dropped. */
    @Override
    public void showEmptyState() {
        // Clearing drops pending loads, so their results cannot refill the emptied list. loading
        // is reset here because their hideLoading will not run.
        disposables.clear();
        loading = false;
        if (view != null) {
            view.clearHistory();
        }
    }

    @Override
    public void hideLoading() {
        loading = false;
        if (view instanceof OrdersHistoryViewImpl) {
            ((OrdersHistoryViewImpl) view).setLoading(false);
        }
    }

    @Override
    public void setCurrentItem(OrderScreen value) {
        currentItem = value;
    }

    @Override
    public OrderScreen getCurrentItem() {
        return currentItem;
    }

    /** Records the screen views for the analytics. */
    @Override
    public ScreenPresenter getPresenter() {
        return Analytics.getInstance();
    }

    /**
     * The detail title includes the order id when there is a selection and falls back to the plain
     * history title otherwise.
     */
    private String titleOf(OrderScreen screen) {
        switch (screen) {
            case ORDER_FEEDBACK:
            case ORDER_COMMENT:
                return context.getString(R.string.orders_history_feedback_title);
            case ORDER_TRACK:
                return context.getString(R.string.orders_history_track_title);
            case ORDER_CHAT:
            case ORDER_CHAT_MAP:
                return context.getString(R.string.orders_history_chat_title);
            case ORDER_DETAIL:
                return selected != null
                        ? context.getString(R.string.orders_history_order_title, selected.getOrderId())
                        : context.getString(R.string.orders_history_title);
            case ORDERS_LIST:
            default:
                return context.getString(R.string.orders_history_title);
        }
    }

    // Chat of a finished order

    @Override
    public boolean handleListenerError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        // After logging, returning true reports the chat error as handled.
        return true;
    }

    @Override
    public void onAttach() {
        view.hideItemActions();
    }

    @Override
    public void onDetach() {
        view.hideKeyboard();
    }

    @Override
    public void onRefreshRequested() {
        resetFilters();
    }

    @Override
    public void onMessagesReady() {
        hideLoading();
    }

    /** The chat asks for the map (the order's route) or back to the plain chat. */
    @Override
    public void onChatAction(MapMode mode) {
        // Each request switches between the plain chat and the chat with the map, then redraws the
        // screen.
        setCurrentItem(currentItem == OrderScreen.ORDER_CHAT_MAP ? OrderScreen.ORDER_CHAT : OrderScreen.ORDER_CHAT_MAP);
        resetFilters();
    }

    @Override
    public void onHistoryRequested() {
        // Only raises the loading state; onMessagesReady lowers it again.
        showLoading();
    }
}
