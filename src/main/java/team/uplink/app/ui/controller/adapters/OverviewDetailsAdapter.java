package team.uplink.app.ui.controller.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over the fixed list of detail fragments of a board (vote or state, text, media).
 * The list always holds the fragments the pager really shows: a fragment the FragmentManager
 * restored replaces the one built for its position.
 */
public class OverviewDetailsAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments;

    public OverviewDetailsAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a re-creation the FragmentManager hands back its own instance, not getItem's.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.set(position, fragment);
        return fragment;
    }

    public List<Fragment> getFragments() {
        return mFragments;
    }
}
