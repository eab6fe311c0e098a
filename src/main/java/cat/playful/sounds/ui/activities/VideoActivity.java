/*
 * Plays a YouTube video whose id comes in the launching intent. The player view is registered as a
 * lifecycle observer so that it follows the activity's lifecycle. The video is loaded once the
 * player reports that it is ready, and touching outside the window closes the screen.
 */
package cat.playful.sounds.ui.activities;

import android.media.AudioManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cat.playful.sounds.R;
import cat.playful.sounds.utils.AnalyticsHelper;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class VideoActivity extends AppCompatActivity {
    public static final String PARAM_VIDEO_ID = "video_id";
    public static final String PARAM_VIDEO_TITLE = "video_title";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
        getLifecycle().addObserver(youTubePlayerView);

        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            // The video can be loaded only after the player is ready; the 0 passed to loadVideo is
            // the start position in seconds.
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Play using ID sent to Activity
                youTubePlayer.loadVideo(getIntent().getStringExtra(PARAM_VIDEO_ID), 0);
            }
        });

        setFinishOnTouchOutside(true);

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.trackEnterView(this, "Video screen");
    }
}
