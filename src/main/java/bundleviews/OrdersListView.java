package bundleviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.fragments.CrewInfoFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.ArrayList;
import java.util.List;

import app.ui.adapters.CrewInfoPagerAdapter;
import app.ui.base.OverscrollDisabledLayout;

/**
 * The orders of the bundle on the top of the bundle status screen: a status line and a pager
 * with the crew of each order, one page an order, with dots when there are several. Paging to an
 * order makes it the one on screen.
 */
public class OrdersListView extends OverscrollDisabledLayout {

    /** Told which order the user paged to. */
    public interface Listener {
        void onOrderSelected(long orderId);
    }

    private final TextView statusView;
    private final ViewPager pager;
    private final TabLayout indicator;
    private CrewInfoPagerAdapter pagerAdapter;
    private List<JaldaToOrder> orders = new ArrayList<>();
    /** The order ids the pager's pages were made for. */
    private List<Long> shownIds = new ArrayList<>();
    private Listener listener;
    private CrewInfoView.OnCrewInfoListener imagesClickHandler;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (listener != null && position >= 0 && position < orders.size()) {
                listener.onOrderSelected(orders.get(position).getId());
            }
        }
    };

    public OrdersListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_orders_list_view, this, true);
        statusView = findViewById(R.id.orders_list_status);
        pager = findViewById(R.id.orders_list_pager);
        indicator = findViewById(R.id.orders_list_indicator);
        disableOverScroll(pager);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The crew photo clicks of the pages go to this handler. */
    public void setImagesClickHandler(CrewInfoView.OnCrewInfoListener imagesClickHandler) {
        this.imagesClickHandler = imagesClickHandler;
        if (pagerAdapter != null) {
            pagerAdapter.setListener(imagesClickHandler);
        }
    }

    /** The orders to show; null entries are left out. The pages follow on the next refresh. */
    public void setOrders(List<JaldaToOrder> orders) {
        this.orders = withoutNulls(orders);
        if (pagerAdapter != null) {
            pagerAdapter.setOrders(this.orders);
        }
    }

    /** Whether the list differs from the orders shown: other orders, or the same in another order. */
    public boolean hasChangedOrders(List<JaldaToOrder> newOrders) {
        return !idsOf(withoutNulls(newOrders)).equals(idsOf(orders));
    }

    /**
     * Makes the pages for the orders set. The pages need the activity's fragment manager, so a
     * view made outside an AppCompatActivity shows the status line only.
     */
    public void setupViews() {
        if (!(getContext() instanceof AppCompatActivity)) {
            return;
        }
        if (pagerAdapter == null) {
            pagerAdapter = new CrewInfoPagerAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager());
            pagerAdapter.setListener(imagesClickHandler);
        }
        pagerAdapter.setOrders(orders);
        rebuildPages();
    }

    public void setStatusText(String text) {
        statusView.setText(text);
    }

    /** One line for a single order's state; two when the status says more. */
    public void setSingleLine(boolean singleLine) {
        statusView.setLines(singleLine ? 1 : 2);
        statusView.setMaxLines(singleLine ? 1 : 2);
        statusView.setSingleLine(singleLine);
    }

    /** The dots show only when the bundle has several orders. */
    public void setMultipleOrders(boolean multipleOrders) {
        indicator.setVisibility(multipleOrders ? VISIBLE : INVISIBLE);
    }

    /** Pages to the order with this id; an id not in the list changes nothing. */
    public void selectOrder(long orderId) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getId() == orderId) {
                if (pager.getCurrentItem() != i) {
                    pager.setCurrentItem(i, true);
                }
                return;
            }
        }
    }

    /**
     * Brings the pages up to date: made anew when the orders changed, else each page shows its
     * order's crew again.
     */
    public void refresh() {
        if (pagerAdapter == null) {
            return;
        }
        if (!idsOf(orders).equals(shownIds)) {
            rebuildPages();
            return;
        }
        for (Fragment fragment : new ArrayList<>(pagerAdapter.getFragments())) {
            if (fragment instanceof CrewInfoFragment && fragment.getView() != null) {
                ((CrewInfoFragment) fragment).refresh();
            }
        }
    }

    @Override
    protected void onContentReady() {
        refresh();
    }

    private void rebuildPages() {
        pager.removeOnPageChangeListener(pageChangeListener);
        pagerAdapter.clearFragments();
        pager.setAdapter(pagerAdapter);
        indicator.setupWithViewPager(pager, true);
        pager.addOnPageChangeListener(pageChangeListener);
        shownIds = idsOf(orders);
    }

    private static List<JaldaToOrder> withoutNulls(List<JaldaToOrder> source) {
        List<JaldaToOrder> result = new ArrayList<>();
        if (source != null) {
            for (JaldaToOrder order : source) {
                if (order != null) {
                    result.add(order);
                }
            }
        }
        return result;
    }

    private static List<Long> idsOf(List<JaldaToOrder> source) {
        List<Long> ids = new ArrayList<>();
        for (JaldaToOrder order : source) {
            ids.add(order.getId());
        }
        return ids;
    }
}
