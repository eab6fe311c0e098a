package cat.playful.sounds.events;

/**
 * Sticky event sent when the display settings have changed.
 */
public class EventStickyDisplaySettingsChanged {
}
