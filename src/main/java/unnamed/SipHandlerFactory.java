package unnamed;

import javax.inject.Provider;

import com.mivetor.anchor.sip.SipStackManager;

/**
 * Factory for instantiating objects based on the {@link SipModule#createSipStackManager()} method.
 */
public final class SipHandlerFactory implements Provider {
    private final SipModule module;


    public SipHandlerFactory(SipModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call asks the module for a new SipStackManager. The component wraps this factory so that
     * only one is made.
     */
    public SipStackManager get() {
        return Preconditions.checkNotNull(
                module.createSipStackManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<SipStackManager> create(SipModule module) {
        return new SipHandlerFactory(module);
    }
}
