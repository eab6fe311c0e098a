package cat.playful.sounds.events;

/**
 * Event sent when the main activity must close the action view.
 */
public class EventCloseActionView {
}
