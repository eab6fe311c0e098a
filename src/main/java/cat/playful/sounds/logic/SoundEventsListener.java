package cat.playful.sounds.logic;

import cat.playful.sounds.database.entities.Sound;

/**
 * Listener for click events on soundboard buttons.
 */
public interface SoundEventsListener {

    /**
     * Adds a sound to the playlist.
     */
    void addToPlaylist(Sound sound);

    /**
     * True if the activity was started to select a sound for a widget.
     */
    boolean isSelectForWidgetActivity();

    /**
     * Starts the prank mode using the selected sound.
     */
    void launchPrankMode(Sound sound);

    /**
     * Sets the selected sound as the result of the selection.
     */
    void setResultForSelection(Sound sound);

    /**
     * Sets the sound as ringtone for the given target.
     */
    void setRingtone(Sound sound, int target);

    /**
     * Shares the sound.
     */
    void shareSound(Sound sound);

    /**
     * Shares the url.
     */
    void shareSoundAsUrl(Sound sound);

    /**
     * Shows the sound video.
     */
    void showVideo(Sound sound);
}
