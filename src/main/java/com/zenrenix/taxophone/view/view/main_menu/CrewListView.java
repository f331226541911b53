/*
 * A selectable list of crews with tabs: nearest is always present, while most rated and favourite
 * are added only when AppConfig enables them. onContentReady loads crews from AppConfig into the
 * nearest tab, and selecting a tab reloads that tab's crews from AppConfig. Every displayed list
 * is then narrowed to the crew type selected in CrewTypeManager before it reaches the adapter.
 * Empty results hide the list and show a message after a 250 ms delay that a later non-empty
 * update cancels. Clicks, back presses and scroll limits are reported to a single listener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;

import java.util.ArrayList;
import java.util.List;

import app.ui.adapters.CrewInfoAdapter;
import app.ui.adapters.ChatAdapter.SpacingDecoration;

import app.ui.base.OverscrollDisabledLayout;

import crewtypes.CrewTypeManager;

import config.AppConfig;

public class CrewListView extends OverscrollDisabledLayout {
    private RecyclerView recyclerView;
    private CrewInfoAdapter adapter;
    private TabLayout tabLayout;
    private TextView emptyView;
    private ProgressBar progressBar;
    private CrewListListener listener;

    private boolean selectable;
    /**
     * Holds CrewInfo items for the current tab before crew-type filtering; it is null until first
     * loaded.
     */
    private List crews;
    /**
     * The tab id of the last list built, which refresh uses to rebuild; until a tab sets it, it
     * holds the int default 0.
     */
    private int tabId;
    /**
     * A single runnable instance, so removeCallbacks can find and cancel a pending empty message.
     */
    private final Runnable showNoCrewsRunnable = this::showNoCrews;

    public CrewListView(Context context) {
        super(context);
        initView();
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (CrewListView.this.listener != null) {
                    // A list that cannot scroll at all is reported as scrollable down
                    boolean scrollDown = canScrollDown || canScrollUp ? canScrollDown : true;
                    CrewListView.this.listener.onScrollAvailable(scrollDown, canScrollUp);
                }
            }
        });
    }

    /**
     * Each tab's tag is a TAB_* id; filterCrews later compares it as a string.
     */
    private void setupTabs() {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.select_crew_view_tab_nearest);
        tab.setTag(OrderContentView.TAB_NEAREST);
        tabLayout.addTab(tab);

        if (AppConfig.getInstance().isMostRatedEnabled()) {
            tab = tabLayout.newTab();
            tab.setText(R.string.select_crew_view_tab_most_rated);
            tab.setTag(OrderContentView.TAB_MOST_RATED);
            tabLayout.addTab(tab);
        }

        if (AppConfig.getInstance().isFavouriteEnabled()) {
            tab = tabLayout.newTab();
            tab.setText(R.string.select_crew_view_tab_favorite);
            tab.setTag(OrderContentView.TAB_FAVOURITE);
            tabLayout.addTab(tab);
        }
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // do nothing
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String tabId = tab.getTag() != null ? tab.getTag().toString() : null;
                filterCrews(tabId);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // do nothing
            }
        });
    }

    /**
     * @return True if the only available crew type is a hidden one.
     */
    private boolean hasOnlyHiddenCrewType() {
        // Anything other than exactly one crew type, or a missing list, returns false.
        ListCrewTypes list = CrewTypeManager.getInstance().getCrewTypes();
        if(list == null) {
            return false;
        }

        List<CrewType> localCrewTypes = list.getCrewTypes();
        if(localCrewTypes == null || localCrewTypes.isEmpty() || localCrewTypes.size() != 1) {
            return false;
        }

        CrewType serverType = localCrewTypes.get(0);

        return serverType != null && serverType.isHidden();
    }

    /**
     * Returns null for null input, the unfiltered list when no real type is selected, and
     * otherwise a new list of non-null crews whose group id matches the selected type id. When
     * only a hidden type exists, every non-null crew is kept. Example: selected id 3 and group ids
     * [3, 5, 3] give two crews.
     */
    private List getFilteredCrews() {
        if(crews == null) {
            return null;
        }

        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if(currentCrewType == null || currentCrewType instanceof FakeCrewType) {
            return this.crews;
        }

        List resultCrews = new ArrayList<>();
        boolean hasOnlyHiddenCrewType = hasOnlyHiddenCrewType();
        for(Object object : crews) {
            if(object != null) {
                CrewInfo crew = (CrewInfo)object;
                if(hasOnlyHiddenCrewType || crew.getCrewGroupId() == currentCrewType.getCrewTypeId().intValue()) {
                    resultCrews.add(crew);
                }
            }
        }
        return resultCrews;
    }

    private void initView() {
        // Tabs are added before the selection listener, so the TabLayout's automatic selection of
        // the first tab does not call filterCrews; loadCrews fills the first list instead.
        LayoutInflater.from(this.getContext()).inflate(R.layout.layout_menu_select_crew_list_view, this, true);

        bindViews();
        initAdapter();
        setupRecycler();
        setupTabs();
        setupTabListener();
        setupItemDecoration();
        setupScrollListener();
    }

    private void initAdapter() {
        adapter = new CrewInfoAdapter(this.getContext());
        adapter.setOnItemClickListener(this::onCrewClicked);
    }
    
    private void bindViews() {
        tabLayout = findViewById(R.id.tab_layout_view);
        emptyView = findViewById(R.id.available_crews_no_available_crews);
        recyclerView = findViewById(R.id.available_crews_recycler_view);
        progressBar = findViewById(R.id.load_progress);
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Ignored while not selectable, with no listener, or with a position outside the adapter's
     * current list.
     */
    private void onCrewClicked(int clickPosition) {
        if (!selectable 
                || listener == null) {
            return;
        }

        List list = adapter.getCrewList();
        if (list == null
                || clickPosition >= list.size()
                || list.isEmpty()) {
            return;
        }

        CrewInfo crewInfo = (CrewInfo)list.get(clickPosition);
        if (crewInfo != null) {
            listener.onCrewSelected(crewInfo);
            Analytics.getInstance().logEvent("on_main_crew_select_from_list", new Bundle());
        }
    }

    private void showNoCrews() {
        emptyView.setText(R.string.available_crews_no_available_crews);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void filterCrews(String tabTag) {
        if (tabTag == null) {
            return;
        }

        // A local list that shadows the field; an unknown tag leaves this.crews unchanged, but the
        // method still hides the progress bar and logs the event.
        List<CrewInfo> crews = AppConfig.getInstance().getCrews();

        if (tabTag.equals(String.valueOf(OrderContentView.TAB_NEAREST))) {
            this.crews = crews;
            tabId = OrderContentView.TAB_NEAREST;
        }
        else if (tabTag.equals(String.valueOf(OrderContentView.TAB_MOST_RATED))) {
            this.crews = AppConfig.getInstance().getMostRatedCrews(crews);
            tabId = OrderContentView.TAB_MOST_RATED;
        }
        else if (tabTag.equals(String.valueOf(OrderContentView.TAB_FAVOURITE))) {
            this.crews = AppConfig.getInstance().getFavouriteCrews(crews);
            tabId = OrderContentView.TAB_FAVOURITE;
        }

        progressBar.setVisibility(View.GONE);

        if (this.crews == null
                || this.crews.isEmpty()) {
            // An empty tab hides the list without changing selectable.
            showEmptyDelayed();
        }
        else {
            updateList();
            selectable = true;
        }

        Analytics.getInstance().logEvent("on_main_crew_swipe", new Bundle());
    }

    private void setupItemDecoration() {
        int padding =  (int) getResources().getDimension(R.dimen.small_margin);
        int margin = (int) getResources().getDimension(R.dimen.octa_1_margin);

        SpacingDecoration dividerDecoration = new SpacingDecoration(margin, padding);
        recyclerView.addItemDecoration(dividerDecoration);
    }

    private void loadCrews() {
        // getTabAt treats TAB_NEAREST as a position index.
        progressBar.setVisibility(View.GONE);

        crews = AppConfig.getInstance().getCrews();

        TabLayout.Tab tab = tabLayout.getTabAt(OrderContentView.TAB_NEAREST);
        if (tab != null) {
            // If that tab is already selected, select() only triggers onTabReselected, which does
            // nothing, so the list is updated here directly.
            tab.select();
            if (crews == null
                    || crews.isEmpty()) {
                showEmptyDelayed();
            }
            else {
                updateList();
                tabId = OrderContentView.TAB_NEAREST;
            }
        }

        // Clicks are enabled even when the loaded list is empty.
        selectable = true;

        recyclerView.scrollToPosition(0);
    }

    /**
     * Cancels any earlier pending message and restarts the 250 ms delay; the list itself is hidden
     * at once.
     */
    private void showEmptyDelayed() {
        emptyView.removeCallbacks(showNoCrewsRunnable);
        emptyView.postDelayed(showNoCrewsRunnable, 250);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * A non-empty tab can still show the empty state when the crew-type filter removes every crew.
     */
    private void updateList() {
        List filteredCrews = getFilteredCrews();
        if(filteredCrews == null
                || filteredCrews.isEmpty()) {
            adapter.setCrewList(new ArrayList<CrewInfo>());
            recyclerView.setAlpha(0.0f);
            recyclerView.setVisibility(View.GONE);
            showEmptyDelayed();
        }
        else {
            recyclerView.setAlpha(1.0f);
            adapter.setCrewList(filteredCrews);
            // Cancels a pending empty message so it cannot appear over a list that now has crews.
            emptyView.removeCallbacks(showNoCrewsRunnable);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onContentReady() {
        loadCrews();
    }
    
    /**
     * Does nothing before layout; otherwise it rebuilds the current tab's list from fresh
     * AppConfig data.
     */
    public void refresh() {
        if (!isViewLaidOut()) {
            return;
        }

        filterCrews(String.valueOf(tabId));
    }

    /**
     * Returns true when the back press was passed to the listener, and false when the listener is
     * missing or the view is not laid out.
     */
    public boolean handleBack() {
        if (listener != null
                && isViewLaidOut()) {
            listener.onBack();
            return true;
        }
        return false;
    }

    public interface CrewListListener {
        /**
         * The first argument follows the rule in the scroll listener, where a list that cannot
         * scroll reports true; the second is whether the list can scroll up.
         */
        void onScrollAvailable(boolean scrollAvailable, boolean topScroll);
        void onBack();
        void onCrewSelected(CrewInfo crewInfo);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (adapter != null) {
            // Releases the adapter's image cache when the view leaves the window.
            adapter.clearImageCache();
        }

        super.onDetachedFromWindow();
    }
    
    /**
     * Dims the list to half opacity until updateList sets it back to full for a non-empty result;
     * filterCrews and loadCrews hide the progress bar again.
     */
    public void showLoading() {
        if (isViewLaidOut()) {
            recyclerView.setAlpha(0.5f);
            progressBar.setVisibility(View.VISIBLE);
            AnimationUtils2.animateVisibility(emptyView, false, null);
        }
    }

    public void setListener(CrewListListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
}
