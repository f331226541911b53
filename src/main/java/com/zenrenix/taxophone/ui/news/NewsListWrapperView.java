/*
 * Lays out the news list: a tab strip, a pull-to-refresh wrapper and a RecyclerView fed by an
 * inner adapter. Callers set the entries with setItems and hear back through two listeners. A tab
 * pick goes to the tab listener. A tap on an entry toggles its text open or closed, marks it read,
 * rebinds that row and then tells the item listener. The adapter keeps the open entries as a set
 * of item ids, so the open state survives row recycling and new lists whose entries have the same
 * ids.
 */
package com.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import com.zenrenix.taxophone.view.view.CustomTabLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui.base.OverscrollDisabledLayout;
import kotlin.Unit;

/**
 * The news list with its tabs (news, promotions) and pull-to-refresh: each entry shows its title,
 * date and picture; a tap opens (or closes) its text and tells the item listener. Unread entries
 * are marked.
 */
public class NewsListWrapperView extends OverscrollDisabledLayout {

    /** Told which entry was tapped open. */
    public interface ItemListener {
        void onItemClick(NewsItem item);
    }

    /** Told which tab was picked. */
    public interface TabListener {
        void onTabSelected(int tab);
    }

    private final CustomTabLayout tabs;
    private final SwipeRefreshLayout refreshLayout;
    private final RecyclerView list;
    private final NewsAdapter adapter = new NewsAdapter();
    @Nullable
    private ItemListener itemListener;
    @Nullable
    private TabListener tabListener;

    public NewsListWrapperView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_news_list_wrapper, this);
        tabs = findViewById(R.id.news_tabs);
        refreshLayout = findViewById(R.id.news_refresh);
        list = findViewById(R.id.news_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        disableOverScroll(list);
        // The tab layout's listener is a Kotlin function, hence the Unit return. A pick made
        // before setTabListener is called is dropped.
        tabs.setListener(tab -> {
            if (tabListener != null) {
                tabListener.onTabSelected(tab);
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void onContentReady() {
        tabs.onContentReady();
    }

    /** The tab titles; none (or one) hides the tabs. */
    public void setTabs(List<String> titles, int selected) {
        // Fewer than two titles hide the strip. A null list is passed on as an empty array, so the
        // tab layout always gets a non-null array.
        tabs.setVisibility(titles != null && titles.size() > 1 ? VISIBLE : GONE);
        tabs.setTabTitles(titles != null ? titles.toArray(new String[0]) : new String[0]);
        // The tabs are rebuilt from the new titles before one is selected, so the selected index
        // refers to the new set.
        tabs.onContentReady();
        tabs.setSelectedTab(selected);
    }

    public void setSelectedTab(int tab) {
        tabs.setSelectedTab(tab);
    }

    public int getSelectedTab() {
        return tabs.getSelectedTab();
    }

    public void setItems(List<NewsItem> items) {
        // Null becomes an empty list. The given list is used as it is, not copied, and the whole
        // adapter is redrawn.
        adapter.items = items != null ? items : new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    public void setItemListener(@Nullable ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setTabListener(@Nullable TabListener tabListener) {
        this.tabListener = tabListener;
    }

    public void setOnRefreshListener(@Nullable SwipeRefreshLayout.OnRefreshListener listener) {
        refreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    public boolean isRefreshing() {
        return refreshLayout.isRefreshing();
    }

    private class NewsAdapter extends RecyclerView.Adapter<NewsHolder> {
        List<NewsItem> items = new ArrayList<>();
        /**
         * Ids of the entries whose text is open. An entry without an id can never be opened.
         */
        final Set<Long> opened = new HashSet<>();

        @NonNull
        @Override
        public NewsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new NewsHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull NewsHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class NewsHolder extends RecyclerView.ViewHolder {
        private final TextView header;
        private final TextView date;
        private final TextView body;
        private final ImageView picture;
        private final View unreadMark;

        NewsHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.news_item_header);
            date = itemView.findViewById(R.id.news_item_date);
            body = itemView.findViewById(R.id.news_item_body);
            picture = itemView.findViewById(R.id.news_item_picture);
            unreadMark = itemView.findViewById(R.id.news_item_unread);
        }

        void bind(NewsItem item) {
            header.setText(item.getHeader());
            // The date uses the device locale's medium date format; a missing time clears the
            // text.
            date.setText(item.getCreateTime() != null
                    ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.getCreateTime()) : null);
            body.setText(item.getBody());
            Long id = item.getItemId();
            // The open state is read from the id set rather than the holder, because holders are
            // reused for other positions.
            boolean open = id != null && adapter.opened.contains(id);
            body.setVisibility(open ? VISIBLE : GONE);
            // INVISIBLE keeps the mark's space, so read and unread rows stay aligned.
            unreadMark.setVisibility(item.isWasRead() ? INVISIBLE : VISIBLE);
            if (!TextUtils.isEmpty(item.getPictureUrl())) {
                picture.setVisibility(VISIBLE);
                Glide.with(getContext()).load(item.getPictureUrl()).error(R.drawable.ic_photo_load_error).into(picture);
            } else {
                picture.setVisibility(GONE);
            }
            // The click listener is replaced on every bind and captures this item and its id.
            itemView.setOnClickListener(v -> {
                // remove returns false when the id was not open, so one call both closes an open
                // entry and opens a closed one: the first tap adds the id and the second removes
                // it.
                if (id != null && !adapter.opened.remove(id)) {
                    adapter.opened.add(id);
                }
                // The entry is marked read on every tap, whether it opens or closes. Only the item
                // object is changed here; the item listener is told afterwards.
                item.setWasRead(true);
                int position = getAdapterPosition();
                // NO_POSITION means the row is being removed or rebound, so no row is redrawn, but
                // the item listener is still called.
                if (position != RecyclerView.NO_POSITION) {
                    adapter.notifyItemChanged(position);
                }
                if (itemListener != null) {
                    itemListener.onItemClick(item);
                }
            });
        }
    }
}
