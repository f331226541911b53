/*
 * Pages through crew types, one CrewGroupDetailInfoFragment each. Created fragments are kept in a
 * list and handed back whenever the pager asks for a type with a matching id. A crew type's page
 * therefore keeps one fragment instance and the scroll listener it got when it was created.
 */
package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.fragments.CrewGroupDetailInfoFragment;

import app.ui.base.CrewGroupPagerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CrewGroupPagerAdapter extends FragmentStatePagerAdapter {

	private List crewTypes;
	private CrewGroupPagerView.CrewGroupPagerListener listener;
	/**
	 * Only grows, since nothing in this class removes from it, and it holds at most one fragment
	 * per crew type id.
	 */
	private final List fragments = new ArrayList();


	public CrewGroupPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager, 1);
	}

	@Override
	public int getCount() {
		return crewTypes != null ? crewTypes.size() : 0;
	}


	private CrewGroupDetailInfoFragment findFragment(CrewType crewType) {
		if (crewType == null) {
			return null;
		}

		CrewGroupDetailInfoFragment current;
		for (Iterator<CrewGroupDetailInfoFragment> iterator = fragments.iterator(); iterator.hasNext(); ) {
			current = iterator.next();
			if (current != null) {
				if (current.getCrewType() != null) {
					// Matches by crew type id with equals, so a new CrewType object with the same
					// id reuses the existing fragment.
					if (current.getCrewType().getCrewTypeId().equals(crewType.getCrewTypeId())) {
						return current;
					}
				}
			}
		}

		return null;
	}

	@Override
	public Fragment getItem(int position) {
		CrewType type = (CrewType) crewTypes.get(position);
		CrewGroupDetailInfoFragment fragment = findFragment(type);

		if (fragment != null) {
			return fragment;
		}

		fragment = CrewGroupDetailInfoFragment.newInstance(type);
		// The listener is set only here, so setListener must run before pages are built for them
		// to receive it.
		fragment.setScrollListener(listener);
		fragments.add(fragment);

		return fragment;
	}

	public void setCrewTypes(List crewTypes) {
		this.crewTypes = crewTypes;
	}

	public void setListener(CrewGroupPagerView.CrewGroupPagerListener listener) {
		this.listener = listener;
	}

}
