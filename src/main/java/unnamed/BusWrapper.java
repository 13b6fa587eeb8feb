package unnamed;

/**
 * The one thing {@link NetworkEvents} needs from an event bus: a way to post an event to it. Lets
 * the connectivity watcher work with any bus implementation.
 */
public interface BusWrapper {
    void post(Object event);
}
