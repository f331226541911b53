/*
 * Builds the balance detail screen from its layout and passes user input outward: tab taps and
 * pull-to-refresh go to the Listener, while the owner pushes state back in through setBalance,
 * setItems, setLoading, setSelectedTab and setTabsVisible. The view holds no balance data of its
 * own beyond what the adapter was last given. setup is kept apart from construction because it
 * configures a top bar that is handed in from outside this view.
 */
package pd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import com.zenrenix.taxophone.view.view.StickyHeaderDecoration;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import actions.Action;
import balance.BalanceListItem;
import topbar.BackgroundType;

/**
 * The balance detail screen's content: the balance (cashless or bonus, with tabs to switch when
 * both are shown) and the list of its operations by day, pulled down to refresh.
 */
public class BalanceDetailView extends FrameLayout {

    /** Tabs: the cashless balance first, then the bonus one. */
    public static final int TAB_CASHLESS = 0;
    /**
     * setSelectedTab compares only against these two values, so any other number leaves both tabs
     * unselected.
     */
    public static final int TAB_BONUS = 1;

    public interface Listener {
        void onTabSelected(int position);

        void onRefresh();
    }

    private final View tabsGroup;
    private final Button cashlessTab;
    private final Button bonusTab;
    private final TextView balanceTitleView;
    private final TextView balanceValueView;
    private final SwipeRefreshLayout refreshLayout;
    private final TextView emptyView;
    private final ProgressBar progressView;
    private final BalanceDetailAdapter adapter = new BalanceDetailAdapter();

    private Listener listener;

    public BalanceDetailView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_balance_detail_view, this, true);
        tabsGroup = findViewById(R.id.balance_detail_tabs);
        cashlessTab = findViewById(R.id.balance_detail_tab_cashless);
        bonusTab = findViewById(R.id.balance_detail_tab_bonus);
        balanceTitleView = findViewById(R.id.balance_detail_title);
        balanceValueView = findViewById(R.id.balance_detail_value);
        refreshLayout = findViewById(R.id.balance_detail_refresh);
        emptyView = findViewById(R.id.balance_detail_empty);
        progressView = findViewById(R.id.balance_detail_progress);
        RecyclerView list = findViewById(R.id.balance_detail_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        list.addItemDecoration(new StickyHeaderDecoration(adapter));

        // Taps go through selectTab, so they both mark the tab and reach the listener.
        cashlessTab.setOnClickListener(v -> selectTab(TAB_CASHLESS));
        bonusTab.setOnClickListener(v -> selectTab(TAB_BONUS));
        // With no listener set, the pull spinner keeps turning; it stops only through
        // setLoading(false).
        refreshLayout.setOnRefreshListener(() -> {
            if (listener != null) {
                listener.onRefresh();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A back tap runs onBack only when one was given; onContentReady is called last, after the
     * title, backgrounds and back button are set.
     */
    public void setup(TopBarView topBarView, Action onBack) {
        topBarView.setTitle(getContext().getString(R.string.balance_detail_title));
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setClickListener(v -> {
            if (onBack != null) {
                onBack.call();
            }
        });
        topBarView.onContentReady();
    }

    public void setTabsVisible(boolean visible) {
        tabsGroup.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Marks the tab chosen, without telling the listener. */
    public void setSelectedTab(int position) {
        cashlessTab.setSelected(position == TAB_CASHLESS);
        bonusTab.setSelected(position == TAB_BONUS);
    }

    private void selectTab(int position) {
        setSelectedTab(position);
        if (listener != null) {
            listener.onTabSelected(position);
        }
    }

    public void setBalance(String title, String value) {
        balanceTitleView.setText(title);
        balanceValueView.setText(value);
    }

    /**
     * The central progress bar is shown only for loads not started by a pull, because a pull
     * already shows its own spinner. After a pull, isRefreshing is true, so setLoading(true) keeps
     * the bar GONE; setLoading(false) hides both.
     */
    public void setLoading(boolean loading) {
        progressView.setVisibility(loading && !refreshLayout.isRefreshing() ? VISIBLE : GONE);
        if (!loading) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * items must not be null, since isEmpty is called on it; the whole list is redrawn, and the
     * empty text shows only for an empty list.
     */
    public void setItems(List<BalanceListItem> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? VISIBLE : GONE);
    }

    /**
     * Counts what the adapter holds, which is the items from the last setItems.
     */
    public int getItemCount() {
        return adapter.getItemCount();
    }
}
