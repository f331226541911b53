/*
 * Builds the main menu pager's pages once, picking them from three checks: whether any
 * requirements exist, whether card payment is enabled, and whether a pre-order is available. Each
 * page view gets the listener the caller passed in for it. The pages are inserted into the
 * inherited views list at the inherited indices currentPage and pageMode, after updatePositions
 * has run. instantiateItem maps a pager position back to one of those stored pages. onDeactivate
 * clears the pre-order page's selection, except when the uncreated order departs later.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

import app.requirements.RequirementsManager;
import app.ui.base.OverscrollDisabledLayout;
import payment.PaymentManager;

import orders.OrderManager;
import orders.OrderManager2;

public class MenuPagerAdapter extends MainMenuPagerAdapter {

    public MenuPagerAdapter(final Context context,
                            final MainMenuView.MenuSelectRouteListener iActionListenerOnMenu,
                            final MenuSelectRequirementsListView.Listener selectRequirementsListener,
                            final MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        super();

        // If the inherited list already holds pages, this constructor adds none and only calls
        // super.
        if (views.isEmpty()) {
            // Runs first because currentPage and pageMode are read below as insertion indexes.
            updatePositions();

            final PaymentManager paymentManager = PaymentManager.getInstance();
            final boolean isPaymentEnabled = paymentManager.isCardPaymentEnabled();

            final RequirementsManager requirementsManager = RequirementsManager.getInstance();
            final boolean hasAnyRequirement = requirementsManager.hasAnyRequirements();

            final OrderManager orderManager = OrderManager.getInstance();
            final boolean hasPreOrder = OrderManager2.getInstance().isPreOrderAvailable();

            if (hasAnyRequirement) {
                final MenuSelectRequirementsListView viewSelectRequirements = new MenuSelectRequirementsListView(context);
                viewSelectRequirements.setListener(selectRequirementsListener);

                // The requirements page, when present, always goes in front at index 0.
                views.add(0, viewSelectRequirements);
            }

            if (isPaymentEnabled) {
                final MainMenuView mainMenuView = new MainMenuView(context);
                mainMenuView.setListener(iActionListenerOnMenu);

                // List.add(index, …) needs the index to be no greater than the current size. If
                // the requirements page was skipped, the list is empty here, and any currentPage
                // other than 0 throws IndexOutOfBoundsException.
                views.add(currentPage, mainMenuView);
            }

            if (hasPreOrder) {
                final MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(context);
                preOrderView.setListener(preOrderListener);
                // The same bound applies here: pageMode must not exceed the number of pages added
                // so far.
                views.add(pageMode, preOrderView);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        OverscrollDisabledLayout view;
        // The three checks compare the position with the stored indices. Any other position falls
        // back to the current page, and every page must be an OverscrollDisabledLayout for the
        // cast to succeed.
        if (position == currentPage) {
            view = (OverscrollDisabledLayout) views.get(currentPage);
        } else if (position == leftPage) {
            view = (OverscrollDisabledLayout) views.get(leftPage);
        } else if (position == pageMode) {
            view = (OverscrollDisabledLayout) views.get(pageMode);
        } else {
            view = (OverscrollDisabledLayout) views.get(currentPage);
        }
        // The attached view doubles as the page key that the pager later hands back.
        container.addView(view);
        return view;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
        // Keep the pre-order selection while the order departs later (the order screen makes it).
        final UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        // A null order, or one departing now, falls through to the reset below.
        if (order != null && !order.isDepartureTimeNow()) {
            return;
        }

        if (views == null || views.isEmpty()) {
            return;
        }

        // Stops at the first pre-order page; the constructor adds at most one.
        for (View view : views) {
            if (view instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView)view).resetSelection();
                return;
            }
        }
    }
}
