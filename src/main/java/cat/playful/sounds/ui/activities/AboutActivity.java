/*
 * Builds the about screen: the installed version name, an optional premium badge, credits text and
 * a tracked link to the developer site. Taps on the large icon are counted per instance. The
 * eighth tap shows a hint toast, and the sixteenth swaps the icon, shows another toast and plays a
 * bundled sound through a lazily created MediaPlayer. onPause releases that player, and onResume
 * records each visit as a screen view.
 */
package cat.playful.sounds.ui.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import cat.playful.sounds.R;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.UiUtils;

/**
 * Shows information about the application.
 */
public final class AboutActivity extends AppCompatActivity {

    // For the Easter egg below.
    private MediaPlayer mediaPlayer;
    /**
     * Kept so that a new toast can cancel the one still showing instead of queueing behind it.
     */
    private Toast currentToast;
    /**
     * Tap counter for the icon. It is never reset while the instance lives, so each threshold
     * fires only once.
     */
    private int clicks = 0;

    /**
     * Constructor.
     */
    public AboutActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        setTitle(R.string.title_about);

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(R.string.menu_drawer_close);
        }

        // Set version text
        TextView aboutAppVersion = findViewById(R.id.about_app_version);
        String version;
        try {
            // Flag 0 requests no extra package data, since only versionName is needed.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            aboutAppVersion.setText(getString(R.string.about_app_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // Unlikely
            aboutAppVersion.setText(null);
        }

        // Show premium logo if applicable
        if (UiUtils.isPremium()) {
            findViewById(R.id.premium_layout).setVisibility(View.VISIBLE);
        }

        // Show credits
        TextView aboutCredits = findViewById(R.id.about_credits);
        aboutCredits.setText(UiUtils.getCreditsHtmlString());

        // "Developed by" image link
        ImageView aboutDevelopedBy = findViewById(R.id.about_developed_by);
        aboutDevelopedBy.setOnClickListener(view -> {
            AnalyticsHelper.trackEvent("visit_developer_website");
            UiUtils.openExternalUrl(this, "https://www.studio.example/");
        });

        // Enable easter egg
        ImageView aboutImage = findViewById(R.id.about_icon_big);
        aboutImage.setOnClickListener(view -> {
            ++clicks;
            // Only exact counts act. Taps 1 to 7 and 9 to 15 do nothing, tap 8 shows the hint, tap
            // 16 triggers the egg, and taps after 16 match neither branch.
            if (clicks == 8) {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(this, R.string.about_easter_egg_not_here, Toast.LENGTH_SHORT);
                currentToast.show();
            } else if (clicks == 16) {
                AnalyticsHelper.trackEvent("easter_egg");
                ((ImageView) view)
                        .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_vector_easter_egg, getTheme()));
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(this, "¡Plátano!", Toast.LENGTH_SHORT);
                currentToast.show();
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(this, R.raw.easter_egg);
                }
                mediaPlayer.start();
            }
        });
    }

    // Home button event handler

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves exactly like the system back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stopping and releasing here frees the native player when the screen leaves the
        // foreground. Nulling the field keeps a released player from being started again.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(this, "About screen");
    }
}
