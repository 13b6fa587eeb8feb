package unnamed;

import javax.inject.Provider;

import com.mivetor.anchor.sip.SipStackStarter;

/**
 * Factory for instantiating objects based on the {@link SipModule#createSipStackStarter()} method.
 */
public final class SipInfoFactory implements Provider {
    private final SipModule module;


    public SipInfoFactory(SipModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call asks the module for a new SipStackStarter. The component wraps this factory so that
     * only one is made.
     */
    public SipStackStarter get() {
        return Preconditions.checkNotNull(
                module.createSipStackStarter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<SipStackStarter> create(SipModule module) {
        return new SipInfoFactory(module);
    }
}
