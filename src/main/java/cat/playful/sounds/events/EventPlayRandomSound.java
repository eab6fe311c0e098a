package cat.playful.sounds.events;

/**
 * Event sent when a random sound must be played.
 */
public class EventPlayRandomSound {
    private boolean fromFavorites;

    public EventPlayRandomSound(boolean fromFavorites) {
        this.fromFavorites = fromFavorites;
    }

    /**
     * Tells if the random sound must be picked from the favorites.
     */
    public boolean isFromFavorites() {
        return fromFavorites;
    }

    public void setFromFavorites(boolean fromFavorites) {
        this.fromFavorites = fromFavorites;
    }
}
