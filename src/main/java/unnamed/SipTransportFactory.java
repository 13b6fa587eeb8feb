package unnamed;

import javax.inject.Provider;

import com.mivetor.anchor.sip.IceSession;

/**
 * Factory for instantiating objects based on the {@link SipTransportModule#createIceSession()} method.
 */
public final class SipTransportFactory implements Provider {
    private final SipTransportModule module;


    public SipTransportFactory(SipTransportModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call asks the module for a new IceSession. The component wraps this factory so that
     * only one is made.
     */
    public IceSession get() {
        return Preconditions.checkNotNull(
                module.createIceSession(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<IceSession> create(SipTransportModule module) {
        return new SipTransportFactory(module);
    }
}
