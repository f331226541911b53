package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.StickyHeaderDecoration;
import com.zenrenix.taxophone.view.view.base.CustomLinearLayoutManager;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.ui.adapters.ChatAdapter;
import app.ui.adapters.ChatAnswerAdapter;
import app.ui.base.ExtendedTextInputFilter;
import app.ui.base.OverscrollDisabledLayout;

import text.DateUtils;
import text.NumberUtils;
import text.ScreenUtils;
import text.SpanUtils;

import analytics.Analytics;
import history.OrderFormatter;
import logging.ErrorLogger;
import dialogs.AlertDialogs;
import config.AppConfig;
import topbar.BackgroundType;
import types.MapMode;
import orders.OrderManager2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ChatView extends OverscrollDisabledLayout implements ChatAdapter.ChatListener {

    public static final int screenHeight = ScreenUtils.getScreenHeight();
    public static final int keyboardThreshold = ScreenUtils.dpToPxInt(200);
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final List<String> standardMessages = getStandardMessagesList();
    private ChatViewListener listener;
    private AccelerationView.DisplayState displayState;
    private WorkMode workMode;
    private ScrollState previousState;
    private ScrollState currentState;
    private StateListener stateListener;
    private boolean allowReadUpdates = true;
    private TopBarView topBarView;

    private ImageView backgroundImage;
    private TextView noMsgText;
    private EditText messageInput;
    private ImageButton locationButton;
    private ImageButton sendButton;
    private RecyclerView messagesRecycler;
    private RecyclerView templatesRecycler;
    private boolean templatesAdded;

    private View messagesButton;
    private TextView messagesCount;
    private ProgressBar progressBar;
    private ProgressBar sendProgress;

    private Handler handler;
    private Runnable pendingRunnable;

    private long lastReadId;
    private long lastSeenId;
    private long oldestMessageId;
    private int historyLoadCount;
    private boolean internetAvailable = true;
    private boolean scrolledByUser = false;

    private boolean scrollToUnread;
    private ChatAdapter messagesAdapter;
    private CustomLinearLayoutManager layoutManager;
    private boolean globalLayoutAdded;
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = this::updateKeyboardState;
    private CrewInfo crewInfo;
    private CreatedOrder createdOrder;
    private OrdersHistoryItem historyItem;
    private ChatMessage pendingMessage;
    private Disposable orderDisposable;
    private Disposable loadMessagesDisposable;

    public ChatView(Context context) {
        super(context);
        init();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setListener(ChatViewListener listener) {
        this.listener = listener;
    }

    public void setCreatedOrder(CreatedOrder createdOrder) {
        this.createdOrder = createdOrder;
        this.historyItem = null;
    }

    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
        this.createdOrder = null;
    }

    public void setInternetAvailable(boolean available) {
        this.internetAvailable = available;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        updateWorkModeViews();
    }

    public void setDisplayState(AccelerationView.DisplayState state) {
        this.displayState = state;
    }

    public AccelerationView.DisplayState getDisplayState() {
        return displayState;
    }

    public void reloadState() {
        if (workMode == WorkMode.STATE) {
            cancelOrderLoad();
            loadOrderMessages();

            cancelMessagesLoad();
            loadMessages(false);
        }
    }

    private boolean hasOrder() {
        return createdOrder != null || historyItem != null;
    }

    public void onLocationReceived(Location location) {
        if (location != null &&
                location.getLongitude() != 0 &&
                location.getLatitude() != 0) {
            pendingMessage = createLocationMessage(location);
            if (pendingMessage != null) {
                sendMessage();
            }
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_view, this, true);
        findViews();
        setupInputFilters();
        setupButtonIcons();
        setupTopBar();
        setupStateListener();
        setupInputWatcher();
        setupMessagesList();
        setupTemplates();
        setupScrollListener();
        scrollToLastRead();
        setupSendButton();
        setupLocationButton();
        initState();
        setupMessagesButton();
    }

    private void initState() {
        displayState = AccelerationView.DisplayState.HIDDEN;
        currentState = previousState = ScrollState.STATE_CLOSED;
        lastReadId = OrderManager2.getInstance().getSavedLastReadId();
        lastSeenId = OrderManager2.getInstance().getSavedLastSeenId();
    }

    private void setupMessagesList() {
        messagesAdapter = new ChatAdapter(getContext());
        messagesAdapter.setListener(this);
        layoutManager = new CustomLinearLayoutManager(getContext());
        messagesRecycler.setLayoutManager(layoutManager);
        messagesRecycler.addItemDecoration(new StickyHeaderDecoration(messagesAdapter));
        messagesRecycler.setAdapter(messagesAdapter);
        int spacing = (int) getResources().getDimension(R.dimen.small_margin);
        messagesRecycler.addItemDecoration(new ChatAdapter.SpacingDecoration(spacing, 0));
    }

    private void setupTemplates() {
        ChatAnswerAdapter adapter = new ChatAnswerAdapter();
        adapter.setAnswers(standardMessages);
        adapter.setOnItemClickListener(this::onTemplateSelected);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        if (!templatesAdded) {
            templatesAdded = true;
            int spacing = R.dimen.normal_margin;
            templatesRecycler.addItemDecoration(new SpacingDecoration(getContext(), spacing));
        }
        templatesRecycler.setAlpha(0.0f);
        templatesRecycler.setLayoutManager(layoutManager);
        templatesRecycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void observeLayoutChanges() {
        getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    private void onTemplateSelected(int pos) {
        final List<ChatMessage> messages = messagesAdapter.getItems(true);
        if ((messages == null || messages.isEmpty()) &&
                pos >= 0 && pos < standardMessages.size()) {
            messageInput.setText(standardMessages.get(pos));
        }
    }

    // The keyboard counts as open when the view is shorter than the screen by more than the threshold.
    private void updateKeyboardState() {
        if (screenHeight - getHeight() > keyboardThreshold) {
            currentState = ScrollState.STATE_OPENED;
        } else {
            currentState = ScrollState.STATE_CLOSED;
        }
        if (previousState != currentState &&
                displayState == AccelerationView.DisplayState.VISIBLE) {
            stateListener.onStateChanged(currentState);
        }
        previousState = currentState;
    }

    private void handleStateChange(ScrollState state) {
        final List<ChatMessage> messages = messagesAdapter.getItems(true);
        if (state == ScrollState.STATE_OPENED) {
            templatesRecycler.setAlpha(0.0f);
            if (messages != null && !messages.isEmpty() && isLastMessageAt(false)) {
                scrollToPosition(messages.size() - 1);
            }
        } else if (state == ScrollState.STATE_CLOSED) {
            if (messages == null || messages.isEmpty()) {
                templatesRecycler.setAlpha(1.0f);
            }
        }
    }

    private void setupStateListener() {
        stateListener = this::handleStateChange;
    }

    private void setupInputWatcher() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (displayState == AccelerationView.DisplayState.VISIBLE) {
                    sendButton.setEnabled(!s.toString().isEmpty());
                    pendingMessage = createTextMessage();
                    sendButton.setEnabled(pendingMessage != null);
                }
            }
        });
    }

    private void setupTopBar() {
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.setCloseByTouching(false);
        topBarView.setClickListener(this::onTopBarClick);
        topBarView.setTitleSingleLine();
        topBarView.onContentReady();
    }

    private void setupInputFilters() {
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(messageInput.getFilters()));
        filters.add(new ExtendedTextInputFilter());
        InputFilter[] allInputFilters = new InputFilter[filters.size()];
        filters.toArray(allInputFilters);
        messageInput.setFilters(allInputFilters);
    }

    private void setupButtonIcons() {
        locationButton.setImageDrawable(BitmapUtils.getTintedSelector(getContext(), R.drawable.ic_get_current_location,
                R.color.no_msg_text_color, R.color.attrs_divider_color));
        sendButton.setImageDrawable(BitmapUtils.getTintedSelector(getContext(), R.drawable.ic_send_message,
                R.color.accent, R.color.accent_darken));
    }

    private void setupSendButton() {
        sendButton.setOnClickListener(v -> sendMessage());
    }

    private void setupLocationButton() {
        locationButton.setOnClickListener(this::onCurrentLocationClick);
    }

    private void sendMessage() {
        if (pendingMessage != null) {
            final ChatMessage message = pendingMessage;
            allowReadUpdates = false;
            sendButton.setAlpha(0.0f);
            sendButton.setEnabled(false);
            sendProgress.setAlpha(1.0f);
            cancelMessagesLoad();
            if (internetAvailable) {
                Disposable disp = Completable.timer(500L, TimeUnit.MILLISECONDS)
                        .andThen(OrderManager2.getInstance().sendPendingMessage(message))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(sent -> onMessageSent(message), this::onLoadError);
                disposables.add(disp);
            } else {
                showSendErrorDialog();
            }
        }
    }

    private void showSendErrorDialog() {
        new AlertDialogs.Builder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.chat_msg_send_error_dialog_msg)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, this::retrySend)
                .setNegativeButton(R.string.app_cancel, this::resetSendButton)
                .setCancelable(false)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    public void retrySend() {
        sendMessage();
    }

    public void resetSendButton() {
        sendButton.setEnabled(true);
        sendProgress.setAlpha(0.0f);
        sendButton.setAlpha(1.0f);
    }

    private void onMessageSent(ChatMessage message) {
        // The message sent, not the one typed since.
        pendingMessage = message;
        appendPendingMessage();
        loadMessages(isEmptyStateMode());
        messageInput.setText(null);
        sendButton.setEnabled(true);
        pendingMessage = null;
        sendProgress.setAlpha(0.0f);
        sendButton.setAlpha(1.0f);
        List<ChatMessage> messages = messagesAdapter.getItems(true);
        if (messages != null && !messages.isEmpty() && isLastMessageAt(true)) {
            scrollToPosition(messages.size() - 1);
        }
        OrderManager2.getInstance().setCurrentMessage(null);
    }

    private boolean isEmptyStateMode() {
        List<ChatMessage> messages = messagesAdapter.getItems(true);
        return workMode == WorkMode.STATE && (messages == null || messages.isEmpty());
    }

    private void appendPendingMessage() {
        List<ChatMessage> messages = messagesAdapter.getItems(false);
        if (messages == null) {
            messages = new ArrayList<>();
            messages.add(pendingMessage);
            messagesAdapter.setMessages(messages);
            messagesAdapter.notifyItemInserted(0);
            if (!messages.isEmpty()) {
                showMessages(messages);
            }
        } else {
            messages.add(pendingMessage);
            messagesAdapter.setMessages(messages);
            messagesAdapter.notifyItemInserted(messagesAdapter.getItemCount() - 1);
        }
    }

    private ChatMessage createTextMessage() {
        ChatMessage msg = null;
        if (messageInput.getText() != null && !messageInput.getText().toString().trim().isEmpty()) {
            msg = new ChatMessage(messageInput.getText().toString().trim());
            msg.setStatus(ChatMessage.Status.SENDING);
            msg.setId(NumberUtils.randomInt(0, Integer.MAX_VALUE - 1));
            msg.setSenderType(ChatMessage.SenderType.CLIENT);
            msg.setReceiverType(ChatMessage.SenderType.DRIVER);
            TaxophoneTimeZone zone = OrderManager2.getInstance().getTimeZone();
            if (zone != null) {
                msg.setTime(DateUtils.toTaxophoneTime(new Date(), zone));
            }
        }
        return msg;
    }

    private ChatMessage createLocationMessage(Location location) {
        ChatMessage msg = null;
        if (location != null) {
            String coords = formatCoordinates(location);
            if (coords != null) {
                final String[] latlon = coords.split(",");
                // Location messages carry the coordinates wrapped in a ###{...}### marker.
                if (latlon.length == 2) {
                    coords = String.format("###{\"coords\":[%1$s,%2$s]}###", latlon[0], latlon[1]);
                }
                msg = new ChatMessage(coords);
                msg.setStatus(ChatMessage.Status.SENDING);
                msg.setId(-1);
                msg.setSenderType(ChatMessage.SenderType.CLIENT);
                msg.setReceiverType(ChatMessage.SenderType.DRIVER);
                TaxophoneTimeZone zone = OrderManager2.getInstance().getTimeZone();
                if (zone != null) {
                    msg.setTime(DateUtils.toTaxophoneTime(new Date(), zone));
                }
            }
        }
        return msg;
    }

    private String formatCoordinates(Location location) {
        String coords = null;
        if (location != null) {
            String lat = String.valueOf(NumberUtils.round(location.getLatitude(), 6));
            String lon = String.valueOf(NumberUtils.round(location.getLongitude(), 6));
            if (lat.contains(".")) {
                String before = lat.substring(0, lat.indexOf("."));
                String after = lat.substring(lat.indexOf(".") + 1);
                if (after.length() < 6) {
                    after = after + SpanUtils.repeat("0", 6 - after.length());
                }
                lat = before + "." + after;
            }
            if (lon.contains(".")) {
                String before = lon.substring(0, lon.indexOf("."));
                String after = lon.substring(lon.indexOf(".") + 1);
                if (after.length() < 6) {
                    after = after + SpanUtils.repeat("0", 6 - after.length());
                }
                lon = before + "." + after;
            }
            coords = lat + ", " + lon;
        }
        return coords;
    }

    private void loadMessages(boolean showProgress) {
        if (hasOrder()) {
            if (showProgress) {
                progressBar.setVisibility(VISIBLE);
            }
            loadMessagesDisposable = OrderManager2.getInstance().loadOrderMessages(getIdForRequest())
                    .onBackpressureDrop()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(this::handleError)
                    .subscribe(this::onHistoryLoaded, this::onSendFailed);
            disposables.add(loadMessagesDisposable);
        }
    }

    private void cancelMessagesLoad() {
        if (loadMessagesDisposable != null && !loadMessagesDisposable.isDisposed()) {
            loadMessagesDisposable.dispose();
        }
    }

    private void loadOrderMessages() {
        OrderManager2 manager = OrderManager2.getInstance();
        orderDisposable = manager.loadOrderStatus(getIdForRequest())
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(this::handleError)
                .subscribe(id -> markReadOnLayout(manager, id), ErrorLogger.getInstance()::log);
        disposables.add(orderDisposable);
    }

    private void loadMessagesSince() {
        if (lastReadId > 0 && workMode == WorkMode.STATE) {
            OrderManager2 manager = OrderManager2.getInstance();
            Disposable disp = manager.checkReadStatus(lastReadId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(id -> markRead(manager, id), ErrorLogger.getInstance()::log);
            disposables.add(disp);
        }
    }

    private void markRead(OrderManager2 manager, Long id) {
        manager.setLastMessageRead(id == lastReadId);
    }

    private void markReadOnLayout(OrderManager2 manager, Long id) {
        manager.setLastMessageRead(id == lastReadId);
    }

    private void cancelPendingScroll() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
    }

    private void cancelOrderLoad() {
        if (orderDisposable != null && !orderDisposable.isDisposed()) {
            orderDisposable.dispose();
        }
    }

    private long getIdForRequest() {
        if (createdOrder != null) {
            return createdOrder.getOrderId();
        } else if (historyItem != null) {
            return historyItem.getOrderId();
        }
        return -1;
    }

    private boolean handleError(Throwable throwable) {
        if (listener != null) {
            return listener.handleListenerError(throwable);
        }
        return false;
    }

    private void setupScrollListener() {
        messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getVisibility() == VISIBLE) {
                    if (!scrolledByUser) {
                        updateUnreadBadge();
                    }
                    if (dy < 0) {
                        trackHistoryMessage(messagesAdapter.getStickyItem());
                    }
                }
            }
        });
    }

    private void scrollToPosition(int position) {
        messagesRecycler.smoothScrollToPosition(position);
    }

    private void scrollToLastRead() {
        if (!globalLayoutAdded) {
            globalLayoutAdded = true;
            messagesRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ChatMessage message = messagesAdapter.getVisibleHeader();
                    if (message != null) {
                        messagesRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        globalLayoutAdded = false;
                        if (lastReadId < message.getId()) {
                            lastReadId = message.getId();
                            OrderManager2.getInstance().saveLastReadId(message.getId());
                            OrderManager2.getInstance().setLastMessageRead(false);
                        }
                    }
                }
            });
        }
    }

    private void trackHistoryMessage(ChatMessage message) {
        if (message != null && message.getId() > 0 && workMode == WorkMode.HISTORY) {
            if (oldestMessageId == 0) {
                historyLoadCount = 1;
                oldestMessageId = message.getId();
            } else if (message.getId() < oldestMessageId) {
                oldestMessageId = message.getId();
                historyLoadCount++;
                boolean canLoadAgain = historyLoadCount == OrderManager2.getInstance().getHistoryPageSize();
                if (canLoadAgain) {
                    historyLoadCount = 0;
                    if (listener != null) {
                        listener.onHistoryRequested();
                    }
                    loadHistory();
                }
            }
        }
    }

    private void onMessagesButtonClick(View viewClicked) {
        if (workMode == WorkMode.STATE) {
            final List<ChatMessage> messages = messagesAdapter.getItems(true);
            if (messages != null && !messages.isEmpty()) {
                scrollToPosition(messages.size() - 1);
                scrolledByUser = true;
                messagesButton.setVisibility(GONE);
                messagesCount.setText(null);
            }
        }
    }

    private void setupMessagesButton() {
        messagesButton.setVisibility(GONE);
        messagesCount.setText(null);
        ((ImageView) findViewById(R.id.messages_img))
                .setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                        R.drawable.ic_chat_bottom,
                        R.color.white));
        findViewById(R.id.messages_clickable).setOnClickListener(this::onMessagesButtonClick);
    }

    private void updateUnreadBadge() {
        if (workMode == WorkMode.STATE) {
            final int unreadCount = getUnreadCount();
            if (unreadCount > 0 && isMessagesScrollable()) {
                messagesButton.postDelayed(() -> showUnreadCount(unreadCount), 100);
            } else {
                messagesButton.setVisibility(GONE);
                messagesCount.setText(null);
            }
        } else {
            messagesButton.setVisibility(GONE);
            messagesCount.setText(null);
        }
    }

    public boolean isMessagesScrollable() {
        return messagesRecycler.computeHorizontalScrollRange() > messagesRecycler.getWidth()
                || messagesRecycler.computeVerticalScrollRange() > messagesRecycler.getHeight();
    }

    public int getUnreadCount() {
        int count = 0;
        if (lastReadId > 0) {
            List<ChatMessage> items = messagesAdapter.getItems(false);
            if (items != null) {
                int size = items.size();
                int index;
                for (index = 0; index < size; index++) {
                    if (index < 0 || index >= items.size()) {
                        continue;
                    }
                    ChatMessage message = items.get(index);
                    if (message != null && message.getId() == lastReadId) {
                        break;
                    }
                }
                if (index + 1 < items.size()) {
                    List<ChatMessage> messages = items.subList(index + 1, items.size());
                    List<ChatMessage> unread = new ArrayList<>();
                    if (!messages.isEmpty()) {
                        for (ChatMessage message : messages) {
                            if (message != null) {
                                if (message.getSenderType() == ChatMessage.SenderType.CLIENT) {
                                    continue;
                                }
                                unread.add(message);
                            }
                        }
                    }
                    count = unread.size();
                }
            }
        }
        return count;
    }

    private void showUnreadCount(int unreadCount) {
        messagesButton.setVisibility(VISIBLE);
        messagesCount.setText(String.valueOf(unreadCount));
    }

    private void onHistoryLoaded(List<ChatMessage> messages) {
        allowReadUpdates = true;
        showMessages(messages);
    }

    private void onMessagesLoaded(List<ChatMessage> messages) {
        if (workMode == WorkMode.STATE) {
            allowReadUpdates = true;
        }
        showMessages(messages);
        if (listener != null) {
            listener.onMessagesReady();
        }
    }

    private void onLoadError(Throwable throwable) {
        showSendErrorDialog();
        onSendFailed(throwable);
        loadMessages(false);
    }

    private void onSendFailed(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        progressBar.setVisibility(GONE);
        if (workMode == WorkMode.STATE) {
            sendButton.setEnabled(true);
            sendProgress.setAlpha(0.0f);
            sendButton.setAlpha(1.0f);
        }
    }

    private void showMessages(List<ChatMessage> items) {
        progressBar.setVisibility(GONE);
        if (items != null && !items.isEmpty()) {
            if (workMode == WorkMode.HISTORY) {
                updateHistoryList(items);
            } else {
                messagesAdapter.setMessages(items);
                messagesAdapter.notifyDataSetChanged();
                scrollToLastRead();
            }
            hideEmptyState();
            messagesRecycler.setVisibility(VISIBLE);
            templatesRecycler.setAlpha(0.0f);
            if (scrollToUnread) {
                scrollToUnread = false;
                if (workMode == WorkMode.STATE) {
                    layoutManager.scrollToPositionWithOffset(getFirstUnreadMessagePos(), 0);
                } else {
                    layoutManager.scrollToPositionWithOffset(items.size() - 1, 0);
                }
            }
            updateUnreadBadge();
        } else {
            showEmptyState();
            if (previousState == ScrollState.STATE_CLOSED) {
                templatesRecycler.setAlpha(1.0f);
            }
        }
    }

    private void updateHistoryList(List<ChatMessage> newMessages) {
        final List<ChatMessage> items = messagesAdapter.getItems(true);
        if (items == null || items.isEmpty()) {
            messagesAdapter.setMessages(newMessages);
            messagesAdapter.notifyDataSetChanged();
        } else {
            messagesAdapter.setMessages(newMessages);
            List<ChatMessage> newItems = messagesAdapter.getItems(true);
            if (newItems != null && !newItems.isEmpty()) {
                int size = newItems.size();
                for (int i = 0; i < size; i++) {
                    if (i < newItems.size()) {
                        final ChatMessage message = newItems.get(i);
                        if (message != null) {
                            if (!items.contains(message)) {
                                messagesAdapter.notifyItemInserted(i);
                            } else {
                                final ChatMessage source = findMessageIn(items, message.getId());
                                if (source != null && source.getStatus() != message.getStatus()) {
                                    messagesAdapter.notifyItemChanged(i);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private ChatMessage findMessageById(long id) {
        ChatMessage result = null;
        List<ChatMessage> items = messagesAdapter.getItems(false);
        if (items != null && !items.isEmpty()) {
            for (ChatMessage message : items) {
                if (message != null && message.getId() == id) {
                    result = message;
                    break;
                }
            }
        }
        return result;
    }

    private static ChatMessage findMessageIn(List<ChatMessage> list, long id) {
        for (ChatMessage message : list) {
            if (message != null && message.getId() == id) {
                return message;
            }
        }
        return null;
    }

    private void updateLastSeenId(long id) {
        List<ChatMessage> items = messagesAdapter.getItems(true);
        if (items != null && !items.isEmpty()) {
            for (ChatMessage message : items) {
                if (message != null && message.getId() == id
                        && message.getId() > lastSeenId && allowReadUpdates) {
                    lastSeenId = message.getId();
                    OrderManager2.getInstance().saveLastSeenId(lastSeenId);
                    break;
                }
            }
        }
    }

    private void updateLastReadId() {
        List<ChatMessage> items = messagesAdapter.getItems(true);
        if (items != null && !items.isEmpty()) {
            final ChatMessage header = messagesAdapter.getVisibleHeader();
            if (header != null && header.getId() > lastReadId) {
                lastReadId = header.getId();
                OrderManager2.getInstance().saveLastReadId(header.getId());
                OrderManager2.getInstance().setLastMessageRead(false);
            }
        }
    }

    private void onTopBarClick(View v) {
        if (listener != null) {
            cancelPendingScroll();
            listener.onRefreshRequested();
        }
    }

    private void requestRefresh() {
        if (listener != null) {
            listener.onRefreshRequested();
        }
    }

    private void onCurrentLocationClick(View viewClicked) {
        if (listener != null) {
            listener.onChatAction(MapMode.CHAT);
            sendChatCoordEvent();
        }
    }

    private void sendChatCoordEvent() {
        Analytics.getInstance().logEvent("on_chat_coord", new Bundle());
    }

    private int getFirstUnreadMessagePos() {
        int result = 0;
        List<ChatMessage> items = messagesAdapter.getItems(true);
        if (items != null && !items.isEmpty()) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (i < items.size()) {
                    final ChatMessage message = items.get(i);
                    if (message != null && message.getId() == lastReadId) {
                        result = i;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private void updateWorkModeViews() {
        findViewById(R.id.new_msg_group).setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
        topBarView.setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
        if (messagesAdapter != null) {
            messagesAdapter.setState(workMode);
        }
    }

    private void findViews() {
        topBarView = findViewById(R.id.top_bar_view);
        noMsgText = findViewById(R.id.no_msg_text);
        backgroundImage = findViewById(R.id.msg_background);
        locationButton = findViewById(R.id.get_current_location);
        sendButton = findViewById(R.id.send_message);
        sendButton.setEnabled(false);
        messageInput = findViewById(R.id.message_txt);
        templatesRecycler = findViewById(R.id.answers_templates_recycler);
        messagesRecycler = findViewById(R.id.messages_recycler);
        messagesRecycler.setVisibility(INVISIBLE);
        messagesButton = findViewById(R.id.messages_button);
        messagesCount = findViewById(R.id.messages_count);
        progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(GONE);
        sendProgress = findViewById(R.id.send_message_progress);
        sendProgress.setAlpha(0.0f);
    }

    private List<String> getStandardMessagesList() {
        return Collections.unmodifiableList(new ArrayList<String>() {
            {
                add(getResources().getString(R.string.chat_answer_hello));
                add(getResources().getString(R.string.chat_answer_where_you));
                add(getResources().getString(R.string.chat_answer_go));
            }
        });
    }

    @Override
    public void onContentReady() {
        final OrderManager2 manager2 = OrderManager2.getInstance();
        if (manager2.hasCreatedOrder() || workMode == WorkMode.HISTORY) {
            if (hasOrder()) {
                manager2.setWorkMode(workMode);
                if (workMode == WorkMode.STATE) {
                    loadMessages(isEmptyStateMode());
                    loadOrderMessages();
                } else {
                    loadHistory();
                }
                updateTitle();
                updateDriverPhoto();
                fillInputFromPending();
            } else {
                showEmptyState();
                scheduleRefresh();
            }
        } else {
            showEmptyState();
            scheduleRefresh();
        }
    }

    private void fillInputFromPending() {
        if (pendingMessage != null) {
            messageInput.setText(pendingMessage.getText());
        } else {
            messageInput.setText(null);
        }
    }

    private void scheduleRefresh() {
        handler = new Handler();
        pendingRunnable = this::requestRefresh;
        handler.postDelayed(pendingRunnable, 1000);
    }

    private void updateDriverPhoto() {
        if (crewInfo != null) {
            if (crewInfo.getDriverPhoto() == null || crewInfo.getDriverPhoto().isEmpty()) {
                loadDriverImage();
            } else {
                setDriverImage(crewInfo);
            }
        } else if (AppConfig.getInstance().isDriverPhotoEnabled()) {
            topBarView.setDriverPhoto(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_driver, R.color.secondary_text_color));
            topBarView.onContentReady();
        } else {
            topBarView.setDriverPhoto(null);
            topBarView.onContentReady();
        }
    }

    private void loadDriverImage() {
        Disposable disp = AppConfig.getInstance().loadDriverPhoto(crewInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setDriverImage, ErrorLogger.getInstance()::log);
        disposables.add(disp);
    }

    private void setDriverImage(CrewInfo crewInfo) {
        if (AppConfig.getInstance().isDriverPhotoEnabled()) {
            if (crewInfo.getDriverPhoto() != null && !crewInfo.getDriverPhoto().equals("No photo")) {
                final byte[] decodedString = Base64.decode(crewInfo.getDriverPhoto(), Base64.DEFAULT);
                final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                if (decodedByte != null) {
                    topBarView.setDriverPhoto(new BitmapDrawable(getResources(), BitmapUtils.roundBitmap(decodedByte)));
                }
            } else {
                topBarView.setDriverPhoto(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_driver, R.color.secondary_text_color));
            }
            topBarView.onContentReady();
        } else {
            topBarView.setDriverPhoto(null);
            topBarView.onContentReady();
        }
    }

    @Override
    public void showToast(int messageId) {

    }

    private void updateTitle() {
        if (crewInfo != null) {
            topBarView.setTitles(crewInfo.getDriverNameIfExists(), crewInfo.getMarkModelNumber());
        } else {
            topBarView.setTitle(null);
        }
        topBarView.onContentReady();
    }

    private void loadHistory() {
        if (hasOrder()) {
            progressBar.setVisibility(VISIBLE);
            Disposable disp = OrderManager2.getInstance().loadHistoryPage(getIdForRequest())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onMessagesLoaded, this::onSendFailed);
            disposables.add(disp);
        }
    }

    private void hideEmptyState() {
        noMsgText.setText(null);
        noMsgText.setVisibility(GONE);
        backgroundImage.setVisibility(GONE);
    }

    private void showEmptyState() {
        noMsgText.setText(R.string.chat_no_msg);
        noMsgText.setVisibility(VISIBLE);
        backgroundImage.setVisibility(VISIBLE);
    }

    private boolean isLastMessageAt(boolean backwards) {
        boolean result = false;
        try {
            final List<ChatMessage> items = messagesAdapter.getItems(true);
            if (items != null && !items.isEmpty()) {
                ChatMessage source;
                if (backwards) {
                    source = items.get(items.size() - 2);
                } else {
                    source = items.get(items.size() - 1);
                }
                final ChatMessage current = messagesAdapter.getVisibleHeader();
                result = source != null && current != null && source.getId() == current.getId();
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().log(ex);
        }
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scrollToUnread = true;
        observeLayoutChanges();
        if (listener != null) {
            listener.onAttach();
        }
        scrolledByUser = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        cancelOrderLoad();
        loadMessagesSince();
        hideKeyboard(messageInput);
        cancelMessagesLoad();
        scrolledByUser = false;
        if (listener != null) {
            listener.onDetach();
        }
        super.onDetachedFromWindow();
    }

    public void dispose() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onItemClick(final long id) {
        final List<ChatMessage> items = messagesAdapter.getItems(false);
        if (items != null && !items.isEmpty()) {
            for (ChatMessage message : items) {
                if (message != null && message.getId() == id) {
                    if (listener != null) {
                        final String coords = messagesAdapter.extractCoords(message);
                        if (coords != null && !coords.isEmpty()) {
                            final String[] latlon = coords.split(",\\s?");
                            if (latlon.length == 2) {
                                final double lat = NumberUtils.parseDouble(latlon[0]);
                                final double lon = NumberUtils.parseDouble(latlon[1]);
                                if (lat != 0.0d && lon != 0.0d) {
                                    Location chatLocation = new Location("");
                                    chatLocation.setLatitude(lat);
                                    chatLocation.setLongitude(lon);
                                    OrderManager2.getInstance().setDriverLocation(chatLocation);
                                    OrderFormatter.getInstance().updateLocation(chatLocation);
                                    listener.onChatAction(MapMode.DRIVER_LOCATION);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onVisibleItemChanged(long id) {
        updateLastSeenId(id);
        updateLastReadId();
    }

    public enum WorkMode {
        STATE, HISTORY
    }

    enum ScrollState {
        STATE_OPENED, STATE_CLOSED
    }

    public static class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public SpacingDecoration(Context context, int dimen) {
            this.spacing = (int) context.getResources().getDimension(dimen);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, 0, spacing, 0);
        }

    }

    public interface StateListener {
        void onStateChanged(ScrollState state);
    }

    public interface ChatViewListener {
        boolean handleListenerError(Throwable error);

        void onAttach();

        void onDetach();

        void onRefreshRequested();

        void onMessagesReady();

        void onChatAction(MapMode mode);

        void onHistoryRequested();
    }
}
