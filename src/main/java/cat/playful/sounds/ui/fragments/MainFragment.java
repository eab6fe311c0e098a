/*
 * Main screen with two tabs, all sounds at page 0 and favorites at page 1. The last tab shown is
 * kept in preferences. A toolbar search keeps its query for getCurrentSearchQuery, a random item
 * plays a sound, and a snackbar with a Stop button shows while a sound plays. The fragment talks
 * to the app through EventBus: it posts refresh, search-expanded and random-play events, and it
 * receives close-search events and the sticky show/hide-snackbar event. It registers in onResume
 * and unregisters in onPause, so it reacts only while resumed.
 */
package cat.playful.sounds.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cat.playful.sounds.R;
import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.events.EventCloseActionView;
import cat.playful.sounds.events.EventPlayRandomSound;
import cat.playful.sounds.events.EventRefreshSounds;
import cat.playful.sounds.events.EventSearchViewExpanded;
import cat.playful.sounds.events.EventShowHideSnackbar;
import cat.playful.sounds.events.EventStickyDisplaySettingsChanged;
import cat.playful.sounds.ui.activities.SelectForWidgetActivity;
import cat.playful.sounds.ui.adapters.MainPagerAdapter;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.SharedPreferencesUtils;
import cat.playful.sounds.utils.UiUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFragment extends Fragment {
    /**
     * Pager with the All sounds and Favorites tabs.
     */
    private ViewPager viewPager;

    /**
     * Container of the snack bar.
     */
    private View snackBarContainer;

    /**
     * Snack bar with the controls.
     */
    private Snackbar snackBar;

    /**
     * Search item of the toolbar.
     */
    private MenuItem searchMenuItem;

    /**
     * Current search query, null when not searching.
     */
    private String currentSearchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, so there would be no search view or
        // random item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // The snackbar is anchored to this inner container, not to the activity's root.
        snackBarContainer = view.findViewById(R.id.internal_snackbar_container);

        // Set up the tabs, opening the last one shown
        viewPager = view.findViewById(R.id.view_pager);
        // Uses the child fragment manager because the tab fragments are nested inside this
        // fragment.
        viewPager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));
        ((TabLayout) view.findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
        // The default is TAB_ALL_SOUNDS, so a missing preference stays on page 0. Only the stored
        // favorites value moves the pager to page 1.
        if (SharedPreferencesUtils.TAB_FAVORITES.equals(SharedPreferencesUtils.getString(SharedPreferencesUtils.LAST_MAIN_TAB, SharedPreferencesUtils.TAB_ALL_SOUNDS))) {
            viewPager.setCurrentItem(1);
        }
        // The listener is added after the tab is restored, so restoring neither rewrites the
        // preference nor tracks a screen.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 1 is stored as favorites and any other page as all sounds, matching the
                // index checks in onOptionsItemSelected and trackScreen.
                SharedPreferencesUtils.setString(SharedPreferencesUtils.LAST_MAIN_TAB, position == 1 ? SharedPreferencesUtils.TAB_FAVORITES : SharedPreferencesUtils.TAB_ALL_SOUNDS);
                trackScreen();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_sounds, menu);

        // Set up the search view: both tabs follow the query
        searchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happened on each text change. Submitting only drops the focus
                // and the keyboard, then records the search.
                searchView.clearFocus();
                UiUtils.hideKeyboard(searchView);
                AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_SEARCH_SOUND, AnalyticsHelper.PARAM_SEARCH_TYPE,
                        isSelectForWidget() ? AnalyticsHelper.VALUE_SEARCH_TYPE_FROM_SELECT_FOR_WIDGET : AnalyticsHelper.VALUE_SEARCH_TYPE_FROM_MAIN);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke stores the query and posts a refresh, so typing "ca" posts two
                // refreshes, one for "c" and one for "ca".
                currentSearchQuery = newText;
                EventBus.getDefault().post(new EventRefreshSounds(null, false));
                return true;
            }
        });
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                EventBus.getDefault().post(new EventSearchViewExpanded(true));
                // Returning true lets the search view expand; false would keep it collapsed.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Reset before the refresh is posted, so anything reading getCurrentSearchQuery
                // during the refresh gets null. filterSounds treats null as no filter.
                currentSearchQuery = null;
                EventBus.getDefault().post(new EventSearchViewExpanded(false));
                EventBus.getDefault().post(new EventRefreshSounds(null, false));
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_random) {
            // Passes true while the favorites tab is shown and false on all sounds.
            EventBus.getDefault().post(new EventPlayRandomSound(viewPager.getCurrentItem() == 1));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return The search query, or null when not searching.
     */
    public String getCurrentSearchQuery() {
        return currentSearchQuery;
    }

    /**
     * Closes the search view.
     *
     * @param event Event to handle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventCloseActionView event) {
        // The item exists only once onCreateOptionsMenu has run, so before that the event is
        // ignored.
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Handle events from the bottom layout.
     *
     * @param event Event to handle.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventShowHideSnackbar event) {
        // Show or hide bottom snack bar
        if (event.isShow()) {
            // The snackbar is indefinite, so it stays until a hide event arrives. Stop calls
            // stopPlaying, whose release posts the hide event, which comes back here to dismiss
            // the bar.
            snackBar = Snackbar.make(snackBarContainer, getString(event.getSound().getStringResourceId()), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.button_stop, v -> {
                        // Stop playing
                        SoundsPlayer.stopPlaying();
                        AnalyticsHelper.trackEvent("stop_playing", "id", event.getSound().getId());
                    })
                    .setActionTextColor(ContextCompat.getColor(requireActivity(), R.color.color_primary_light));

            // Modify font to 1 line only and show
            TextView messageTextView = snackBar.getView().findViewById(R.id.snackbar_text);
            // Limits the message to one line so a long sound name cannot make the bar taller.
            messageTextView.setMaxLines(1);
            snackBar.show();
        } else if (snackBar != null) {
            // Dismiss if showing
            snackBar.dismiss();
            // Cleared so a second hide event in a row does nothing.
            snackBar = null;
        }
    }

    @Override
    public void onPause() {
        // After this no event reaches the fragment. The sticky display-settings event is removed
        // so later registrations do not receive it.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeStickyEvent(EventStickyDisplaySettingsChanged.class);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering delivers the latest sticky show/hide-snackbar event at once, so the bar
        // matches the player when the screen returns.
        EventBus.getDefault().register(this);

        // Set title
        requireActivity().setTitle(R.string.app_name);

        // Track screen
        trackScreen();
    }

    /**
     * @return True in the activity that chooses the sound of a widget.
     */
    private boolean isSelectForWidget() {
        // getActivity() can be null when detached; instanceof then gives false.
        return getActivity() instanceof SelectForWidgetActivity;
    }

    /**
     * Tracks the screen with the tab shown.
     */
    private void trackScreen() {
        // The screen name is the base name plus the tab suffix. For example, the favorites tab in
        // the main activity gives SCREEN_MAIN_SCREEN + TAB_FAVORITES.
        AnalyticsHelper.trackEnterView(requireActivity(),
                (isSelectForWidget() ? AnalyticsHelper.SCREEN_SELECT_FOR_WIDGET_MAIN_SCREEN : AnalyticsHelper.SCREEN_MAIN_SCREEN)
                        + (viewPager.getCurrentItem() == 1 ? AnalyticsHelper.TAB_FAVORITES : AnalyticsHelper.TAB_ALL_SOUNDS));
    }
}
