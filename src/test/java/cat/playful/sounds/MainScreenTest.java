/*
 * Robolectric tests of the main screen: the sound grid and the favorites tab inside the view
 * pager, toolbar search, the random action, settings that change the layout and volume, and the
 * navigation drawer. start builds, shows and idles a MainActivity. page reaches into the pager's
 * child views for a tab's RecyclerView, with 0 for all sounds and 1 for favorites. The checks
 * expect five sounds in the database, with air horn first and drum roll second and marked new.
 * Playback is read through SoundsPlayer's static isPlaying.
 */
package cat.playful.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.ui.activities.HelpActivity;
import cat.playful.sounds.ui.activities.MainActivity;
import cat.playful.sounds.ui.activities.SettingsActivity;
import cat.playful.sounds.ui.fragments.PopularFragment;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTestCase {
    /**
     * Returns the controller rather than the activity so a test can pause and resume the same
     * screen.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        return controller;
    }

    /**
     * Takes the pager's child at this index as that tab's page. With the default off-screen limit
     * of one, pages 0 and 1 are both attached while the first tab is shown.
     */
    private static RecyclerView page(MainActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        return (RecyclerView) pager.getChildAt(index).findViewById(R.id.sounds_recycler_view);
    }

    @Test
    public void tappingASoundPlaysItCountsItAndStopStopsIt() {
        MainActivity activity = start().get();
        RecyclerView all = page(activity, 0);
        assertEquals(5, all.getAdapter().getItemCount());

        // Drum roll is the new sound: second in the list
        View drumRoll = all.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, drumRoll.findViewById(R.id.sound_button_new).getVisibility());
        // One tap must start playback, store one play in the database, hide the new badge and show
        // the snackbar.
        drumRoll.performClick();
        idle();

        assertTrue(SoundsPlayer.isPlaying());
        assertEquals(1, DatabaseHelper.getHelper().getDaoSession().getSoundDao().load("drum_roll").getNumberOfPlays());
        assertEquals(View.GONE, drumRoll.findViewById(R.id.sound_button_new).getVisibility());
        View snackbarAction = activity.findViewById(R.id.snackbar_action);
        assertTrue(snackbarAction.isShown());

        // The snackbar's action is the stop control, so clicking it must leave the player stopped.
        snackbarAction.performClick();
        idle();
        assertFalse(SoundsPlayer.isPlaying());
    }

    @Test
    public void favoritingAndUnfavoritingMovesTheSoundInAndOutOfTheFavoritesTab() {
        MainActivity activity = start().get();
        RecyclerView all = page(activity, 0);
        RecyclerView favorites = page(activity, 1);
        assertEquals(0, favorites.getAdapter().getItemCount());

        // Position 0 is air horn. Its favorite button writes the flag to the database, and the
        // favorites tab's adapter grows from 0 to 1.
        all.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sound_button_favorite).performClick();
        idle();
        assertTrue(DatabaseHelper.getHelper().getDaoSession().getSoundDao().load("air_horn").getFavorite());
        assertEquals(1, favorites.getAdapter().getItemCount());

        // The favorites page has not been laid out, so it is measured and laid out by hand.
        // Without this, findViewHolderForAdapterPosition finds no holder for position 0.
        favorites.measure(0, 0);
        favorites.layout(0, 0, 1000, 1000);
        favorites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sound_button_favorite).performClick();
        idle();
        assertFalse(DatabaseHelper.getHelper().getDaoSession().getSoundDao().load("air_horn").getFavorite());
        assertEquals(0, favorites.getAdapter().getItemCount());
    }

    @Test
    public void searchNarrowsBothTabsIgnoringAccentsAndBackClosesIt() {
        MainActivity activity = start().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        idle();
        ((SearchView) search.getActionView()).setQuery("TROMBON", false);
        idle();
        assertEquals(1, page(activity, 0).getAdapter().getItemCount());
        assertEquals(0, page(activity, 1).getAdapter().getItemCount());

        // The search words count too, punctuation ignored
        ((SearchView) search.getActionView()).setQuery("mwa-haha", false);
        idle();
        // The hyphenated query matches no sound, while villain, submitted with true, matches one.
        assertEquals(0, page(activity, 0).getAdapter().getItemCount());
        ((SearchView) search.getActionView()).setQuery("villain", true);
        idle();
        assertEquals(1, page(activity, 0).getAdapter().getItemCount());

        // One back key as a phone delivers it: to the focused view before the IME, then to the window
        View decor = activity.getWindow().getDecorView();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent back = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (!decor.dispatchKeyEventPreIme(back)) {
                decor.dispatchKeyEvent(back);
            }
        }
        idle();
        // The one back press must collapse the search and restore all five sounds without
        // finishing the activity.
        assertFalse(search.isActionViewExpanded());
        assertEquals(5, page(activity, 0).getAdapter().getItemCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void randomPlaysASoundOfTheTabShownOrToastsOnAnEmptyTab() {
        MainActivity activity = start().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // On the all-sounds tab, random finds sounds to pick from, so something plays.
        toolbar.getMenu().performIdentifierAction(R.id.menu_random, 0);
        idle();
        assertTrue(SoundsPlayer.isPlaying());

        // Playback is stopped first so that the later isPlaying check reflects only the second
        // random action.
        SoundsPlayer.stopPlaying();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The favorites tab is empty here, so random has nothing to pick: nothing plays and the
        // no-sounds toast appears.
        toolbar.getMenu().performIdentifierAction(R.id.menu_random, 0);
        idle();
        assertFalse(SoundsPlayer.isPlaying());
        assertEquals(activity.getString(R.string.error_no_sounds_to_randomize), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsSwitchTheListLayoutAndMaxVolume() {
        // Main is paused while the settings screen toggles list layout and max volume on start,
        // then resumed. This checks that the change is applied on resume, not only when the screen
        // is created.
        ActivityController<MainActivity> main = start().pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_show_as_list_layout).performClick();
        settings.findViewById(R.id.settings_max_volume_on_start_layout).performClick();
        idle();
        main.resume();
        idle();
        RecyclerView.LayoutManager list = page(main.get(), 0).getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so the second check is what tells a plain
        // list from a grid.
        assertTrue(list instanceof LinearLayoutManager && !(list instanceof androidx.recyclerview.widget.GridLayoutManager));
        // The change is applied once: a later return keeps the layout (and its scroll position)
        main.pause().resume();
        idle();
        // The same manager instance must survive a second pause and resume; a new one would lose
        // the scroll position.
        assertSame(list, page(main.get(), 0).getLayoutManager());

        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Volume is lowered to 1, so the main screen built by the next start() call must raise the
        // music stream to its maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        start();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theDrawerOpensItsScreens() {
        MainActivity activity = start().get();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ArrayList<View> hamburger = new ArrayList<>();
        // The toolbar's navigation button is found through its content description and collected
        // into hamburger.
        toolbar.findViewsWithText(hamburger, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The hamburger starts opening the drawer (Robolectric draws no frames to finish the slide)
        List<Integer> drawerStates = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerStates.add(newState);
            }
        });
        hamburger.get(0).performClick();
        assertEquals(Collections.singletonList(DrawerLayout.STATE_SETTLING), drawerStates);
        // The drawer menu offers no playlist item in this setup.
        assertTrue(navigation.getMenu().findItem(R.id.menu_playlist) == null);

        navigation.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.menu_help, 0);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Popular replaces the fragment in main_container with a PopularFragment rather than
        // starting an activity.
        navigation.getMenu().performIdentifierAction(R.id.menu_popular, 0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof PopularFragment);

        // Back from another screen returns to the sounds
        activity.onBackPressed();
        idle();
        // After back, the all-sounds page is present again and shows all five sounds.
        assertEquals(5, page(activity, 0).getAdapter().getItemCount());
    }
}
