/*
 * Shows the user's client accounts as a horizontal list with overscroll disabled, and turns a tap
 * on an entry into a change of the current client held by ClientManager. Each time ClientManager
 * emits a change, the list is rebuilt and sorted with the manager's comparator, and the view
 * scrolls to the current client. A tap is ignored unless setSelectable(true) was called. A tap
 * first copies the tapped client's saved card into the payment options, then either reports a
 * selection reset for two reserved ids or switches the client, reloads crew types and notifies the
 * Listener. Call dispose() to end the client-change subscription.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import app.jaldato.JaldaToRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.adapters.CustomLayoutManager;

import payment.PaymentManager;

import config.ConfigManager;
import app.ui.adapters.ClientTypeAdapter;
import logging.ErrorLogger;
import client.ClientManager;
import crewtypes.CrewTypeManager;
import app.ui.base.OverscrollDisabledLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

public class ClientTypeHorizontalListView extends OverscrollDisabledLayout {
    private RecyclerView recyclerView;
    private ClientTypeAdapter adapter;
    /**
     * The client-change subscription is opened during construction and stays open until dispose()
     * is called.
     */
    private Disposable subscription;
    private Listener listener;
    /**
     * Defaults to false, so taps are ignored and the list's touches are consumed until
     * setSelectable(true) is called.
     */
    private boolean selectable;

    public ClientTypeHorizontalListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The layout must be inflated before findViews. Both the adapter and the RecyclerView must
     * exist before subscribing, because each emission calls onContentReady, which uses both.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_client_type_horizontal_list_view, this, true);
        findViews();
        setupAdapter();
        setupRecyclerView();
        subscribeToClientChanges();
        disableOverScroll(recyclerView);
    }

    /**
     * Looks up the tapped client by position in the sorted list. When PaymentManager has a
     * non-empty card id for that client's id, the card is stored as the selected card in the
     * current payment options. Nothing happens if there is no current client, the list is null, or
     * no card or no options are found.
     */
    private void applySelectedPaymentCard(int selectedPosition, List<ClientInfo> data){
        if ((ClientManager.getInstance().getClientInfo() != null) && (data != null)&& (data.size() >= selectedPosition)){
            ClientInfo selectedClientInfo = data.get(selectedPosition);
            if (selectedClientInfo == null){
                return;
            }

            String selectedCardId = PaymentManager.getInstance().getCardId2(selectedClientInfo.getId());

            if (!(TextUtils.isEmpty(selectedCardId))){
                PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
                if (paymentOptions != null)
                    paymentOptions.setSelectedCardId(selectedCardId);
            }
        }
    }

    private void setupAdapter() {
        adapter = new ClientTypeAdapter(getContext());
        adapter.setClientList(getClientInfoList());
        adapter.setOnItemClickListener(this::onClientItemClick);
    }

    /**
     * Copies the manager's clients into a new list before sorting, so the manager's collection
     * keeps its order. Positions given to the adapter refer to this sorted order.
     */
    private List<ClientInfo> getClientInfoList() {
        List<ClientInfo> list = new ArrayList<>(ClientManager.getInstance().getClients());
        Collections.sort(list, ClientManager.getInstance().getClientComparator());
        return list;
    }

    /**
     * Does a linear search for the current client by equals() over the displayed clients. Example:
     * a current client equal to the third element gives 2. Returns 0 when the list or the current
     * client is null, or when nothing matches.
     */
    private int getPositionOfSelectedClientInfo() {
        final List<ClientInfo> clientInfoList = ClientManager.getInstance().getDisplayedClients();
        if (clientInfoList == null) return 0;

        final ClientInfo targetClientInfo = ClientManager.getInstance().getClientInfo();
        if (targetClientInfo == null) return 0;

        final int listSize = clientInfoList.size();
        for (int i = 0; i < listSize; i++) {
            final ClientInfo item = clientInfoList.get(i);
            if (item != null && item.equals(targetClientInfo))
                return i;
        }
        return 0;
    }

    private void setupRecyclerView() {
        final CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The touch listener returns true while the view is not selectable, which consumes the
        // list's touch events so it can be neither scrolled nor tapped.
        recyclerView.setOnTouchListener(this::isTouchEnabled);
    }

    /**
     * Returns true only for a tapped entry whose id is one of two reserved values, -100 or -200.
     * The check goes past the guard when a linked client exists, or when the current client is a
     * family account for a super user and the list and position pass the checks.
     */
    private boolean isFamilySuperUserSelection(int clientPosition, List<ClientInfo> data)   {
        ClientInfo selectedClientInfo = ClientManager.getInstance().getClientInfo();
        ClientInfo currentFamilyClientInfo = ClientManager.getInstance().getLinkedClientInfo();
        if ((currentFamilyClientInfo == null) &&
                ((selectedClientInfo == null) || (data == null) || data.size() < clientPosition || !selectedClientInfo.isFamilyAccountForSuperUser())) {
            return false;
        }

        ClientInfo targetClientInfo = data.get(clientPosition);

        if (targetClientInfo == null)
            return false;

        if (targetClientInfo.getId() == -100 || targetClientInfo.getId() == -200)
            return true;

        return false;
    }

    private boolean isTouchEnabled(View view, MotionEvent motionEvent)  {
        return !selectable;
    }

    /**
     * Clears the crew-type selection block and applies the card before choosing a branch, so the
     * payment card changes even for the reserved entries. After either branch, auction ordering is
     * turned off and its cost reset to 0.0 if the current client cannot use auction orders.
     */
    private void onClientItemClick(int clientPosition) {
        if (!selectable)
            return;
        CrewTypeManager.getInstance().setSelectionBlocked(false);
        applySelectedPaymentCard(clientPosition, getClientInfoList());
        if (isFamilySuperUserSelection(clientPosition, getClientInfoList())) {
            notifyListenerSelectionReset();
            sendFamilyOpenEvent();
        } else {
            selectClient(clientPosition);
        }
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client != null && !client.canUseAuctionOrders())  {
            PaymentManager.getInstance().setAuction(false);
            PaymentManager.getInstance().setAuctionCost(0.0);
        }
    }

    private void notifyListenerSelectionReset() {
        if (listener != null) {
            listener.onSelectionReset();
        }
    }

    /**
     * Reports ACTION_DOWN and ACTION_UP to the listener. Returning the superclass result leaves
     * the events going on to the list items.
     */
    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onTouchDown();
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTouchUp();
                    }
                }
                return super.onInterceptTouchEvent(rv, e);
            }
        };
    }

    /**
     * Always marks the config for reload. Nothing else happens when the tapped client is null,
     * there is no current client, or the tapped client equals the current one.
     */
    private void selectClient(int clientPosition) {
        ClientManager clientManager = ClientManager.getInstance();
        ConfigManager.getInstance().setReloadRequired(true);
        final List<ClientInfo> list = getClientInfoList();
        // get throws for a position outside the freshly sorted list.
        final ClientInfo targetClientInfo = list.get(clientPosition);
        ClientInfo currentClientInfo = ClientManager.getInstance().getClientInfo();
        if (targetClientInfo != null && currentClientInfo != null && !currentClientInfo.equals(targetClientInfo)) {
            // set client
            CrewTypeManager.getInstance().setLoading(true);
            clientManager.setCurrentClient(targetClientInfo);
            CrewTypeManager.getInstance().setLoaded(true);
            CrewTypeManager.getInstance().reload();
            // Redraws every item after the current client changes, then scrolls to the client's
            // position in the displayed list.
            adapter.notifyDataSetChanged();
            // A work type held by the JaldaTo repository is cleared only while that repository is
            // active.
            if (JaldaToRepository.getInstance().isActive()) {
                JaldaToRepository.getInstance().clearWorkType();
            }

            int selectedPosition = getPositionOfSelectedClientInfo();
            recyclerView.smoothScrollToPosition(selectedPosition);
            if (listener != null) {
                listener.onClientSelected();
            }
            sendUserChangeEvent();
        }
    }

    /**
     * The emitted client is not used; any change triggers a full refresh.
     */
    private void onClientInfoChanged(ClientInfo clientInfo) {
        onContentReady();
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    private void subscribeToClientChanges() {
        // Callbacks run on the main thread because onContentReady touches the adapter and the
        // RecyclerView. Errors go to ErrorLogger.
        subscription = ClientManager.getInstance().getClientChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientInfoChanged, ClientTypeHorizontalListView::logError);
    }

    private void sendUserChangeEvent()  {
        Bundle userParams = new Bundle();
        Analytics.getInstance().logEvent("on_user_change", userParams);
    }

    private void sendFamilyOpenEvent()  {
        Bundle userParams = new Bundle();
        Analytics.getInstance().logEvent("on_family_open", userParams);
    }

    /**
     * Replaces the adapter data with a freshly sorted list, redraws every item and scrolls to the
     * current client's position.
     */
    @Override
    protected void onContentReady() {
        adapter.setClientList(getClientInfoList());
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(getPositionOfSelectedClientInfo());
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recycler);
        recyclerView.addOnItemTouchListener(getOnItemTouchListener());
    }

    /**
     * Disposes the subscription once. Later calls do nothing because the field is cleared.
     */
    public void dispose() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Also dims the whole view to 55% opacity while it is not selectable.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        setAlpha(selectable ? 1.f : .55f);
    }

    public interface Listener {
        void onSelectionReset();

        void onTouchDown();

        void onTouchUp();

        void onClientSelected();
    }
}
