package unnamed;

/**
 * Module providing the registries that post message and missed-call notifications.
 */
public class CoreModule {

    /**
     * Neither method takes arguments. Each call returns a new, empty registry.
     */
    NotificationRegistry createNotificationRegistry() {
        return new NotificationRegistry();
    }

    MissedCallRegistry createMissedCallRegistry() {
        return new MissedCallRegistry();
    }
}
