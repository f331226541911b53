/*
 * Shows the crew assigned to one order, found by id in JaldaToRepository. newInstance stores the
 * id and resolves the order at once, and onCreate restores the id from saved state. onViewCreated
 * finds the crew view, gives its presenter the shared CompositeDisposable, and calls refresh.
 * refresh resolves the order again and either hides the view or shows it, then passes it the crew
 * and the listener. Because orderId is the only value saved across recreation, the order is always
 * looked up again from it.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import app.jaldato.JaldaToRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.List;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class CrewInfoFragment extends BaseFragment {

    private static final String KEY_ORDER_ID = "order_id";

    /**
     * The only state written to the saved bundle, and the key for every lookup in findOrder.
     */
    private long orderId;
    private CrewInfoView crewInfoView;
    /**
     * Created with the fragment and passed to the crew view's presenter in initCrewInfoView, so
     * the presenter and the fragment share one holder.
     */
    private final CompositeDisposable crewInfoHolder = new CompositeDisposable();
    private JaldaToOrder order;
    private CrewInfoView.OnCrewInfoListener listener;


    @Keep
    public CrewInfoFragment() {
    }

    // Looks the order up in the history list first, then in the current bundle items.
    private JaldaToOrder findOrder() {
        JaldaToRepository repository = JaldaToRepository.getInstance();
        List<JaldaToOrder> orders = repository.getHistoryOrders();
        if (orders != null) {
            for (JaldaToOrder order : orders) {
                // Null entries are skipped and the first entry with a matching id wins, so a
                // history entry hides a bundle item with the same id.
                if (order != null && order.getId() == orderId) {
                    return order;
                }
            }
        }

        List<JaldaToOrder> bundleItems = repository.getCurrentBundleItems();
        for (JaldaToOrder order : bundleItems) {
            if (order != null && order.getId() == orderId) {
                return order;
            }
        }

        // Reached when neither list holds the id; refresh then hides the crew view.
        return null;
    }

    public static CrewInfoFragment newInstance(long orderId) {
        CrewInfoFragment fragment = new CrewInfoFragment();
        fragment.setOrderId(orderId);
        // Resolves the order before any view exists; refresh looks it up again in onViewCreated
        // and replaces this result.
        fragment.loadOrder();
        return fragment;
    }

    private void hideCrewInfo() {
        // INVISIBLE rather than GONE, so the view keeps its space in the layout.
        crewInfoView.setVisibility(View.INVISIBLE);
    }

    private void showCrewInfoIfAvailable() {
        if (order == null) {
            return;
        }
        CrewInfo crewInfo = order.getCrewInfo();
        if (crewInfo == null) {
            return;
        }
        showCrewInfo();
    }

    private void initCrewInfoView(View view) {
        crewInfoView = view.findViewById(R.id.crew_info);
        crewInfoView.initPresenter(crewInfoHolder);
    }

    private void loadOrder() {
        order = findOrder();
    }

    private void showCrewInfo() {
        crewInfoView.setVisibility(View.VISIBLE);
    }

    private void bindCrewInfo() {
        if (order == null) {
            return;
        }
        CrewInfo crewInfo = order.getCrewInfo();
        if (crewInfo == null) {
            return;
        }

        // crewInfoView is only set once onViewCreated has run, so binding before that does
        // nothing.
        if (crewInfoView != null) {
            crewInfoView.setAvailableCrew(crewInfo);
            // Crew and listener are both set before onContentReady, so the view has both when it
            // is told its content is ready.
            crewInfoView.setListener(listener);
            crewInfoView.onContentReady();
        }
    }

    public void setListener(CrewInfoView.OnCrewInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // If the key is absent, the default keeps whatever setOrderId already stored.
            orderId = savedInstanceState.getLong(KEY_ORDER_ID, orderId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_ORDER_ID, orderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initCrewInfoView(view);
        refresh();
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    /**
     * Can be called again at any time after the view exists. Example: a missing order, missing
     * crew info or empty crew info each hides the view; otherwise it is shown and then bound.
     */
    public void refresh() {
        loadOrder();

        if (order == null || order.getCrewInfo() == null) {
            hideCrewInfo();
            return;
        }

        if (order.getCrewInfo().isEmpty()) {
            hideCrewInfo();
            return;
        }

        showCrewInfoIfAvailable();
        bindCrewInfo();
    }
}
