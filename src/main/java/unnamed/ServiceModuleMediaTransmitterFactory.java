/*
 * Wraps a ServiceModule so that each get() calls provideMediaTransmitter and returns its result
 * after a null check; create() returns the factory typed as Provider<MediaTransmitter>.
 */
package unnamed;

import javax.inject.Provider;

import com.mivetor.anchor.network.MediaTransmitter;

/**
 * Factory for instantiating objects based on the {@link ServiceModule#provideMediaTransmitter()} method.
 */
public final class ServiceModuleMediaTransmitterFactory implements Provider {
    private final ServiceModule module;


    public ServiceModuleMediaTransmitterFactory(ServiceModule module) {
        assert module != null;
        this.module = module;
    }

    public MediaTransmitter get() {
        return Preconditions.checkNotNull(
                module.provideMediaTransmitter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<MediaTransmitter> create(ServiceModule module) {
        return new ServiceModuleMediaTransmitterFactory(module);
    }
}
