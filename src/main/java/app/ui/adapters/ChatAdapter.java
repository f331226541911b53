/*
 * Turns a list of chat messages into a dated RecyclerView list: messages are copied into ChatItem
 * rows, and a header row is inserted before the first message of each calendar day. The inner
 * MessageViewHolder draws client, driver and header rows. Plain text can be copied with a long
 * press, coordinate messages show a location icon, and client rows show a delivery status icon.
 * The StickyHeaders callbacks locate and bind the day header that floats above the list. A scroll
 * listener installed on attach tracks the first and latest visible message and reports the first
 * one to a ChatListener. Call setMessages before the list is laid out, because the position-based
 * callbacks read the built list directly.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.StickyHeaders;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import text.DateUtils;
import text.ScreenUtils;
import text.SpanUtils;

import time.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import locale.LocaleManager;
import orders.OrderManager2;
import recycler.BaseRecyclerAdapter;

public class ChatAdapter extends BaseRecyclerAdapter
        implements StickyHeaders.Callbacks {

    /**
     * Each adapter has its own formatters, built with the app-wide locale, because
     * SimpleDateFormat keeps mutable state between calls.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", LocaleManager.getInstance().getLocale());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", LocaleManager.getInstance().getLocale());

    /**
     * Caps the width of a message bubble at three quarters of the screen width, computed once when
     * the class loads; on a 1080-pixel-wide screen this gives 810.
     */
    private static final int maxBubbleWidth = (int)(ScreenUtils.getScreenWidth() * 0.75);
    /**
     * Start padding for a message without coordinates; bindLocation switches between this and
     * locationPadding.
     */
    private static final int mediumMargin = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.medium_margin);
    private static final int locationPadding = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.location_msg_start_padding);

    private final Context context;

    /**
     * Holds the ChatItem rows produced by buildItems, with the header rows included, so adapter
     * positions index straight into it.
     */
    private List messages;
    /**
     * stickyItem is the message at the top of the visible range; latestItem is the highest-id
     * message seen at the bottom of the visible range while scrolling.
     */
    private ChatItem stickyItem, latestItem;
    /**
     * Status icons are drawn only when this equals WorkMode.STATE.
     */
    private ChatView.WorkMode state;
    private ChatListener listener;
    private RecyclerView recyclerView;

    public ChatAdapter(Context context) {
        this.context = context;
    }

    /**
     * The first call stores whatever it is given; after that, the stored item is replaced only by
     * a non-null item with a larger id, so it never moves back to an older message when the user
     * scrolls up.
     */
    private void keepLatest(ChatItem message) {
        if (latestItem == null) {
            latestItem = message;
        }
        else {
            if (message != null && message.getId() > latestItem.getId()) {
                latestItem = message;
            }
        }
    }

    // A header item with the negated message id precedes the first message of each new day
    private List buildItems(List messages) {
        // The source list is expected to be in time order, because a header is added only when the
        // day moves forward from the last header's day; a message dated earlier than that day gets
        // no header of its own.
        List items = new ArrayList();
        if (messages != null && !messages.isEmpty()) {
            Calendar lastDate = null;
            for (Object item : messages) {
                ChatMessage msg = (ChatMessage) item;
                if (msg != null) {
                    // Dates are compared by day, so two messages at 23:59 and 00:01 on the next
                    // day are separated by a header, while all messages within one day share one
                    // header.
                    Calendar currentDate = DateUtils.getDay(msg.getTime());
                    if (lastDate == null) {
                        lastDate = currentDate;
                        // The header copies the fields of the message it precedes; for a message
                        // with id 42 the header has id -42, so header ids do not clash with
                        // message ids.
                        ChatItem headerMsg = new ChatItem(-msg.getId(), msg.getSenderType(),
                                msg.getReceiverType(), msg.getText(), msg.getTime(),
                                msg.getStatus());
                        headerMsg.type = MessageType.HEADER;
                        headerMsg.date = DateUtils.parseCalendar(msg.getTime());
                        items.add(headerMsg);
                    }
                    else if (currentDate.compareTo(lastDate) > 0) {
                        lastDate = currentDate;
                        ChatItem headerMsg = new ChatItem(-msg.getId(), msg.getSenderType(),
                                msg.getReceiverType(), msg.getText(), msg.getTime(),
                                msg.getStatus());
                        headerMsg.type = MessageType.HEADER;
                        headerMsg.date = DateUtils.parseCalendar(msg.getTime());
                        items.add(headerMsg);
                    }

                    ChatItem chatMsg = new ChatItem(msg.getId(), msg.getSenderType(),
                            msg.getReceiverType(), msg.getText(), msg.getTime(), msg.getStatus());
                    // Any sender other than CLIENT is drawn with the driver layout.
                    chatMsg.type = (msg.getSenderType() == ChatMessage.SenderType.CLIENT) ?
                            MessageType.CLIENT : MessageType.DRIVER;
                    chatMsg.date = DateUtils.parseCalendar(msg.getTime());
                    items.add(chatMsg);
                }
            }
        }

        return items;
    }

    /**
     * Requires a non-null item date. The date is shifted into the departure time zone of the
     * current order; a finished order's chat (no current order) keeps it as it is.
     */
    private Date getItemDate(ChatItem item) {
        OrderManager2 orderManager = OrderManager2.getInstance();
        TaxophoneTimeZone timezone = orderManager.hasCreatedOrder() ? orderManager.getCreatedOrder().getDepartureTimezone() : null;

        return DateFormatter.getInstance().toTimeZone(item.date.getTime(), timezone).getTime();
    }

    public ChatItem getStickyItem() {
        return stickyItem;
    }

    public ChatItem getVisibleHeader() {
        // Prefers the latest item recorded by the scroll listener; before any scroll has happened,
        // it falls back to whatever row is at the last visible position, which may be a header
        // row.
        ChatItem visibleHeader = latestItem;
        if (visibleHeader != null) {
            return visibleHeader;
        }

        if (recyclerView != null) {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

            if (lm instanceof LinearLayoutManager) {
                int lastVisible = ((LinearLayoutManager)lm).findLastVisibleItemPosition();

                if (lastVisible >= 0 && messages != null && !messages.isEmpty()) {
                    visibleHeader = (ChatItem)messages.get(lastVisible);
                }
            }
        }

        return visibleHeader;
    }

    public String extractCoords(ChatMessage msg) {
        // Matches only when the whole text has this shape. For example, a text of three hashes,
        // {"coords":[55.75, 37.61]}, and three hashes returns "55.75, 37.61". The bracketed part
        // may hold only digits, commas, dots, whitespace and minus signs, and it must contain a
        // comma. Anything else yields an empty string, which the binders treat as a plain message.
        Pattern pattern = Pattern.compile("###\\{\"coords\":\\[([\\d,.\\s-]*)\\]\\}###",
                Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(msg.getText());
        if (matcher.matches() && matcher.groupCount() == 1) {
            String coords = matcher.group(1);
            if (coords != null && !coords.isEmpty() && coords.contains(",")) {
                return coords;
            }
        }

        return "";
    }

    public List getItems(boolean withHeaders) {
        // Returns null, not an empty list, when setMessages has never been called; null rows are
        // skipped in the returned copy.
        if (messages == null) {
            return null;
        }

        List items = new ArrayList();
        for (Object item : messages) {
            ChatItem chatItem = (ChatItem)item;
            if (chatItem != null) {
                if (withHeaders) {
                    items.add(chatItem);
                }
                else {
                    if (chatItem.type != MessageType.HEADER) {
                        items.add(chatItem);
                    }
                }
            }
        }

        return items;
    }

    public void bindHolder(MessageViewHolder holder, int position) {
        // Binding is done inside the holder, which reads the row at this position from the built
        // list.
        holder.bind(position);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // View types are MessageType ordinals, as returned by getItemViewType, so each row type
        // gets its own layout; any value other than CLIENT or DRIVER falls to the header layout.
        if (viewType == MessageType.CLIENT.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_client, parent, false);
        } else if (viewType == MessageType.DRIVER.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_driver, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_header, parent, false);
        }

        return new MessageViewHolder(view, viewType);
    }

    public void detachHolder(MessageViewHolder holder) {
        // Detaching needs no extra work here, so this only runs the base adapter's default
        // handling.
        super.onViewDetachedFromWindow(holder);
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    public void setMessages(List messages) {
        // Replaces the rows wholesale; nothing here notifies the RecyclerView, so the caller must
        // refresh it after this call.
        this.messages = buildItems(messages);
    }

    public void setState(ChatView.WorkMode selectedWorkMode) {
        this.state = selectedWorkMode;
    }

    // Callbacks

    @Override
    public boolean isHeader(int position) {
        // The position must be within the built list; a header row is recognised only by its type,
        // not by its negative id.
        ChatItem item = (ChatItem) messages.get(position);
        return item.type == MessageType.HEADER;
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        return R.layout.chat_list_item_header;
    }

    @Override
    public void bindHeader(View header, int headerPosition) {
        // Binds the floating header view rather than a list row, using the same date conversion
        // and format as header rows in the list.
        ChatItem item = (ChatItem) messages.get(headerPosition);
        TextView headerView = header.findViewById(R.id.header);

        Date date = getItemDate(item);
        headerView.setText(dateFormat.format(date));
        if (headerView.getVisibility() != View.VISIBLE) {
            headerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int findHeaderPosition(int childAdapterPosition) {
        // Walks back from the child to the nearest header row. For rows [H1, m1, m2, H2, m3],
        // child 4 resolves to 3 and child 2 resolves to 0. If no header is found, the search stops
        // at position 0 and returns it.
        int headerPosition = childAdapterPosition;
        while (!isHeader(headerPosition)) {
            headerPosition--;

            if (headerPosition < 0) {
                headerPosition = 0;
                break;
            }
        }

        return headerPosition;
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal of the row's type is the view type that onCreateViewHolder and
        // MessageViewHolder branch on.
        ChatItem item = (ChatItem) messages.get(position);

        return item.type.ordinal();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Kept so getVisibleHeader can ask the layout manager for the last visible position.
        this.recyclerView = recyclerView;

        RecyclerView.LayoutManager rvLayoutManager = recyclerView.getLayoutManager();
        // Visibility tracking works only with a LinearLayoutManager; with any other layout
        // manager, no scroll listener is added and stickyItem and latestItem stay unset.
        if (rvLayoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager linearManager = (LinearLayoutManager) rvLayoutManager;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    int firstVisible = linearManager.findFirstVisibleItemPosition();
                    int lastVisible = linearManager.findLastVisibleItemPosition();

                    if (firstVisible >= 0 && messages != null && !messages.isEmpty()) {
                        ChatItem firstItem = (ChatItem)messages.get(firstVisible);
                        // When a day header is the first visible row, the row before it (the last
                        // message of the previous day) is reported instead; at position 0, the
                        // header itself is used.
                        if (firstItem.type == MessageType.HEADER && firstVisible > 0) {
                            firstItem = (ChatItem)messages.get(firstVisible - 1);
                        }

                        if (firstItem != null && listener != null) {
                            listener.onVisibleItemChanged(firstItem.getId());
                        }

                        // Same step-back rule at the bottom edge, so latestItem is updated from a
                        // message row whenever one precedes the header.
                        ChatItem lastItem = (ChatItem)messages.get(lastVisible);
                        stickyItem = firstItem;
                        if (lastItem.type == MessageType.HEADER && lastVisible > 0) {
                            lastItem = (ChatItem)messages.get(lastVisible - 1);
                        }

                        keepLatest(lastItem);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MessageViewHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((MessageViewHolder) holder);
    }

    // Helpers

    enum MessageType {
        /**
         * The order matters: ordinals are used as RecyclerView view types, with HEADER as 0,
         * CLIENT as 1 and DRIVER as 2.
         */
        HEADER, CLIENT, DRIVER
    }

    /**
     * A chat message with a row type and a parsed calendar date added. The adapter reads and
     * writes both private fields directly because the class is nested inside it.
     */
    public static class ChatItem extends ChatMessage {
        private MessageType type;
        private Calendar date;

        public ChatItem(long id, SenderType senderType, SenderType receiverType, String text, String time, Status status) {
            super(id, senderType, receiverType, text, time, status);

            parseDate();
        }

        /**
         * Leaves date null when the message time is null or empty; bindTime and getItemDate then
         * rely on date being set.
         */
        private void parseDate() {
            String time = getTime();
            if (time != null && !time.isEmpty()) {
                date = DateUtils.parseCalendar(time);
            }
        }
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        private final int viewType;
        private TextView headerView;
        private TextView messageView;
        private TextView timeView;
        private ImageView locationView;
        private ImageView statusView;

        /**
         * Looks up only the views that the layout for this type contains. Header holders get just
         * headerView, and driver holders have no statusView, so every binder checks its views for
         * null before using them.
         */
        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            if (viewType == MessageType.HEADER.ordinal()) {
                headerView = itemView.findViewById(R.id.header);
            }
            else if (viewType == MessageType.CLIENT.ordinal()) {
                messageView = itemView.findViewById(R.id.message);
                timeView = itemView.findViewById(R.id.time);
                locationView = itemView.findViewById(R.id.location);
                statusView = itemView.findViewById(R.id.status);
            }
            else if (viewType == MessageType.DRIVER.ordinal()) {
                locationView = itemView.findViewById(R.id.location);

                messageView = itemView.findViewById(R.id.message);
                timeView = itemView.findViewById(R.id.time);
            }
        }

        /**
         * Forwards only the item id; the click is attached only to driver coordinate messages in
         * bindCoordsText.
         */
        private void onMessageClick(ChatItem item, View view) {
            if (listener != null) {
                listener.onItemClick(item.getId());
            }
        }

        private boolean onMessageLongClick(ChatItem item, View view) {
            // Copies the message text and asks the listener for a confirmation toast. Returning
            // false leaves the long-click event unconsumed, so other handling can still see it.
            if (viewType == MessageType.CLIENT.ordinal() || viewType == MessageType.DRIVER.ordinal()) {
                SpanUtils.copyToClipboard(context, item.getText());
                if (listener != null) {
                    listener.showToast(R.string.chat_msg_copy_msg);
                }
            }

            return false;
        }

        private void bindHeader(ChatItem item) {
            if (headerView != null) {
                Date date = getItemDate(item);
                headerView.setText(dateFormat.format(date));
                if (headerView.getVisibility() != View.VISIBLE) {
                    headerView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Shows a fixed label instead of the raw coordinate text. Client coordinate messages are
         * plain and cannot be clicked, while driver ones are styled as an underlined link that
         * reports the item id to the listener.
         */
        private void bindCoordsText(ChatItem item){
            if (messageView != null) {
                messageView.setText(R.string.chat_msg_driver_coords_msg_lable);

                if (viewType == MessageType.CLIENT.ordinal()) {
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color));
                    // Each flag, colour and listener is set on every bind, because recycled
                    // holders keep whatever the previous row set.
                    messageView.setPaintFlags(messageView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                    messageView.setOnClickListener(null);
                }
                else if (viewType == MessageType.DRIVER.ordinal()) {
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.hyperlink_color));
                    messageView.setPaintFlags(messageView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    messageView.setOnClickListener(v -> {
                        onMessageClick(item, v);
                    });
                }
            }
        }

        private void bindStatus(ChatItem item) {
            // Outside STATE mode, the status icon is left exactly as it was last bound.
            if (statusView != null && ChatAdapter.this.state != null &&
                    ChatAdapter.this.state == ChatView.WorkMode.STATE) {
                // DELIVERED, READ and SENDING use their own icons with the same tint; ERROR uses a
                // different tint; any other status hides the icon.
                if (item.getStatus() == ChatMessage.Status.DELIVERED) {
                    statusView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_message_undelivered,
                            R.color.driver_msg_background_color));
                    statusView.setVisibility(View.VISIBLE);
                }
                else if (item.getStatus() == ChatMessage.Status.READ) {
                    statusView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_message_read,
                            R.color.driver_msg_background_color));
                    statusView.setVisibility(View.VISIBLE);
                }
                else if (item.getStatus() == ChatMessage.Status.SENDING) {
                    statusView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_message_sending,
                            R.color.driver_msg_background_color));
                    statusView.setVisibility(View.VISIBLE);
                }
                else if (item.getStatus() == ChatMessage.Status.ERROR) {
                    statusView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_message_error,
                            R.color.enabled_heart_color));
                    statusView.setVisibility(View.VISIBLE);
                }
                else {
                    statusView.setImageDrawable(null);
                    statusView.setVisibility(View.GONE);
                }
            }
        }

        private void bindLocation(ChatItem item) {
            if (locationView != null) {
                // A coordinate message shows the location icon and gets the wider start padding,
                // so the text clears the icon; other messages hide the icon and go back to the
                // medium start padding.
                String coords = ChatAdapter.this.extractCoords(item);
                if (!coords.isEmpty()) {
                    locationView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_get_current_location,
                            R.color.no_msg_text_color));
                    locationView.setVisibility(View.VISIBLE);
                    if (messageView != null) {
                        messageView.setPadding(locationPadding, messageView.getPaddingTop(),
                                messageView.getPaddingEnd(), messageView.getPaddingBottom());
                    }
                }
                else {
                    locationView.setImageDrawable(null);
                    locationView.setVisibility(View.GONE);
                    if (messageView != null) {
                        messageView.setPadding(mediumMargin, messageView.getPaddingTop(),
                                messageView.getPaddingEnd(), messageView.getPaddingBottom());
                    }
                }
            }
        }

        private void bindMessage(ChatItem item) {
            if (messageView != null) {
                // Coordinates are parsed again here rather than shared with bindLocation; the same
                // result drives the text, the enabled state and the long-press action.
                String coords = ChatAdapter.this.extractCoords(item);
                if (!coords.isEmpty()) {
                    bindCoordsText(item);
                }
                else {
                    bindPlainText(item);
                }

                setMessageEnabled(coords);
                applyMaxWidth();
                setLongClickAction(item, coords);
            }
        }

        private void bindTime(ChatItem item) {
            if (timeView != null) {
                // Shows the time from the message's own parsed date, without the time-zone shift
                // used for headers; a null date would fail here.
                timeView.setText(timeFormat.format(item.date.getTime()));
                if (timeView.getVisibility() != View.VISIBLE) {
                    timeView.setVisibility(View.VISIBLE);
                }
            }
        }

        private void bindPlainText(ChatItem item) {
            if (messageView != null) {
                messageView.setOnClickListener(null);
                messageView.setText(item.getText());
                messageView.setPaintFlags(messageView.getPaintFlags() &
                        (~Paint.UNDERLINE_TEXT_FLAG));
                if (viewType == MessageType.CLIENT.ordinal()) {
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color));
                } else if (viewType == MessageType.DRIVER.ordinal()) {
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                }
            }
        }

        private void setMessageEnabled(String coords) {
            if (messageView != null) {
                // Disabled only for client coordinate messages; plain messages and driver
                // coordinate links stay enabled.
                messageView.setEnabled(coords.isEmpty() ||
                        viewType == MessageType.DRIVER.ordinal());
            }
        }

        private void setLongClickAction(ChatItem item, String coords) {
            if (messageView != null) {
                if (coords.isEmpty()) {
                    // Copy on long press is offered only for plain text, so the coordinate label
                    // is never copied in place of the real message.
                    messageView.setOnLongClickListener(v -> onMessageLongClick(item, v));
                }
                else {
                    messageView.setOnLongClickListener(null);
                }
            }
        }

        private void applyMaxWidth() {
            if (messageView != null) {
                messageView.setMaxWidth(maxBubbleWidth);
                if (messageView.getVisibility() != View.VISIBLE) {
                    messageView.setVisibility(View.VISIBLE);
                }
            }
        }

        public void bind(int position) {
            // The binders run in this order for every row type, and each one skips work when its
            // view is missing; bindLocation sets the padding before bindMessage fills in the text.
            ChatItem item = (ChatItem) messages.get(position);
            if (item != null) {
                bindHeader(item);
                bindLocation(item);
                bindMessage(item);
                bindTime(item);
                bindStatus(item);
            }
        }
    }

    /**
     * Adds sideSpacing to the left and right of every row and bottomSpacing below it, with no
     * space above; the offsets are the same for all view types.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int bottomSpacing;
        private final int sideSpacing;

        public SpacingDecoration(int bottomSpacing, int sideSpacing) {
            this.bottomSpacing = bottomSpacing;
            this.sideSpacing = sideSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(sideSpacing, 0, sideSpacing, bottomSpacing);
        }
    }

    /**
     * Implemented by the screen that hosts the chat. onItemClick receives the id of a clicked
     * driver coordinate message, showToast receives a string resource id after a copy, and
     * onVisibleItemChanged receives the id of the top visible message on each scroll event.
     */
    public interface ChatListener {
        void onItemClick(long id);
        void showToast(int strId);
        void onVisibleItemChanged(long id);
    }
}
