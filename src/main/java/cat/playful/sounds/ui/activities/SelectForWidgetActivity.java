/*
 * Lets the user choose the sound for a home-screen widget. It reads the widget id from the
 * launching intent and closes at once if there is none. On a fresh start it hosts a MainFragment
 * and sets the toolbar toggle to UP. While resumed it listens on the event bus for search-view
 * expansion and switches the toggle between UP and ACTIONVIEW_UP. setWidgetSound stores the chosen
 * sound for the widget, redraws it, and returns RESULT_OK with the widget id.
 */
package cat.playful.sounds.ui.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cat.playful.sounds.R;
import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.events.EventCloseActionView;
import cat.playful.sounds.events.EventRefreshSounds;
import cat.playful.sounds.events.EventSearchViewExpanded;
import cat.playful.sounds.ui.components.CustomActionBarDrawerToggle;
import cat.playful.sounds.ui.fragments.MainFragment;
import cat.playful.sounds.ui.widgets.SoundWidget;
import cat.playful.sounds.utils.AnalyticsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectForWidgetActivity extends AppCompatActivity {

    /**
     * Bundle key for the toggle state, written in onSaveInstanceState and read back in onCreate
     * when the activity is recreated.
     */
    private static final String STATE_DRAWER_TOGGLE_STATE = "drawerToggleState";

    private CustomActionBarDrawerToggle drawerToggle;

    /**
     * Set once in onCreate from the launching intent; setWidgetSound uses it as the preference key
     * and as the widget to update.
     */
    private int appWidgetId;

    @Override
    public void onBackPressed() {
        // With the search view open, back only closes it and posts a sound refresh; the activity
        // stays open.
        if (drawerToggle.getCurrentState() == CustomActionBarDrawerToggle.State.ACTIONVIEW_UP) {
            // If search view was expanded, close it on back press
            EventBus.getDefault().post(new EventCloseActionView());
            EventBus.getDefault().post(new EventRefreshSounds(null, false));
        } else {
            // Playback is stopped before leaving so a sound started here does not keep playing
            // after the screen closes.
            SoundsPlayer.stopPlaying();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is forwarded the new configuration so its drawable stays in step after a
        // change the activity handles itself.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select);

        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerToggle = new CustomActionBarDrawerToggle(this, drawerLayout, R.string.menu_drawer_open, R.string.menu_drawer_close, toolbar);

        // Only a fresh start adds the fragment; on recreation the fragment manager restores the
        // existing one and the toggle state comes from the bundle.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            MainFragment mainFragment = new MainFragment();
            fragmentTransaction.replace(R.id.main_container, mainFragment);
            fragmentTransaction.commit();

            drawerToggle.setCurrentState(CustomActionBarDrawerToggle.State.UP);
        } else {
            // Restores the value stored under STATE_DRAWER_TOGGLE_STATE, for example ACTIONVIEW_UP
            // if the search view was open.
            drawerToggle.setCurrentState((CustomActionBarDrawerToggle.State)savedInstanceState.getSerializable(STATE_DRAWER_TOGGLE_STATE));
        }

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // finish() does not return from onCreate, so the remaining setup below still runs before
        // the activity closes.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Hardware volume keys adjust the media stream that sounds play on, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Delivered on the main thread, and only between onResume and onPause, because that is when
     * the activity is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventSearchViewExpanded event) {
        if (event.isExpanded()) {
            drawerToggle.animateToState(CustomActionBarDrawerToggle.State.ACTIONVIEW_UP);
        } else {
            drawerToggle.animateToState(CustomActionBarDrawerToggle.State.UP);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets first chance at the item, such as the home button, before the default
        // handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pairs with the register call in onResume, so no events reach this activity while it is
        // paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_DRAWER_TOGGLE_STATE, drawerToggle.getCurrentState());
    }

    /**
     * Saves sound id against appWidgetId, then redraws that widget. The OK result carrying
     * EXTRA_APPWIDGET_ID lets the launcher keep the new widget.
     */
    public void setWidgetSound(Sound sound) {
        SoundWidget.saveSoundIdPreference(this, appWidgetId, sound.getId());
        SoundWidget.updateAppWidget(this, AppWidgetManager.getInstance(this), appWidgetId);
        AnalyticsHelper.trackEvent("add_widget", "id", sound.getId());

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
