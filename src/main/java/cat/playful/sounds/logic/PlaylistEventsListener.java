package cat.playful.sounds.logic;

/**
 * Listener for click events on elements in the playlist.
 */
public interface PlaylistEventsListener {
    /**
     * Plays the element in the specified position.
     */
    void playElement(int position);

    /**
     * Removes the playlist element.
     */
    void removeElement(int position);
}
