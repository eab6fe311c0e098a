/*
 * Shows and plays a single sound opened through a link. onCreate takes the last path segment of
 * the intent's URI as a sound id and loads that sound from the database. It plays the sound once
 * and fills in the image, the name and a replay button. Missing data or an unknown id switches to
 * an error view, and a URI with no path segments goes straight to the main screen. hasPlayed is
 * saved and restored across recreation, so rotating the screen doesn't play the sound again, and
 * both the close and open-app buttons stop playback before finishing.
 */
package cat.playful.sounds.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cat.playful.sounds.R;
import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.SharedPreferencesUtils;
import cat.playful.sounds.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SoundUrlActivity extends AppCompatActivity {
    /**
     * Bundle key under which hasPlayed survives recreation of the activity.
     */
    public static final String STATE_HAS_PLAYED = "hasPlayed";

    protected Sound currentSound = null;
    protected boolean hasPlayed = false;

    /**
     * Replaces the sound views with an error message and shows a button that offers other apps to
     * open the same link.
     */
    private void showError() {

        ((TextView) findViewById(R.id.sound_url_text)).setText(R.string.url_error);
        findViewById(R.id.sound_url_image).setVisibility(View.GONE);
        findViewById(R.id.sound_url_sound).setVisibility(View.GONE);

        // If the sound URL didn't contain a valid id, show a button to open the URL in another app
        findViewById(R.id.sound_url_open_in_browser).setVisibility(View.VISIBLE);
        findViewById(R.id.sound_url_open_in_browser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() only schedules the close; the rest of this handler still runs and
                // starts the chooser.
                finish();

                // Try to emulate the "open with" dialog, but avoiding our app, that we know can't handle the URL
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(getIntent().getData());
                List<ResolveInfo> packages = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                List<Intent> initialIntents = new ArrayList<>();
                Intent packageIntent;
                String packageName;

                // Every activity able to view the URI gets its own package-targeted intent, except
                // the ones in this app.
                for (ResolveInfo info : packages) {
                    packageName = info.activityInfo.packageName;
                    if (!packageName.equals(getPackageName())) {
                        packageIntent = new Intent(getIntent().getAction());
                        packageIntent.setData(getIntent().getData());
                        packageIntent.setPackage(packageName);
                        initialIntents.add(packageIntent);
                    }
                }

                // With no other app available, the button simply closes the screen.
                if (initialIntents.isEmpty()) {
                    return;
                }

                // The first intent becomes the chooser's main target and the rest go in as extra
                // initial intents; for example, three browsers give one target plus a two-element
                // array.
                Intent chooser = Intent.createChooser(initialIntents.remove(0), getString(R.string.url_open_in_browser));
                if (initialIntents.size() > 0) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[initialIntents.size()]));
                }
                startActivity(chooser);
            }
        });
    }

    @Override
    public void onBackPressed() {
        SoundsPlayer.stopPlaying();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_url);

        // Touches outside the dialog-style window don't close it; only the buttons or Back do.
        setFinishOnTouchOutside(false);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set maximum volume if enabled and started with the MAIN action
        if (SharedPreferencesUtils.getBoolean("max_volume_on_start", false)
                && getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // Raises the music stream to its maximum; the flags value 0 means no volume panel is
            // shown.
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }

        // Without data there is no link to read, so only the error view is set up.
        if (getIntent() == null || getIntent().getData() == null) {
            showError();
        } else {
            List<String> parameters = getIntent().getData().getPathSegments();

            // A link with an empty path isn't treated as an error: the screen closes and opens the
            // main screen, clearing the activities above it.
            if (parameters == null || parameters.size() <= 0) {
                finish();

                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }

            // The last path segment is the lookup key; for example, a path /a/b/x loads the sound
            // with id "x", and an unknown id returns null.
            Sound sound = DatabaseHelper.getHelper().getDaoSession().getSoundDao().load(parameters.get(parameters.size() - 1));

            if (sound != null) {
                currentSound = sound;

                // Only play sound if it was the first start of this Activity
                hasPlayed = (savedInstanceState != null && savedInstanceState.getBoolean(STATE_HAS_PLAYED, false));
                // After a restore the saved true value skips autoplay; the replay button below
                // still plays the sound on demand.
                if (!hasPlayed) {
                    SoundsPlayer.playSound(currentSound);
                    hasPlayed = true;
                }

                findViewById(R.id.sound_url_button).setOnClickListener(v -> SoundsPlayer.playSound(currentSound));

                ImageView imageView = findViewById(R.id.sound_url_image);
                UiUtils.setBackgroundColorForImage(imageView, currentSound);
                // Show a placeholder instead of the image if images are hidden
                imageView.setImageResource(!SharedPreferencesUtils.getBoolean("hide_images", false)? currentSound.getImageResourceId() : R.drawable.placeholder_image);

                TextView soundText = findViewById(R.id.sound_url_sound);
                soundText.setText(currentSound.getStringResourceId());
            } else {
                showError();
            }
        }

        // Both buttons stop playback first, so the sound doesn't continue after the screen is
        // gone.
        findViewById(R.id.close).setOnClickListener(view -> {
            SoundsPlayer.stopPlaying();
            finish();
        });
        findViewById(R.id.open_app).setOnClickListener(view -> {
            SoundsPlayer.stopPlaying();
            finish();

            Intent intent = new Intent(SoundUrlActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, which has already read the same key, so both paths agree on the
        // restored value.
        hasPlayed = savedInstanceState.getBoolean(STATE_HAS_PLAYED, false);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.trackEnterView(this, "Sound URL screen");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so a recreated activity can tell that the sound has already played once.
        savedInstanceState.putBoolean(STATE_HAS_PLAYED, hasPlayed);
        super.onSaveInstanceState(savedInstanceState);
    }
}
