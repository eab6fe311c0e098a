/*
 * Mutable event object carrying the adapter that asked for the sounds panel to be refreshed and
 * whether a favorite removal caused it. Receivers can use it to tell which adapter sent the
 * request and to handle removals differently.
 */
package cat.playful.sounds.events;

import cat.playful.sounds.ui.adapters.SoundsAdapter;

/**
 * Event sent when the panel should be refreshed.
 */
public class EventRefreshSounds {
    private SoundsAdapter senderAdapter;
    private boolean isFavoriteRemoval;

    public EventRefreshSounds(SoundsAdapter senderAdapter, boolean isFavoriteRemoval) {
        this.senderAdapter = senderAdapter;
        this.isFavoriteRemoval = isFavoriteRemoval;
    }

    public SoundsAdapter getSenderAdapter() {
        return senderAdapter;
    }

    public boolean isFavoriteRemoval() {
        return isFavoriteRemoval;
    }

    public void setFavoriteRemoval(boolean favoriteRemoval) {
        isFavoriteRemoval = favoriteRemoval;
    }

    public void setSenderAdapter(SoundsAdapter senderAdapter) {
        this.senderAdapter = senderAdapter;
    }
}
