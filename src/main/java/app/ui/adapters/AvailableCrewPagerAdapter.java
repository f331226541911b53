/*
 * Pages through crews, creating an AvailableCrewFragment for each page, and all of them share one
 * CompositeDisposable. Each created fragment is recorded by crew id so stopFragments can call
 * notifyCancel on it. clearFragments does that and then forgets them.
 */
package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.AvailableCrewFragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AvailableCrewPagerAdapter extends FragmentStatePagerAdapter {

	private List crews;
	/**
	 * Keyed by crew id. A later getItem for the same crew replaces the earlier entry, so only the
	 * newest fragment per crew gets cancelled.
	 */
	private final HashMap fragmentMap = new HashMap();
	private final CompositeDisposable listener;

	public AvailableCrewPagerAdapter(FragmentManager fragmentManager, CompositeDisposable listener) {
		super(fragmentManager, 1);
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return crews != null ? crews.size() : 0;
	}

	@Override
	public Fragment getItem(int position) {
		CrewInfo crew = (CrewInfo) crews.get(position);
		AvailableCrewFragment fragment = AvailableCrewFragment.newInstance(crew, listener);
		fragmentMap.put(crew.getId(), fragment);

		return fragment;
	}

	public void setCrews(List crews) {
		// Only swaps the list without notifying the pager; getCount reads it, and null gives zero
		// pages.
		this.crews = crews;
	}

	public void clearFragments() {
		stopFragments();
		fragmentMap.clear();
	}

	public void stopFragments() {
		if (fragmentMap.isEmpty()) {
			return;
		}

		Collection fragments = fragmentMap.values();

		if (fragments.isEmpty()) {
			return;
		}

		for (Iterator<AvailableCrewFragment> iterator = fragments.iterator(); iterator.hasNext(); ) {
			AvailableCrewFragment availableCrewFragment = iterator.next();
			if (availableCrewFragment != null) {
				availableCrewFragment.notifyCancel();
			}
		}
	}
}
