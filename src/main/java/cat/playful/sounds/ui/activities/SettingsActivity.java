/*
 * Settings screen with three switches backed by boolean shared preferences and a row that opens
 * the privacy options form. Tapping a row toggles its switch, and the switch listener writes the
 * matching preference. The two display switches also post a sticky
 * EventStickyDisplaySettingsChanged, so subscribers that register later still see the change.
 * onResume reloads every switch from preferences with the listeners detached, so loading the
 * stored values writes nothing and posts no event.
 */
package cat.playful.sounds.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import cat.playful.sounds.R;
import cat.playful.sounds.events.EventStickyDisplaySettingsChanged;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.SharedPreferencesUtils;
import cat.playful.sounds.utils.UiUtils;

import com.google.android.ump.UserMessagingPlatform;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends AppCompatActivity {

    private SwitchCompat maxVolumeOnStartSwitch;
    private SwitchCompat hideImagesSwitch;
    private SwitchCompat showAsListSwitch;

    /**
     * Only persists the flag; unlike the display switches it posts no event.
     */
    private CompoundButton.OnCheckedChangeListener maxVolumeOnStartSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferencesUtils.setBoolean("max_volume_on_start", isChecked);
        }
    };
    private CompoundButton.OnCheckedChangeListener hideImagesSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A sticky post keeps the latest event on the bus, so a screen that registers after
            // this one closes still learns the display settings changed.
            EventBus.getDefault().postSticky(new EventStickyDisplaySettingsChanged());

            SharedPreferencesUtils.setBoolean("hide_images", isChecked);
        }
    };
    private CompoundButton.OnCheckedChangeListener showAsListSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            EventBus.getDefault().postSticky(new EventStickyDisplaySettingsChanged());

            SharedPreferencesUtils.setBoolean("show_as_list", isChecked);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        setTitle(R.string.title_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeActionContentDescription(R.string.menu_drawer_close);
        maxVolumeOnStartSwitch = findViewById(R.id.settings_max_volume_on_start_switch);
        hideImagesSwitch = findViewById(R.id.settings_hide_images_switch);
        showAsListSwitch = findViewById(R.id.settings_show_as_list_switch);

        // Tapping anywhere on the row calls toggle(), which fires the same checked-change listener
        // as touching the switch.
        findViewById(R.id.settings_max_volume_on_start_layout).setOnClickListener(v -> maxVolumeOnStartSwitch.toggle());

        findViewById(R.id.settings_show_images_layout).setOnClickListener(v -> hideImagesSwitch.toggle());

        findViewById(R.id.settings_show_as_list_layout).setOnClickListener(v -> showAsListSwitch.toggle());

        // The form callback runs whether or not the form failed. A non-null error is only logged,
        // and applyPrivacySettings is called in both cases.
        findViewById(R.id.settings_privacy_layout).setOnClickListener(v -> UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> {
            if (formError != null) {
                Log.w("Consent", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
            }
            UiUtils.applyPrivacySettings();
        }));

        // These OnCheckedChange listeners will be called when the user drags or presses the switch,
        // or when it is toggled from its layout OnClick listener
        maxVolumeOnStartSwitch.setOnCheckedChangeListener(maxVolumeOnStartSwitchListener);
        hideImagesSwitch.setOnCheckedChangeListener(hideImagesSwitchListener);
        showAsListSwitch.setOnCheckedChangeListener(showAsListSwitchListener);

        // Hide the show images option
        findViewById(R.id.settings_show_images_layout).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves exactly like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // User properties are sent each time the screen pauses, so switch changes made here are
        // included.
        AnalyticsHelper.trackUserPropertiesToFirebase();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(this, "Settings screen");

        // Update preference values of switches
        updatePreferences();
    }

    /**
     * setChecked fires an attached OnCheckedChangeListener, so the listeners are removed first. If
     * they stayed, loading hide_images = true would write it back and post a display-change event
     * on every resume.
     */
    private void updatePreferences() {
        // Disable listeners temporarily
        maxVolumeOnStartSwitch.setOnCheckedChangeListener(null);
        hideImagesSwitch.setOnCheckedChangeListener(null);
        showAsListSwitch.setOnCheckedChangeListener(null);

        // A key that has never been stored reads as false, so all three switches start unchecked
        // on first use.
        maxVolumeOnStartSwitch.setChecked(SharedPreferencesUtils.getBoolean("max_volume_on_start", false));
        hideImagesSwitch.setChecked(SharedPreferencesUtils.getBoolean("hide_images", false));
        showAsListSwitch.setChecked(SharedPreferencesUtils.getBoolean("show_as_list", false));

        // Enable listeners
        maxVolumeOnStartSwitch.setOnCheckedChangeListener(maxVolumeOnStartSwitchListener);
        hideImagesSwitch.setOnCheckedChangeListener(hideImagesSwitchListener);
        showAsListSwitch.setOnCheckedChangeListener(showAsListSwitchListener);
    }
}
