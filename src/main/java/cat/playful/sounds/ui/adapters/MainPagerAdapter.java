/*
 * Supplies a two-page pager: a new all-sounds fragment at position 0 and a favorites fragment at
 * position 1, with page titles read from string resources through the application singleton.
 */
package cat.playful.sounds.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cat.playful.sounds.R;
import cat.playful.sounds.SoundsApplication;
import cat.playful.sounds.ui.fragments.AllSoundsFragment;
import cat.playful.sounds.ui.fragments.FavoritesFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // The count must match the positions handled below; raising it without adding branches
        // makes getItem and getPageTitle return null.
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            // Create the All sounds tab
            return new AllSoundsFragment();
        } else if (position == 1) {
            // Create the Favorites sounds tab
            return new FavoritesFragment();
        }

        // Reached only for positions other than 0 and 1.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return SoundsApplication.getInstance().getString(R.string.main_tab_all_sounds);
        } else if (position == 1) {
            return SoundsApplication.getInstance().getString(R.string.main_tab_favorites);
        }

        return null;
    }
}
