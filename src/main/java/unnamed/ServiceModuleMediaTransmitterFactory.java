package unnamed;

import com.mivetor.anchor.network.MediaTransmitter;

/**
 * Factory for instantiating objects based on the {@link ServiceModule#provideMediaTransmitter()} method.
 */
public final class ServiceModuleMediaTransmitterFactory implements so {
    private final ServiceModule module;

    @Override
    public Object b() {
        return get();
    }

    public ServiceModuleMediaTransmitterFactory(ServiceModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Returns a new MediaTransmitter per call. b() returns the same result typed as Object.
     */
    public MediaTransmitter get() {
        return sp.a(
                module.provideMediaTransmitter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static so<MediaTransmitter> create(ServiceModule module) {
        return new ServiceModuleMediaTransmitterFactory(module);
    }
}
