package unnamed;

import com.mivetor.anchor.messagingPresence.MessagingFacade;

/**
 * Module providing the XMPP messaging facade and the presence coordinator.
 */
public class MessagingModule {

    /**
     * Neither method takes arguments. Each call returns a new instance.
     */
    MessagingFacade createMessagingFacade() {
        return new MessagingFacade();
    }

    PresenceCoordinator createPresenceCoordinator() {
        return new PresenceCoordinator();
    }
}
