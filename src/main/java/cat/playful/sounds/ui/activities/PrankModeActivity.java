/*
 * Plays a chosen sound whenever the device is shaken, with the accelerometer as the trigger.
 * onCreate reads the sound and the options from the launching intent, then either shows a layout
 * or blacks out the window. onResume registers this activity as the sensor listener and onPause
 * unregisters it, so shakes are detected only while the screen is in front. onSensorChanged checks
 * a sample at most every 100 ms and compares its summed axes with the previous sample. On a hard
 * enough change it plays the sound, stores the raised play count and posts a refresh event,
 * closing afterwards when the one-time option is set.
 */
package cat.playful.sounds.ui.activities;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cat.playful.sounds.R;
import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.events.EventRefreshSounds;
import cat.playful.sounds.utils.AnalyticsHelper;

import org.greenrobot.eventbus.EventBus;

public class PrankModeActivity extends AppCompatActivity implements SensorEventListener {
    public static final String EXTRA_DELAY = "delay";
    public static final String EXTRA_HIDE_SCREEN = "hideScreen";
    public static final String EXTRA_ONE_TIME = "oneTime";
    public static final String EXTRA_SOUND = "sound";

    /**
     * Compared against the scaled change computed in onSensorChanged; the test is strictly greater
     * than, so a value of exactly 15 does not trigger a sound.
     */
    private static final int SHAKE_THRESHOLD = 15;
    /**
     * Grace period after launch, used only when the delay option is set, during which every
     * accelerometer sample is ignored.
     */
    private static final int DELAY_TIME_MILLIS = 5000;

    private Sound sound;
    private SensorManager sensorMgr;
    /**
     * Starts at 0, so the first sample's time difference is the whole epoch time and its speed
     * comes out near zero; that sample in effect only seeds lastX, lastY and lastZ.
     */
    private long lastUpdate = 0;
    private boolean delay;
    private boolean oneTime;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long launchTime;

    @Override
    public void onBackPressed() {
        // Stops the current sound so it doesn't keep playing after the screen closes.
        SoundsPlayer.stopPlaying();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        sound = (Sound) getIntent().getSerializableExtra(EXTRA_SOUND);
        boolean hideScreen = getIntent().getBooleanExtra(EXTRA_HIDE_SCREEN, false);
        delay = getIntent().getBooleanExtra(EXTRA_DELAY, false);
        oneTime = getIntent().getBooleanExtra(EXTRA_ONE_TIME, false);

        // Recorded only when the delay option is on; otherwise it stays 0 and the delay check in
        // onSensorChanged never reads it.
        launchTime = delay? System.currentTimeMillis() : 0;

        // In hidden mode no layout is set and the window turns black with dimmed system bars, so
        // the phone looks idle while it still listens for shakes.
        if (hideScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
            getSupportActionBar().hide();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        } else {
            setContentView(R.layout.activity_prankmode);
            setTitle(R.string.title_prank_mode);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeActionContentDescription(R.string.menu_drawer_close);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow goes through onBackPressed so that the sound is stopped there as well.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set to null after unregistering, so a repeated pause skips this block; onResume
        // registers the listener again.
        if (sensorMgr != null) {
            sensorMgr.unregisterListener(this);
            sensorMgr = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(this, "Prank mode screen");

        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        // If the listener can't be registered, for example on a device without an accelerometer,
        // the screen can't work, so it shows a message and closes.
        if (!sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)) {
            Toast.makeText(this, R.string.prankmode_not_available, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Keeps the display awake while waiting for a shake; onPause clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        // Samples within 5000 ms of launch are dropped without touching lastUpdate or the stored
        // axis values.
        if (delay && currentTime <= launchTime + DELAY_TIME_MILLIS) {
            return;
        }

        // Only samples more than 100 ms after the last accepted one are evaluated; the others are
        // ignored.
        if ((currentTime - lastUpdate) > 100) {

            long timeDiff = currentTime - lastUpdate;
            lastUpdate = currentTime;

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Worked example: the summed axes go from 9.8 to 10.1 in 200 ms, giving 0.3 / 200 *
            // 10000 = 15, which is not above the threshold; the same change in 150 ms gives 20 and
            // triggers.
            float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / timeDiff * 10000;

            // Skipped while any sound is still playing, so continued shaking doesn't restart it.
            if (speed > SHAKE_THRESHOLD && !SoundsPlayer.isPlaying()) {
                SoundsPlayer.playSound(sound);
                sound.setNumberOfPlays(sound.getNumberOfPlays() + 1);

                // Saves the raised play count, and the event posted next lets other screens reload
                // their sound lists.
                DatabaseHelper.getHelper().getDaoSession().getSoundDao().update(sound);

                EventBus.getDefault().post(new EventRefreshSounds(null, false));

                AnalyticsHelper.trackEvent("play_sound", "id", sound.getId(), "source", "prank_mode");

                if (oneTime) {
                    finish();
                }
            }

            // Updated on every accepted sample, whether or not a sound was played.
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }
}
