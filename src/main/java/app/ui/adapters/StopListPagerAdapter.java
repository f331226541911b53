/*
 * Pages through routes, showing each route's stops in a StopListFragment. Fragments are kept in a
 * list and reused for any route whose id matches. Returning to a route's page gives back the same
 * fragment, with the listener it got when it was created.
 */
package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.view.fragments.StopListFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StopListPagerAdapter extends FragmentStatePagerAdapter {

	private List routes;
	/**
	 * Only ever added to, so it holds one fragment per distinct route id that has been paged to.
	 */
	private final List fragments = new ArrayList();
	private StopListFragment.StopListListener listener;

	public StopListPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager, 1);
	}

	@Override
	public int getCount() {
		return routes != null ? routes.size() : 0;
	}

	@Override
	public Fragment getItem(int position) {
		Route route = (Route) routes.get(position);
		StopListFragment stopListFragment = findFragment(route);

		if (stopListFragment != null) {
			return stopListFragment;
		}

		stopListFragment = StopListFragment.newInstance(route, listener);
		fragments.add(stopListFragment);

		return stopListFragment;
	}

	private StopListFragment findFragment(Route route) {
		if (route == null) {
			return null;
		}

		StopListFragment current;
		for (Iterator<StopListFragment> iterator = fragments.iterator(); iterator.hasNext(); ) {
			current = iterator.next();
			if (current != null) {
				if (current.getRoute() != null) {
					// Matches on id alone, so a fresh Route object with the same id reuses the
					// existing fragment.
					if (current.getRoute().getId() == route.getId()) {
						return current;
					}
				}
			}
		}

		return null;
	}

	public void setRoutes(List list) {
		// A null list is replaced by an empty one, so getCount() returns 0 instead of reading null.
		routes = list != null ? list : new ArrayList<Route>();
	}

	public void setListener(StopListFragment.StopListListener listener) {
		// Reaches only fragments created after this call.
		this.listener = listener;
	}
}
