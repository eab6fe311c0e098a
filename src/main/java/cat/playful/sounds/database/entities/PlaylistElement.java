/*
 * Represents one playlist entry that refers to a sound by its string id and stores a sort
 * position, persisted through greenDAO. A DaoSession must be attached through __setDaoSession
 * before delete, refresh, update or getSound, or each of them throws DaoException. getSound loads
 * the referenced Sound through the session's SoundDao on first access and caches it with the key
 * it was loaded for. setSound fills that cache directly.
 */
package cat.playful.sounds.database.entities;

import cat.playful.sounds.database.dao.DaoSession;
import cat.playful.sounds.database.dao.PlaylistElementDao;
import cat.playful.sounds.database.dao.SoundDao;

import java.io.Serializable;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;

public class PlaylistElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized instance comes back detached and needs a session again before
     * any DAO call.
     */
    private transient PlaylistElementDao myDao;
    private transient DaoSession daoSession;

    private Long id;
    private String soundId;
    private long sortOrder;
    private Sound sound;
    /**
     * Id that the cached sound was loaded for. It is null until the first load or setSound, which
     * makes getSound query.
     */
    private transient String sound__resolvedKey;

    public PlaylistElement() {
    }

    public PlaylistElement(Long id, String soundId, long sortOrder) {
        this.id = id;
        this.soundId = soundId;
        this.sortOrder = sortOrder;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null clears both fields, which leaves the entity detached.
        myDao = daoSession != null ? daoSession.getPlaylistElementDao() : null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    public Long getId() {
        return this.id;
    }

    public long getSortOrder() {
        return this.sortOrder;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Sound getSound() {
        String __key = this.soundId;
        // The key is compared by reference, not with equals, so setSoundId with an equal but
        // distinct String also triggers a reload. With an unchanged soundId, a second call returns
        // the cached sound without a query.
        if (sound__resolvedKey == null || sound__resolvedKey != __key) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SoundDao targetDao = daoSession.getSoundDao();
            Sound soundNew = targetDao.load(__key);
            // The load runs outside the lock. Only the pair of assignments is synchronized, so
            // sound and its key change together.
            synchronized (this) {
                sound = soundNew;
                sound__resolvedKey = __key;
            }
        }
        return sound;
    }

    public String getSoundId() {
        return this.soundId;
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Sets the to-one relationship; the sound must not be null.
     */
    public void setSound(Sound sound) {
        if (sound == null) {
            throw new DaoException(
                    "To-one property 'soundId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.sound = sound;
            // Setting soundId and the resolved key to the given sound's id lets the next getSound
            // return this object without touching the database.
            soundId = sound.getId();
            sound__resolvedKey = soundId;
        }
    }

    public void setSoundId(String soundId) {
        this.soundId = soundId;
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }
}
