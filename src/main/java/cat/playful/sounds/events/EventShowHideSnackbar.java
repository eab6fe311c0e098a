/*
 * Mutable event object pairing a sound with a flag. True asks for that sound's snackbar to be
 * shown, and false asks for it to be dismissed.
 */
package cat.playful.sounds.events;

import cat.playful.sounds.database.entities.Sound;

/**
 * Event sent to show or dismiss the snackbar for a sound.
 */
public class EventShowHideSnackbar {
    private boolean isShow;
    private Sound sound;

    public EventShowHideSnackbar(boolean isShow, Sound sound) {
        this.isShow = isShow;
        this.sound = sound;
    }

    public Sound getSound() {
        return sound;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public void setSound(Sound sound) {
        this.sound = sound;
    }
}
