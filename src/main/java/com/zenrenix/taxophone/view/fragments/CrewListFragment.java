/*
 * Shows one page of a crew-selection pager: the list of crews of one FragmentType, read from
 * AppConfig. onCreate reads the type from the arguments and builds the adapter. onViewCreated
 * binds the views, loads the crews and shows either the list or the empty message, then sets up
 * the RecyclerView, spacing and scroll listener. A tap stores the chosen crew in OrderManager2,
 * turns crew selection on in AppConfig and logs an analytics event. The listener is told when the
 * pager should lock and unlock, when to scroll, and whether the list can scroll.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapters.ChatAdapter;
import app.ui.adapters.CrewInfoAdapter;

import analytics.Analytics;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseAdapter;

import config.AppConfig;

import orders.OrderManager2;

public class CrewListFragment extends BaseFragment {

    private TextView emptyMessage;
    private View background;
    private RecyclerView listView;

    private SelectCrewPagerView.FragmentType type;

    private CrewListListener listener;
    /**
     * The fragment's own list, cleared and refilled by loadCrews; click positions index into it
     * and the adapter is given this same list.
     */
    private final List<CrewInfo> crews = new ArrayList<>();
    private CrewInfoAdapter adapter;

    /**
     * False while reloadCrews runs, so clicks that arrive during a reload are ignored.
     */
    private boolean loaded;

    @Keep
    public CrewListFragment() {
    }

    private void updateCrewList() {
        if (emptyMessage != null) {
            emptyMessage.setVisibility(View.GONE);
        }
        // The adapter is built in onCreate, so it exists here once the fragment has been created.
        if (adapter != null) {
            adapter.setCrewList(crews);
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void setupScrollListener() {
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    // A list that cannot scroll at all is reported as able to scroll down.
                    listener.onLoadStateChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    public static CrewListFragment newInstance(SelectCrewPagerView.FragmentType type, CrewListListener listener) {
        CrewListFragment fragment = new CrewListFragment();
        Bundle args = new Bundle();
        // The type goes into the arguments too, so a fragment the system makes again keeps it.
        args.putSerializable("type", type);
        fragment.setArguments(args);
        // The fields are also set directly so the new instance has them before onCreate; the
        // listener cannot go into the bundle.
        fragment.type = type;
        fragment.listener = listener;
        return fragment;
    }

    /** Gives a fragment the system made again the pager's listener, which it cannot keep. */
    public void setListener(CrewListListener listener) {
        this.listener = listener;
    }

    private BaseAdapter.ItemClickListener createItemClickListener() {
        return position -> onCrewClicked(position);
    }

    private void createAdapter() {
        adapter = new CrewInfoAdapter(getContext());
        adapter.setOnItemClickListener(createItemClickListener());
    }

    private void setupRecycler() {
        if (listView != null) {
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            // A limit of zero for view type 0 means no rows of that type are kept in the pool, so
            // rows are built anew rather than reused from it.
            listView.getRecycledViewPool().setMaxRecycledViews(0, 0);

            if (adapter != null) {
                listView.setAdapter(adapter);
            }
        }
    }

    private void bindViews(View view) {
        listView = view.findViewById(R.id.available_crews_recycler_view);
        emptyMessage = view.findViewById(R.id.no_available_crews_message);
        background = view.findViewById(R.id.white_background);
    }

    private void onCrewClicked(int position) {
        if (loaded) {
            // A position past the end of the current list, for example after a reload to a shorter
            // list, is ignored.
            if (position < crews.size()) {
                AppConfig appConfig = AppConfig.getInstance();
                // Crew selection is turned on and the crew stored before the listener is asked to
                // scroll, so anything that reacts to the scroll already sees the choice.
                appConfig.setCrewSelectEnabled(true);

                OrderManager2.getInstance().setSelectedCrew(crews.get(position));

                if (listener != null) {
                    listener.onScrollRequested();
                }

                onCrewSelected();
            }
        }
    }

    private void logCrewSelectEvent() {
        Analytics analytics = Analytics.getInstance();
        // The event is sent with an empty bundle; only its name identifies it.
        Bundle bundle = new Bundle();
        String event = "on_crew_select_from_list";
        analytics.logEvent(event, bundle);
    }

    private void refreshCrewsView() {
        if (!crews.isEmpty()) {
            updateCrewList();
        } else {
            showNoCrews();
        }
    }

    private void onCrewSelected() {
        logCrewSelectEvent();
        // Flushed straight after logging so the event is sent without waiting for a later batch.
        Analytics.getInstance().flush();
    }

    private void addItemDecoration() {
        // The same dimension is used for both spacing values of the decoration.
        int padding = (int) TaxophoneApplication.instance().getResources()
                .getDimension(R.dimen.pre_screen_add_favorite_start_padding);

        ChatAdapter.SpacingDecoration itemDecoration =
                new ChatAdapter.SpacingDecoration(padding, padding);

        listView.addItemDecoration(itemDecoration);
    }

    private void showNoCrews() {
        if (listView != null) {
            // An empty list is passed so no old rows stay behind while the list is hidden.
            adapter.setCrewList(new ArrayList<>());
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
        }

        if (emptyMessage != null) {
            emptyMessage.setText(R.string.available_crews_no_available_crews);
            emptyMessage.setVisibility(View.VISIBLE);
        }
    }

    private void loadCrews() {
        // Cleared first, so when AppConfig has no crews the list stays empty and refreshCrewsView
        // shows the empty message.
        crews.clear();

        OrderManager2.getInstance();
        AppConfig appConfig = AppConfig.getInstance();

        if (appConfig.hasCrews()) {
            List<CrewInfo> list = null;

            // The page type picks the source. A type with no branch leaves list null, and the null
            // check below turns that into an empty list.
            if (type == SelectCrewPagerView.FragmentType.NEAREST) {
                list = appConfig.getNearestCrews();
            } else if (type == SelectCrewPagerView.FragmentType.FEATURED) {
                list = appConfig.getMostRatedCrews();
            } else if (type == SelectCrewPagerView.FragmentType.FAVORITE) {
                list = appConfig.getFavouriteCrews();
            }

            if (list == null) {
                list = new ArrayList<>();
            }

            crews.addAll(list);
        }
    }

    public void refreshAdapter() {
        adapter.clearImageCache();
    }

    public int getItemHeight() {
        return adapter.getItemHeight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read again from the arguments, so a fragment the system makes again, which has no type
        // field set, still knows its page.
        type = (SelectCrewPagerView.FragmentType) requireArguments().getSerializable("type");
        createAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Runs before setupRecycler: the adapter already holds the crews when it is attached to
        // the RecyclerView just after.
        reloadCrews();
        setupRecycler();
        addItemDecoration();
        setupScrollListener();
    }

    /**
     * Runs synchronously on the caller's thread. The pager is locked before the load and unlocked
     * after it, and loaded turns true only once the new list is shown.
     */
    public void reloadCrews() {
        loaded = false;
        // The background covers the list while it is replaced and is hidden once the new content
        // is in place.
        background.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onPagerLocked();
        }

        loadCrews();
        refreshCrewsView();

        if (listener != null) {
            listener.onPagerUnlocked();
        }

        background.setVisibility(View.GONE);
        loaded = true;
    }

    public interface CrewListListener {
        void onScrollRequested();

        void onPagerUnlocked();

        void onPagerLocked();

        /**
         * Gets the same values as the scroll listener computes, including the rule that a list
         * that cannot scroll counts as able to scroll down.
         */
        void onLoadStateChanged(boolean canScrollDown, boolean canScrollUp);
    }
}
