/*
 * Holds one sound's persisted state (id, favorite flag, play count, video URL) plus a popularity
 * value and a new flag that the constructor does not set. Four Android resource ids are derived
 * lazily from the id through ResourceUtils. Zero means not yet resolved: each getter looks the id
 * up on its first call and caches the result, and the setters can fill these ids in ahead of time.
 */
package cat.playful.sounds.database.entities;

import cat.playful.sounds.utils.ResourceUtils;

import java.io.Serializable;

public class Sound implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private boolean favorite;

    private long numberOfPlays;

    private String videoUrl;

    /**
     * Zero is the unresolved marker. If a lookup itself returns zero, the field stays zero and the
     * lookup runs again on every call.
     */
    private int stringResourceId = 0;
    private int soundResourceId = 0;
    private int searchStringResourceId = 0;
    private int imageResourceId = 0;
    /**
     * Neither constructor sets popularity or isNew, so they start at 0 and false until set.
     */
    private int popularity;
    private boolean isNew;

    public Sound(String id, String videoUrl, boolean favorite, long numberOfPlays) {
        this.id = id;
        this.videoUrl = videoUrl;
        this.favorite = favorite;
        this.numberOfPlays = numberOfPlays;
    }

    public Sound() {
    }

    public boolean getFavorite() {
        return this.favorite;
    }

    public String getId() {
        return this.id;
    }

    public int getImageResourceId() {
        if (this.imageResourceId == 0) {
            // The first call resolves the id from the sound's id, and later calls return the
            // cached int without another lookup. The other three resource getters follow the same
            // pattern.
            this.imageResourceId = ResourceUtils.getImageResourceIdFromName(id);
        }
        return this.imageResourceId;
    }

    public long getNumberOfPlays() {
        return this.numberOfPlays;
    }

    public int getPopularity() {
        return this.popularity;
    }

    public int getSearchStringResourceId() {
        if (this.searchStringResourceId == 0) {
            this.searchStringResourceId = ResourceUtils.getSearchStringResourceIdFromName(id);
        }
        return this.searchStringResourceId;
    }

    public int getSoundResourceId() {
        if (this.soundResourceId == 0) {
            this.soundResourceId = ResourceUtils.getSoundResourceIdFromName(id);
        }
        return this.soundResourceId;
    }

    public int getStringResourceId() {
        if (this.stringResourceId == 0) {
            this.stringResourceId = ResourceUtils.getStringResourceIdFromName(id);
        }
        return this.stringResourceId;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Changing the id does not reset resource ids that are already cached. Those keep pointing at
     * the previous id's resources until their setters are called.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setNumberOfPlays(long numberOfPlays) {
        this.numberOfPlays = numberOfPlays;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public void setSearchStringResourceId(int searchStringResourceId) {
        this.searchStringResourceId = searchStringResourceId;
    }

    public void setSoundResourceId(int soundResourceId) {
        this.soundResourceId = soundResourceId;
    }

    public void setStringResourceId(int stringResourceId) {
        this.stringResourceId = stringResourceId;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
