/*
 * Pages through orders, creating one CrewInfoFragment per order from its id and giving it the
 * current listener. setOrders must run before the pager asks for getCount, and setListener before
 * pages are created, since the listener is passed only when a fragment is built.
 */
package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.fragments.CrewInfoFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.ArrayList;
import java.util.List;

public class CrewInfoPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private List<JaldaToOrder> orders;
    private CrewInfoView.OnCrewInfoListener crewInfoListener;

    public CrewInfoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // orders must have been set through setOrders before the pager asks for the count.
        return orders.size();
    }

    @Override
    public Fragment getItem(int position) {
        CrewInfoFragment crewInfoFragment = CrewInfoFragment.newInstance(orders.get(position).getId());
        crewInfoFragment.setListener(crewInfoListener);
        // Every created fragment is appended; FragmentStatePagerAdapter can call getItem again for
        // a position whose fragment was destroyed, so the list can hold several fragments per
        // order until clearFragments.
        fragments.add(crewInfoFragment);
        return crewInfoFragment;
    }

    public void clearFragments() {
        fragments.clear();
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    public void setListener(CrewInfoView.OnCrewInfoListener listener) {
        this.crewInfoListener = listener;
    }

    public void setOrders(List<JaldaToOrder> orders) {
        this.orders = orders;
    }
}
