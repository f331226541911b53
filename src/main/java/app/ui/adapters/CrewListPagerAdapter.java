/*
 * Pages through a fixed number of crew lists, one CrewListFragment per position, titled from the
 * given array. fragmentCache maps each position to its live fragment. getItem and instantiateItem
 * fill it and destroyItem removes from it, so the bulk methods below reach only pages the pager
 * currently holds. getFragmentType picks which list a position shows, reading the featured and
 * favourite flags from AppConfig on every call.
 */
package app.ui.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.view.fragments.CrewListFragment;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import config.AppConfig;

public class CrewListPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Indexed by page position, so it needs at least count entries.
     */
    private final String[] titles;
    private final CrewListFragment.CrewListListener listener;
    /**
     * Given by the caller and not derived from the config flags, so it has to agree with how
     * getFragmentType maps positions.
     */
    private final int count;
    private final HashMap fragmentCache = new HashMap();

    public CrewListPagerAdapter(FragmentManager fragmentManager, String[] titles, CrewListFragment.CrewListListener listener, int count) {
        super(fragmentManager, 1);
        this.count = count;
        this.listener = listener;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        CrewListFragment fragment = (CrewListFragment) fragmentCache.get(position);
        if(fragment == null){
            fragment = CrewListFragment.newInstance(getFragmentType(position), listener);
            fragmentCache.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass can return a fragment restored from saved state without calling getItem.
        // Setting the listener and caching here covers that case as well.
        Object fragment = super.instantiateItem(container, position);
        ((CrewListFragment) fragment).setListener(listener);
        fragmentCache.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragmentCache.remove(position);
    }

    public SelectCrewPagerView.FragmentType getFragmentType(int position){
        SelectCrewPagerView.FragmentType type = SelectCrewPagerView.FragmentType.NEAREST;

        boolean featuredCrewsEnabled = AppConfig.getInstance().isMostRatedEnabled();
        boolean favoriteCrewsEnabled = AppConfig.getInstance().isFavouriteEnabled();

        // Position 0 is NEAREST. Position 1 is FEATURED whenever the most-rated flag is on,
        // FAVORITE when only favourites are on, and NEAREST when neither is. Position 2 is
        // FAVORITE, and any other position is NEAREST. Example: with both flags on, positions 0, 1
        // and 2 give NEAREST, FEATURED and FAVORITE.
        switch (position){
            case 0: {
                break;
            }
            case 1:{
                if(featuredCrewsEnabled && favoriteCrewsEnabled){
                    type = SelectCrewPagerView.FragmentType.FEATURED;
                }
                else if(featuredCrewsEnabled){
                    type = SelectCrewPagerView.FragmentType.FEATURED;
                }
                else if(favoriteCrewsEnabled){
                    type = SelectCrewPagerView.FragmentType.FAVORITE;
                }
                break;
            }
            case 2:{
                type = SelectCrewPagerView.FragmentType.FAVORITE;
                break;
            }
        }

        return type;
    }

    /**
     * Returns the item height of the first cached fragment reporting a non-zero height, in HashMap
     * iteration order. Returns 0 when nothing is cached or every fragment reports zero.
     */
    public int getMaxItemHeight() {
        if (fragmentCache.isEmpty()) {
            return 0;
        }

        Collection fragments = fragmentCache.values();

        if (fragments.isEmpty()) {
            return 0;
        }

        for (Iterator<CrewListFragment> iterator = fragments.iterator(); iterator.hasNext(); ) {
            CrewListFragment fragment = iterator.next();
            if(fragment != null) {
                // getItemHeight is called a second time for the return value, so it must answer
                // the same both times.
                if (fragment.getItemHeight() != 0) {
                    return fragment.getItemHeight();
                }
            }
        }

        return 0;
    }

    /**
     * Only fragments currently instantiated by the pager are in the cache. Other positions are
     * untouched.
     */
    public void refreshFragments() {
        if(fragmentCache.isEmpty()){
            return;
        }

        Collection fragments = fragmentCache.values();

        if(fragments.isEmpty()) {
            return;
        }

        for (Iterator<CrewListFragment> iterator = fragments.iterator(); iterator.hasNext(); ) {
            CrewListFragment fragment = iterator.next();
            if(fragment != null) {
                fragment.refreshAdapter();
            }
        }
    }

    /**
     * Unlike refreshFragments, which calls refreshAdapter, this calls reloadCrews on each cached
     * fragment.
     */
    public void updateFragments() {
        if(fragmentCache.isEmpty()){
            return;
        }

        Collection fragments = fragmentCache.values();

        if(fragments.isEmpty()) {
            return;
        }

        for (Iterator<CrewListFragment> iterator = fragments.iterator(); iterator.hasNext(); ) {
            CrewListFragment fragment = iterator.next();
            if(fragment != null) {
                fragment.reloadCrews();
            }
        }
    }

}
