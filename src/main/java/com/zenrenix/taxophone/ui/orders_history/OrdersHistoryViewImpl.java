/*
 * Builds the orders history screen as one FrameLayout host that shows one panel at a time: the
 * list, an order's details, the feedback form, the comment editor, the track map or the chat. Most
 * panels are created once in the constructor and the feedback wrapper is built on first use;
 * showPanel swaps them in and out. The presenter drives the view through OrdersHistoryView,
 * passing Kotlin function callbacks that are wired to list events, buttons and dialogs. The
 * feedback form and the comment editor share commentInput, and repeatCallback is shared by the
 * details actions and the feedback form. setTopBarTitle does nothing until setupTopBarWithTitle
 * has stored a top bar.
 */
package com.zenrenix.taxophone.ui.orders_history;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryPaymentOptions;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.util.ArrayList;
import java.util.List;

import actions.Action;
import app.orders.history.OrderFeedbackView;
import app.orders.history.OrdersHistoryListView;
import app.orders.history.OrdersHistoryTrackView;
import app.ui.base.OverscrollDisabledLayout;
import history.OrderFormatter;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import payment.PaymentManager;
import topbar.BackgroundType;

/**
 * The orders history screen's view: one of its panels at a time (the list, an order's details
 * with its action buttons, the feedback form, the comment editor, the track map, the chat), a
 * loading indicator and the top bar it was given.
 */
public class OrdersHistoryViewImpl extends OverscrollDisabledLayout implements OrdersHistoryView {

    /**
     * Holds the single visible panel; every switch goes through showPanel, which empties it before
     * adding the next one.
     */
    private final FrameLayout panelContainer;
    private final ProgressBar loadingView;
    /**
     * Made visible only by showHistoryItems for an empty list; showPanel hides it on every real
     * switch.
     */
    private final TextView emptyView;

    private final OrdersHistoryListView listView;
    private final View detailPanel;
    private final OrderFeedbackView feedbackView;
    private final View commentPanel;
    private final EditText commentInput;
    private final OrdersHistoryTrackView trackView;
    private final ChatView chatView;
    /**
     * Null until feedbackPanel() first builds it; after that the same wrapper, with feedbackView
     * inside, is reused.
     */
    private View feedbackPanel;

    private TopBarView topBar;
    /**
     * Read inside the list listener at event time, so a later setListView call replaces what the
     * existing listener runs.
     */
    private Function0 refreshCallback;
    /**
     * Set by showOrderEditor, cleared by clearFeedbackForm, and returned by getEditedHistoryItem.
     */
    private OrdersHistoryItem editedItem;
    /**
     * Written by both showItemActions and showOrderEditor, so the repeat dialog's yes runs
     * whichever of them ran last.
     */
    private Function0 repeatCallback;
    /**
     * Last value given to setFeedbackEnabled; isSendEnabled also checks the sent state and the
     * rating.
     */
    private boolean sendEnabled;

    public OrdersHistoryViewImpl(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.layout_orders_history_view, this, true);
        panelContainer = findViewById(R.id.history_panel_container);
        loadingView = findViewById(R.id.history_loading);
        emptyView = findViewById(R.id.history_empty);

