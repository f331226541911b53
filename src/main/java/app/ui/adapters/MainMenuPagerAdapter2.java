/*
 * Fills the inherited page list of the main menu pager and hands its views to the pager. A
 * MainMenuView is added only when card payment is enabled, and a RequirementsView goes at
 * leftPage. Activation and deactivation switch the RequirementsView between its departure fallback
 * and arrival title layouts. The views are built only while the inherited list is still empty.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.ViewGroup;

import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.main_menu.RequirementsView;

import app.ui.base.OverscrollDisabledLayout;

import payment.PaymentManager;

public class MainMenuPagerAdapter2 extends MainMenuPagerAdapter {

	public MainMenuPagerAdapter2(Context context, MainMenuView.MenuSelectRouteListener menuListener, RequirementsView.RequirementsListener requirementsListener) {
		if (views.isEmpty()) {
			// Positions are updated first, so leftPage holds its value before the RequirementsView
			// is inserted there.
			updatePositions();

			if (PaymentManager.getInstance().isCardPaymentEnabled()){
				final MainMenuView mainMenuView = new MainMenuView(context);
				mainMenuView.setListener(menuListener);
				// Added before the RequirementsView, so index 0 is already taken when that view is
				// inserted at leftPage.
				views.add(0, mainMenuView);
			}

			final RequirementsView requirementsView = new RequirementsView(context);
			requirementsView.setListener(requirementsListener);
			views.add(leftPage, requirementsView);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		OverscrollDisabledLayout layout;

		// Any position other than currentPage or leftPage gets the view at that position.
		if(position == currentPage){
			layout = (OverscrollDisabledLayout) views.get(currentPage);
		}
		else if(position == leftPage){
			layout = (OverscrollDisabledLayout) views.get(leftPage);
		}
		else{
			layout = (OverscrollDisabledLayout) views.get(position);
		}

		// The layout itself is returned as the page key. Every entry in views is cast to
		// OverscrollDisabledLayout, so each must be one.
		container.addView(layout);
		return layout;
	}

	@Override
	public void onActivate() {
		// Looks for the RequirementsView at index 1 when there are two pages and at index 0 when
		// there is one. With any other count nothing happens.
		if (!views.isEmpty()) {
			if (views.size() == 2) {
				if (views.get(1) instanceof RequirementsView) {
					RequirementsView requirementsView = (RequirementsView) views.get(1);
					requirementsView.requestDepartureFallbackLayout();
				}
			}
			else if (views.size() == 1) {
				if(views.get(0) instanceof RequirementsView){
					RequirementsView requirementsView = (RequirementsView) views.get(0);
					requirementsView.requestDepartureFallbackLayout();
				}
			}
		}
	}

	@Override
	public void onDeactivate() {
		if (!views.isEmpty()) {
			if (views.size() == 2) {
				if (views.get(1) instanceof RequirementsView) {
					RequirementsView requirementsView = (RequirementsView) views.get(1);
					// Deactivation switches the same view to the arrival title layout.
					requirementsView.requestArrivalTitleLayout();
				}
			}
			else if (views.size() == 1) {
				if(views.get(0) instanceof RequirementsView){
					RequirementsView requirementsView = (RequirementsView) views.get(0);
					requirementsView.requestArrivalTitleLayout();
				}
			}
		}
	}
}
