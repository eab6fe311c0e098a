package cat.playful.sounds.data;

import android.media.MediaPlayer;

import cat.playful.sounds.SoundsApplication;
import cat.playful.sounds.database.entities.PlaylistElement;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.events.EventShowHideSnackbar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SoundsPlayer {
    /**
     * The player of the sound being played, if any.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * The sound being played, if any.
     */
    private static Sound currentSound;

    /**
     * Plays a sound, stopping the one being played.
     *
     * @param sound Sound to play.
     */
    public static void playSound(Sound sound) {
        stopPlaying();
        start(sound, null);
    }

    /**
     * Plays the playlist elements one after another, from the given index to the end.
     *
     * @param playlistElements Elements of the playlist.
     * @param index            Index of the first element to play.
     */
    public static void playPlaylist(List<PlaylistElement> playlistElements, int index) {
        stopPlaying();
        if (index < playlistElements.size()) {
            start(playlistElements.get(index).getSound(), () -> playPlaylist(playlistElements, index + 1));
        }
    }

    /**
     * Stops the sound being played, if any.
     */
    public static void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            release();
        }
    }

    /**
     * @return True while a sound is being played.
     */
    public static boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Starts playing a sound; when it ends, the snackbar is hidden and the next runnable, if any, runs.
     */
    private static void start(Sound sound, Runnable next) {
        mediaPlayer = MediaPlayer.create(SoundsApplication.getInstance(), sound.getSoundResourceId());
        if (mediaPlayer == null) {
            return;
        }
        currentSound = sound;
        mediaPlayer.setOnCompletionListener(player -> {
            release();
            if (next != null) {
                next.run();
            }
        });
        mediaPlayer.start();
        EventBus.getDefault().postSticky(new EventShowHideSnackbar(true, sound));
    }

    /**
     * Releases the player and hides the snackbar.
     */
    private static void release() {
        mediaPlayer.release();
        mediaPlayer = null;
        EventBus.getDefault().postSticky(new EventShowHideSnackbar(false, currentSound));
    }
}