        listView = new OrdersHistoryListView(context);
        // Inflated with panelContainer only for layout params and not attached; showPanel attaches
        // it when it is needed.
        detailPanel = inflater.inflate(R.layout.layout_orders_history_detail, panelContainer, false);
        feedbackView = new OrderFeedbackView(context);
        commentPanel = inflater.inflate(R.layout.layout_orders_history_comment, panelContainer, false);
        commentInput = commentPanel.findViewById(R.id.history_comment_input);
        trackView = new OrdersHistoryTrackView(context);
        chatView = new ChatView(context);
        chatView.setWorkMode(ChatView.WorkMode.HISTORY);
        // The list is the first visible panel.
        showPanel(listView);
    }

    @Override
    protected void onContentReady() {
        // Re-shows the current first child, or the list when the container is empty; an already
        // shown sole panel returns early in showPanel.
        showPanel(panelContainer.getChildCount() > 0 ? panelContainer.getChildAt(0) : listView);
    }

    private void showPanel(View panel) {
        // Showing the panel that is already the only child is skipped, so it is not detached and
        // reattached.
        if (panelContainer.getChildCount() == 1 && panelContainer.getChildAt(0) == panel) {
            return;
        }
        panelContainer.removeAllViews();
        // addView throws IllegalStateException for a view that still has a parent, so the panel is
        // removed from any other parent first.
        if (panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        panelContainer.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Any caller that needs the empty text must set it again after this call, as
        // showHistoryItems does.
        emptyView.setVisibility(GONE);
    }

    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
    }

    // List

    @Override
    public void setListView(Function0 callback) {
        refreshCallback = callback;
        // Adapts the stored Kotlin callback to the list's listener; a null callback makes list
        // events do nothing.
        listView.setListener(() -> {
            if (refreshCallback != null) {
                refreshCallback.invoke();
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setupStateFilterTabs(Function1 callback) {
        // Wraps the callback so it returns Unit.INSTANCE, as the list expects from a Kotlin
        // function.
        listView.setupStateFilterTabs(filter -> {
            callback.invoke(filter);
            return Unit.INSTANCE;
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setupOrdersAdapter(Function1 callback) {
        listView.setupOrdersAdapter(position -> {
            callback.invoke(position);
            return Unit.INSTANCE;
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void showFilteredItems(ArrayList filteredList) {
        showHistoryItems(filteredList);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void showHistoryItems(List orders) {
        // A null list is treated as empty, which shows the empty text; elements are cast to
        // OrdersHistoryItem without a check.
        List<OrdersHistoryItem> items = orders != null ? (List<OrdersHistoryItem>) orders : new ArrayList<>();
        listView.setOrdersListContent(items);
        showPanel(listView);
        // Must come after showPanel, because showPanel hides the empty text.
        emptyView.setVisibility(items.isEmpty() ? VISIBLE : GONE);
    }

    @Override
    public void clearHistory() {
        // Only empties the list; the visible panel and the empty text stay as they are.
        listView.setOrdersListContent(new ArrayList<>());
    }

    /** Shows the family chips (all, own, family members' orders) when there are family orders. */
    @Override
    @SuppressWarnings("unchecked")
    public void updateStateFilter(boolean forceUpdate, Function1 callback) {
        listView.showFilterChips(forceUpdate, filterId -> {
            // Marks the chip as selected before the presenter's callback runs.
            listView.setSelectedFilter(filterId);
            callback.invoke(filterId);
            return Unit.INSTANCE;
        });
    }

    // Top bar

    @Override
    public void setupTopBarWithTitle(TopBarView topBar, Action action, String title) {
        this.topBar = topBar;
        // The whole top bar acts as the back action; a null action makes clicks do nothing.
        topBar.setClickListener(v -> {
            if (action != null) {
                action.call();
            }
        });
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackButtonVisibility(true, false);
        // The given title is passed as the source line with no main title.
        setTopBarTitle(title, null);
    }

    @Override
    public void setTopBarTitle(String source, String mainTitle) {
        // Without a stored top bar this is a no-op.
        if (topBar != null) {
            topBar.setTitles(source, mainTitle);
            // Whether the title shows depends on the source text alone, so a main title with an
            // empty source stays hidden.
            topBar.setShouldShowTitle(!TextUtils.isEmpty(source));
            topBar.onContentReady();
        }
    }

    // Details

    @Override
    public void showItemDetails(OrdersHistoryItem item) {
        // A null item leaves the current panel and its contents unchanged.
        if (item == null) {
            return;
        }
        TextView date = detailPanel.findViewById(R.id.history_detail_date);
        TextView state = detailPanel.findViewById(R.id.history_detail_state);
        LinearLayout route = detailPanel.findViewById(R.id.history_detail_route);
        TextView sum = detailPanel.findViewById(R.id.history_detail_sum);
        TextView payment = detailPanel.findViewById(R.id.history_detail_payment);
        TextView trip = detailPanel.findViewById(R.id.history_detail_trip);
        TextView crew = detailPanel.findViewById(R.id.history_detail_crew);
        TextView requirements = detailPanel.findViewById(R.id.history_detail_requirements);
        TextView feedback = detailPanel.findViewById(R.id.history_detail_feedback);

        OrderFormatter formatter = OrderFormatter.getInstance();
        // Source time wins over create time; if parseDate gives null, the raw string is shown, so
        // an unparsable createTime appears as typed.
        String time = !TextUtils.isEmpty(item.getSourceTime()) ? item.getSourceTime() : item.getCreateTime();
        java.util.Date parsed = TextUtils.isEmpty(time) ? null : formatter.parseDate(time);
        date.setText(parsed != null ? formatter.formatDateHeader(parsed) : time);
        // Any order that is not aborted is shown as finished.
        state.setText(item.isAborted() ? R.string.orders_history_state_aborted : R.string.orders_history_state_finished);

        // The detail panel is reused for every order, so route rows from the previous one are
        // removed first.
        route.removeAllViews();
        if (item.getAddresses() != null) {
            for (AddressAfterCreating address : item.getAddresses()) {
                if (address == null) {
                    continue;
                }
                // One row per non-null address; null entries are skipped.
                TextView line = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.list_item_history_route_point, route, false);
                String title = address.getAddressTitle(AddressAfterCreating.AddressType.DEPARTURE, ", ");
                // Falls back to getTitle when the departure-style title is empty.
                line.setText(TextUtils.isEmpty(title) ? address.getTitle() : title);
                route.addView(line);
            }
        }

        sum.setText(PaymentManager.getInstance().formatAmount(item.getTotalSum()));
        OrderHistoryPaymentOptions options = item.getPaymentOptions();
        // With no payment options, both the text and the row are cleared.
        payment.setText(options != null ? paymentTypeText(options.getPaymentType()) : null);
        payment.setVisibility(options != null ? VISIBLE : GONE);
        // The trip row shows only when the trip time is positive; a zero time hides it even when a
        // distance exists.
        if (options != null && options.getTripTime() > 0) {
            trip.setText(getContext().getString(R.string.orders_history_trip_format,
                    options.getTripTimeText(), options.getTripDistanceText()));
            trip.setVisibility(VISIBLE);
        } else {
            trip.setVisibility(GONE);
        }

        CrewInfo assigned = item.getAssignedCrew();
        // A null car number becomes an empty string, so the line ends with a trailing space.
        crew.setText(assigned != null ? assigned.getCarColor() + " " + assigned.getTitleWithoutColor() + " " + nonNull(assigned.getCarNumber()) : null);
        crew.setVisibility(assigned != null ? VISIBLE : GONE);

        List<String> changed = item.getRequirementsList();
        // The requirements are joined one per line; a null or empty list hides the row.
        requirements.setText(changed != null && !changed.isEmpty() ? TextUtils.join("\n", changed) : null);
        requirements.setVisibility(changed != null && !changed.isEmpty() ? VISIBLE : GONE);

        Feedback given = item.getFeedback();
        // Shows the rating text, followed by the comment on a new line when there is one, only for
        // given feedback.
        if (given != null && given.isGiven()) {
            String text = getContext().getString(R.string.orders_history_feedback_given, given.getRating());
            feedback.setText(TextUtils.isEmpty(given.getComment()) ? text : text + "\n" + given.getComment());
            feedback.setVisibility(VISIBLE);
        } else {
            feedback.setVisibility(GONE);
        }
        // The panel is switched in only after every field has been filled.
        showPanel(detailPanel);
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    /**
     * Maps the payment type code to a label; any other code, null included, falls back to cash, so
     * "qr" gives the QR label and an unknown code gives the cash one.
     */
    private String paymentTypeText(String type) {
        if ("card".equals(type)) return getContext().getString(R.string.orders_history_paid_card);
        if ("qr".equals(type)) return getContext().getString(R.string.orders_history_paid_qr);
        if ("cashless".equals(type)) return getContext().getString(R.string.orders_history_paid_cashless);
        if ("cashless_n_cash".equals(type)) return getContext().getString(R.string.orders_history_paid_cashless_cash);
        return getContext().getString(R.string.orders_history_paid_cash);
    }

    /**
     * The details' buttons: repeat the order, the return trip, the receipts (shown when the order
     * has any) and the ones that open another panel, which report the panel's OrderScreen (null
     * for the order's summary).
     */
    @Override
    @SuppressWarnings("unchecked")
    public void showItemActions(OrdersHistoryItem item, Function0 repeat, Function0 returnTrip,
                                Function0 receipts, Function1 openScreen) {
        // The repeat button does not call this directly; it goes through showRepeatDialog, which
        // reads the field when the user taps yes.
        repeatCallback = repeat;
        View actions = detailPanel.findViewById(R.id.history_detail_actions);
        // Turned visible again here because hideItemActions hides it.
        actions.setVisibility(VISIBLE);
        Button repeatButton = detailPanel.findViewById(R.id.history_action_repeat);
        Button returnButton = detailPanel.findViewById(R.id.history_action_return);
        Button receiptsButton = detailPanel.findViewById(R.id.history_action_receipts);
        Button feedbackButton = detailPanel.findViewById(R.id.history_action_feedback);
        Button trackButton = detailPanel.findViewById(R.id.history_action_track);
        Button chatButton = detailPanel.findViewById(R.id.history_action_chat);
        repeatButton.setOnClickListener(v -> showRepeatDialog(item));
        returnButton.setOnClickListener(v -> returnTrip.invoke());
        // Receipts show only when fiscal operations exist, feedback only for finished orders, and
        // chat only with an assigned crew; track and options always show.
        receiptsButton.setVisibility(item.isFiscalOperationsExists() ? VISIBLE : GONE);
        receiptsButton.setOnClickListener(v -> receipts.invoke());
        feedbackButton.setVisibility(item.isFinished() ? VISIBLE : GONE);
        feedbackButton.setOnClickListener(v -> openScreen.invoke(orderscreen.OrderScreen.ORDER_FEEDBACK));
        trackButton.setOnClickListener(v -> openScreen.invoke(orderscreen.OrderScreen.ORDER_TRACK));
        chatButton.setVisibility(item.getAssignedCrew() != null ? VISIBLE : GONE);
        chatButton.setOnClickListener(v -> openScreen.invoke(orderscreen.OrderScreen.ORDER_CHAT));
        Button optionsButton = detailPanel.findViewById(R.id.history_action_options);
        // A null screen asks for the order's summary.
        optionsButton.setOnClickListener(v -> openScreen.invoke(null));
    }

    @Override
    public void hideItemActions() {
        detailPanel.findViewById(R.id.history_detail_actions).setVisibility(GONE);
    }

    /** Asks before the order is repeated; yes runs the repeat action given with the details. */
    @Override
    public void showRepeatDialog(OrdersHistoryItem item) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.orders_history_repeat_title)
                .setMessage(R.string.orders_history_repeat_msg)
                .setPositiveButton(R.string.app_yes, (d, w) -> {
                    // Read at click time, so a showOrderEditor call made while the dialog is open
                    // changes what yes runs.
                    if (repeatCallback != null) {
                        repeatCallback.invoke();
                    }
                })
                .setNegativeButton(R.string.app_no, null)
                .show();
    }

    /** Tells that the order was canceled, so there is nothing to rate. */
    @Override
    public void showCancelDialog(OrdersHistoryItem cancelledItem) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.orders_history_state_aborted)
                .setMessage(getContext().getString(R.string.orders_history_canceled_msg,
                        cancelledItem != null ? cancelledItem.getOrderId() : 0))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The order's route on the map, as it would be repeated. */
    @Override
    public void showRepeatOrder(OrdersHistoryItem item) {
        // The item is stored as the selected one on the shared OrderFormatter before the track
        // panel is shown.
        OrderFormatter.getInstance().setSelectedItem(item);
        showPanel(trackView);
    }

    /** The chat with the order's driver; onMap shows the order's map above it. */
    public void showChat(OrdersHistoryItem item, boolean onMap) {
        // When onMap is true, the chat is not shown at all; only the track panel is.
        if (onMap) {
            showRepeatOrder(item);
            return;
        }
        chatView.setHistoryItem(item);
        showPanel(chatView);
        // Called explicitly after attaching so the chat sets itself up for the new item.
        chatView.onContentReady();
    }

    @Override
    public void setChatListener(ChatView.ChatViewListener chatViewListener) {
        chatView.setListener(chatViewListener);
    }

    // Feedback

    /**
     * Shows the feedback form for the order: send and close actions, the comment link (shown when
     * commentShown), the photo controls (photosShown, with photo removal, adding and viewing), the
     * repeat button (repeatShown), whether it can still be filled in (editable: else it shows the
     * sent feedback), whether sending is enabled, and onShown once it is on screen. reset clears
     * the form first; onCommentHidden runs when the comment link hides (no rating yet).
     */
    @Override
    @SuppressWarnings("unchecked")
    public void showOrderEditor(OrdersHistoryItem item, Function0 onSend, Function0 onClose, boolean commentShown,
                                boolean photosShown, Function0 onComment, Function1 onPhotoRemoved,
                                Function0 onRepeat, Function0 onAddPhoto, Function0 onPhotoOpen,
                                boolean reset, boolean editable, boolean repeatShown,
                                Function0 onCommentHidden, boolean sendEnabled, Function0 onShown) {
        // Runs before anything else, so the comment copied into the form below is empty after a
        // reset.
        if (reset) {
            feedbackView.reset();
            commentInput.setText(null);
        }
        editedItem = item;
        feedbackView.setHistoryItem(item);
        // Handlers are replaced on every call; a false commentShown or photosShown passes null and
        // drops that link's handler.
        feedbackView.setSendCommentHandler(onSend::invoke);
        feedbackView.setCommentLinkHandler(commentShown ? onComment::invoke : null);
        feedbackView.setAddPhotoLinkHandler(photosShown ? onAddPhoto::invoke : null);
        feedbackView.setShowImageClickHandler(path -> onPhotoOpen.invoke());
        // Only a hidden event runs onCommentHidden; a shown event is ignored.
        feedbackView.setListener(hidden -> {
            if (hidden) {
                onCommentHidden.invoke();
            }
        });
        // Copies the editor's text untrimmed; the editor's done button trims it instead.
        feedbackView.setComment(commentInput.getText().toString());
        // From here on, the repeat dialog's yes runs the feedback form's repeat action.
        repeatCallback = onRepeat;
        View panel = feedbackPanel();
        Button repeatButton = panel.findViewById(R.id.history_feedback_repeat);
        repeatButton.setVisibility(repeatShown ? VISIBLE : GONE);
        repeatButton.setOnClickListener(v -> onRepeat.invoke());
        View closeButton = panel.findViewById(R.id.history_feedback_close);
        closeButton.setOnClickListener(v -> onClose.invoke());
        // A form that cannot be edited is marked as already sent.
        setFeedbackWasSent(!editable);
        // force is true so the send button follows sendEnabled even when the feedback is already
        // marked sent.
        setFeedbackEnabled(sendEnabled, true);
        // The form sets itself up (onContentReady) when the panel is attached.
        showPanel(panel);
        // Runs after the panel is attached, so the form is on screen when the presenter is told.
        onShown.invoke();
    }

    /** The feedback form with the screen's own close and repeat buttons under it. */
    private View feedbackPanel() {
        // feedbackView is added to the holder only once, when the wrapper is first built.
        if (feedbackPanel == null) {
            feedbackPanel = LayoutInflater.from(getContext()).inflate(R.layout.layout_orders_history_feedback, panelContainer, false);
            FrameLayout holder = feedbackPanel.findViewById(R.id.history_feedback_form);
            holder.addView(feedbackView);
        }
        return feedbackPanel;
    }

    @Override
    public void showCommentEditor() {
        Button done = commentPanel.findViewById(R.id.history_comment_done);
        // The done listener is replaced on each call; it trims the text into the form and hides
        // the keyboard but stays on the comment panel.
        done.setOnClickListener(v -> {
            feedbackView.setComment(commentInput.getText().toString().trim());
            hideKeyboard();
        });
        showPanel(commentPanel);
        // Focus is requested after the panel is attached.
        commentInput.requestFocus();
    }

    @Override
    public String getCommentValue() {
        // Returns the raw text, untrimmed.
        return commentInput.getText().toString();
    }

    @Override
    public int getRatingValue() {
        // A negative rating from the form is reported as 0.
        return Math.max(feedbackView.getRatingValue(), 0);
    }

    @Override
    public boolean isSendEnabled() {
        // All three conditions must hold: with sending enabled and nothing sent yet, a rating of 0
        // still gives false.
        return sendEnabled && !feedbackView.getFeedbackWasSent() && getRatingValue() > 0;
    }

    @Override
    public View getCommentInput() {
        return commentInput;
    }

    /** Shows the given stars on the form. */
    @Override
    public void selectRating(int value) {
        // Sets the rating widget directly, without going through the form's own methods.
        feedbackView.orderRating.setRating(value);
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for this view's window, and focus then leaves the comment input.
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        commentInput.clearFocus();
    }

    @Override
    public void clearFeedbackForm() {
        // Unlike resetFeedbackForm, this also clears the comment text and the edited item.
        feedbackView.reset();
        commentInput.setText(null);
        editedItem = null;
    }

    @Override
    public void resetFeedbackForm() {
        feedbackView.reset();
    }

    @Override
    public void setFavoriteKind(String kind) {
        // A null kind is stored as "usual".
        feedbackView.setFavoriteKind(kind != null ? kind : "usual");
    }

    @Override
    public String getFavoriteKind() {
        return feedbackView.getFavoriteKind();
    }

    /** A failure (errorMessage) or a note (buttonText) under the view given (or this screen). */
    @Override
    public void showFeedbackResult(String errorMessage, String buttonText, View view) {
        // A non-empty error wins over the button text; when both are empty nothing is shown.
        String text = !TextUtils.isEmpty(errorMessage) ? errorMessage : buttonText;
        if (!TextUtils.isEmpty(text)) {
            Snackbar.make(view != null ? view : this, text, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void showSnackbar(String actionTitle, String actionText, Function0 callback) {
        // A null title shows as an empty message; the action is added only when both the action
        // text and the callback are given.
        Snackbar snackbar = Snackbar.make(this, actionTitle != null ? actionTitle : "", Snackbar.LENGTH_LONG);
        if (actionText != null && callback != null) {
            snackbar.setAction(actionText, v -> callback.invoke());
        }
        snackbar.show();
    }

    @Override
    public OrdersHistoryItem getEditedHistoryItem() {
        return editedItem;
    }

    @Override
    public void setFeedbackWasSent(boolean value) {
        feedbackView.setFeedbackWasSent(value);
    }

    @Override
    public void setFeedbackEnabled(boolean value, boolean force) {
        // The value is always stored, but it reaches the button only when forced or when nothing
        // has been sent yet, so after sending setFeedbackEnabled(true, false) leaves the button as
        // it was.
        sendEnabled = value;
        if (force || !feedbackView.getFeedbackWasSent()) {
            feedbackView.sendCommentView.setEnabled(value);
        }
    }
}
