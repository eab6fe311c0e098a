package cat.playful.sounds.events;

/**
 * Event sent when the search view is expanded or collapsed.
 */
public class EventSearchViewExpanded {
    private boolean expanded;

    public EventSearchViewExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Tells if the search view has been expanded.
     */
    public boolean isExpanded() {
        return expanded;
    }
}
