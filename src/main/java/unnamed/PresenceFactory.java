package unnamed;

import javax.inject.Provider;

import com.mivetor.anchor.messagingPresence.MessagingFacade;

/**
 * Factory for instantiating objects based on the {@link MessagingModule#createMessagingFacade()} method.
 */
public final class PresenceFactory implements Provider {
    private final MessagingModule module;


    public PresenceFactory(MessagingModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call asks the module for a new MessagingFacade. The component wraps this factory so that
     * only one is made.
     */
    public MessagingFacade get() {
        return Preconditions.checkNotNull(
                module.createMessagingFacade(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<MessagingFacade> create(MessagingModule module) {
        return new PresenceFactory(module);
    }
}
