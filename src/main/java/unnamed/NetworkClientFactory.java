package unnamed;

import javax.inject.Provider;

import com.mivetor.anchor.network.StunTests;

/**
 * Factory for instantiating objects based on the {@link SipTransportModule#createStunTests()} method.
 */
public final class NetworkClientFactory implements Provider {
    private final SipTransportModule module;


    public NetworkClientFactory(SipTransportModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call asks the module for a new StunTests. The component wraps this factory so that
     * only one is made.
     */
    public StunTests get() {
        return Preconditions.checkNotNull(
                module.createStunTests(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<StunTests> create(SipTransportModule module) {
        return new NetworkClientFactory(module);
    }
}
