/*
 * Base class for the main-menu pager. It holds the page views in a list and reads card-payment,
 * requirements and multi-order flags from singleton managers to work out a left page index, a
 * current page index and a page mode. init recomputes these and redraws the pager. The activate,
 * stop and refresh methods then reach either the page at currentPage or every page, and call
 * content hooks on those of a matching menu type. Subclasses implement onActivate and
 * onDeactivate.
 */
package app.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.requirements.RequirementsManager;
import app.ui.base.OverscrollDisabledLayout;

import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.main_menu.MenuPage;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.RequirementsView;

import payment.PaymentManager;

import java.util.ArrayList;
import java.util.List;

import orders.OrderManager2;

public abstract class MainMenuPagerAdapter extends PagerAdapter {

    /**
     * Page views indexed by pager position; getCount, getViews and every page method read this
     * list.
     */
    protected List<View> views = new ArrayList<>();
    public int leftPage;
    public int currentPage;
    public int pageMode;

    public abstract void onActivate();

    public abstract void onDeactivate();

    /**
     * pageMode is the number of enabled flags among card payment and requirements, and both
     * branches compute it the same way. Example: multi-order on, requirements on, card on gives
     * leftPage 0, currentPage 1, pageMode 2; multi-order off, card on, requirements off gives
     * leftPage 1, currentPage 0, pageMode 1.
     */
    void updatePositions() {
        boolean cardPaymentIsEnabled = PaymentManager.getInstance().isCardPaymentEnabled();
        boolean requirementsIsEnabled = RequirementsManager.getInstance().hasAnyRequirements();
        boolean isSupportMultiOrder = OrderManager2.getInstance().isMultiOrderSupported();
        if (isSupportMultiOrder) {
            leftPage = 0;
            currentPage = requirementsIsEnabled ? 1 : 0;
            pageMode = cardPaymentIsEnabled ? (requirementsIsEnabled ? 2 : 1) : (requirementsIsEnabled ? 1 : 0);
        } else {
            leftPage = cardPaymentIsEnabled ? 1 : 0;
            currentPage = 0;
            pageMode = cardPaymentIsEnabled ? (requirementsIsEnabled ? 2 : 1) : (requirementsIsEnabled ? 1 : 0);
        }
    }

    public void activateCurrentPage() {
        if (views == null) {
            return;
        }

        // Returns early when currentPage points past the list, for example currentPage 1 with a
        // single view.
        if (views.size() <= currentPage) {
            return;
        }

        // Every page must be an OverscrollDisabledLayout, or this cast throws before the
        // MainMenuView check runs.
        OverscrollDisabledLayout currentView = (OverscrollDisabledLayout) views.get(currentPage);
        if (currentView instanceof MainMenuView) {
            ((MainMenuView)currentView).onContentReady();
        }

    }

    public void activateCurrentPageIfReady() {
        if (views == null || views.isEmpty()) {
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Content is marked ready only while card payment is enabled; views.get relies on
        // currentPage being within the list.
        if (paymentManager.isCardPaymentEnabled()) {
            OverscrollDisabledLayout currentView = (OverscrollDisabledLayout) views.get(currentPage);
            if (currentView instanceof MainMenuView) {
                ((MainMenuView)currentView).onContentReady();
            }
        }
    }

    public void stopCurrentPage() {
        if (views == null || views.isEmpty() || views.size() <= currentPage) {
            return;
        }
        OverscrollDisabledLayout currentView = (OverscrollDisabledLayout) views.get(currentPage);
        if (currentView instanceof MainMenuView) {
            ((MainMenuView)currentView).onContentStopped();
        }
    }

    public void refreshMenuViews() {
        if (views == null || views.isEmpty()) {
            return;
        }
        // The loop returns at the first pre-order or requirements view it finds, so at most one
        // page is refreshed per call.
        for (View view : views) {
            if (view instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView) view).refreshView();
                return;
            } else if (view instanceof RequirementsView) {
                ((RequirementsView) view).refreshRequirements();
                return;
            }

        }
    }

    /** The pages; every page the adapter holds is a MenuPage. */
    @SuppressWarnings("unchecked")
    public List<MenuPage> getViews() {
        // The double cast through List<?> returns this same list typed as MenuPage; an element
        // that is not a MenuPage fails only when it is read.
        return (List<MenuPage>) (List<?>) this.views;
    }

    /** Works out again which pages are on either side and redraws the pager. */
    public void init() {
        // Positions are recomputed before notifyDataSetChanged, so code that runs during the
        // redraw reads the updated indices.
        updatePositions();
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public void refreshAllPages() {
        if (views == null || views.isEmpty()) {
            return;
        }
        // Every page held by the adapter is expected to be a MenuPage
        for (MenuPage page : (List<MenuPage>) (List<?>) views) {
            // Null entries in the list are skipped instead of failing the whole refresh.
            if (page != null) {
                page.refreshPage();
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the View itself, so identity comparison matches a key to its
        // view.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This removes the page only from the container; the views list still holds it.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views != null ? views.size() : 0;
    }
}
