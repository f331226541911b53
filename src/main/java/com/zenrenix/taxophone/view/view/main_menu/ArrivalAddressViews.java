package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

import app.ui.address.AddressDisplayingType;
import app.ui.base.OverscrollDisabledLayout;
import orders.OrderManager2;

/**
 * The arrival part of the address panel, under the departure row: the order's destination.
 * Tapping the row starts choosing the destination; its delete icon drops the destinations of the
 * order. The panel hears both through {@link Listener}.
 */
public class ArrivalAddressViews extends OverscrollDisabledLayout {

    /** What the panel hears from the arrival part. */
    public interface Listener {
        void onListenerDeparture();

        void onListenerReset();

        void onListenerCancel();

        void onListenerSelect();

        void onListenerClose();
    }

    private final AddressView arrivalView;
    @Nullable
    private Listener listener;

    public ArrivalAddressViews(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        arrivalView = new AddressView(context);
        arrivalView.setDisplayingType(AddressDisplayingType.ARRIVAL);
        addView(arrivalView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        arrivalView.setOnAddressClickListener(view -> {
            if (listener != null) {
                listener.onListenerSelect();
            }
        });
        arrivalView.setDeleteAddressClickListener(view -> removeDestinations());
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /** Leaves any edit of the destination: the row shows the order's destination again. */
    public void resetState() {
        arrivalView.setLoadingIndicator(false);
        arrivalView.onContentReady();
    }

    public void setLoadingIndicator(boolean loading) {
        arrivalView.setLoadingIndicator(loading);
    }

    @Override
    protected void onContentReady() {
        arrivalView.onContentReady();
    }

    private void removeDestinations() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order != null) {
            order.removeAllDestinationAddress();
        }
        arrivalView.onContentReady();
        if (listener != null) {
            listener.onListenerReset();
        }
    }
}
